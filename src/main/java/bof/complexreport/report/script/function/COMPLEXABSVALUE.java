/*
 * Script function that fetches a value from another complex report. It parses a
 * "report!coordinate" argument, gathers parameter values, opens or reuses a cached executed copy
 * of that report, and reads the cell. Source parameters come from the report-data tables of the
 * current workbook's sheets. The opened report is cached in session state under a key built from
 * its name and parameter values, and that key and its client id are registered with the current
 * session. Absolute coordinates read one stored cell, while relative ones collect every expanded
 * copy.
 */
package bof.complexreport.report.script.function;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.ColumnRow;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.data.TableData;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.Report;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.WorkSheet;
import bof.complexreport.report.cellElement.Formula;
import bof.complexreport.report.core.ExWorkSheet;
import bof.complexreport.report.core.FCellElement;
import bof.complexreport.report.core.Planar;
import bof.complexreport.report.core.SheetExecuter;
import bof.complexreport.report.core.SheetHelper;
import bof.complexreport.report.script.AbstractFunction;
import bof.complexreport.report.script.NameSpace;
import bof.complexreport.report.script.core.ObjectArray;
import bof.complexreport.web.core.SessionIDInfor;
import bof.managereport.ManageReportBean;
import bof.managereport.ManageReportModule;
import bof.util.StringUtil;

import com.galtanor.client.simplereport.ClientReportService;
import com.galtanor.client.simplereport.ClientReportView;
import com.galtanor.managereport.GaltaNorReportData;
import com.galtanor.managereport.ManageReportService;
import com.galtanor.report.ReportParameterBO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;

public class COMPLEXABSVALUE extends AbstractFunction {
	private static final Logger log = Logger.getLogger(COMPLEXABSVALUE.class);

	/*
	 * 取另一复杂报表中单元格的值, 调用格式: 报表名!坐标, 其余参数为 "源参数,目标参数" 形式的参数设置。
	 * 坐标写成 POSITION(...) 时为绝对取值, 否则为相对取值。取值失败返回NaN。
	 */
	public Object run(Stack stack) {
		Object result = Double.NaN;
		boolean isAbs = false;
		try {
			if (stack.size() < 1) {
				return result;
			}
			// 报表名!坐标
			String coorDesc = stack.pop().toString();
			// The top of the stack must be "reportName!coordinate"; anything that does not split
			// into exactly two parts yields NaN.
			List<String> infos = StringUtil.split(coorDesc, "!");
			if (infos.size() != 2) {
				return result;
			}
			String reportName = infos.get(0);
			String coordinate = infos.get(1);
			if (coordinate.toUpperCase().startsWith("POSITION")) {
				// Strips the nine-character prefix and the closing parenthesis, so "POSITION(B3)"
				// becomes "B3"; the prefix check ignores case.
				coordinate = coordinate.substring(9, coordinate.length() - 1);
				isAbs = true;
			}
			ColumnRow row = BaseUtils.convertCellStringToColumnRow(coordinate);
			if (row.getRow() == -1 || row.getColumn() == -1) {
				return result;
			}
			// 把相关参数放入map中
			Map<String, String> paramMap = new HashMap<String, String>();
			WorkBook workBook = this.getWorkBook();
			List<ReportParameterBO> paramsList = new ArrayList<ReportParameterBO>();
			// Collects the parameters of every report-data table in each sheet; extended sheets
			// are first unwrapped to their underlying work sheet.
			for (int n = 0; n < workBook.getReportCount(); n++) {
				Report report = workBook.getReport(n);
				Iterator<String> it = null;
				if (report instanceof WorkSheet) {
					it = report.getTableDataNameIterator();
				} else if (report instanceof ExWorkSheet) {
					ExWorkSheet newReport = (ExWorkSheet) report;
					report = newReport.getWorkSheet();
					it = report.getTableDataNameIterator();
				}
				if (it != null) {
					while (it.hasNext()) {
						String name = it.next();
						TableData obj = report.getTableData(name);
						if (obj instanceof GaltaNorReportData) {
							GaltaNorReportData data = (GaltaNorReportData) obj;
							if (data.getReportParameterList().size() > 0) {
								paramsList.addAll(data.getReportParameterList());
							}
						}
					}
				}
			}
			// Each remaining argument is "source,destination"; one with any other number of parts
			// aborts the whole call with NaN.
			while (!stack.isEmpty()) {
				String paramSetString = stack.pop().toString();
				List<String> params = StringUtil.split(paramSetString, ",");
				if (params.size() != 2) {
					return Double.NaN;
				}
				String srcParamName = params.get(0);
				String destParamName = params.get(1);
				if (destParamName.startsWith("$$")) {
					destParamName = destParamName.substring(2, destParamName.length());
				}
				// A "$$" source is looked up by name among the collected parameters, and the first
				// match's value is used; with no match the destination stays unset. Without "$$",
				// the source text itself is the value.
				if (srcParamName.startsWith("$$")) {
					srcParamName = srcParamName.substring(2, srcParamName.length());
					for (int i = 0; i < paramsList.size(); i++) {
						ReportParameterBO paramBO = paramsList.get(i);
						if (paramBO.getName().equals(srcParamName)) {
							paramMap.put(destParamName, paramBO.getValue());
							break;
						}
					}
				} else {
					paramMap.put(destParamName, srcParamName);
				}
				log.debug("SetParam:" + destParamName + "[" + paramMap.get(destParamName) + "]");
			}

			Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
			String currentSessionId = getWorkBook().getSessionId();
			SessionIDInfor curSessionIDInfor = (SessionIDInfor) sessionIDMap.get(currentSessionId);

			// The key varies with parameter values, so each distinct set of values opens and
			// caches its own copy of the report.
			String sessionKey = getSessionKey(reportName, paramMap);
			ManageReportBean bean = (ManageReportBean) ManageReportModule.getInstance().getStateModule()
				.getSessionAttribute(sessionKey);
			if (bean == null) {
				bean = ManageReportService.getInstance().openComplexReportByName(reportName);
				if (bean == null) {
					return result;
				}
				ManageReportModule.getInstance().getStateModule().setSessionAttribute(sessionKey, bean);
				// Parameters are applied and the report refreshed only on first open; a cached
				// bean is reused as already executed.
				initTableData(bean.getClientId(), paramMap);

				curSessionIDInfor.getReferenceResources().add(sessionKey);
				curSessionIDInfor.getReferenceResources().add(bean.getClientId());
			}

			if (bean == null) {
				return result;
			}
			SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(bean.getClientId());
			// The executed report is found by the bean's client id; when no session info exists,
			// that id is passed to closeReport and NaN is returned.
			if (sessionIDInfor == null) {
				// 关闭打开的session
				closeReport(bean.getClientId());
				return result;
			} else {
				Report report = sessionIDInfor.getExecutedReport();
				if (report != null && report instanceof WorkBook) {
					WorkBook book = (WorkBook) report;
					if (isAbs) {
						// The first sheet holding a cell at the coordinate decides the result: a
						// formula gives its result, a number gives itself, and anything else is
						// parsed as a Double, with a failed parse giving NaN.
						for (int i = 0; i < book.getReportCount(); i++) {
							Report sheet = book.getReport(i);

							for (int j = 0; j < sheet.getCellElementCount(); j++) {
								CellElement cell = sheet.getCellElement(row.getColumn(), row.getRow());
								if (cell == null) {
									continue;
								}
								Object cellValue = cell.getValue();
								try {
									if (cellValue instanceof Formula) {
										result = ((Formula) cellValue).getResult();
										return result;
									} else if (cellValue instanceof Number) {
										result = cellValue;
										return result;
									} else {
										result = Double.valueOf(cellValue.toString());
										return result;
									}
								} catch (Exception e) {
									return Double.NaN;
								}
							}
						}
					} else {
						result = getRelativeValue(row, book);
					}
				}
			}
		} finally {
			log.debug(this.getClass().getName() + " Value: [" + result + "]");
		}

		// 只有一个值时直接返回该值
		if (result instanceof ObjectArray && ((ObjectArray) result).length() == 1) {
			// Only the relative path produces an array; a single expanded value is returned bare
			// instead of as a one-element array.
			result = ((ObjectArray) result).getValue(0);
		}
		return result;
	}

