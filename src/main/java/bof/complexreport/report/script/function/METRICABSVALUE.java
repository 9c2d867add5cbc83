/*
 * Reads a numeric cell from another managed report, named in a "report!cell" descriptor, after
 * pushing the caller's organization, currency, interval and date parameters into that report. The
 * referenced report is found through a session attribute keyed by its name, or opened by name and
 * then cached there. Each parameter that differs from the report's current one is set and flags a
 * refresh. The cell is then read from the template's metric library data, preferring a modified
 * value and optionally dividing by the cell format's scale. Most invalid input yields Double.NaN
 * rather than an exception.
 */
package bof.complexreport.report.script.function;

import bof.BOFException;
import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.ColumnRow;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.data.TableData;
import bof.complexreport.report.Report;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.WorkSheet;
import bof.complexreport.report.core.ExWorkSheet;
import bof.complexreport.report.script.AbstractFunction;
import bof.complexreport.web.core.SessionIDInfor;
import bof.managereport.ManageReportBean;
import bof.managereport.ManageReportModule;
import bof.util.StringUtil;

import com.galtanor.ManageReportErrorCode;
import com.galtanor.managereport.GaltaNorReportData;
import com.galtanor.managereport.ManageReportService;
import com.galtanor.managereport.MappingReportIdAndReportBO;
import com.galtanor.managereport.metricreport.CellAttribute;
import com.galtanor.managereport.metricreport.CellValue;
import com.galtanor.managereport.metricreport.ManageReportBO;
import com.galtanor.managereport.metricreport.MetricLibraryData;
import com.galtanor.managereport.metricreport.ReportCell;
import com.galtanor.report.ReportParameterBO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * 获取跨Sheet, 跨文件的指标的绝对值
 *
 *
 */
public class METRICABSVALUE extends AbstractFunction {
	private static final Logger log = Logger
			.getLogger(METRICABSVALUE.class);

