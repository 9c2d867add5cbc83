/*
 * Script function that reads a metric value from a metric report, either the one being evaluated
 * or another named report, after temporarily overriding its organization, currency, time and
 * interval parameters. The library data comes from the request attribute "LIB_DATA_STATUS".
 * Another report is reused from request attributes or opened by name, given the current report's
 * parameter values, and stored back in the request. The overrides are undone in a finally block
 * once the value is read.
 */
package bof.complexreport.report.script.function;

import bof.BOFException;
import bof.complexreport.report.script.AbstractFunction;
import bof.complexreport.report.script.core.FunctionHelper;
import bof.managereport.ManageReportModule;
import bof.util.StringUtil;

import com.galtanor.ManageReportErrorCode;
import com.galtanor.managereport.ManageReportService;
import com.galtanor.managereport.metric.Param;
import com.galtanor.managereport.metricreport.ManageReportBO;
import com.galtanor.managereport.metricreport.MetricLibraryData;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Stack;

public class GETCELLVALUE extends AbstractFunction {
	public Object run(Stack stack) {
		// Exactly seven arguments are required; any other count yields NaN.
		if (stack.size() != 7) {
			return FunctionHelper.parsePrimitiveDouble(Double.NaN);
		}

		MetricLibraryData libData = (MetricLibraryData) ManageReportModule.getInstance().getStateModule()
			.getRequestAttribute("LIB_DATA_STATUS");

		ManageReportBO report = libData.getTemplate().getReport();
		// 参数按调用顺序的倒序出栈
		String reportname = stack.pop().toString();
		String metric = stack.pop().toString();
		String attribute = stack.pop().toString();
		String department = stack.pop().toString();
		String currency = stack.pop().toString();
		String time = stack.pop().toString();
		String interval = stack.pop().toString();

		// 先保留现场
		String currentReport = report.getName();
		String oldOrg = report.getOrganizationParam();
		String oldCurrency = report.getCurrencyParam();
		Date oldTime = report.getTimeParam();
		String oldInterval = report.getIntervalParam();

		// 指定报表参数
		// 需要指定参数
		if (!StringUtil.isNullOrEmpty(reportname.trim()) && !currentReport.equalsIgnoreCase(reportname)
			&& !reportname.equalsIgnoreCase("GlobalReport")) {
			// 打开指定的报表，并取得指标值
			// 如果是别的报表，那么从State中取，否则从当前报表执行(已经执行，不重新执行)

			List<Param> reportParamList = report.getParamList();
			// Reached only for a non-blank name other than the current report's own name (ignoring
			// case) and other than "GlobalReport".
			report = (ManageReportBO) ManageReportModule.getInstance().getStateModule().getRequestAttribute(reportname);
			if (report == null)
				report = ManageReportService.getInstance().openMetricReportByName(reportname);

			List<Param> refReportParamList = report.getParamList();
			// Copies type and value from each current parameter onto the first same-named
			// parameter of the referenced report; names without a match are skipped.
			for (int i = 0; i < reportParamList.size(); i++) {
				Param reportParam = reportParamList.get(i);
				for (int j = 0; j < refReportParamList.size(); j++) {
					Param refReportParam = refReportParamList.get(j);
					if (StringUtil.equals(reportParam.getName(), refReportParam.getName())) {
						refReportParam.setType(reportParam.getType());
						refReportParam.setValue(reportParam.getValue());
						break;
					}
				}
			}
			ManageReportModule.getInstance().getStateModule().setRequestAttribute(reportname, report);
		}

		// 处理时间参数
		if (!StringUtil.isNullOrEmpty(time)) {
			try {
				if (time.matches("\\d{4}-\\d{2}-\\d{2}")) {
					// 日期封装
					report.setTimeParam(new java.sql.Date(new SimpleDateFormat("yyyy-MM-dd").parse(time).getTime()));
				} else if (oldTime != null) {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(oldTime.getTime());
					if (time.matches("DAY\\[\\d.*\\]")) {
						// 日期获取
						int tmpDate = Integer.parseInt(time.substring(time.indexOf("[") + 1,
							time.length() - 1));
						// 日期无效
						if (tmpDate > cal.getActualMaximum(Calendar.DAY_OF_MONTH))
							return Double.NaN;
						// "DAY[15]" keeps the month and year and sets the 15th; a day past the
						// month's last day returns NaN.
						cal.set(Calendar.DAY_OF_MONTH, tmpDate);
						report.setTimeParam(new Date(cal.getTimeInMillis()));
					} else if (time.matches("MONTH\\[\\d.*\\]")) {
						// 月份获取
						int tmpMonth = Integer.parseInt(time.substring(time.indexOf("[") + 1,
							time.length() - 1)) - 1;

						if (tmpMonth < 0 || tmpMonth > 11)
							return Double.NaN;
						// The day is set to 1 before the month so that a 31st does not roll into
						// the next month; "MONTH[2]" in a non-leap year then lands on the 28th.
						cal.set(Calendar.DAY_OF_MONTH, 1);
						cal.set(Calendar.MONTH, tmpMonth);
						cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
						report.setTimeParam(new Date(cal.getTimeInMillis()));
					} else if (time.matches("YEAR\\[\\d.*\\]")) {
						// 年份获取
						int tmpYear = Integer.parseInt(time.substring(time.indexOf("[") + 1,
							time.length() - 1));
						// "YEAR[n]" always gives December 31 of year n.
						cal.set(Calendar.DAY_OF_MONTH, 31);
						cal.set(Calendar.MONTH, 11);
						cal.set(Calendar.YEAR, tmpYear);
						report.setTimeParam(new Date(cal.getTimeInMillis()));
					}
				}
			} catch (ParseException e) {
				throw new BOFException(ManageReportErrorCode.PARSE_DATEFROMSTRING_ERROR, e);
			}
		} else
			report.setTimeParam(oldTime);

		if (!StringUtil.isNullOrEmpty(department)) {
			report.setOrganizationParam(department);
		} else
			report.setOrganizationParam(oldOrg);

		if (!StringUtil.isNullOrEmpty(currency)) {
			report.setCurrencyParam(currency);
		} else
			report.setCurrencyParam(oldCurrency);

		// A given interval goes through the plain setter, while the saved one is restored through
		// the code-based setter.
		if (!StringUtil.isNullOrEmpty(interval)) {
			report.setIntervalParam(interval);
		} else
			report.setIntervalParamByCode(oldInterval);

		// The first flag is true only when the library data holds original data; the remaining
		// filters are passed as null.
		try {
			// 在binding的中取的指标值
			return report.getCurrentTemplate().getMetricLibraryData().getDataInBinding(
				libData.getDataStatus() == MetricLibraryData.DataStatus.ORIGINAL_DATA,
				metric, attribute, null, null, null, null);
		} finally {
			// 恢复现场
			report.setOrganizationParam(oldOrg);
			report.setCurrencyParam(oldCurrency);
			report.setTimeParam(oldTime);
			report.setIntervalParamByCode(oldInterval);
		}

	}
}