	/**
	 * Reads every expanded copy of the cell from the executed report's original planar, in planar
	 * order; a namespace of another kind gives an empty array. Cells typed DATETIME whose value is
	 * not a Date come back as null, and formulas are replaced by their results.
	 */
	private ObjectArray getRelativeValue(ColumnRow row, WorkBook report) {
		ObjectArray result = new ObjectArray();
		NameSpace ns = report.getNameSpace();
		if (ns instanceof SheetExecuter.LinNameSpace) {
			SheetExecuter.LinNameSpace s = (SheetExecuter.LinNameSpace) ns;
			Planar oPlanar = s.getOPlanar();
			ColumnRow currentRow = row;
			FCellElement[] fceArr = SheetHelper.getAllFceArray(currentRow, oPlanar);
			for (int i = 0; i < fceArr.length; i++) {
				FCellElement ssfce = fceArr[i];
				CellElement ce1 = ssfce.ce;
				Object obj = report.getCellValue(ce1.getColumn(), ce1.getRow());
				if ("DATETIME".equals(report.getCellElement(ce1.getColumn(), ce1.getRow())
					.getValueType()) && !(obj instanceof Date)) {
					obj = null;
				}
				if (obj instanceof Formula) {
					obj = ((Formula) obj).getResult();
				}
				result.addValue(obj);
			}
		}
		return result;
	}

	/**
	 * For each view of the opened report, sets every parameter whose name appears in the map,
	 * using the mapped text as both arguments; unmapped parameters keep their values. The report
	 * is refreshed once after all views are set.
	 */
	private void initTableData(String sessionId, Map<String, String> paramMap) {
		List<ClientReportView> views = ManageReportService.getInstance().getReportViewList(sessionId);
		for (ClientReportView view : views) {
			String clientId = view.getClientId();
			List<ReportParameterBO> params = view.getReportBean().getParams();
			for (ReportParameterBO param : params) {
				String paramValue = paramMap.get(param.getName());
				if (paramValue == null) {
					continue;
				}
				// 设置报表参数值
				ClientReportService.getInstance().setParamValue(clientId, param.getId(), paramValue, paramValue);
			}
		}

		// 刷新报表
		ManageReportService.getInstance().refreshComplexReport(sessionId);
	}

	private void closeReport(String sessionId) {
		// A null or empty session id is ignored.
		if (StringUtil.isNullOrEmpty(sessionId)) {
			return;
		}
		ManageReportService.getInstance().removeSessionInfo(sessionId);
	}

	/**
	 * Only values are appended, not names, in HashMap iteration order: report "Sales" with values
	 * "10" and "A" gives "Sales-10-A" or "Sales-A-10".
	 */
	private String getSessionKey(String reportName, Map<String, String> paramMap) {
		StringBuffer buf = new StringBuffer();
		buf.append(reportName);
		for (Map.Entry<String, String> entry : paramMap.entrySet()) {
			buf.append("-").append(entry.getValue());
		}
		return buf.toString();
	}

}
