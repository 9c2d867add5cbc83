/*
 * Rule function that reads a value from a complex report. The first argument gives the report and
 * its content as Name!Content. Later arguments are evaluated, and any two-element lists among them
 * become named parameters. The opened report bean is cached in session state under a key built
 * from the name and the parameter values, and it is recorded in the current report's reference
 * list. The content is then evaluated by a FreeReportRuleExecutor on the executed report found by
 * the bean's client id.
 */
package com.galtanor.managereport.rule.func;

import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.report.Report;
import bof.complexreport.report.script.Primitive;
import bof.complexreport.web.core.SessionIDInfor;
import bof.managereport.ManageReportBean;
import bof.managereport.ManageReportModule;
import bof.util.StringUtil;

import com.galtanor.client.simplereport.ClientReportService;
import com.galtanor.client.simplereport.ClientReportView;
import com.galtanor.managereport.ManageReportService;
import com.galtanor.managereport.freereport.rule.FreeReportRuleExecutor;
import com.galtanor.managereport.metricreport.ManageReportBO;
import com.galtanor.managereport.rule.RuleExecutor;
import com.galtanor.managereport.rule.antlr.Node;
import com.galtanor.report.ReportParameterBO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GETCOMPLEXREPORTCELLVALUE extends Func {

	public GETCOMPLEXREPORTCELLVALUE() {
	}

	@Override
	public Object execute(RuleExecutor ruleExecutor, Node node, boolean useOriginalData) {
		// NaN is returned when the reference is malformed, when no executed report is found, or
		// when the engine gives Primitive.NULL.
		Object result = Double.NaN;
		
		Node firstNode = node.getFirstChild();
		String cellFlag = firstNode.toString(); //返回的是复杂报表引用的格式信息，如 "报表名称!B3"
		if (cellFlag.startsWith("\"") && cellFlag.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
			cellFlag = cellFlag.substring(1, cellFlag.length()-1);
		}
		// The reference must split into exactly two parts: "Sales!B3" gives the report Sales and
		// the content B3, while any other split returns NaN.
		if (StringUtil.isNullOrEmpty(cellFlag) || StringUtil.split(cellFlag, "!").size() != 2) { //$NON-NLS-1$ //$NON-NLS-2$
			return result;
		}
		List<String> infos = StringUtil.split(cellFlag, "!"); //$NON-NLS-1$ 
		String reportName = infos.get(0);
		String content = infos.get(1);
		Map<String, String> paramMap = new HashMap<String, String>();
		Node nextNode = firstNode.getNextSibling();
		while (nextNode != null) {
			// Each later argument is evaluated; a two-element list such as [East, region] maps the
			// name region to the value East, and any other result is ignored.
			Object nodeValue = ruleExecutor.executeNode(nextNode, useOriginalData, null);
			if (nodeValue instanceof List<?>) {
				List<String> list = (List<String>) nodeValue;
				if (list.size() == 2) {
					paramMap.put(list.get(1), list.get(0));
				}
			}
			nextNode = nextNode.getNextSibling();
		}
		ManageReportBO reportBO = ruleExecutor.getTemplate().getReport();
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap(); 
		String sessionKey = getSessionKey(reportName, paramMap);
		ManageReportBean bean = (ManageReportBean) ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionKey);
		// The first use of a given name and parameter set opens the report, pushes the parameters
		// into its views, and records the key and client id for the current report.
		if (null == bean) {
			bean = ManageReportService.getInstance().openComplexReportByName(reportName);
			ManageReportModule.getInstance().getStateModule().setSessionAttribute(sessionKey, bean);
			initTableData(bean.getClientId(), paramMap);
			reportBO.getReferenceSessionInfoList().add(sessionKey);
			reportBO.getReferenceSessionInfoList().add(bean.getClientId());
		}
		if (null == bean) return result;
		SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(bean.getClientId());
		// If the engine holds no executed report for the client id, the session info is removed
		// and NaN is returned.
		if (null == sessionIDInfor) {
			closeReport(bean.getClientId());
			return result;
		}
		Report report = sessionIDInfor.getExecutedReport();
		FreeReportRuleExecutor freeRuleExe = new FreeReportRuleExecutor(report);
		
		result = freeRuleExe.executeFormula(content);
		// The engine's Primitive.NULL is turned into NaN.
		if (result.equals(Primitive.NULL)) {
			return result = Double.NaN;
		}
		
		return result;
	}
	
	
	/**
	 * Sets each view parameter whose name appears in paramMap, passing the value for both value
	 * arguments, and then refreshes the report once.
	 */
	private void initTableData(String sessionId, Map<String, String> paramMap) {
		List<ClientReportView> views = ManageReportService.getInstance().getReportViewList(sessionId);
		for (ClientReportView view : views) {
			String clientId = view.getClientId();
			List<ReportParameterBO> params = view.getReportBean().getParams();
			for (ReportParameterBO param : params) {
				String paramValue = paramMap.get(param.getName());
				if (paramValue == null) continue;
				ClientReportService.getInstance().setParamValue(clientId
						, param.getId(), paramValue, paramValue);
			}
		}
		ManageReportService.getInstance().refreshComplexReport(sessionId);
	}
	
	private void closeReport(String sessionId) {
		if (!StringUtil.isNullOrEmpty(sessionId)) {
			ManageReportService.getInstance().removeSessionInfo(sessionId);
		}
	}
	
	/**
	 * The key is the report name followed by '-' and each parameter value, for example Sales-East;
	 * parameter names are not included.
	 */
	private String getSessionKey(String reportName, Map<String, String> paramMap) {
		StringBuffer buf = new StringBuffer();
		buf.append(reportName);
		for (Map.Entry<String, String> entry : paramMap.entrySet()) {
			buf.append("-").append(entry.getValue()); //$NON-NLS-1$
		}
		return buf.toString();
	}

}
