/*
 * Looks up and deletes ReportMap rows by report id or by table id through named queries, using the
 * DAO module that the ManageReportModule singleton hands to the AbstractDAO base.
 */
package bof.managereport.repository;

import bof.managereport.ManageReportModule;
import bof.repository.AbstractDAO;

public class ReportMapDAO extends AbstractDAO<ReportMap, String> {

    /**
     * Package-private, so instances are created only from within this package.
     */
    ReportMapDAO() {
        super(ManageReportModule.getInstance().getDaoModule());
    }

    public ReportMap getByReportId(String reportId) {
        return (ReportMap) findByNamedQueryUnique("ReportMap.getByReportId", reportId);
    }

    public int deleteByReportId(String reportId) {
        return executeNamedQuery("ReportMap.deleteByReportId", reportId);
    }

    public ReportMap getByTableId(String tableId) {
        return (ReportMap) findByNamedQueryUnique("ReportMap.getByTableId", tableId);
    }
}
