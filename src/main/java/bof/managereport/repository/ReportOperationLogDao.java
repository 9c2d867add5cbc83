/*
 * Reads operation log entries, at most 20 per call, through named queries on the AbstractDAO base,
 * keyed either by a history id or by a single report cell and its context.
 */
package bof.managereport.repository;

import bof.managereport.ManageReportModule;
import bof.repository.AbstractDAO;

import java.util.Date;
import java.util.List;

public class ReportOperationLogDao extends AbstractDAO<ReportOperationLog, String> {

    ReportOperationLogDao() {
        super(ManageReportModule.getInstance().getDaoModule());
    }

    public List<ReportOperationLog> getPrevious20_OpLogByHistory(String hisId) {
        return findByNamedQueryLimit("ReportStateHistory.findDetailByHistory", 20, hisId);
    }

     public List<ReportOperationLog> getPrevious20_ReportCellOpLog(int row, int column, String reportId, Date time,
            String orgId, String interval, String currency) {
        // Values are bound positionally as report id, time, organization id, interval, currency,
        // row, column, which is not the signature's order, so reordering either side means
        // changing the other.
        return findByNamedQueryLimit("ReportOperationLog.findCurrentCellLog", 20, reportId, time, orgId, interval,
                currency, row, column);
    }
}
