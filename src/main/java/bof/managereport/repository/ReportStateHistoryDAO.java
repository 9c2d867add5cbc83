/*
 * Reads and deletes report state history records. Two lookups return at most 20 records for a
 * report, organization, time, interval and currency, and one of them also filters by template. A
 * bulk delete removes all history of a template, and ReportTemplateDAO calls it before it removes
 * that template.
 */
package bof.managereport.repository;

import bof.managereport.ManageReportModule;
import bof.repository.AbstractDAO;

import java.util.Date;
import java.util.List;

public class ReportStateHistoryDAO extends AbstractDAO<ReportStateHistory, String> {

    ReportStateHistoryDAO() {
        super(ManageReportModule.getInstance().getDaoModule());
    }

    public List<ReportStateHistory> getPrevious20_ReportStateRecord(String reportId, String templateId,
                                                                    String organizationId, Date time, String interval,
                                                                    String currencyType) {
        // The 20 is the row limit, and the six values are bound positionally in the order listed,
        // so the named query's parameters have to follow that same order.
        return findByNamedQueryLimit("ReportStateHistory.findLimitRecord", 20, reportId, templateId, organizationId,
                                     time, interval, currencyType);
    }

    public int deleteByTemplateId(String templateId) {
        return executeNamedQuery("ReportStateHistory.deleteByTemplate", templateId);
    }

    public List<ReportStateHistory> getPrevious20_ReportStateRecordByReportId(String reportId,
                                                                              String organizationId,
                                                                              Date time, String interval,
                                                                              String currencyType) {
        // Same lookup as the template-filtered one without the template id, so records of any
        // template of the report can appear.
        return findByNamedQueryLimit("ReportStateHistory.findLimitRecordByReportId", 20, reportId, organizationId, time,
                                     interval, currencyType);
    }
}