	public Object run(Stack stack) {
		// Stays NaN unless a cell value is found, so the early returns and the final log agree on
		// NaN for "no value".
		Object result = Double.NaN;
		String sessionId = null;

		// Exactly five arguments are required; the top of the stack is the cell descriptor,
		// followed by department, currency, interval and date in pop order.
		if (stack.size() != 5)
			return Double.NaN;
		try {
			String coorDesc = stack.pop().toString();
			// For example "Budget!B3" splits into report "Budget" and coordinate "B3"; anything
			// that does not split into exactly two parts gives NaN.
			List<String> infos = StringUtil.split(coorDesc, "!");
			if (infos.size() != 2)
				return result;
			String reportName = infos.get(0);
			String coordinate = infos.get(1);
			// "POSITION(" is nine characters, so "Budget!POSITION(B3)" keeps only "B3", dropping
			// the wrapper and its closing parenthesis.
			if (coordinate.toUpperCase().startsWith("POSITION")) {
				coordinate = coordinate.substring(9, coordinate.length() - 1);
			}
			ColumnRow row = BaseUtils.convertCellStringToColumnRow(coordinate);
			if (row.getRow() == -1 || row.getColumn() == -1)
				return Double.NaN;

			// Each text argument may be a literal or a "$$name" reference; an unknown reference
			// becomes an empty string, which later leaves that report parameter untouched.
			String deptCode = stack.pop().toString();
			deptCode = getParamsValue(deptCode);

			String currency = stack.pop().toString();
			currency = getParamsValue(currency);

			String interval = stack.pop().toString();
			interval = getParamsValue(interval);

			// A Date argument is kept as is; anything else is resolved like the other arguments
			// and later parsed as yyyy-MM-dd.
			Object date = stack.pop();

			if (!(date instanceof Date)) {
				String dateStr = date.toString();
				date = getParamsValue(dateStr);
			}

			log.debug("MetricABSValue Params: [" + reportName + "," + deptCode
					+ "," + currency + "," + interval + "," + date + "]");

			ManageReportBO refReport = null;
			if (StringUtil.isNullOrEmpty(reportName)) {
				return Double.NaN;
			}

			Map sessionIDMap = FRCoreContext.getFRCoreContext()
					.getSessionIDMap();
			String currentSessionId = getWorkBook().getSessionId();
			// The workbook's own session entry supplies the snapshot flag and collects the names
			// of reports this session references.
			SessionIDInfor curSessionIDInfor = (SessionIDInfor) sessionIDMap.get(currentSessionId);

			String snapShot = curSessionIDInfor.getSnapShot();

			// A mapping cached under the report name avoids reopening the report on later calls
			// through the same state module.
			MappingReportIdAndReportBO mapping = (MappingReportIdAndReportBO) ManageReportModule
					.getInstance().getStateModule()
					.getSessionAttribute(reportName);
			if (mapping == null) {
				ManageReportBean bean = ManageReportService.getInstance()
						.openReportByName(reportName);
				// 如果打不开，则抛出错误提示信息
				if (bean == null) {
					throw new BOFException(
							ManageReportErrorCode.REPORT_NOT_FOUND).setDetail(
															reportName);
				}
				// Opening the report stores its mapping under the bean's client id; it is read
				// back from there, stored again under the report name, and both keys are recorded
				// as referenced resources of the current session.
				sessionId = bean.getClientId();
				mapping = (MappingReportIdAndReportBO) ManageReportModule
						.getInstance().getStateModule()
						.getSessionAttribute(sessionId);

				ManageReportModule.getInstance().getStateModule()
						.setSessionAttribute(reportName, mapping);
				curSessionIDInfor.getReferenceResources().add(reportName);
				curSessionIDInfor.getReferenceResources().add(sessionId);
			}

			// check if we should refresh
			refReport = mapping.getManageReportBO();

			MetricLibraryData.DataStatus dataStatus = refReport
					.getCurrentTemplate().getMetricLibraryData()
					.getDataStatus();
			boolean needRefresh = false;
			// Data not yet in DATA status forces a refresh even when no parameter changed.
			if (dataStatus == null
					|| !dataStatus.equals(MetricLibraryData.DataStatus.DATA)) {
				needRefresh = true;
			}
			// An empty caller snapshot never overrides the report's snapshot flag.
			if (!StringUtil.equals(snapShot, refReport.getSnapShotFlag())
					&& !StringUtil.isNullOrEmpty(snapShot)) {
				refReport.setSnapShotFlag(snapShot);
				needRefresh = true;
			}
			if (!StringUtil.isNullOrEmpty(deptCode)
					&& !StringUtil.equals(deptCode, refReport
							.getOrganizationParam())) {
				refReport.setOrganizationParam(deptCode);
				needRefresh = true;
			}
			if (!StringUtil.isNullOrEmpty(currency)
					&& !StringUtil
							.equals(currency, refReport.getCurrencyParam())) {
				refReport.setCurrencyParam(currency);
				needRefresh = true;
			}
			if (!StringUtil.isNullOrEmpty(interval)
					&& !StringUtil.equals(interval, refReport
							.getMapIntervalParam())) {
				refReport.setIntervalParam(interval);
				needRefresh = true;
			}

			// A date string that fails to parse is only logged, so the time parameter keeps its
			// previous value and the call goes on.
			if (!(date instanceof Date)
					&& !StringUtil.isNullOrEmpty(date.toString())) {
				try {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					Date time = format.parse(date.toString());
					java.sql.Date sqlDate = new java.sql.Date(time.getTime());
					if (!sqlDate.equals(refReport.getTimeParam())) {
						refReport.setTimeParam(sqlDate);
						needRefresh = true;
					}
				} catch (ParseException e) {
					log.error("Function: "
							+ this.getClass().getName()
							+ " time param error", e);
				}
			} else if (date instanceof Date) {
				// Date equality compares milliseconds, so a Date carrying a time of day differs
				// from the stored value for the same day at midnight and triggers a refresh.
				java.sql.Date sqlDate = new java.sql.Date(((Date) date)
						.getTime());
				if (!sqlDate.equals(refReport.getTimeParam())) {
					refReport.setTimeParam(sqlDate);
					needRefresh = true;
				}
			}
			List<ReportCell> cells = null;
			// The template's getData call runs only when something changed or data was not ready;
			// the cell is read from the metric library data afterwards, so this call must come
			// first.
			if (needRefresh) {
				cells = refReport.getCurrentTemplate().getData();
			}
			CellValue cellValue = refReport
					.getCurrentTemplate()
					.getMetricLibraryData()
					.getCellValueAt(row.getRow(),
										row.getColumn());
			// gridAttr is indexed by row, then column; a null attribute leaves the scale at 1.
			CellAttribute attr = refReport.getCurrentTemplate().gridAttr.get(
					row.getRow()).get(row.getColumn());
			double scale = 1;
			if (attr != null && attr.getFormat() != null) {
				scale = attr.getFormat().getScale();
			}
			if (cellValue != null) {
				double formatValue = Double.NaN;
				Object modifyValue = cellValue.getModifiedValue();
				// A modified value wins unless it is not a number or is NaN; otherwise the
				// original value is used, and a non-numeric original leaves NaN.
				if (modifyValue instanceof Number
						&& !Double.isNaN(((Number) modifyValue).doubleValue())) {
					formatValue = ((Number) modifyValue).doubleValue();
				} else {
					Object value = cellValue.getValue();
					if (value instanceof Number) {
						formatValue = ((Number) value).doubleValue();
					}
				}
				// Scaling applies only when the report uses scale data: for example 1500000 with a
				// format scale of 10000 returns 150.
				if (attr != null && attr.getFormat() != null
						&& refReport.isUseScaleData()
						&& !Double.isNaN(formatValue)) {
					formatValue = formatValue / scale;
				}
				result = formatValue;
			}

		} finally {
			// The finally block also logs when an exception such as the report-not-found error
			// escapes; the logged result is then NaN.
			log.debug(this.getClass().getName() + " Value: [" + result + "]");
		}
		return result;
	}

