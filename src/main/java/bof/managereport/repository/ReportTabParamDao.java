/*
 * Lists and bulk-deletes the tab parameters of one report, each by running a single named query
 * with the report id.
 */
package bof.managereport.repository;

import bof.managereport.ManageReportModule;
import bof.repository.AbstractDAO;

import java.util.List;

public class ReportTabParamDao extends AbstractDAO<ReportTabParam, String> {

    ReportTabParamDao() {
        super(ManageReportModule.getInstance().getDaoModule());
    }

    public List<ReportTabParam> getTabParamByReport(String reportId) {
        return findByNamedQuery("ReportTabParam.getTabParamByReport", reportId);
    }

    /**
     * Returns the int result of the named bulk delete.
     */
    public int deleteByReportId(String reportId) {
        return executeNamedQuery("ReportTabParam.deleteByReport", reportId);
    }
}
