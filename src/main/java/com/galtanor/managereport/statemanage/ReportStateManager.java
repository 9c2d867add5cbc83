/*
 * Records and queries report change history through the DAO factory. addHistoryLog builds a
 * ReportStateHistory from the report's id, template, organization, period time, interval and
 * currency, plus the current user and the current time. It saves that record and returns it.
 * addReportOperationLog then saves per-cell changes linked to that record, copying its report id,
 * operator and operate time. The read methods look up the report bound to a session, or take
 * explicit parameters, and pass them on to DAO queries.
 */
package com.galtanor.managereport.statemanage;

import bof.managereport.ManageReportModule;
import bof.managereport.repository.ManageDAOFactory;
import bof.managereport.repository.ReportOperationLog;
import bof.managereport.repository.ReportStateHistory;
import bof.managereport.util.MetricReportOperationType;
import bof.util.UUIDGenerator;

import com.galtanor.managereport.MappingReportIdAndReportBO;
import com.galtanor.managereport.metricreport.ManageReportBO;

import java.util.Date;
import java.util.List;

public class ReportStateManager {
	/**
	 * Created once when the class loads; getInstance always returns this same object, and the
	 * private constructor stops other instances.
	 */
	public static ReportStateManager rsm = new ReportStateManager();
	private ReportStateManager() {
		
	}
	public static ReportStateManager getInstance(){
		return rsm;
	}
	public void addHistoryLog(ManageReportBO report,
			MetricReportOperationType type, String describe) {
		// This overload takes the organization id from the report's own organization parameter.
		this.addHistoryLog(report, type, describe, report.getOrganizationParam());
	}
	public ReportStateHistory addHistoryLog(ManageReportBO report,
			MetricReportOperationType type, String describe, String orgId) {
		
		ReportStateHistory rtsh = new ReportStateHistory();
		rtsh.setId(UUIDGenerator.generate());
		rtsh.setReportId(report.getId());
		rtsh.setTemplateId(report.getCurrentTemplateId());
		rtsh.setOrganizationId(orgId);
		Date reportDateTime = report.getTimeParam();
		rtsh.setTime(reportDateTime);
		rtsh.setCurrencyType(report.getCurrencyParam());
		// The operator is the name of the state module's current user at the moment of the call.
		rtsh.setOperator(ManageReportModule.getInstance().getStateModule().getCurrentUser().getName());
		rtsh.setOperateType(type);
		// The operate time is the wall-clock moment of recording, separate from the report period
		// time set above.
		rtsh.setOperateTime(new Date());
		rtsh.setInterval(report.getIntervalParam());
		rtsh.setDescribe(describe);
		// Saved before returning, so callers can pass the returned record to addReportOperationLog
		// for its cell-level entries.
		ManageDAOFactory.getReportStateHistoryDAO().save(rtsh);
		return rtsh;
	}
	/***
	 * 获取当前session，当前周期参数下的最近填报/复制/重置....一系列影响模板数据的日志
	 * @param sessionId
	 */
	public List<ReportStateHistory> getCurrentReportStates(String sessionId){
		// Assumes the session attribute stored under sessionId is a MappingReportIdAndReportBO;
		// the cast fails otherwise.
		MappingReportIdAndReportBO mapping = (MappingReportIdAndReportBO)ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionId);
		ManageReportBO report = mapping.getManageReportBO();
		Date reportDateTime = report.getTimeParam();
		// The filter covers report id, current template, organization, period time, interval and
		// currency.
		return ManageDAOFactory.getReportStateHistoryDAO().
				getPrevious20_ReportStateRecord(report.getId(), report.getCurrentTemplateId(), 
						report.getOrganizationParam(), reportDateTime, report.getIntervalParam(), 
						report.getCurrencyParam());
	}
	/***
	 * 获取当前session，当前报表id下的最近填报/复制/重置....一系列影响模板数据的日志
	 * @param sessionId
	 */
	public List<ReportStateHistory> getCurrentReportStatesByReportId(String sessionId){
		MappingReportIdAndReportBO mapping = (MappingReportIdAndReportBO)ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionId);
		ManageReportBO report = mapping.getManageReportBO();
		Date reportDateTime = report.getTimeParam();
		// Same filter as getCurrentReportStates but without the template id, so history across
		// templates of the report is included.
		return ManageDAOFactory.getReportStateHistoryDAO().
				getPrevious20_ReportStateRecordByReportId(report.getId(), 
						report.getOrganizationParam(), reportDateTime, report.getIntervalParam(), 
						report.getCurrencyParam());
	}
	/****
	 * 针对具体某个单元格的操作记录
	 * @param his
	 * @param row
	 * @param column
	 * @param pastValue
	 * @param currentValue
	 */
	public void addReportOperationLog(ReportStateHistory his,int row, int column, String pastValue, String currentValue){
		ReportOperationLog log = new ReportOperationLog();
		log.setId(UUIDGenerator.generate());
		log.setHistory(his);
		log.setReportId(his.getReportId());
		log.setOperator(his.getOperator());
		// Reusing the history's operate time gives every cell log of one history entry the same
		// timestamp.
		log.setOperateTime(his.getOperateTime());
		log.setRow(row);
		log.setColumn(column);
		log.setPastValue(pastValue);
		log.setCurrentValue(currentValue);
		ManageDAOFactory.getReportOperationLogDao().save(log);
	}
	/****
	 * 取当前周期参数下，某个单元格的最近记录
	 * @param reportId
	 * @param time
	 * @param orgId
	 * @param interval
	 * @param currency
	 * @param row
	 * @param column
	 * @return
	 */
	public List<ReportOperationLog> getReportCellOpLog(String reportId,
			Date time, String orgId, String interval, String currency, int row,
			int column) {
		// The DAO takes row and column first, ahead of the remaining filter arguments.
		return ManageDAOFactory.getReportOperationLogDao().getPrevious20_ReportCellOpLog(row, column, reportId, time, orgId, interval, currency);
	}
	/***
	 * 单张填报表的单次变更明细
	 * @param hisId
	 * @return
	 */
	public List<ReportOperationLog> getHistoryDetailLog(String hisId) {
		return ManageDAOFactory.getReportOperationLogDao().getPrevious20_OpLogByHistory(hisId);
	}
}