	/**
	 * A "$$name" is resolved to the first matching parameter across all sheets'
	 * GaltaNorReportData tables. An unknown name or an empty input gives an empty string, and any
	 * other text is returned unchanged.
	 */
	private String getParamsValue(String param) {
		String targetStr = "";
		if (!StringUtil.isNullOrEmpty(param)) {
			if (param.startsWith("$$")) {
				String paramName = param.substring(2, param.length());
				WorkBook workBook = getWorkBook();
				List<ReportParameterBO> paramsList = new ArrayList<ReportParameterBO>();
				// Sheets wrapped in ExWorkSheet are unwrapped so that their inner WorkSheet's
				// table data is searched too; other report types are skipped.
				for (int i = 0; i < workBook.getReportCount(); i++) {
					Report report = workBook.getReport(i);
					Iterator<String> it = null;
					if (report instanceof WorkSheet) {
						it = report.getTableDataNameIterator();
					} else if (report instanceof ExWorkSheet) {
						report = ((ExWorkSheet) report).getWorkSheet();
						it = report.getTableDataNameIterator();
					}
					if (it != null)
						while (it.hasNext()) {
							TableData obj = report
									.getTableData(it.next());
							if (obj instanceof GaltaNorReportData) {
								GaltaNorReportData data = (GaltaNorReportData) obj;
								// Parameters are gathered in sheet order, then table order, so the
								// earliest sheet's parameter wins a name clash.
								if (data.getReportParameterList().size() > 0) {
									paramsList.addAll(data
											.getReportParameterList());
								}
							}
						}
				}
				for (int i = 0; i < paramsList.size(); i++) {
					ReportParameterBO paramBO = paramsList.get(i);
					if (paramBO.getName().equals(paramName)) {
						targetStr = paramBO.getValue();
						break;
					}
				}
			}else{
				return param;
			}
		}
		return targetStr;
	}
}
