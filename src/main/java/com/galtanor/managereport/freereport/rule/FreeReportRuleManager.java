/*
 * Runs a free report's verification rules for one session and collects those that fail. The report
 * comes from the session map: with needExecute the session report is re-run after refreshing its
 * GaltaNor table data and pushing their fields into the report's field resource, and the executed
 * copy is stored back in the session; otherwise the session's executed report is reused.
 * verityRule loads the rules for the report's free report id, evaluates each with its own
 * FreeReportRuleExecutor and writes an operation log entry for the current user.
 */
package com.galtanor.managereport.freereport.rule;

import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.data.TableData;
import bof.complexreport.report.Report;
import bof.complexreport.report.core.Planar;
import bof.complexreport.report.core.SheetExecuter;
import bof.complexreport.web.core.SessionIDInfor;
import bof.managereport.ManageReportModule;
import bof.managereport.repository.FRule;
import bof.managereport.repository.ManageDAOFactory;
import bof.managereport.util.MetricReportOperationType;

import com.galtanor.managereport.GaltaNorReportData;
import com.galtanor.managereport.ManageReportService;
import com.galtanor.managereport.freereport.FreeReportFieldResource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FreeReportRuleManager {
	private static Logger log = Logger.getLogger(FreeReportRuleManager.class);

	private Report report;
	private String sessionId;
	private boolean needExecute;

	public FreeReportRuleManager(String sessionId, boolean needExecute) {
		this.sessionId = sessionId;
		this.needExecute = needExecute;
		report = getReport();
	}

	/**
	 * Leaves report unset; getVerityRules and verityRule fetch it when needed.
	 */
	public FreeReportRuleManager(String sessionId) {
		this.sessionId = sessionId;
		this.needExecute = false;
	}

	public Report getReport() {
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionId);

		Report newReport = null;
		try {
			if (needExecute) {
				// The old executed report is dropped first; a clone with a new name space is then
				// recalculated and executed, leaving the session's source report untouched.
				sessionIDInfor.clearExecutedReport();
				newReport = sessionIDInfor.getReport();

				FreeReportFieldResource freeRes = (FreeReportFieldResource) newReport.getFreeReportResource();

				Iterator<String> it = newReport.getTableDataNameIterator();
				while (it.hasNext()) {
					TableData obj = newReport.getTableData(it.next());
					if (obj instanceof GaltaNorReportData) {
						GaltaNorReportData data = (GaltaNorReportData) obj;
						data.refreshData();
						// With several GaltaNor sources the field list ends up as the last
						// source's, while the format and type maps collect entries from all of
						// them.
						freeRes.setFields(data.getFields());
					}
				}

				newReport = (Report) newReport.clone();
				newReport.setNameSpace(new SheetExecuter.LinNameSpace(new Planar(), new Planar()));
				newReport.recalculate();
				sessionIDInfor.setExecutedReport(newReport.execute());
			} else {
				newReport = sessionIDInfor.getExecutedReport();
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("复杂报表执行出错!");
		}

		return newReport;
	}

	/**
	 * 获取校验规则的列表
	 * @return
	 */
	public List<FRuleBO> getVerityRules(){
		List<FRuleBO> frList = new ArrayList<FRuleBO>();
		if(report == null)
			report = getReport();
		
		String freeReportId = report.getFreeReportId();
		List<FRule> rules = ManageDAOFactory.getFRuleDAO().findFRulesByReportId(freeReportId);
		
		if(rules != null)
		for(FRule r : rules){
			frList.add(new FRuleBO(r));
		}
		
		return frList;
	}
	
	/**
	 * 执行自由报表的校验规则
	 * @return
	 */
	public List verityRule(){
		report = getReport();
		List result = new ArrayList();
		
		List<FRuleBO> ruleList = getVerityRules();
		if(ruleList != null)
		for (FRuleBO ruleBO:ruleList){
			FreeReportRuleExecutor frre = new FreeReportRuleExecutor(report);
			Object ret = frre.executeVerityRule(ruleBO);
			
			// A rule passes on TRUE or on a list whose items are all TRUE, an empty list included;
			// any other result, null from a failed evaluation among them, is recorded as a pair of
			// the rule bean and that result.
			if(ret instanceof Boolean && ret.equals(Boolean.TRUE))
				continue;
			else if(ret instanceof List){
				boolean all = true;
				for(int i = 0;i < ((ArrayList)ret).size(); i++){
					Object item = ((ArrayList)ret).get(i);
					if(!item.equals(Boolean.TRUE))
						all = false;
				}
				if(all)
					continue;
			}
			
			List ruleRet = new ArrayList();
			result.add(ruleRet);
			ruleRet.add(ruleBO.toBean());
			ruleRet.add(ret);
		}

		// Add log for executing rule
		String userName = ManageReportModule.getInstance().getStateModule().getCurrentUser().getName();
		String userAlias = ManageReportModule.getInstance().getStateModule().getCurrentUser().getAlias();
		ManageReportService.getInstance().addOperationLog(userName, 
				userAlias, 
				MetricReportOperationType.REPORT_VERIFY.getMsg(),
				MetricReportOperationType.REPORT_VERIFY.getMsg()+":"+report.getFreeReportId(),
				"");

		return result;
	}

}
