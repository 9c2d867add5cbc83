/*
 * Runs ReportInfoData.getByParamsInfo, passing its arguments in the query's positional order
 * (report id, interval, organization, time, currency, flag); reordering them would bind values to
 * the wrong columns.
 */
package bof.managereport.repository;

import bof.managereport.ManageReportModule;
import bof.repository.AbstractDAO;

import java.util.Date;
import java.util.List;

public class ReportInfoDataDAO extends AbstractDAO<ReportInfoData, ReportInfoDataPK>{

	ReportInfoDataDAO(){
		super(ManageReportModule.getInstance().getDaoModule());
	}
	
	@SuppressWarnings("unchecked")
	public List<ReportInfoData> getByParamsInfo(String reportid,
			String interval, String organization, Date time, String currency,String flag){
		return (List<ReportInfoData>) findByNamedQuery("ReportInfoData.getByParamsInfo", reportid, interval,
				organization, time, currency, flag);
	}
}
