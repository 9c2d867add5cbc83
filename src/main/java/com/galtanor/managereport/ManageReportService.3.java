package com.galtanor.managereport;
import bof.managereport.IManageReportModule;
import bof.managereport.ManageReportModule;
import bof.managereport.repository.Rule;
import bof.param.IParameterPanelService;
import bof.user.IDepartment;
import bof.util.StringUtil;
import com.galtanor.client.businessview.BusinessViewService;
import com.galtanor.client.parameter.ParamComboBean;
import com.galtanor.client.parameter.ParamService;
import com.galtanor.client.simplereport.ClientReportService;
import com.galtanor.client.simplereport.ClientReportView;
import com.galtanor.managereport.metric.DynamicDim;
import com.galtanor.managereport.metric.Param;
import com.galtanor.managereport.metricreport.CellValue;
import com.galtanor.managereport.metricreport.DynamicReportDatas;
import com.galtanor.managereport.metricreport.ManageReportBO;
import com.galtanor.managereport.metricreport.ReportCell;
import com.galtanor.managereport.metricreport.ReportInfoCell;
import com.galtanor.managereport.metricreport.ReportTemplateBO;
import com.galtanor.managereport.metricreport.SubOrgReportState;
import com.galtanor.managereport.rule.RuleBO;
import com.galtanor.managereport.rule.RuleDesc;
import com.galtanor.querydata.CellData;
import com.galtanor.repository.Parameter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class ManageReportService
		implements
			IManageReportModule {

	private IParameterPanelService parameterPanelService;

	public DynamicReportDatas getDynamicReportDatas(String sessionId,
			boolean useOriginalDatas) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();
		return template.getDynamicReportDatas(useOriginalDatas);
	}

	public List<DynamicDim> getDynamicDims(String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();
		return template.getMetricLibraryData().getDynamicDims();
	}

	public boolean hasDynamicDims(String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();
		return template.getMetricLibraryData().hasDynamicDims();
	}

	public List<ReportInfoCell> getRepInfoData(String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();
		return template.getRepInfoData();
	}

	public List<SubOrgReportState> getUnAuditSubOrgList(String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		// The parameter values are checked before the template is queried.
		report.checkParamValueValid();
		ReportTemplateBO template = report.getCurrentTemplate();
		List<SubOrgReportState> unauditList = template.getUnAuditSubOrgList();
		return unauditList;
	}

	public List<ReportCell> getSummaryData(String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		report.checkParamValueValid();
		ReportTemplateBO template = report.getCurrentTemplate();
		// The get-datas flag stays on only while the summary is computed. The finally block clears
		// it even if getSummaryData throws, so later calls never see it stuck on.
		template.getMetricLibraryData().setGetDatasFlag(true);
		// The snapshot flag is reset to "default" before the data is read.
		report.setSnapShotFlag("default");
		try {
			List<ReportCell> result = template.getSummaryData(true);
			// Each summary cell is written back into the template before the copy below. The saved
			// summary snapshot therefore includes these values.
			for (ReportCell cell : result) {
				template.updateCellValue(cell.getRow(), cell.getColumn(),
						cell.getValue());

			}

			// A copy is taken so that later edits to the live cell values don't change the stored
			// summary values.
			List<List<CellValue>> tempCellValues = template
					.getMetricLibraryData().copyCellValue(
							template.getMetricLibraryData()
									.getCellValues());
			template.getMetricLibraryData().setSummaryCellValues(
					tempCellValues);

			if (result == null) {
				return null;
			}
			return result;
		} finally {
			template.getMetricLibraryData().setGetDatasFlag(false);
		}
	}

	public List<ReportCell> getOriginalData(String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		report.checkParamValueValid();
		ReportTemplateBO template = report.getCurrentTemplate();
		// This follows the same pattern as getSummaryData: the flag is on only for this read and
		// is always cleared in finally.
		template.getMetricLibraryData().setGetDatasFlag(true);
		report.setSnapShotFlag("default");
		try {
			List<ReportCell> result = template.getOriginalData();
			return result;
		} finally {
			template.getMetricLibraryData().setGetDatasFlag(false);
		}
	}

	public void setParamValue(String paramId, String value,
			String displayValue, String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		report.setParamValue(paramId, value, displayValue);

		// Session attributes named by the report's reference list are removed after a parameter
		// changes. Those sessions must rebuild from the new value instead of reusing state
		// computed from the old one.
		List<String> referenceinfo = report.getReferenceSessionInfoList();
		for (String info : referenceinfo) {
			ManageReportModule.getInstance().getStateModule()
					.removeSessionAttribute(info);
		}
	}

	public void addParam(String clientId, Param param) {
		ManageReportBO bo = this.getReportBOFromSessionByClientId(clientId);
		bo.addParam(param);
	}

	public void updateParam(String clientId, Param param) {
		ManageReportBO bo = this.getReportBOFromSessionByClientId(clientId);
		bo.updateParam(param);
	}

	public void deleteParam(String clientId, String paramName) {
		ManageReportBO bo = this.getReportBOFromSessionByClientId(clientId);
		bo.deleteParam(paramName);
	}

	/**
	 * The value is written into the cell, and the returned list holds the cells that changed along
	 * with it.
	 */
	public List<ReportCell> getAssociateCellValue(int row, int column,
			Object value, String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();
		return template.updateCellValue(row, column, value);
	}

	public ReportCell getReportInfoCellValue(int row, int column, String value,
			String key, String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();
		return template.updateRepInfoCoordinateValue(row, column, value, key);
	}

	public List<RuleBO> getCalcRules(String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();

		List<RuleBO> ruleList = new ArrayList<RuleBO>();
		for (Rule rule : template.getCalcRules()) {
			RuleBO ruleBO = new RuleBO(rule);
			List<RuleDesc> ruleDescs = template.getRuleDesc(rule.getMetric(),
					rule.getAttribute(), rule.getContent());
			ruleBO.setRuleDescs(ruleDescs);
			ruleList.add(ruleBO);
		}
		// back end sort
		RuleBOComparator comparator = new RuleBOComparator();
		Collections.sort(ruleList, comparator);
		return ruleList;
	}

	/**
	 * This builds the full sorted list and then narrows it in place. An empty filter returns
	 * everything.
	 */
	public List<RuleBO> getFilterCalcRules(String sessionId, String filter) {
		List<RuleBO> ruleList = getCalcRules(sessionId);
		// 过滤RuleList
		filterRuleAllStr(ruleList, filter);

		return ruleList;
	}

	public List<RuleBO> getVerifyRules(String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();

		List<RuleBO> ruleList = new ArrayList<RuleBO>();
		for (Rule rule : template.getVerifyRules()) {
			RuleBO ruleBO = new RuleBO(rule);
			List<RuleDesc> ruleDescs = template.getRuleDesc(rule.getMetric(),
					rule.getAttribute(), rule.getContent());
			ruleBO.setRuleDescs(ruleDescs);
			ruleList.add(ruleBO);
		}
		// back end sort
		RuleBOComparator comparator = new RuleBOComparator();
		Collections.sort(ruleList, comparator);
		return ruleList;
	}

	public List<RuleBO> getFilterVerifyRules(String sessionId, String filter) {
		List<RuleBO> ruleList = getVerifyRules(sessionId);
		// 过滤RuleList
		filterRuleAllStr(ruleList, filter);

		return ruleList;
	}

	public void filterRule(List<RuleBO> ruleList, String filter) {
		// A null or empty filter keeps every rule. Otherwise the rule's own fields and every
		// RuleDesc field are joined with no separator, so a match can span the boundary between
		// two fields.
		if (StringUtil.isNullOrEmpty(filter)) {
			return;
		}
		ListIterator li = ruleList.listIterator();
		while (li.hasNext()) {
			RuleBO rb = (RuleBO) li.next();
			String toFilter = "";
			if (!StringUtil.isNullOrEmpty(rb.getContent())) {
				toFilter += rb.getContent();
			}
			if (!StringUtil.isNullOrEmpty(rb.getName())) {
				toFilter += rb.getName();
			}
			if (!StringUtil.isNullOrEmpty(rb.getAttribute())) {
				toFilter += rb.getAttribute();
			}
			if (!StringUtil.isNullOrEmpty(rb.getMetric())) {
				toFilter += rb.getMetric();
			}
			List<RuleDesc> rdList = rb.getRuleDescs();
			if ((rdList != null) && (rdList.size() > 0)) {
				for (int i = 0; i < rdList.size(); i++) {
					RuleDesc rd = rdList.get(i);
					if (!StringUtil.isNullOrEmpty(rd.getAttrAlias())) {
						toFilter += rd.getAttrAlias();
					}
					if (!StringUtil.isNullOrEmpty(rd.getMetricAlias())) {
						toFilter += rd.getMetricAlias();
					}
					if (!StringUtil.isNullOrEmpty(rd.getAttribute())) {
						toFilter += rd.getAttribute();
					}
					if (!StringUtil.isNullOrEmpty(rd.getMetric())) {
						toFilter += rd.getMetric();
					}
					if (!StringUtil.isNullOrEmpty(rd.getReport())) {
						toFilter += rd.getReport();
					}
					if (!StringUtil.isNullOrEmpty(rd.getReportAlias())) {
						toFilter += rd.getReportAlias();
					}
				}
			}

			// A rule is dropped in place when the filter is not a substring of the joined text.
			// The match is case-sensitive.
			if (toFilter.indexOf(filter, 0) == -1) {
				li.remove();
			}
		}
	}

	public void filterRuleAllStr(List<RuleBO> ruleList, String filter) {
		// A null or empty filter leaves the list untouched, so every rule is kept.
		if (StringUtil.isNullOrEmpty(filter)) {
			return;
		}
		String[] strArray;
		// These are pairs of {function or interval keyword, localized text}. Only descRuleAlias is
		// translated, so a filter typed in either language can match. The list is rebuilt on every
		// call.
		ArrayList<String[]> cnList = new ArrayList<String[]>();
		strArray = new String[2];
		strArray[0] = "ParallelPreviousValue";
		strArray[1] = "同期前期值";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "PreviousValue";
		strArray[1] = "前期值";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "IncrementValueToPrevious";
		strArray[1] = "比前期增减额";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "IncrementRateToPrevious";
		strArray[1] = "前期增长率";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "ParallelValue";
		strArray[1] = "同期值";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "IncrementValueToParallel";
		strArray[1] = "比同期增减额";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "IncrementRateToParallel";
		strArray[1] = "同期增长率";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "StartValueOfYear";
		strArray[1] = "年初值";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "EndValueOfYear";
		strArray[1] = "年末值";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "GetCellValue";
		strArray[1] = "获取单元格值";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "CurrentTime";
		strArray[1] = "时间参数值";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "CurrentCurrency";
		strArray[1] = "币种参数值";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "CurrentDepartment";
		strArray[1] = "机构参数值";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "CurrentInterval";
		strArray[1] = "频度参数值";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "GetComplexReportCellValue";
		strArray[1] = "获取复杂报表单元格值";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "Position";
		strArray[1] = "获取绝对位置函数";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "SetParam";
		strArray[1] = "复杂报表参数赋值";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "DAY";
		strArray[1] = "日";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "FIVEDAYS";
		strArray[1] = "五日";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "TENDAYS";
		strArray[1] = "旬";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "MONTH";
		strArray[1] = "月";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "QUARTER";
		strArray[1] = "季";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "HALFYEAR";
		strArray[1] = "半年";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "WEEK";
		strArray[1] = "周";
		cnList.add(strArray);
		strArray = new String[2];
		strArray[0] = "YEAR";
		strArray[1] = "年";
		cnList.add(strArray);

		ListIterator li = ruleList.listIterator();
		while (li.hasNext()) {
			RuleBO rb = (RuleBO) li.next();
			String toFilter = "";

			// ruleWhole rebuilds the rule's source text as "$metric.%attribute=content". For
			// example, metric m1, attribute a1 and content x+1 give "$m1.%a1=x+1". With no metric
			// it is "%a1=x+1", and with neither it is only the content.
			String ruleWhole = "";
			String descRuleName = "";
			String descRuleAlias = "";
			if (!StringUtil.isNullOrEmpty(rb.getMetric())) {
				ruleWhole = ruleWhole + "$" + rb.getMetric();
			}
			if (!StringUtil.isNullOrEmpty(rb.getAttribute())) {
				if (!StringUtil.isNullOrEmpty(ruleWhole)) {
					ruleWhole = ruleWhole + ".";
				}
				ruleWhole = ruleWhole + "%" + rb.getAttribute();
			}
			if (!StringUtil.isNullOrEmpty(ruleWhole)) {
				ruleWhole = ruleWhole + "=" + rb.getContent();
			} else {
				ruleWhole = rb.getContent();
			}

			// Both copies start from the same text. descRuleName gets the metric and attribute
			// names, and descRuleAlias gets the aliases plus the localized function words. A
			// filter can therefore match the raw form, the named form or the aliased form.
			descRuleName = ruleWhole + "";
			descRuleAlias = ruleWhole + "";

			List<RuleDesc> ruleDescList = rb.getRuleDescs();
			if ((ruleDescList != null) && (ruleDescList.size() > 0)) {
				for (RuleDesc ruleDesc : ruleDescList) {
					// 首先替换report
					if (!StringUtil.isNullOrEmpty(ruleDesc.getReport())) {
						descRuleName = descRuleName.replaceAll("#"
								+ ruleDesc.getReport(), ruleDesc
								.getReportAlias());
						descRuleAlias = descRuleAlias.replaceAll("#"
								+ ruleDesc.getReport(), ruleDesc
								.getReportAlias());
					}

					if (!StringUtil.isNullOrEmpty(ruleDesc.getMetric())) {
						if (!StringUtil.isNullOrEmpty(ruleDesc.getMetricName())) {
							descRuleName = descRuleName.replaceAll("\\$"
									+ ruleDesc.getMetric(), ruleDesc
									.getMetricName());
						}
						if (!StringUtil
								.isNullOrEmpty(ruleDesc.getMetricAlias())) {
							descRuleAlias = descRuleAlias.replaceAll("\\$"
									+ ruleDesc.getMetric(), ruleDesc
									.getMetricAlias());
						}
					}

					if (!StringUtil.isNullOrEmpty(ruleDesc.getAttribute())) {
						if (!StringUtil
								.isNullOrEmpty(ruleDesc.getAttributeName())) {
							descRuleName = descRuleName.replaceAll("%"
									+ ruleDesc.getAttribute(), ruleDesc
									.getAttributeName());
						}
						if (!StringUtil.isNullOrEmpty(ruleDesc.getAttrAlias())) {
							descRuleAlias = descRuleAlias.replaceAll("%"
									+ ruleDesc.getAttribute(), ruleDesc
									.getAttrAlias());
						}
					}
				}
			}
			// 替换中文表达式
			for (String[] strArray1 : cnList) {
				descRuleAlias = descRuleAlias.replaceAll(strArray1[0],
						strArray1[1]);
			}

			// The describe text and the name are appended without null checks. A missing value
			// adds "null" to the searchable text.
			descRuleAlias += rb.getDescribe() + rb.getName();
			toFilter = ruleWhole + descRuleName + descRuleAlias;

			// This is a case-sensitive substring match over the concatenated forms. Rules that
			// don't contain the filter are removed from the caller's list in place through the
			// iterator.
			if (toFilter.indexOf(filter, 0) == -1) {
				li.remove();
			}
		}
	}

	public List<Param> getParams(String sessionId) {
		ManageReportBO report = this.getReportBOFromSessionByClientId(sessionId);
		return report.getParams();
	}

	public String getOrganizationParam(String sessionId) {
		ManageReportBO report = this.getReportBOFromSessionByClientId(sessionId);
		return report.getOrganizationParam();
	}

	public List<RuleDesc> getRuleDesc(String metric, String attr,
			String content, String sessionId) {
		ManageReportBO report = getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();
		return template.getRuleDesc(metric, attr, content);
	}

	/**
	 * Both the source argument and the replacement are read by String.replaceAll as regular
	 * expressions. The rule's metric, attribute and report ids are matched as patterns, and any
	 * "$" or "\" in an alias or name is read as replacement syntax. "$" has to be escaped in the
	 * prefix because on its own it is an end-of-input anchor.
	 */
	public ArrayList<ArrayList<Integer>> getCoordinatesByRule(String sessionId,
			String metric, String attr, String content) {
		ManageReportBO report = this.getReportBOFromSessionByClientId(sessionId);
		ReportTemplateBO template = report.getCurrentTemplate();
		ArrayList<ArrayList<Integer>> ret = template.getCoordinatesByRule(metric, attr,
				content);
		return ret;
	}

	/**
	 * The result is null when the parameter id is unknown. Otherwise a business view is built on
	 * the parameter's data source, with a text query that references the parameter as ^P_id^. That
	 * query makes the parameter part of the view, so a simple report built from it can expose the
	 * parameter on its panel.
	 */
	public ArrayList<ArrayList<String>> getParamRootValue(String paramId) {
		Parameter parameter = ParamService.getInstance().getParamById(paramId);
		if (parameter == null) {
			return null;
		}

		// get a buz view which has the given param
		String dsId = parameter.getDataSource().getId();
		Object[] rtn = BusinessViewService.getInstance().createBusinessView(
				dsId, true);
		String bizViewClientId = (String) rtn[0];
		BusinessViewService.getInstance().setTextQueryValue(bizViewClientId,
				"select 1 from t where ^P_" + paramId + "^");
		String bizViewBoId = BusinessViewService.getInstance().getBOIdByClientId(
				bizViewClientId);

		// get parameter panel id
		ClientReportView clientReportView = ClientReportService.getInstance()
				.createSimpleReport();
		ClientReportService.getInstance().initFromBizView(
				clientReportView.getClientId(), bizViewBoId, false);

		String reportParamId = "OutputParameter." + bizViewBoId + "."
				+ parameter.getName();
		ClientReportService.getInstance().addNewParam(
				clientReportView.getClientId(), reportParamId,
				parameter.getAlias());

		// The values are read from the panel of the temporary report. A new business view and a
		// new report are created on every call.
		ArrayList<ArrayList<String>> list = parameterPanelService
				.getParamRootValue(clientReportView.getParameterPanelId(),
						reportParamId);

		return list;
	}

	/**
	 * This uses the same temporary view and report setup as getParamRootValue, but asks for the
	 * children of parentId under parentField. It returns null for an unknown parameter. clientId
	 * is not used.
	 */
	public ArrayList<ArrayList<String>> getParamChildValue(String clientId, String paramId,
			String parentField, String parentId) {
		Parameter parameter = ParamService.getInstance().getParamById(paramId);
		if (parameter == null) {
			return null;
		}

		// get a buz view which has the given param
		String dsId = parameter.getDataSource().getId();
		Object[] rtn = BusinessViewService.getInstance().createBusinessView(
				dsId, true);
		String bizViewClientId = (String) rtn[0];
		BusinessViewService.getInstance().setTextQueryValue(bizViewClientId,
				"select 1 from t where ^P_" + paramId + "^");
		String bizViewBoId = BusinessViewService.getInstance().getBOIdByClientId(
				bizViewClientId);

		// get parameter panel id
		ClientReportView clientReportView = ClientReportService.getInstance()
				.createSimpleReport();
		ClientReportService.getInstance().initFromBizView(
				clientReportView.getClientId(), bizViewBoId, false);

		String reportParamId = "OutputParameter." + bizViewBoId + "."
				+ parameter.getName();
		ClientReportService.getInstance().addNewParam(
				clientReportView.getClientId(), reportParamId,
				parameter.getAlias());

		ArrayList<ArrayList<String>> list = parameterPanelService
				.getParamChildValue(clientReportView.getParameterPanelId(),
						reportParamId, parentField, parentId);

		return list;
	}

	/**
	 * New formatter instances are made on every call, so concurrent callers never share a
	 * SimpleDateFormat. Doubles are always written with eight decimals, for example 1.5 becomes
	 * "1.50000000". Null date, time or datetime values become "", and unknown types fall back to
	 * the string value.
	 */
	public String cellDataToString(CellData c) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat datetimeFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		DecimalFormat decimalFormat = new DecimalFormat("0.00000000");
		switch (c.getType()) {
			case STRING :
				return c.getStringValue();
			case INTEGER :
				return Integer.toString(c.getIntValue());
			case DOUBLE :
				return decimalFormat.format(c.getDoubleValue());
			case DATE :
				if (c.getDateValue() != null) {
					return dateFormat.format(c.getDateValue());
				} else {
					return "";
				}
			case TIME :
				if (c.getDateValue() != null) {
					return timeFormat.format(c.getDateValue());
				} else {
					return "";
				}
			case DATETIME :
				if (c.getDateValue() != null) {
					return datetimeFormat.format(c.getDateValue());
				} else {
					return "";
				}
			default :
				return c.getStringValue();
		}
	}

	/**
	 * This uses the same setup as getParamRootValue, but returns the panel's standby values. It
	 * returns null for an unknown parameter.
	 */
	public ArrayList<ArrayList<String>> getParamStandbyValue(String paramId) {
		Parameter parameter = ParamService.getInstance().getParamById(paramId);
		if (parameter == null) {
			return null;
		}

		// get a buz view which has the given param
		String dsId = parameter.getDataSource().getId();
		Object[] rtn = BusinessViewService.getInstance().createBusinessView(
				dsId, true);
		String bizViewClientId = (String) rtn[0];
		BusinessViewService.getInstance().setTextQueryValue(bizViewClientId,
				"select 1 from t where ^P_" + paramId + "^");
		String bizViewBoId = BusinessViewService.getInstance().getBOIdByClientId(
				bizViewClientId);

		// get parameter panel id
		ClientReportView clientReportView = ClientReportService.getInstance()
				.createSimpleReport();
		ClientReportService.getInstance().initFromBizView(
				clientReportView.getClientId(), bizViewBoId, false);

		String reportParamId = "OutputParameter." + bizViewBoId + "."
				+ parameter.getName();
		ClientReportService.getInstance().addNewParam(
				clientReportView.getClientId(), reportParamId,
				parameter.getAlias());

		ArrayList<ArrayList<String>> list = parameterPanelService
				.getParamStandbyValue(clientReportView.getParameterPanelId(),
						reportParamId);

		return list;
	}

	/**
	 * This uses the same setup, but returns the combo bean of the temporary report's parameter
	 * instead of panel values. It returns null for an unknown parameter.
	 */
	public ParamComboBean getParamCompBean(String paramId) {
		Parameter parameter = ParamService.getInstance().getParamById(paramId);
		if (parameter == null) {
			return null;
		}

		// get a buz view which has the given param
		String dsId = parameter.getDataSource().getId();
		Object[] rtn = BusinessViewService.getInstance().createBusinessView(
				dsId, true);
		String bizViewClientId = (String) rtn[0];
		BusinessViewService.getInstance().setTextQueryValue(bizViewClientId,
				"select 1 from t where ^P_" + paramId + "^");
		String bizViewBoId = BusinessViewService.getInstance().getBOIdByClientId(
				bizViewClientId);

		// get parameter panel id
		ClientReportView clientReportView = ClientReportService.getInstance()
				.createSimpleReport();
		ClientReportService.getInstance().initFromBizView(
				clientReportView.getClientId(), bizViewBoId, false);

		String reportParamId = "OutputParameter." + bizViewBoId + "."
				+ parameter.getName();
		ClientReportService.getInstance().addNewParam(
				clientReportView.getClientId(), reportParamId,
				parameter.getAlias());

		ParamComboBean bean = ClientReportService.getInstance()
				.getParamComboBean(clientReportView.getClientId(),
						reportParamId);

		return bean;
	}

	public List<Param> getAllParams(String clientId) {
		ManageReportBO bo = this.getReportBOFromSessionByClientId(clientId);
		return bo.getParamList();
	}

	public List<? extends IDepartment> getSubDepartments(String groupId) {
		return ManageReportModule.getInstance().getUserManagerModule()
				.getSubDepartments(groupId);
	}

}
