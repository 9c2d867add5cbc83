/*
 * Loads report templates by id, or by report and a point in time. It overrides both delete paths
 * so that a template's metric cells, state history and rules are removed before the template row
 * itself.
 */
package bof.managereport.repository;

import bof.managereport.ManageReportModule;
import bof.repository.AbstractDAO;

import java.util.Date;
import java.util.List;

public class ReportTemplateDAO extends AbstractDAO<ReportTemplate, String> {

    ReportTemplateDAO() {
        super(ManageReportModule.getInstance().getDaoModule());
    }

    @Override
    public void delete(ReportTemplate template) {
        // Dependent rows go first, in the order metric cells, state history, rules, and
        // super.delete runs last, so nothing keyed to this template id remains after it.
        ManageDAOFactory.getMetricCellDAO().deleteByTemplateId(template.getId());
        ManageDAOFactory.getReportStateHistoryDAO().deleteByTemplateId(template.getId());
        ManageDAOFactory.getRuleDAO().deleteByTemplateId(template.getId());
        super.delete(template);
    }

    @Override
    public void deleteById(String id) {
        // Same cascade as delete(ReportTemplate), keyed by the id alone, so the template does not
        // have to be loaded first.
        ManageDAOFactory.getMetricCellDAO().deleteByTemplateId(id);
        ManageDAOFactory.getReportStateHistoryDAO().deleteByTemplateId(id);
        ManageDAOFactory.getRuleDAO().deleteByTemplateId(id);
        super.deleteById(id);
    }

    public List<ReportTemplate> getCurrentTemplates(String reportId, Date currentTime) {
        // currentTime fills two parameter positions of the named query.
        return findByNamedQuery("ReportTemplate.getCurrentTemplate", reportId, currentTime, currentTime);
    }

    public ReportTemplate getReportTemplateByID(String templateid) {
        return (ReportTemplate) findByNamedQueryUnique("ReportTemplate.getReportTemplateByID", templateid);
    }
}
