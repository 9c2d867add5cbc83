/*
 * Base for rule functions that read a metric value under a temporarily changed organization,
 * currency, period and interval. execute reads the call node's arguments by position: item node,
 * organization, currency, time, interval and an optional span. Blank arguments are filled from the
 * current report's parameters. It may switch to a referenced report's executor, writes the new
 * parameters onto the current report, resolves the time to a date and passes it to the subclass's
 * dowork. The original parameters are first saved in fields so that reset can restore them.
 * Because every call overwrites these fields, an instance holds the state of only one call at a
 * time.
 */
package com.galtanor.managereport.rule.func;

import bof.BOFException;
import bof.managereport.ManageReportModule;
import bof.managereport.repository.ManageDAOFactory;
import bof.util.StringUtil;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.managereport.ManageReportService;
import com.galtanor.managereport.MappingReportIdAndReportBO;
import com.galtanor.managereport.metric.IntervalEnum;
import com.galtanor.managereport.metricreport.ManageReportBO;
import com.galtanor.managereport.metricreport.ReportTemplateBO;
import com.galtanor.managereport.rule.RuleExecutor;
import com.galtanor.managereport.rule.antlr.ItemNode;
import com.galtanor.managereport.rule.antlr.Node;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public abstract class BusinessFunc extends Func {
	/**
	 * Flag from the latest execute call; subclasses pass it on when they read binding data.
	 */
	boolean useOriginalData;
	/**
	 * Parsed from the optional sixth argument; when that argument is absent or blank it keeps its
	 * previous value, which starts at 1.
	 */
	int cycle = 1;
	/**
	 * Set by initCoordinate from the item node, falling back to the executor's current metric and
	 * attribute.
	 */
	String currentMetric;
	String currentAttribute;
	/**
	 * Enum form of the resolved interval name, set just before dowork runs.
	 */
	IntervalEnum intervalEnum;
	
	/**
	 * Current report whose parameters execute overwrites and reset puts back.
	 */
	ManageReportBO report;
	/**
	 * Parameter values captured before any change; oldTime is held as yyyy-MM-dd so that reset can
	 * parse it back into a date.
	 */
	String oldOrg;
	String oldCurrency;
	String oldTime;
	String oldInterval;
	
	/**
	 * First argument of the call; its report name decides whether a referenced report is read.
	 */
	ItemNode firstNode;
	
	public BusinessFunc() {
		super();
	}

	
	@Override
	public Object execute(RuleExecutor ruleExecutor, Node node,
			boolean pUseOriginalData) {
		this.useOriginalData = pUseOriginalData;
		// The first child must be an ItemNode, and init runs before its metric, attribute and
		// report name are read.
		firstNode = (ItemNode)node.getFirstChild(); 
		firstNode.init();
		initCoordinate(firstNode, ruleExecutor);
		// Later arguments are read by position; non-blank ones have their first and last
		// characters stripped below, so "USD" becomes USD.
		String organization = firstNode.getNextSibling().toString();
		String currency = firstNode.getNextSibling().getNextSibling().toString();
		String time = firstNode.getNextSibling().getNextSibling().getNextSibling().toString();		
		String interval = firstNode.getNextSibling().getNextSibling().getNextSibling().getNextSibling().toString();
		
		// For the optional span, a value such as "3" is unquoted and parsed into cycle; a
		// non-numeric span throws NumberFormatException here, outside the try block.
		if (firstNode.getNextSibling().getNextSibling().getNextSibling().getNextSibling().getNextSibling() != null) {
			String spanStr = firstNode.getNextSibling().getNextSibling().getNextSibling().getNextSibling().getNextSibling().toString().trim();
			if (!StringUtil.isNullOrEmpty(spanStr)) {
				if (spanStr.startsWith("\"") && spanStr.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
					spanStr = spanStr.substring(1, spanStr.length()-1);
				}
				if (spanStr.length() > 0) {
					cycle = Integer.parseInt(spanStr);
				}
			}
		}
		
		this.report = ruleExecutor.getTemplate().getReport();
		
		// The values are saved before anything below overwrites them; reset relies on them.
		oldOrg = report.getOrganizationParam();
		oldCurrency = report.getCurrencyParam();
		oldTime = new SimpleDateFormat("yyyy-MM-dd").format(report.getTimeParam()); //$NON-NLS-1$
		oldInterval = report.getIntervalParam();
		
		// Each blank argument takes the saved value instead of being stripped.
		if (organization != null && organization.trim().length() > 0) {
			organization = organization.substring(1, organization.length()-1);
		} else {
			organization = oldOrg;
		}
		
		if (currency != null && currency.trim().length() > 0) {
			currency = currency.substring(1, currency.length()-1);
		} else {
			currency = oldCurrency;
		}
		
		if (time != null && time.trim().length() > 0) {
			time = time.substring(1, time.length()-1);
		} else {
			time = oldTime;
		}
		
		// For the interval, the saved value is looked up as a code through the interval DAO, and
		// that entry's name is used.
		if (interval != null && interval.trim().length() > 0) {
			interval = interval.substring(1, interval.length()-1);
		} else {
			interval = ManageDAOFactory.getIntervalDAO().getByCode(oldInterval).getName();
		}
		
		String reportName = firstNode.getReportName();
		RuleExecutor newRuleExecutor = ruleExecutor;
		// The executor is switched only for a named report that is neither GlobalReport nor the
		// current report; otherwise the given executor is kept.
		if (reportName != null && !reportName.equals("GlobalReport")) { //$NON-NLS-1$
			ManageReportBO report = ruleExecutor.getTemplate().getReport();
			String currentReportId = report.getName();
			//引用的是其它基础数据报表时，获取对应的引用报表对象
			if (!reportName.equals(currentReportId)) {
				// The key joins the report name with all four resolved parameters, for example
				// ReferenceReport_Sales plus the organization, the currency, 2024-03-31 and month,
				// so each parameter set caches its own opened report in the session.
				String key = "ReferenceReport_"+reportName+organization+currency+time+interval; //$NON-NLS-1$
				MappingReportIdAndReportBO mapping = (MappingReportIdAndReportBO)ManageReportModule.getInstance().getStateModule().
						getSessionAttribute(key);
				ManageReportBO refReport = null;
				if(mapping != null){
					refReport = mapping.getManageReportBO();
				}
				if (refReport == null) {
					//以默认配置打开基础数据报表
					refReport = ManageReportService.getInstance().openMetricReportByName(reportName);
					// On a cache miss the report opens with the resolved parameters; its client id
					// and the key are added to the current report's reference list, and the
					// mapping is cached under the key.
					refReport.setCurrencyParam(currency);
					refReport.setOrganizationParam(organization);
					try {
						// A relative time such as DAY[5] does not parse here, so the opened report
						// keeps the time it was opened with.
						refReport.setTimeParam(new Date(new SimpleDateFormat("yyyy-MM-dd").parse(time).getTime()));
					} catch (ParseException e) {
						//Do nothing
					}
					refReport.setIntervalParam(interval);
					report.getReferenceSessionInfoList().add(refReport.getClientId());
					report.getReferenceSessionInfoList().add(key);
					mapping = new MappingReportIdAndReportBO();
					mapping.setReportId(refReport.getId());
					mapping.setManageReportBO(refReport);
					ManageReportModule.getInstance().getStateModule().setSessionAttribute(key, mapping);
				}
				ReportTemplateBO template = ruleExecutor.getTemplate();
				if (template.isVerify()) {
					//取审核中的快照版本
					String newSnapShot = template.getReport().getSnapShotInVerifying();
					// The referenced report follows the current report's snapshot and summary
					// flags; clearModified runs only when a flag actually differs.
					if (!newSnapShot.equals(refReport.getSnapShotInVerifying())) {
						refReport.setSnapShotFlag(newSnapShot);
						refReport.setSnapShotInVerifying(newSnapShot);
						refReport.getCurrentTemplate().getMetricLibraryData().clearModified();
					}
				} else {
					//取当前编辑中的快照版本
					String newSnapShot = template.getReport().getSnapShotFlag();
					if (!newSnapShot.equals(refReport.getSnapShotFlag())) {
						refReport.setSnapShotFlag(newSnapShot);
						refReport.getCurrentTemplate().getMetricLibraryData().clearModified();
					}
				}
				//取当前报表是否展开的状态
				String newFlag = template.getReport().getSummaryFlag();
				if (!newFlag.equals(refReport.getSummaryFlag())) {
					refReport.setSummaryFlag(newFlag);
					refReport.getCurrentTemplate().getMetricLibraryData().clearModified();
				}
				// From here on, dowork reads from the referenced report's template and data
				// instead of the current report's.
				newRuleExecutor = new RuleExecutor(refReport.getCurrentTemplate().getMetricLibraryData(),refReport.getCurrentTemplate());
			}
		}
		// Changed parameters are written to the current report and its matching temp-change flag
		// is raised; reset clears these flags. The time is not written to the report but passed to
		// dowork as a date.
		if (organization != null && !organization.equals(report.getOrganizationParam())) {
			report.setOrganizationParam(organization);
			report.tempChangeDeptParam = true;
		}
		if (currency != null && !currency.equals(report.getCurrencyParam())) {
			report.setCurrencyParam(currency);
			report.tempChangeCurrencyParam = true;
		}
		if (interval != null && !interval.equals(report.getIntervalParam())) {
			report.setIntervalParam(interval);
			report.tempChangeIntervalParam = true;
		}
		
		if (interval != null && time != null && organization != null && currency != null) {
			try {
				java.util.Date newTime = null;
				// The time is either a literal yyyy-MM-dd date or DAY[n], MONTH[n] or YEAR[n]
				// applied to the saved time; any other form resets and returns NaN.
				if (time.matches("\\d{4}-\\d{2}-\\d{2}")) { //$NON-NLS-1$
					newTime = new SimpleDateFormat("yyyy-MM-dd").parse(time); //$NON-NLS-1$
				} else {
					//没有原时间参数可作基准时，直接返回NaN
					if (oldTime == null) {
						return Double.NaN;
					}
					java.util.Date oldTempTime = new SimpleDateFormat("yyyy-MM-dd").parse(oldTime); //$NON-NLS-1$
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(oldTempTime.getTime());
					// With a saved time of 2024-02-10, DAY[15] gives 2024-02-15, while DAY[30] is
					// beyond February's 29 days and returns NaN.
					if (time.matches("DAY\\[\\d.*\\]")) { //$NON-NLS-1$
						int tmpDate = Integer.parseInt(time.substring(time.indexOf("[")+1, time.length()-1)); //$NON-NLS-1$
						if (tmpDate > cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
							reset();
							return Double.NaN;
						}
						cal.set(Calendar.DAY_OF_MONTH, tmpDate);
						newTime = new Date(cal.getTimeInMillis());
					} else if (time.matches("MONTH\\[\\d.*\\]")) { //$NON-NLS-1$
						// n is 1-based, and the result is that month's last day: with a saved time
						// of 2024-05-31, MONTH[2] gives 2024-02-29. Setting the day to 1 first
						// stops day 31 from rolling the date into March when the month changes.
						int tmpMonth = Integer.parseInt(time.substring(time.indexOf("[")+1, time.length()-1))-1; //$NON-NLS-1$
						if (tmpMonth < 0 || tmpMonth > 11) {
							reset();
							return Double.NaN;
						}
						cal.set(Calendar.DAY_OF_MONTH, 1);
						cal.set(Calendar.MONTH, tmpMonth);
						cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
						newTime = new Date(cal.getTimeInMillis());
					} else if (time.matches("YEAR\\[\\d.*\\]")) { //$NON-NLS-1$
						// YEAR[2024] gives 2024-12-31.
						int tmpYear = Integer.parseInt(time.substring(time.indexOf("[")+1, time.length()-1)); //$NON-NLS-1$
						cal.set(Calendar.DAY_OF_MONTH, 31);
						cal.set(Calendar.MONTH, 11);
						cal.set(Calendar.YEAR, tmpYear);
						newTime = new Date(cal.getTimeInMillis());
					} else {
						reset();
						return Double.NaN;
					}
				}
				
				// An interval name with no matching enum constant makes valueOf throw
				// IllegalArgumentException, which is caught below.
				intervalEnum = IntervalEnum.DAY;
				if (interval != null) {
					intervalEnum = IntervalEnum.valueOf(interval.toUpperCase());
				}
				// dowork receives the resolved date and the executor, which may have been
				// switched; the shown subclasses call reset in a finally block.
				return dowork(newTime, newRuleExecutor);
			} catch (IllegalArgumentException e) {
				//非法的数字或期间参数，直接返回NaN
				reset();
			} catch (ParseException e) {
				// ParseException becomes an expression-parse BOFException. The
				// IllegalArgumentException branch above also catches NumberFormatException from
				// the bracket parsing, for example DAY[1x]; it resets and falls through to NaN.
				throw new BOFException(GaltaNorErrorCode.EXPR_PARSE_ERROR);
			}
		}
		
		// Reached after a caught IllegalArgumentException, or when any resolved parameter is null.
		return Double.NaN;
	}

	/**
	 * Computes the value at the resolved date through the given executor.
	 */
	public abstract double dowork(java.util.Date time, RuleExecutor ruleExecutor);
	
	/**
	 * Restores the saved parameters, setting the interval by code and the time by parsing oldTime,
	 * and clears all four temp-change flags, including the date flag.
	 */
	public void reset() {
		try {
			report.setCurrencyParam(oldCurrency);
			report.setOrganizationParam(oldOrg);
			report.setIntervalParamByCode(oldInterval);
			report.setTimeParam(new Date(new SimpleDateFormat("yyyy-MM-dd").parse(oldTime).getTime())); //$NON-NLS-1$
			report.tempChangeDeptParam = false;
			report.tempChangeCurrencyParam = false;
			report.tempChangeDateParam = false;
			report.tempChangeIntervalParam = false;
		} catch (ParseException e) {
			throw new BOFException(GaltaNorErrorCode.EXPR_PARSE_ERROR);
		}
	}
	
	/**
	 * Item node values take priority, and each null falls back to the executor's current metric or
	 * attribute.
	 */
	public void initCoordinate(ItemNode itemNode, RuleExecutor ruleExecutor) {
		currentMetric = itemNode.getMetric();
		currentAttribute = itemNode.getAttribute();
		if (currentMetric == null) {
			currentMetric = ruleExecutor.getCurrentMetric();
		}
		if (currentAttribute == null) {
			currentAttribute = ruleExecutor.getCurrentAttribute();
		}		
	}
}
