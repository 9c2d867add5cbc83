/*
 * Serves the fill-in (write) mode of a web report. A "write" request runs the reportlet, stores
 * its workbook under a new session ID, and renders a page template with a toolbar and one tab per
 * sheet. Later "write_readContent" and "write_appendRow" requests find that session again by its
 * ID. A sheet is drawn through writeReportPane and then writeJSReport, which lays cells onto an
 * HTML table row by row, hands each cell to one of four TD builders chosen by its value, and
 * collects the distinct styles into CSS classes written after the table. The cell builders read
 * the session ID, the request and the parameter list from ThreadLocals, so those must be set
 * before rendering; two static maps cache configuration values and format instances for all
 * requests.
 */
package bof.complexreport.web.core.write;

import bof.complexreport.base.ColumnRow;
import bof.complexreport.base.FRContext;
import bof.complexreport.base.FRFont;
import bof.complexreport.base.Inter;
import bof.complexreport.base.Style;
import bof.complexreport.base.background.Background;
import bof.complexreport.base.background.ColorBackground;
import bof.complexreport.base.core.BaseXMLUtils;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.base.core.list.DoubleList;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.Report;
import bof.complexreport.report.ReportGUIAttr;
import bof.complexreport.report.ReportPage;
import bof.complexreport.report.ReportWebAttr;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.cellElement.AccountFormat;
import bof.complexreport.report.cellElement.CellEditorDef;
import bof.complexreport.report.cellElement.CellGUIAttr;
import bof.complexreport.report.cellElement.ChineseCurrencyFormat;
import bof.complexreport.report.cellElement.ComboBoxCellEditorDef;
import bof.complexreport.report.cellElement.DateCellEditorDef;
import bof.complexreport.report.cellElement.FileCellEditorDef;
import bof.complexreport.report.cellElement.Formula;
import bof.complexreport.report.cellElement.NumberCellEditorDef;
import bof.complexreport.report.cellElement.ParamLinkCellEditorDef;
import bof.complexreport.report.cellElement.TextCellEditorDef;
import bof.complexreport.report.cellElement.TextFormat;
import bof.complexreport.report.core.ExWorkSheet;
import bof.complexreport.report.core.ReportCoreConstants;
import bof.complexreport.report.core.ReportUtils;
import bof.complexreport.report.core.paint.CellPaintElement;
import bof.complexreport.report.core.paint.PaintUtil;
import bof.complexreport.report.core.util.CellElementComparator;
import bof.complexreport.report.hyperlink.Hyperlink;
import bof.complexreport.report.hyperlink.ReportletHyperlink;
import bof.complexreport.report.io.PDFExporter;
import bof.complexreport.report.io.core.IOHelper;
import bof.complexreport.report.io.xml.ReportXMLUtils;
import bof.complexreport.report.painter.BiasTextPainter;
import bof.complexreport.report.parameter.DefaultParameter;
import bof.complexreport.report.parameter.Parameter;
import bof.complexreport.util.Utils;
import bof.complexreport.web.Reportlet;
import bof.complexreport.web.config.ServerConfigManager;
import bof.complexreport.web.core.HTMLWriterUtils;
import bof.complexreport.web.core.SessionIDInfor;
import bof.complexreport.web.core.WebUtils;
import bof.managereport.repository.TabItem;
import bof.net.sf.json.JSONObject;
import bof.sdk.catalog.CatalogElement;
import bof.util.StringUtil;
import bof.util.ValueType;

import com.galtanor.config.ConfigService;
import com.galtanor.managereport.ManageReportDispatcher;
import com.galtanor.managereport.ManageReportService;
import com.galtanor.managereport.ReportCellData;
import com.galtanor.managereport.definedformat.AbstractDefinedFormat;
import com.galtanor.managereport.freereport.GaltaNorReportParameter;
import com.galtanor.managereport.freereport.tabitem.CellTabItem;
import com.galtanor.managereport.frozen.FrozenTableHeadPosition;
import com.galtanor.managereport.metric.Param;
import com.galtanor.managereport.metricreport.AttributeBinding;
import com.galtanor.managereport.metricreport.CompoBinding;
import com.galtanor.managereport.metricreport.DynamicDimBinding;
import com.galtanor.managereport.metricreport.ExtendAttributeBinding;
import com.galtanor.managereport.metricreport.ExtendMetricBinding;
import com.galtanor.managereport.metricreport.MetricBinding;
import com.galtanor.managereport.metricreport.ParamBinding;
import com.galtanor.managereport.metricreport.reportinfo.ReportInfo;
import com.galtanor.metadata.DataFormatBO;
import com.galtanor.report.ReportParameterBO;
import com.galtanor.util.SysParams;

import java.awt.Color;
import java.awt.Image;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 填报(write)模式下的报表页面处理类。
 */
public class WriteProcessor {
	/**
	 * Parameters of the current session. writeReportPane sets them before the table is written,
	 * and paramCellElementToTDBuf reads them to resolve a ParamBinding to a parameter id and name.
	 */
	private static ThreadLocal<List<Param>> paramList = new ThreadLocal<List<Param>>();
	/**
	 * Session ID of the request running on this thread. dealWithRequest sets it for every op
	 * except "write", and setTempSessionid sets it directly. When it is present, writeJSReport can
	 * take cells from paged results and image cells can be found in those pages.
	 */
	private static ThreadLocal<String> tempSessionid = new ThreadLocal<String>();
	/**
	 * Request held for this thread through setTempReq. Hyperlink URLs and image output are built
	 * from it, and the dispatch path here never sets it, so a caller must set it before rendering
	 * cells with links or images.
	 */
	private static ThreadLocal<HttpServletRequest> tempReq = new ThreadLocal<HttpServletRequest>();
	/**
	 * Static cache shared by every thread, keyed by configuration names (ZERO_SHOW and the
	 * USE_SCALE_DATA name). Each entry is filled on first lookup and removed only by clearTempMap,
	 * so a changed setting is seen only after that call.
	 */
	private static HashMap<String,String> map = new HashMap();
	/**
	 * One formatter instance used for the typed display text of dates, times, strings, integers
	 * and doubles.
	 */
	private static DataFormatBO bo = new DataFormatBO();
	protected final static Logger log = Logger.getLogger(WriteProcessor.class);
	/**
	 * Cache of user-defined format instances keyed by class name, filled by getFormat. Every cell
	 * and thread that uses a given class shares the same instance.
	 */
	private static HashMap<String, AbstractDefinedFormat> formatMap = new HashMap<String, AbstractDefinedFormat>();

	/**
	 * The constructor is protected because every member here is static.
	 */
	protected WriteProcessor() {
	}

	/**
	 * 处理write相关的请求。
	 * 
	 * @param op
	 *            命令，如write, write_readContent, write_appendRow。
	 * @param sessionID
	 *            用于区分同用户不同请求的数据
	 * @param req
	 *            请求
	 * @param res
	 *            响应数据
	 * @throws java.lang.Exception
	 *             异常
	 */
	public static void dealWithRequest(String op, String sessionID, HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		// "write" opens a new page and creates its own session, so it needs no existing session
		// ID.
		if ("write".equalsIgnoreCase(op)) {
			openWriteHTML(req, res);
		} else {
			// Stored before the lookup so that later rendering on this thread, such as paged cells
			// and images, can find the session.
			tempSessionid.set(sessionID);
			Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
			SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionID);
			// An unknown or expired ID ends here with an error response, and neither readContent
			// nor appendRow runs. Any other op with a valid ID writes nothing.
			if (sessionIDInfor == null) {
				WebUtils.error(req, res, "SessionID: \"" + sessionID + "\" time out.");
				return;
			}
			if ("write_readContent".equalsIgnoreCase(op)) {
				readContent(sessionIDInfor, req, res, sessionID);
			} else if ("write_appendRow".equalsIgnoreCase(op)) {
				appendRow(sessionIDInfor, req, res);
			}
		}
	}

	/**
	 * Builds the first write page. It reads the "reportlet" parameter, creates the report, wraps
	 * it in a WorkBook if needed, and registers it under a new session ID together with the
	 * request parameters. It then fills the write.html template with charset, title, toolbar and
	 * the tab script and placeholder divs for each sheet. Cell content is not drawn here: each
	 * sheet is fetched later through write_readContent.
	 */
	private static void openWriteHTML(HttpServletRequest req, HttpServletResponse res) throws Exception {
		FRContext frContext = FRContext.getFRContext();
		ServerConfigManager reportServerManager = frContext.getServerConfigManager();
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		String reportletPath = WebUtils.getHTTPParameter(req, "reportlet");
		// Without the reportlet parameter there is nothing to run, so an error page is sent and no
		// session is created.
		if (reportletPath == null) {
			WebUtils.error(req, res, "Not found reportlet: " + reportletPath);
			return;
		}
		Reportlet reportlet = new ManageReportDispatcher().initReportletFromPath(reportletPath);
		// When no reportlet is resolved, the method returns without writing anything to the
		// response.
		if (reportlet == null) {
			return;
		}
		Report report;
		try {
			report = reportlet.createReport(WebUtils.createReportletRequest(req));
			// A null report is turned into an exception so that it takes the same error path as a
			// failing createReport.
			if (report == null) {
				throw new NullPointerException("Not create reportlet error.");
			}
		} catch (Exception exp) {
			// 抛出异常信息到前台。
			WebUtils.error(req, res, exp);
			return;
		}
		long lastTime = System.currentTimeMillis();
		// The session ID is created only after the report has been built, so a failed request
		// leaves no entry in the session map.
		String sessionID = WebUtils.createSessionID(sessionIDMap);
		WorkBook workBook; // 将值存储在这个workBook中，支持多report
		// A single report becomes sheet 0 of a new WorkBook. readContent and appendRow can then
		// always cast the stored report to WorkBook and index it by reportIndex.
		if (report instanceof WorkBook) {
			workBook = (WorkBook) report;
		} else {
			workBook = new WorkBook();
			workBook.addReport(Inter.getLocText("Report"), report);
		}
		// 存放参数
		Map parameterMap = WebUtils.createSessionIDParameterMap(req);
		// sessionID 与前端时间信息
		SessionIDInfor sessionIDInfor = new SessionIDInfor(lastTime, reportletPath, parameterMap, workBook);
		// Marks the session so its report pages are generated from this executed report. The paged
		// path of writeJSReport reads those pages through getIndexAndReportPage.
		sessionIDInfor.setGenerateReportPageFromExecutedReport(true);
		// The session is registered before the toolbar is written, because writeWriteToolBar reads
		// the report back from this SessionIDInfor.
		sessionIDMap.put(sessionID, sessionIDInfor);
		// 准备画面
		Map map = WebUtils.createTemplateMap(req);
		map.put("charset", reportServerManager.getBasicManager().getServerCharset());
		map.put("sessionID", sessionID);
		// Default position only; writeWriteToolBar overwrites it from the report's web attributes
		// or the server's.
		map.put("toolbarPosition", "north");

		// 决定哪一种toolbar被显示
		ReportWebAttr reportWebAttr = report.getReportWebAttr();
		// The report's own web attributes are used only when they specify a toolbar. Otherwise the
		// server-wide attributes supply the title.
		if (reportWebAttr == null || !reportWebAttr.isSpecifiedToolbar()) {
			reportWebAttr = reportServerManager.getReportWebAttr();
		}

		if (reportWebAttr.getTitle() != null) {
			map.put("reportlet.title", reportWebAttr.getTitle());
		} else {
			map.put("reportlet.title", Inter.getLocText("Reportlet"));
		}
		String httpURL = WebUtils.createHttpURL(req);

		// 写toolbar
		writeWriteToolBar(httpURL, sessionIDInfor, reportServerManager, req.getHeader("user-agent"), map);

		// Refreshes the session's last-access time after the toolbar work.
		sessionIDInfor.setLastTime(System.currentTimeMillis());
		// tabs
		StringBuffer tabsScriptBuf = new StringBuffer();
		StringBuffer tabsDIVBuf = new StringBuffer();
		int reportCount = workBook.getReportCount();
		// Each sheet i gets an Ext ContentPanel bound to the div "rp-i". The sheet name is escaped
		// because it sits inside a single-quoted JS string. Example: two sheets give divs rp-0 and
		// rp-1 and two tabs added to the center region.
		for (int i = 0; i < reportCount; i++) {
			String tmpSheetName = workBook.getSheetName(i);
			tabsScriptBuf.append("tabPane = new Ext.ContentPanel('rp-").append(i).append("');");
			tabsScriptBuf.append("contentLayout.add('center', tabPane);");
			tabsScriptBuf.append("tabPane.setTitle('").append(escapeJSString(tmpSheetName)).append("');");
			tabsDIVBuf.append("<div id=\"rp-").append(i).append("\" style=\"width:100%;height:100%;overflow:auto;\">")
					.append("</div>");
		}
		map.put("report.tabs", tabsScriptBuf);
		map.put("report.tabs.div", tabsDIVBuf);

		PrintWriter writer = WebUtils.createPrintWriter(res, reportServerManager.getBasicManager().getServerCharset());
		// The template is filled from the map built above. The writer is then closed, so nothing
		// else can be written to this response.
		ReportUtils.dealWithTemplate("/bof/complexreport/web/core/write/write.html", writer, map);
		writer.flush();
		writer.close();
	}

	/**
	 * Reads reportIndex, which is required (a missing or non-numeric value throws
	 * NumberFormatException), and the optional pageIndex, then writes that sheet's pane as UTF-8.
	 * An empty pageIndex becomes -1, which writeJSReport treats as the whole sheet rather than one
	 * page.
	 */
	protected static void readContent(SessionIDInfor sessionIDInfor, HttpServletRequest req, HttpServletResponse res,
			String sessionID) throws Exception {
		int reportIndex = Integer.parseInt(WebUtils.getHTTPParameter(req, "reportIndex"));
		String pageIndex = WebUtils.getHTTPParameter(req, "pageIndex");
		
		// openWriteHTML stored the executed report as a WorkBook, so this cast holds for sessions
		// created there.
		WorkBook workBook = (WorkBook) sessionIDInfor.getExecutedReport();
		Report report = workBook.getReport(reportIndex);
		PrintWriter writer = WebUtils.createPrintWriter(res, "UTF-8");
		writeReportPane(writer, report, reportIndex, sessionID, StringUtil.isNullOrEmpty(pageIndex) ? -1 : Integer
				.parseInt(pageIndex));

		writer.flush();
		writer.close();
	}

	// 写每页报表的PANE
	protected static void writeReportPane(PrintWriter writer, Report report, int reportIndex, String sessionID,
			int pageIndex) {
		// The session's parameters go into the thread-local before writeJSReport runs, because
		// paramCellElementToTDBuf reads them from there. The pane wraps the sheet table in the
		// full-size div "sheet-N". After the table come the "fD-N" div, a hidden, absolutely
		// positioned "editorDIV-N" used by the cell editor, and a popup menu div.
		paramList.set(ManageReportService.getInstance().getParams(sessionID));
		// 写报表
		writer
				.write("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" style=\"table-layout:fixed;height:100%;width:100%;\">");
		writer.write("<tbody>");
		{
			int i = 0;
			writer.write("<tr height=\"100%\">");
			writer.write("<td valign=\"top\">");

			writer.write("<div id=\"sheet-" + reportIndex + "\" class=\"sheet\" style=\"width:100%;height:100%\">");
			// An empty parameter list is passed. As a result, query-parameter cells show no title
			// or value, tab items are looked up without parameters, and hyperlinks and defined
			// formats see no parameters.
			writeJSReport(writer, report, reportIndex, new ArrayList<ReportParameterBO>(), pageIndex);
			writer.write("<div id=\"fD-" + reportIndex + "\" class=\"fD\">");
			writer.write("</div>");
			writer.write("<div style=\"position:absolute;visibility:hidden;z-index:4\" id=\"editorDIV-" + reportIndex
					+ "\"></div>");
			writer.write("</div>");
			writer.write("</td></tr>");
			writer.write("</tr>");
		}
		writer.write("</tbody></table>");

		writer.write("<div id=\"poupMenuDIV\" style=\"z-index:3;visibility:visible\"></div>");
	}

	/**
	 * Writes one sheet as a fixed-layout HTML table. Cells, column widths and row heights come
	 * either from a paged ReportPage (when a session and a page index are present) or from the
	 * report itself. Cells are sorted rows first and walked in order: blank TDs fill the gaps,
	 * each cell gets its own TD, and a byte grid records which positions are already covered. Each
	 * distinct Style becomes a CSS class ".s<reportIndex>-<n>" written after the table.
	 */
	protected static void writeJSReport(PrintWriter writer, Report report, int reportIndex,
			List<ReportParameterBO> paramsList, int pageIndex) {
		// 最后一列
		int lastColumn = report.getLastColumn();
		// 最后一行
		int lastRow = report.getLastRow();
		// 固定列
		int frozenColumn = 0;
		// 固定行
		int frozenRow = 0;

		// Total table width in pixels, used for both the outer span and the table.
		int width = 0;

		double[] columnWidthArray = null;
		double[] rowHeightArray = null;

		CellElement[] cellElementArray = null;

		// A frozen head position makes the table carry isFrozen and the frozen CSS classes.
		// Without one, both frozen counts stay 0.
		FrozenTableHeadPosition frozenPosition = report.getFrozenTableHeadPosition();
		if (frozenPosition != null) {
			frozenColumn = frozenPosition.getColumn();
			frozenRow = frozenPosition.getRow();
		}

		java.util.List<CellElement> ceList = new ArrayList<CellElement>();
		// 分页显示时从分好的页中取单元格
		if (tempSessionid.get() != null && pageIndex != -1) {
			// The paged path needs both this thread's session ID and a real page index; otherwise
			// the report's own cells are used.
			Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
			// Tells the exporter which session is current before asking that session for a report
			// page.
			PDFExporter.currentSessionID.set(tempSessionid.get());
			SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(tempSessionid.get());
			if (sessionIDInfor != null) {
				ReportPage reportPage = sessionIDInfor.getIndexAndReportPage(pageIndex).getReportPage();
				columnWidthArray = reportPage.getColumnWidthArray();
				rowHeightArray = reportPage.getRowHeightArray();
				// In the paged path the page's own arrays set the grid size. Example: a page with
				// 5 column widths and 20 row heights gives lastColumn 4 and lastRow 19.
				lastColumn = columnWidthArray.length - 1;
				lastRow = rowHeightArray.length - 1;

				CellElement[][] tmpCelMatrix = new CellElement[rowHeightArray.length][columnWidthArray.length];
				int pcount = reportPage.getPaintElementCount();
				for (int p = 0; p < pcount; p++) {
					CellPaintElement paintElement = (CellPaintElement) reportPage.getPaintElement(p);
					CellElement cellElement = paintElement.getCellElement();
					// The first time a cell is placed on a page, its report position is saved as
					// the original row and column. Later pages keep that first saved value, so
					// ocol and orow always point at the report position.
					if (!cellElement.isShowPage()) {
						cellElement.setShowPage(true);
						cellElement.setOriginalRow(cellElement.getRow());
						cellElement.setOriginalColumn(cellElement.getColumn());
					}
					// The cell element is moved in place to its page position and span, so the
					// same object now carries page coordinates.
					cellElement.setRow(paintElement.getRow());
					cellElement.setColumn(paintElement.getColumn());
					cellElement.setPaintRowSpan(paintElement.getRowSpan());
					cellElement.setPaintColumnSpan(paintElement.getColumnSpan());

					// The original paint spans are kept so changeSpanForPage can restore them
					// before it recomputes the visible spans.
					cellElement.setOriginalPaintRowSpan(paintElement.getRowSpan());
					cellElement.setOriginalPaintColumnSpan(paintElement.getColumnSpan());
					ceList.add(cellElement);
					// Only in-range cells enter the matrix used to recompute spans. An
					// out-of-range cell is logged but stays in ceList, and the main loop later
					// clips or skips it.
					if (cellElement.getRow() <= lastRow && cellElement.getColumn() <= lastColumn) {
						tmpCelMatrix[cellElement.getRow()][cellElement.getColumn()] = cellElement;
					} else {
						FRCoreContext.log(cellElement + " out of Range!");
					}
				}
				// Recomputes each cell's row and column span from the empty positions to its right
				// and below it on this page.
				changeSpanForPage(tmpCelMatrix, lastRow, lastColumn);
			}
			// If the session was not found, ceList is empty and cellElementArray becomes a
			// zero-length array, so the report's own cells are not used instead.
			int count = ceList.size();
			cellElementArray = new CellElement[count];
			for (int i = 0; i < count; i++) {
				cellElementArray[i] = ceList.get(i);
			}
		}

		// Arrays are built from the report only when the paged path supplied none and the grid has
		// more than one column (or row). With lastColumn 0 the array stays null, and widths are
		// read from the report directly wherever they are needed.
		if (columnWidthArray == null) {
			if (lastColumn > 0) {
				columnWidthArray = new double[lastColumn + 1];
				for (int cw = 0; cw <= lastColumn; cw++) {
					columnWidthArray[cw] = report.getColumnWidth(cw);
				}
			}
		}
		if (rowHeightArray == null) {
			if (lastRow > 0) {
				rowHeightArray = new double[lastRow + 1];
				for (int rh = 0; rh <= lastRow; rh++) {
					rowHeightArray[rh] = report.getRowHeight(rh);
				}
			}
		}

		if (columnWidthArray != null) {
			width = (int) DoubleList.sumDoubleArray(columnWidthArray);
		} else {
			for (int i = 0; i <= lastColumn; i++) {
				width += report.getColumnWidth(i);
			}
		}

		int count;

		// Non-paged path: every cell of the report is used. Page-number placeholders in formula
		// results are replaced by 1 because there is no page context here.
		if (cellElementArray == null) // 无上页数据
		{
			count = report.getCellElementCount();

			cellElementArray = new CellElement[count];
			for (int i = 0; i < count; i++) {
				cellElementArray[i] = report.getCellElement(i);

				// 报表页数及函数作个处理
				WriteProcessor.dealWithPageNumber(cellElementArray[i]);
			}
		} else {
			// In the paged path the count equals the length of the array copied from ceList.
			count = ceList.size();
		}

		writer.write("<span id=cusspan");
		writer.write(" style=\"border:0px;");
		writer.write("width:" + width + "px;\">");
		writer.write("<table id=table-" + reportIndex);
		// Frozen tables leave out border-collapse and carry the isFrozen attribute instead.
		if (frozenColumn == 0 && frozenRow == 0) { // 非冻结的表格不用加isFrozen属性。
			writer.write(" style=\"TABLE-LAYOUT:fixed;overflow:hidden;BORDER-COLLAPSE:collapse;");
		} else {
			writer.write(" isFrozen=\"true\" style=\"TABLE-LAYOUT:fixed;overflow:hidden;");
		}
		writer.write("width:" + width + "px;\"");
		writer.write(" cellSpacing=\"0\" cellPadding=\"0\">");
		// 先定义column
		writer.write("<colgroup>");
		// Each column width comes from the array when it covers the index, and from the report
		// otherwise.
		for (int i = 0; i <= lastColumn; i++) {
			writer.write("<col style=\"width:" + (columnWidthArray != null && i < columnWidthArray.length ? columnWidthArray[i]
					: report.getColumnWidth(i)) + "px\">");
		}
		writer.write("</colgroup>");

		if (frozenColumn == 0 && frozenRow == 0) {
			writer.write("<tbody>");
		} else {
			writer.write("<tbody class=\"frozenGrid\">");
		}

		// 样式数组
		Map<Style, Integer> styleList = new HashMap<Style, Integer>();
		// 默认样式设为0.
		styleList.put(Style.DEFAULT_STYLE, 0);
		// 将CellElement按照行号，列号排序
		Arrays.sort(cellElementArray, CellElementComparator.getRowFirstComparator());
		// planar marks grid positions already covered by a TD with the value 1. fillBlankTD writes
		// a blank TD only where no cell, span or earlier blank has been placed. The grid has
		// lastRow + 1 rows of lastColumn + 1 entries.
		byte[][] planar = new byte[lastRow + 1][];

		// styleCalculator records the positions covered by cells. appendFrozenStyle uses it to
		// decide which border widths to write in frozen tables.
		byte[][] styleCalculator = new byte[lastRow + 1][];
		for (int i = 0; i < planar.length; i++) {
			byte[] linear = new byte[lastColumn + 1];
			byte[] linear2 = new byte[lastColumn + 1];

			for (int j = 0; j < linear.length; j++) {
				linear[j] = 0;
				linear2[j] = 0;
			}
			planar[i] = linear;
			styleCalculator[i] = linear2;

		}
		// Index of the row whose <tr> is currently open; -1 means no row has been opened yet.
		int lastRowPainted = -1;
		CellElement ce;
		// After the sort, cells come in row-then-column order, so each row is opened once and
		// filled left to right. With no cells the loop never runs and the table gets a colgroup
		// but no rows.
		for (int i = 0; i < count; i++) {
			ce = cellElementArray[i];
			int ceRowIndex = ce.getRow();
			int ceColumnIndex = ce.getColumn();

			int ceRowSpan = ce.getRowSpan();
			int ceColumnSpan = ce.getColumnSpan();

			// In the paged path, a cell that starts inside the page but runs past its edge is
			// clipped to the last row or column. A cell at a negative position is skipped.
			if (pageIndex != -1) {
				if (ceRowIndex < 0 || ceColumnIndex < 0) {
					FRCoreContext.log(ce + " out of Range!");
					continue;
				} else {
					if (ceRowIndex + ceRowSpan - 1 >= lastRow + 1) {
						ceRowSpan = lastRow + 1 - ceRowIndex;
					}
					if (ceColumnIndex + ceColumnSpan - 1 >= lastColumn + 1) {
						ceColumnSpan = lastColumn + 1 - ceColumnIndex;
					}
				}
			} else {
				// Outside the paged path, any cell whose span runs past the grid is skipped, not
				// clipped. Example: with lastRow 9, a cell at row 8 with rowSpan 3 reaches row 10,
				// so it is logged and skipped.
				if (ceRowIndex < 0 || ceRowIndex + ceRowSpan - 1 >= lastRow + 1 || ceColumnIndex < 0
						|| ceColumnIndex + ceColumnSpan - 1 >= lastColumn + 1) {
					FRCoreContext.log(ce + " out of Range!");
					continue;
				}
			}

			// Before a cell on a new row, every row up to that cell's row is written. Rows in
			// between get blank TDs and are closed, and the cell's own row is left open.
			if (lastRowPainted < ceRowIndex) {
				// Nothing is open yet, so rows 0 through ceRowIndex are opened in turn. Example: a
				// first cell at row 2 gives delta 3; rows 0 and 1 are filled with blanks and
				// closed, and row 2 stays open.
				if (lastRowPainted == -1) {
					int delta = ceRowIndex - lastRowPainted; // 不需要加1咯

					for (int di = 0; di < delta; di++) {
						double rowHeight = rowHeight(report, rowHeightArray, di);
						writer.write("<tr style=\"height:");
						writer.write(rowHeight + "px;\"");
						if (di == delta - 1) {
							writer.write(" >");
						} else {
							writer.write(" >");
							fillBlankTD(writer, planar, di, lastColumn, reportIndex, frozenColumn, frozenRow);
							writer.write("</tr>");
						}
					}

				} else {
					// The rest of the open row is filled with blanks before that row is closed.
					fillBlankTD(writer, planar, lastRowPainted, lastColumn, reportIndex, frozenColumn, frozenRow);
					writer.write("</tr>"); // 结束前一行

					// Example: with row 3 open and a cell on row 6, delta is 3. Rows 4 and 5 are
					// written blank and closed, and row 6 is opened for the cell.
					int delta = ceRowIndex - lastRowPainted;

					for (int di = 1; di <= delta; di++) {
						int r = lastRowPainted + di;
						double rowHeight = rowHeight(report, rowHeightArray, r);
						writer.write("<tr style=\"height:");
						writer.write(rowHeight + "px;\"");
						if (di == delta) {
							writer.write(" >");
						} else {
							writer.write(" >");

							fillBlankTD(writer, planar, r, lastColumn, reportIndex, frozenColumn, frozenRow);
							writer.write("</tr>"); // 结束没单元格的行
						}
					}

				}

				lastRowPainted = ceRowIndex;
			}

			// Blank TDs fill the uncovered positions to the left of this cell, so the cell lands
			// in its own column. A cell in column 0 passes -1 here and nothing is written.
			fillBlankTD(writer, planar, ceRowIndex, ceColumnIndex - 1, reportIndex, frozenColumn, frozenRow);
			// The cell's whole span is marked covered, so later rows write no blanks beneath a row
			// span.
			fillContentTD(planar, ceRowIndex, ceColumnIndex, ceRowSpan, ceColumnSpan);

			// The builder is picked in priority order: a ParamBinding value first, then a
			// GaltaNorReportParameter value, then any tab item, and the general builder for
			// everything else.
			if (ce.getValue() instanceof ParamBinding) { // 参数
				writer.print(paramCellElementToTDBuf(ce, report, reportIndex, styleList, frozenColumn, frozenRow,
						styleCalculator, columnWidthArray, rowHeightArray));
			} else if (ce.getValue() instanceof GaltaNorReportParameter) {
				// 查询参数
				writer.print(galtaNorReportParameterCellElementToTDBuf(ce, report, reportIndex, styleList, paramsList,
						frozenColumn, frozenRow, styleCalculator, columnWidthArray, rowHeightArray));
			} else if (ce.getTabItem() != null) {
				// tab页数据
				writer.print(freeReportTabItemCellElementToTDBuf(ce, report, reportIndex, styleList, paramsList,
						frozenColumn, frozenRow, styleCalculator, columnWidthArray, rowHeightArray));
			} else {
				writer.print(cellElementToTDBuf(ce, report, reportIndex, styleList, paramsList, frozenColumn, frozenRow,
						styleCalculator, columnWidthArray, rowHeightArray));
			}

			// 是最后一个, 可能没完成一行
			if (i == count - 1) {
				// 最后一行
				// 填空白td到最后一个td
				fillBlankTD(writer, planar, ceRowIndex, lastColumn, reportIndex, frozenColumn, frozenRow);
				writer.write("</tr>"); // 结束没单元格的行

				// 创建合并单元格之后的行
				int rowSpan = ce.getRowSpan();
				// After the last cell, its row is closed and rows covered only by its row span are
				// written as empty rows. Example: a last cell at row 5 with rowSpan 2 writes one
				// such row.
				for (int ri = 1; ri < rowSpan; ri++) {
					fillBlankTR(writer, rowHeight(report, rowHeightArray, ri + ceRowIndex));
				}
				// 填空白td到最后一行
				int delta = lastRow + 1 - ce.getRow() - ce.getRowSpan();
				for (int ri = delta; ri > 0; ri--) {
					fillBlankTR(writer, rowHeight(report, rowHeightArray, lastRow - ri));
				}
			}
		}

		writer.write("</tbody>");
		writer.write("</table>");
		writer.write("</span>");
		writer.write("<style type='text/css'>\n");
		// Each style index handed out by the TD builders becomes the class
		// .s<reportIndex>-<index>, and the default style always has index 0. Example: sheet 1 with
		// two styles yields .s1-0 and .s1-1.
		for (Map.Entry<Style, Integer> entry : styleList.entrySet()) {
			writer.write(".s" + reportIndex + "-" + entry.getValue() + "{");
			writer.print(convertStyleToString(entry.getKey()));
			writer.write("}\n");
		}
		writer.write("</style>");
	}

	/**
	 * Overload for tables without frozen rows or columns, so no frozen classes are added.
	 */
	private static void fillBlankTD(PrintWriter writer, byte[][] planar, int row, int column, int sheetIndex) {
		fillBlankTD(writer, planar, row, column, sheetIndex, 0, 0);
	}

	/**
	 * Writes a blank TD for each uncovered position from column 0 through the given column on one
	 * row, and marks each one covered. A negative row or column writes nothing. Frozen classes
	 * follow the same rules as in appendFrozenStyle.
	 */
	private static void fillBlankTD(PrintWriter writer, byte[][] planar, int row, int column, int sheetIndex,
			int frozenColumn, int frozenRow) {
		if (column < 0 || row < 0) {
			return;
		}
		for (int startColumn = 0; startColumn <= column; startColumn++) {
			// Positions already covered by a cell, a span or an earlier blank are skipped, so
			// calling this again for the same row adds nothing twice.
			if (planar[row][startColumn] == 0) {
				planar[row][startColumn] = 1;
				StringBuffer frozenClass = new StringBuffer();
				if (frozenRow > 0) {
					if (frozenRow > row) {
						frozenClass.append(" scrollColThead");
					}
				}
				if (frozenColumn > 0) {
					if (frozenColumn > startColumn) {
						frozenClass.append(" scrollRowThead");
					}
				}
				if (frozenRow > row && frozenColumn > startColumn) {
					frozenClass.append(" scrollCR");
				}
				// The id joins the ColumnRow text of the position with the sheet index, the same
				// form the cell builders use, so the client can address blank and filled cells the
				// same way.
				writer.write(new StringBuilder().append("<td id=\"").append(new ColumnRow(startColumn, row))
						.append("-").append(sheetIndex).append("\" class=\"cD").append(frozenClass).append("\"").append(">&nbsp;")
						.append("</td>").toString());
			}
		}
	}

	/**
	 * Marks the rectangle from row to row+rowSpan-1 and column to column+columnSpan-1 as covered.
	 * Callers must pass spans already clipped to the grid, or an index goes out of bounds.
	 */
	private static void fillContentTD(byte[][] planar, int row, int column, int rowSpan, int columnSpan) {
		for (int r = 0; r < rowSpan; r++) {
			for (int c = 0; c < columnSpan; c++) {
				planar[r + row][c + column] = 1;
			}
		}
	}

	/**
	 * Writes an empty, self-closed row of the given height; a height of 0 also hides the row.
	 */
	private static void fillBlankTR(PrintWriter writer, double rowHeight) {
		writer.write("<tr style=\"height:");
		writer.write(rowHeight + "px;");
		if (rowHeight == 0) { // 高度为0则隐藏
			writer.write("display:none;");
		}
		writer.write("\" />");
	}

	// 参数单元格，显示参数的标题和显示值
	protected static StringBuffer galtaNorReportParameterCellElementToTDBuf(CellElement cellElement, Report report,
			int reportIndex, Map<Style, Integer> styleList, List<ReportParameterBO> paramsList, int frozenColumn,
			int frozenRow, byte[][] styleCalculator, double[] columnWidthArray, double[] rowHeightArray) {
		// Builds the TD for a query-parameter cell. It carries the position id, spans, the
		// original position when paged, the append direction, the tooltip, celltype "param" with
		// the parameter's id and name, and the style class with any frozen classes. Its text is
		// the title and display value of the matching entry in paramsList.
		StringBuffer sBuf = new StringBuffer();
		sBuf.append("<td");
		// 指明td的位置和索引号
		sBuf.append(" id=\"").append(new ColumnRow(cellElement.getColumn(), cellElement.getRow())).append('-')
				.append(reportIndex).append("\"");
		if (cellElement.getColumnSpan() > 1) {
			sBuf.append(" colSpan=");
			sBuf.append(cellElement.getColumnSpan());
		}
		if (cellElement.getRowSpan() > 1) {
			sBuf.append(" rowSpan=");
			sBuf.append(cellElement.getRowSpan());
		}

		// Paged cells carry their report position, so the client can map a page cell back to the
		// report.
		if (cellElement.isShowPage()) { // 是分页,记下原始的行列位置
			sBuf.append(" ocol=");
			sBuf.append(cellElement.getOriginalColumn());
			sBuf.append(" orow=");
			sBuf.append(cellElement.getOriginalRow());
		}

		// An appendable cell with an expand attribute tells the client which way to append:
		// direction 0 writes "row", 1 writes "col", and any other direction writes nothing.
		if (cellElement.getCellWriteAttr() != null && cellElement.getCellWriteAttr().isAppendable()
				&& cellElement.getCellExpandAttr() != null) {
			if (cellElement.getCellExpandAttr().getDirection() == 0) {
				sBuf.append(" ap=\"row\"");
			} else if (cellElement.getCellExpandAttr().getDirection() == 1) {
				sBuf.append(" ap=\"col\"");
			}
		}

		CellGUIAttr cellGUIAttr = cellElement.getCellGUIAttr();
		// A cell without GUI attributes falls back to the shared default.
		if (cellGUIAttr == null) {
			cellGUIAttr = ReportCoreConstants.DEFAULT_CELLGUIATTR;
		}

		String tooltip = cellGUIAttr.getTooltipText();
		if (tooltip != null) {
			// The tooltip is HTML-encoded and wrapped in line-break entities.
			sBuf.append(" title=\"&#10;");
			sBuf.append(HTMLWriterUtils.htmlEncode(tooltip));
			sBuf.append("&#10;\"");
		}

		GaltaNorReportParameter galtaNorReportParameter = (GaltaNorReportParameter) cellElement.getValue();

		sBuf.append(" celltype=\"param\"");
		sBuf.append(" paramId=\"" + galtaNorReportParameter.getId() + "\"");
		sBuf.append(" paramName=\"" + galtaNorReportParameter.getName() + "\"");

		Style style = cellElement._getStyleWithoutClone();
		if (style == null) {
			style = Style.DEFAULT_STYLE;
		}

		// Styles get one index per table. The first cell with a given style takes the next index,
		// which is the map's current size, and later equal styles reuse it. The default style is
		// set to 0 in writeJSReport. Example: after two styles have been seen, a new style gets
		// index 2.
		Integer styleIndex = styleList.get(style);
		if (styleIndex == null) {
			styleIndex = styleList.size();
			styleList.put(style, styleIndex);
		}

		StringBuffer scrollRowThead = new StringBuffer();
		appendFrozenStyle(scrollRowThead, style, cellElement, sBuf, frozenColumn, frozenRow, styleCalculator,
				columnWidthArray, rowHeightArray);

		sBuf.append(" class=\"s").append(reportIndex).append('-').append(styleIndex).append(scrollRowThead).append("\"");

		sBuf.append('>');

		// Only the first parameter with a matching id is used. With no match, or when that
		// parameter is not displayed, the TD is empty.
		for (ReportParameterBO param : paramsList) {
			if (!StringUtil.equals(param.getId(), galtaNorReportParameter.getId())) {
				continue;
			}
			// The alias is shown as the title when it is set; otherwise the name is.
			String title = StringUtil.isNullOrEmpty(param.getAlias()) ? param.getName() : param.getAlias();
			// 加入是否显示参数名称
			JSONObject obj = JSONObject.fromString(param.getComponentDefine());
			// The component definition is parsed as JSON. A "noTitle" flag set to true drops the
			// "title:" prefix and shows only the display value.
			boolean noTitle = false;
			if (obj.has("noTitle")) {
				noTitle = obj.getBoolean("noTitle");
			}
			if (param.isDisplay()) {
				if (!noTitle) {
					sBuf.append(HTMLWriterUtils.htmlEncode(title + ":" + param.getDisplayValue()));
				} else {
					sBuf.append(HTMLWriterUtils.htmlEncode(String.valueOf(param.getDisplayValue())));
				}
			}
			break;
		}
		sBuf.append("</td>");

		return sBuf;
	}

	// 自由报表tab页维护数据单元格
	protected static StringBuffer freeReportTabItemCellElementToTDBuf(CellElement cellElement, Report report,
			int reportIndex, Map<Style, Integer> styleList, List<ReportParameterBO> paramsList, int frozenColumn,
			int frozenRow, byte[][] styleCalculator, double[] columnWidthArray, double[] rowHeightArray) {
		// Builds the TD for a cell bound to a tab item. It carries the same position, span, paging
		// and append attributes as the other builders, plus the editable state and editor
		// attributes, then the tab key, tab name and report id. Its text is the tab item's value,
		// fetched through ManageReportService.
		StringBuffer sBuf = new StringBuffer();
		sBuf.append("<td");
		// 指明td的位置和索引号
		sBuf.append(" id=\"").append(new ColumnRow(cellElement.getColumn(), cellElement.getRow())).append('-')
				.append(reportIndex).append("\"");
		if (cellElement.getColumnSpan() > 1) {
			sBuf.append(" colSpan=");
			sBuf.append(cellElement.getColumnSpan());
		}
		if (cellElement.getRowSpan() > 1) {
			sBuf.append(" rowSpan=");
			sBuf.append(cellElement.getRowSpan());
		}

		if (cellElement.isShowPage()) { // 是分页,记下原始的行列位置
			sBuf.append(" ocol=");
			sBuf.append(cellElement.getOriginalColumn());
			sBuf.append(" orow=");
			sBuf.append(cellElement.getOriginalRow());
		}

		if (cellElement.getCellWriteAttr() != null && cellElement.getCellWriteAttr().isAppendable()
				&& cellElement.getCellExpandAttr() != null) {
			if (cellElement.getCellExpandAttr().getDirection() == 0) {
				sBuf.append(" ap=\"row\"");
			} else if (cellElement.getCellExpandAttr().getDirection() == 1) {
				sBuf.append(" ap=\"col\"");
			}
		}

		CellGUIAttr cellGUIAttr = cellElement.getCellGUIAttr();
		if (cellGUIAttr == null) {
			cellGUIAttr = ReportCoreConstants.DEFAULT_CELLGUIATTR;
		}
		boolean editable;
		// Editable state 0 defers to the report's GUI attributes (a new ReportGUIAttr when the
		// report has none), and editable="false" is written only when those say not editable. Any
		// other state is decided by the cell alone: the cell is editable only when the state is 1,
		// and no attribute is written.
		if (cellGUIAttr.getEditableState() == 0) {
			ReportGUIAttr reportGUIAttr = report.getReportGUIAttr();
			if (reportGUIAttr == null) {
				reportGUIAttr = new ReportGUIAttr();
			}

			editable = reportGUIAttr.isEditable();
			if (!reportGUIAttr.isEditable()) {
				sBuf.append(" editable=\"false\"");
			}
		} else {
			editable = cellGUIAttr.getEditableState() == 1;
		}

		String tooltip = cellGUIAttr.getTooltipText();
		if (tooltip != null) {
			sBuf.append(" title=\"&#10;");
			sBuf.append(HTMLWriterUtils.htmlEncode(tooltip));
			sBuf.append("&#10;\"");
		}

		CellEditorDef cellEditorDef = cellGUIAttr.getCellEditorDef();
		// Editor attributes are written only for editable cells, so a non-editable cell gets none
		// even when it defines an editor.
		if (cellEditorDef != null && editable) {
			if (cellEditorDef instanceof TextCellEditorDef) {
				sBuf.append(" editor=\"text\"");
			} else if (cellEditorDef instanceof NumberCellEditorDef) {
				sBuf.append(" editor=\"number\"");
				NumberCellEditorDef def = (NumberCellEditorDef) cellEditorDef;
				// The number editor's limits and decimal rules reach the client as mxv, mnv,
				// isdec, isneg and dec.
				sBuf.append(" mxv=\"").append(def.getMaxValue()).append("\"");
				sBuf.append(" mnv=\"").append(def.getMinValue()).append("\"");
				sBuf.append(" isdec=\"").append(def.isAllowDecimals()).append("\"");
				sBuf.append(" isneg=\"").append(def.isAllowNegative()).append("\"");
				sBuf.append(" dec=\"").append(def.getMaxDecimalLength()).append("\"");
			} else if (cellEditorDef instanceof ParamLinkCellEditorDef) {
				sBuf.append(" editor=\"paramComboBox\"");
				ParamLinkCellEditorDef def = (ParamLinkCellEditorDef) cellEditorDef;
				sBuf.append(" paramId=\"").append(def.getParamLink().getRefid()).append("\"");
				sBuf.append(" paramName=\"").append(def.getParamLink().getName()).append("\"");
				sBuf.append(" paramAlias=\"").append(def.getParamLink().getAlias()).append("\"");
				sBuf.append(" paramPath=\"").append(def.getParamLink().getPath()).append("\"");
			} else if (cellEditorDef instanceof ComboBoxCellEditorDef) {
				sBuf.append(" editor=\"comboBox\"");
				// Combo entries are flattened into one attribute. Keys and values are each joined
				// with ",.;", and the two lists are then joined with ",,..;;". Example: entries
				// 1→A and 2→B give "1,.;2,,..;;A,.;B", in the map's iteration order.
				StringBuffer comboKeyBuf = new StringBuffer();
				StringBuffer comboValueBuf = new StringBuffer();
				ComboBoxCellEditorDef comboBoxCellEditorDef = (ComboBoxCellEditorDef) cellEditorDef;
				Map comboMap = comboBoxCellEditorDef.getMap();
				if (comboMap != null) {
					Iterator keyIterator = comboMap.keySet().iterator();
					int iCount = 0;
					while (keyIterator.hasNext()) {
						Object key = keyIterator.next();
						Object value = comboMap.get(key);
						if (iCount != 0) { // 不是第一个，加分隔符.;
							comboKeyBuf.append(",.;");
							comboValueBuf.append(",.;");
						}
						comboKeyBuf.append(key);
						comboValueBuf.append(value);
						iCount++;
					}
				}
				sBuf.append(" map=\"").append(comboKeyBuf).append(",,..;;").append(comboValueBuf).append("\"");
			} else if (cellEditorDef instanceof DateCellEditorDef) {// 日期编辑
				DateCellEditorDef dateCellEditorDef = (DateCellEditorDef) cellEditorDef;
				// The Java date pattern is translated by getJSDateFormat, and a pattern it does
				// not know becomes "Y-m-d".
				String dateFormatString = dateCellEditorDef.getFormatText();
				sBuf.append(" editor=\"date\" editorformat=\"" + WriteProcessor.getJSDateFormat(dateFormatString)
						+ "\"");
			} else if (cellEditorDef instanceof FileCellEditorDef) {// 文件选择
				sBuf.append(" editor=\"file\"");
			}
		}

		Style style = cellElement._getStyleWithoutClone();
		if (style == null) {
			style = Style.DEFAULT_STYLE;
		}

		Integer styleIndex = styleList.get(style);
		if (styleIndex == null) {
			styleIndex = styleList.size();
			styleList.put(style, styleIndex);
		}
		CellTabItem tabItem = cellElement.getTabItem();
		TabItem item = null;
		String text = "";
		if (tabItem != null) {
			sBuf.append(" tabkey=\"").append(tabItem.getItemKey()).append("\"");
			sBuf.append(" tabname=\"").append(tabItem.getItemName()).append("\"");
			sBuf.append(" reportid=\"").append(report.getFreeReportId()).append("\"");
			// The item is looked up by the report's free-report id and the item key, using the
			// given parameters. A null item or a null item value gives empty text.
			item = ManageReportService.getInstance().getTabItem(report.getFreeReportId(), tabItem.getItemKey(),
					paramsList);
			if (item != null) {
				text = item.getValue() == null ? "" : item.getValue();
			}
			// The cell's value is replaced by the fetched text, so later reads of this cell see
			// the tab item's value.
			cellElement.setValue(text);
			// cv gives the client the raw value, HTML-encoded like the text shown in the cell.
			sBuf.append(" cv=\"").append(HTMLWriterUtils.htmlEncode(text)).append("\"");
		}

		StringBuffer scrollRowThead = new StringBuffer();
		appendFrozenStyle(scrollRowThead, style, cellElement, sBuf, frozenColumn, frozenRow, styleCalculator,
				columnWidthArray, rowHeightArray);

		sBuf.append(" class=\"s").append(reportIndex).append('-').append(styleIndex).append(scrollRowThead).append("\"");

		sBuf.append('>');
		sBuf.append(HTMLWriterUtils.htmlEncode(text));
		sBuf.append("</td>");

		return sBuf;
	}

	/**
	 * Builds the TD for a ParamBinding cell. It carries the common position, span, paging, append,
	 * editable and tooltip attributes, then celltype "param" with the id and name of the matching
	 * entry in this thread's parameter list, a style class and a z-index. The TD has no text.
	 */
	private static StringBuffer paramCellElementToTDBuf(CellElement cellElement, Report report, int reportIndex,
			Map<Style, Integer> styleList, int frozenColumn, int frozenRow, byte[][] styleCalculator,
			double[] columnWidthArray, double[] rowHeightArray) {
		StringBuffer sBuf = new StringBuffer();
		sBuf.append("<td");
		// 指明td的位置和索引号
		sBuf.append(" id=\"").append(new ColumnRow(cellElement.getColumn(), cellElement.getRow())).append('-')
				.append(reportIndex).append("\"");
		if (cellElement.getColumnSpan() > 1) {
			sBuf.append(" colSpan=");
			sBuf.append(cellElement.getColumnSpan());
		}
		if (cellElement.getRowSpan() > 1) {
			sBuf.append(" rowSpan=");
			sBuf.append(cellElement.getRowSpan());
		}

		if (cellElement.isShowPage()) { // 是分页,记下原始的行列位置
			sBuf.append(" ocol=");
			sBuf.append(cellElement.getOriginalColumn());
			sBuf.append(" orow=");
			sBuf.append(cellElement.getOriginalRow());
		}

		if (cellElement.getCellWriteAttr() != null && cellElement.getCellWriteAttr().isAppendable()
				&& cellElement.getCellExpandAttr() != null) {
			if (cellElement.getCellExpandAttr().getDirection() == 0) {
				sBuf.append(" ap=\"row\"");
			} else if (cellElement.getCellExpandAttr().getDirection() == 1) {
				sBuf.append(" ap=\"col\"");
			}
		}

		CellGUIAttr cellGUIAttr = cellElement.getCellGUIAttr();
		if (cellGUIAttr == null) {
			cellGUIAttr = ReportCoreConstants.DEFAULT_CELLGUIATTR;
		}
		boolean editable;
		if (cellGUIAttr.getEditableState() == 0) {
			ReportGUIAttr reportGUIAttr = report.getReportGUIAttr();
			if (reportGUIAttr == null) {
				reportGUIAttr = new ReportGUIAttr();
			}

			editable = reportGUIAttr.isEditable();
			if (!reportGUIAttr.isEditable()) {
				sBuf.append(" editable=\"false\"");
			}
		} else {
			editable = cellGUIAttr.getEditableState() == 1;
		}

		String tooltip = cellGUIAttr.getTooltipText();
		if (tooltip != null) {
			sBuf.append(" title=\"&#10;");
			sBuf.append(HTMLWriterUtils.htmlEncode(tooltip));
			sBuf.append("&#10;\"");
		}

		ParamBinding pb = (ParamBinding) cellElement.getValue();

		String paramId = null;
		String paramName = null;
		Param p = null;
		// The thread's parameter list must already have been set by writeReportPane. The first
		// Param whose name equals the binding's id is used; with no match, both attributes are
		// written as the text "null".
		for (int i = 0; i < paramList.get().size(); i++) {
			p = paramList.get().get(i);
			if (p.getName().equals(pb.getId())) {
				paramId = p.getId();
				paramName = p.getName();
				break;
			}
		}

		sBuf.append(" celltype=\"param\"");
		sBuf.append(" paramId=\"" + paramId + "\"");
		sBuf.append(" paramName=\"" + paramName + "\"");

		Style style = cellElement._getStyleWithoutClone();
		if (style == null) {
			style = Style.DEFAULT_STYLE;
		}

		Integer styleIndex = styleList.get(style);
		if (styleIndex == null) {
			styleIndex = styleList.size();
			styleList.put(style, styleIndex);
		}

		StringBuffer scrollRowThead = new StringBuffer();
		appendFrozenStyle(scrollRowThead, style, cellElement, sBuf, frozenColumn, frozenRow, styleCalculator,
				columnWidthArray, rowHeightArray);

		sBuf.append(" class=\"s").append(reportIndex).append('-').append(styleIndex).append(scrollRowThead).append("\"");
		// Cells in both the frozen rows and the frozen columns get a z-index counted down from
		// 1999 by row, and all other cells count down from 998. Lower row numbers therefore get
		// the higher z-index. Example: row 2 in the frozen corner gets 1997, and row 2 elsewhere
		// gets 996.
		if (frozenRow > cellElement.getRow() && frozenColumn > cellElement.getColumn()) {
			sBuf.append(" style=\"z-index: " + (1999 - cellElement.getRow()) + ";\">");
		} else {
			sBuf.append(" style=\"z-index: " + (998 - cellElement.getRow()) + ";\">");
		}

		sBuf.append("</td>");

		return sBuf;
	}

	// Java日期格式，与jsFormatArray中同一位置的JS日期格式对应
	static String[] javaFormatArray = { "MM/dd/yyyy",
			"yyyy-MM-dd",
			"EEEEE, MMMMM dd, yyyy",
			"MMMM d, yyyy",
			"MM/d/yy",
			"d-MMM-yy",
			"MM.d.yyyy",
			"MMM. d, yyyy",
			"d MMMMM yyyy",
			"MMMMM yy",
			"MM-yy",
			"yyyy-M-d", "d-MMM",
			"M-d-yy",
			"h:mm",
			"H:mm",
			"h:mm:ss",
			"H:mm:ss",
			"hh:mm",
			"HH:mm",
			"mm:ss",
			"mm:ss.0",
			"[h]:mm:ss",
			"[H]:mm:ss",
			"yyyy-M-d h:mm",
			"yyyy-M-d H:mm",
			"MM/dd/yyyy hh:mm:ss",
			"MM/dd/yyyy HH:mm:ss",
			"MM/dd/yyyy hh:mm:ss a",
			"MM/dd/yyyy HH:mm:ss a",
			"MM/dd/yyyy h:mm a",
			"MM/dd/yyyy H:mm a",
			"h:mm:ss a",
			"HH:mm:ss a",
			"h:mm:ss a, z",
			"HH:mm:ss a, z",
			"yyyy-M-d H:mm:ss",
			"yyyy-M-d h:mm:ss",
	};

	/**
	 * Matched by index to javaFormatArray, which has the same number of entries; getJSDateFormat
	 * depends on this. Example: "yyyy-MM-dd" at index 1 maps to "Y-m-d" at index 1.
	 */
	static String[] jsFormatArray = { "m/d/Y",
			"Y-m-d",
			"Y-m-d",
			"m d, Y",
			"m/d/Y",
			"d-m-Y",
			"m.d.Y",
			"m. d, Y",
			"d m Y",
			"m Y",
			"m-Y",
			"Y-m-d", "d-m",
			"m-d-Y",
			"H:i",
			"H:i",
			"H:i:s",
			"H:i:s",
			"H:i",
			"H:i",
			"i:s",
			"i:s.0",
			"H:i:s",
			"H:i:s",
			"Y-m-d H:i",
			"Y-m-d H:i",
			"m/d/Y H:i:s",
			"m/d/Y H:i:s",
			"m/d/Y H:i:s",
			"m/d/Y H:i:s",
			"m/d/Y H:i",
			"m/d/Y H:i",
			"H:i:s",
			"H:i:s",
			"H:i:s",
			"H:i:s",
			"Y-m-d H:i:s",
			"Y-m-d H:i:s",
	};

	/**
	 * Searches for an exact pattern match, entry by entry. A null pattern, or any pattern not in
	 * the table, yields "Y-m-d".
	 */
	private static String getJSDateFormat(String javaDateFormat) {
		for (int i = 0; i < javaFormatArray.length; i++) {
			String javaformat = javaFormatArray[i];
			if (javaformat.equals(javaDateFormat)) {
				return jsFormatArray[i];
			}
		}
		return "Y-m-d";
	}

	/**
	 * Builds the TD for any other cell. It writes the common attributes, the data-area and
	 * binding-type markers, the alignment indents, and the editor and report-info attributes. It
	 * then adds the formula text, a client value cv and a format hint. The display text comes
	 * last, wrapped in an anchor when the cell has a hyperlink.
	 */
	private static StringBuffer cellElementToTDBuf(CellElement cellElement, Report report, int reportIndex,
			Map<Style, Integer> styleList, List<ReportParameterBO> paramsList, int frozenColumn, int frozenRow,
			byte[][] styleCalculator, double[] columnWidthArray, double[] rowHeightArray) {
		StringBuffer sBuf = new StringBuffer();
		sBuf.append("<td");
		
		// 指明td的位置和索引号
		sBuf.append(" id=\"").append(new ColumnRow(cellElement.getColumn(), cellElement.getRow())).append('-')
				.append(reportIndex).append("\"");
		if (cellElement.getColumnSpan() > 1) {
			sBuf.append(" colSpan=");
			sBuf.append(cellElement.getColumnSpan());
		}
		if (cellElement.getRowSpan() > 1) {
			sBuf.append(" rowSpan=");
			sBuf.append(cellElement.getRowSpan());
		}

		if (cellElement.isShowPage()) { // 是分页,记下原始的行列位置
			sBuf.append(" ocol=");
			sBuf.append(cellElement.getOriginalColumn());
			sBuf.append(" orow=");
			sBuf.append(cellElement.getOriginalRow());
		}

		// da marks cells that lie in a data area.
		if (cellElement.isDataArea()) {
			sBuf.append(" da=\"true\""); // 数据区
		}

		// The style's left padding is passed through unchanged when it is set.
		if (!StringUtil.isNullOrEmpty(cellElement.getStyle().getLeftPad())) {
			sBuf.append(" leftPad=\"");
			sBuf.append(cellElement.getStyle().getLeftPad());
			sBuf.append("\"");
		}

		// A horizontal alignment of 6 makes the cell send "separate" alignment together with both
		// indents.
		if (cellElement.getStyle().getHorizontalAlignment() == 6) {
			sBuf.append(" aln=\"separate\"");
			sBuf.append(" leftIndent=\"");
			sBuf.append(cellElement.getStyle().getLeftIndent());
			sBuf.append("\"");
			sBuf.append(" rightIndent=\"");
			sBuf.append(cellElement.getStyle().getRightIndent());
			sBuf.append("\"");
		}

		// dt marks the binding kind with one code per type (m, a, em, ea, c), and only the first
		// type that matches is written.
		if (cellElement.getValue() instanceof MetricBinding) {
			sBuf.append(" dt=\"m\""); // data metric
		} else if (cellElement.getValue() instanceof AttributeBinding) {
			sBuf.append(" dt=\"a\""); // data attribute
		} else if (cellElement.getValue() instanceof ExtendMetricBinding) {
			sBuf.append(" dt=\"em\""); // extend data metric
		} else if (cellElement.getValue() instanceof ExtendAttributeBinding) {
			sBuf.append(" dt=\"ea\""); // extend data attribute
		} else if (cellElement.getValue() instanceof CompoBinding) {
			sBuf.append(" dt=\"c\""); // compo binding
		}

		if (cellElement.getCellWriteAttr() != null && cellElement.getCellWriteAttr().isAppendable()
				&& cellElement.getCellExpandAttr() != null) {
			if (cellElement.getCellExpandAttr().getDirection() == 0) {
				sBuf.append(" ap=\"row\"");
			} else if (cellElement.getCellExpandAttr().getDirection() == 1) {
				sBuf.append(" ap=\"col\"");
			}
		}

		CellGUIAttr cellGUIAttr = cellElement.getCellGUIAttr();
		if (cellGUIAttr == null) {
			cellGUIAttr = ReportCoreConstants.DEFAULT_CELLGUIATTR;
		}

		boolean editable;
		if (cellGUIAttr.getEditableState() == 0) {
			ReportGUIAttr reportGUIAttr = report.getReportGUIAttr();
			if (reportGUIAttr == null) {
				reportGUIAttr = new ReportGUIAttr();
			}

			editable = reportGUIAttr.isEditable();
			if (!reportGUIAttr.isEditable()) {
				sBuf.append(" editable=\"false\"");
			}
		} else {
			editable = cellGUIAttr.getEditableState() == 1;
		}

		String tooltip = cellGUIAttr.getTooltipText();
		if (tooltip != null) {
			sBuf.append(" title=\"&#10;");
			sBuf.append(HTMLWriterUtils.htmlEncode(tooltip));
			sBuf.append("&#10;\"");
		}

		CellEditorDef cellEditorDef = cellGUIAttr.getCellEditorDef();
		if (cellEditorDef != null && editable) {
			if (cellEditorDef instanceof TextCellEditorDef) {
				sBuf.append(" editor=\"text\"");
			} else if (cellEditorDef instanceof NumberCellEditorDef) {
				sBuf.append(" editor=\"number\"");
				NumberCellEditorDef def = (NumberCellEditorDef) cellEditorDef;
				sBuf.append(" mxv=\"").append(def.getMaxValue()).append("\"");
				sBuf.append(" mnv=\"").append(def.getMinValue()).append("\"");
				sBuf.append(" isdec=\"").append(def.isAllowDecimals()).append("\"");
				sBuf.append(" isneg=\"").append(def.isAllowNegative()).append("\"");
				sBuf.append(" dec=\"").append(def.getMaxDecimalLength()).append("\"");
			} else if (cellEditorDef instanceof ParamLinkCellEditorDef) {
				sBuf.append(" editor=\"paramComboBox\"");
				ParamLinkCellEditorDef def = (ParamLinkCellEditorDef) cellEditorDef;
				sBuf.append(" paramId=\"").append(def.getParamLink().getRefid()).append("\"");
				sBuf.append(" paramName=\"").append(def.getParamLink().getName()).append("\"");
				sBuf.append(" paramAlias=\"").append(def.getParamLink().getAlias()).append("\"");
				sBuf.append(" paramPath=\"").append(def.getParamLink().getPath()).append("\"");
			} else if (cellEditorDef instanceof ComboBoxCellEditorDef) {
				sBuf.append(" editor=\"comboBox\"");
				StringBuffer comboKeyBuf = new StringBuffer();
				StringBuffer comboValueBuf = new StringBuffer();
				ComboBoxCellEditorDef comboBoxCellEditorDef = (ComboBoxCellEditorDef) cellEditorDef;
				Map comboMap = comboBoxCellEditorDef.getMap();
				if (comboMap != null) {
					Iterator keyIterator = comboMap.keySet().iterator();
					int iCount = 0;
					while (keyIterator.hasNext()) {
						Object key = keyIterator.next();
						Object value = comboMap.get(key);
						if (iCount != 0) { // 不是第一个，加分隔符.;
							comboKeyBuf.append(",.;");
							comboValueBuf.append(",.;");
						}
						comboKeyBuf.append(key);
						comboValueBuf.append(value);
						iCount++;
					}
				}
				sBuf.append(" map=\"").append(comboKeyBuf).append(",,..;;").append(comboValueBuf).append("\"");
			} else if (cellEditorDef instanceof DateCellEditorDef) {
				DateCellEditorDef dateCellEditorDef = (DateCellEditorDef) cellEditorDef;
				String dateFormatString = dateCellEditorDef.getFormatText();
				sBuf.append(" editor=\"date\" editorformat=\"" + WriteProcessor.getJSDateFormat(dateFormatString)
						+ "\"");
			} else if (cellEditorDef instanceof FileCellEditorDef) {// 文件选择
				sBuf.append(" editor=\"file\"");
			}
		}

		// A non-blank report-info key marks the cell as a report-info cell, and its text is later
		// forced to a single space.
		ReportInfo reportInfo = cellElement.getReportInfo();
		if (reportInfo != null) {
			String key = reportInfo.getKey();
			if (key != null && key.trim().length() > 0) {
				sBuf.append(" repInfo=\"true\"");
				sBuf.append(" key=\"").append(reportInfo.getKey()).append("\"");
			}
		}

		Style style = cellElement._getStyleWithoutClone();
		if (style == null) {
			style = Style.DEFAULT_STYLE;
		}

		Integer styleIndex = styleList.get(style);
		if (styleIndex == null) {
			styleIndex = styleList.size();
			styleList.put(style, styleIndex);
		}

		StringBuffer scrollRowThead = new StringBuffer();
		appendFrozenStyle(scrollRowThead, style, cellElement, sBuf, frozenColumn, frozenRow, styleCalculator,
				columnWidthArray, rowHeightArray);

		sBuf.append(" class=\"s").append(reportIndex).append('-').append(styleIndex).append(scrollRowThead).append("\"");

		Object value = cellElement.getValue();

		// The formula content, minus its first character, goes into fm; a non-empty new formula on
		// the cell overrides it. The formula's result then stands in for the value in everything
		// below.
		if (value instanceof Formula) {
			String content = ((Formula) value).getContent().substring(1);
			String newContent = null;
			Formula newF = cellElement.getNewFormula();
			if (newF != null) {
				newContent = newF.getContent().substring(1);
			}
			if (!StringUtil.isNullOrEmpty(newContent)) {
				content = newContent;
			}
			sBuf.append(" fm=\"").append(content).append("\"");
			value = ((Formula) value).getResult();
		}
		
		// The text stays empty for a null value, and such a cell is later shown as &nbsp;.
		String text = "";
		if (value != null) {
			// ReportCellData describes this cell's position and value for the judgeValue and
			// format calls of defined formats.
			ReportCellData cell = new ReportCellData();
			cell.setRow(cellElement.getRow());
			cell.setColumn(cellElement.getColumn());
			cell.setValue(value);
			Object cvValue = value;
			Format fmt = style.getFormat();
			boolean isDefined = false;
			String queryDisplayValue = null;
			List<Parameter> parameters = null;
			// The style's scale multiplies numeric values when scaled data is on, and it is also
			// applied when the text is formatted.
			double scale = Double.valueOf(style.getScale());
			String type = cellElement.getValueType();
			// A date sends cv in ReportXMLUtils.dateFmt form. When the style has no format, the
			// shown value is formatted by the cell's value type (DATE or no type, DATETIME, TIME)
			// and its data format.
			if (value instanceof Date) { // 若value为Date直接进行格式化，而不是转化为数字。
				sBuf.append(" cv=\"").append(ReportXMLUtils.dateFmt.format((Date) value)).append("\"");
				if (fmt == null) {
					if (type == null || type.equalsIgnoreCase(ValueType.DATE.name())) {
						if (value instanceof Date) {
							value = bo.formatDate((Date) value, cellElement.getDataFormat());
						}
					} else if (type.equalsIgnoreCase(ValueType.DATETIME.name())) {
						if (value instanceof Date) {
							value = bo.formatTimestamp((Date) value, cellElement.getDataFormat());
						}
					} else if (type.equalsIgnoreCase(ValueType.TIME.name())) {
						if (value instanceof Date) {
							value = bo.formatTime((Date) value, cellElement.getDataFormat());
						}
					}
				}
			} else if (value instanceof MetricBinding) {
				// Binding values send only their id as cv. Their shown text comes from the general
				// formatting further down.
				MetricBinding mb = (MetricBinding) value;
				sBuf.append(" cv=\"").append(mb.getId()).append("\"");
			} else if (value instanceof AttributeBinding) {
				AttributeBinding attrb = (AttributeBinding) value;
				sBuf.append(" cv=\"").append(attrb.getId()).append("\"");
			} else if (value instanceof ExtendMetricBinding) {
				ExtendMetricBinding mb = (ExtendMetricBinding) value;
				sBuf.append(" cv=\"").append(mb.getId()).append("\"");
			} else if (value instanceof ExtendAttributeBinding) {
				ExtendAttributeBinding attrb = (ExtendAttributeBinding) value;
				sBuf.append(" cv=\"").append(attrb.getId()).append("\"");
			} else if (value instanceof ParamBinding) {
				ParamBinding pb = (ParamBinding) value;
				sBuf.append(" cv=\"").append(pb.getId()).append("\"");
			} else if (value instanceof DynamicDimBinding) {
				// Dynamic dimension bindings send their type and direction instead of a cv.
				DynamicDimBinding db = (DynamicDimBinding) value;
				sBuf.append(" dyn=\"").append(db.getType().toString()).append("\"");
				sBuf.append(" direct=\"").append(db.getDirection().toString()).append("\"");
			} else if (value instanceof CompoBinding) {
				CompoBinding bding = (CompoBinding) value;
				// A compo binding sends a JS object literal in parentheses, with one quoted id for
				// each part present, and the trailing comma is cut. Example: attribute a1 and
				// metric m1 give cv="({ attribute:'a1', metric:'m1'})".
				sBuf.append(" cv=\"({");
				String compoStr = "";
				if (bding.getAttributeBinding() != null) {
					compoStr += (" attribute:'" + bding.getAttributeBinding().getId() + "',");
				}
				if (bding.getMetricBinding() != null) {
					compoStr += (" metric:'" + bding.getMetricBinding().getId() + "',");
				}
				if (bding.getExtendAttributeBinding() != null) {
					compoStr += (" extattribute:'" + bding.getExtendAttributeBinding().getId() + "',");
				}
				if (bding.getExtendMetricBinding() != null) {
					compoStr += (" extmetric:'" + bding.getExtendMetricBinding().getId() + "',");
				}
				if (bding.getParamBinding() != null) {
					compoStr += (" param:'" + bding.getParamBinding().getId() + "',");
				}
				if (compoStr.length() > 0) {
					compoStr = compoStr.substring(0, compoStr.length() - 1); // 去掉最后一个逗号
				}
				sBuf.append(compoStr);
				sBuf.append("})\"");
			} else if (value instanceof BiasTextPainter || value instanceof Image) {
				// 从分页结果中找到对应的单元格，写出图片
				if (tempSessionid.get() != null) {
					// Images and bias text are drawn from the paged result. Pages are scanned from
					// 0, and the first paint element whose cell has the same toString as this cell
					// is written as image HTML. cellPaintElementIndex counts paint elements across
					// pages to give that element's overall index.
					Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
					PDFExporter.currentSessionID.set(tempSessionid.get());
					SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(tempSessionid.get());
					if (sessionIDInfor != null) {
						boolean find = false;
						int pageIndex = 0;
						int cellPaintElementIndex = 0;
						// The scan goes on while the session reports a page after the one just
						// searched. With no match, the text stays empty.
						do {
							ReportPage reportPage = sessionIDInfor.getIndexAndReportPage(pageIndex).getReportPage();
							int count = reportPage.getPaintElementCount();
							find = false;
							for (int i = 0; i < count; i++) {
								CellPaintElement paintElement = (CellPaintElement) reportPage.getPaintElement(i);
								Object tempValue = paintElement.getCellElement().getValue();

								if (tempValue instanceof BiasTextPainter || tempValue instanceof Image) {
									if (paintElement.getCellElement().toString().equals(cellElement.toString())) {
										text = HTMLWriterUtils.writeImageValue(paintElement, WriteProcessor.tempReq
												.get(), sessionIDInfor, tempSessionid.get(), cellPaintElementIndex,
												pageIndex).toString();
										find = true;
										break;
									}
								}
							}
							cellPaintElementIndex += count;
							if (find) {
								break;
							}
							pageIndex++;
						} while (sessionIDInfor.hasNextReportPage(pageIndex - 1));
					}
				}
			} else {
				// When the cell has a value type and the style has no format, the type and data
				// format set the display text. INTEGER truncates toward zero through the int cast:
				// 3.7 is formatted as 3.
				if (!StringUtil.isNullOrEmpty(cellElement.getValueType()) && fmt == null) {
					String valueStr = Utils.objectToString(value);
					if (type.equalsIgnoreCase(ValueType.STRING.name())) {
						queryDisplayValue = WriteProcessor.bo.formatString(valueStr, cellElement.getDataFormat());
					} else if (type.equalsIgnoreCase(ValueType.INTEGER.name())) {
						if (value instanceof Number) {
							queryDisplayValue = WriteProcessor.bo.formatInteger((int) Double.parseDouble(valueStr),
									cellElement.getDataFormat());
						}
					} else if (type.equalsIgnoreCase(ValueType.DOUBLE.name())) {
						if (value instanceof Number) {
							queryDisplayValue = WriteProcessor.bo.formatDouble(Double.parseDouble(valueStr), cellElement
									.getDataFormat());
						}
					}
				}
				// With scaled data on, a finite number is multiplied by the style's scale in
				// BigDecimal for cv, and value itself stays unscaled. With it off, the value is
				// rounded half-up to 6 decimals. Example: 2.5 with scale 100 gives cv 250.0; with
				// scaling off, 1.23456789 becomes 1.234568. Any exception here leaves both values
				// as they were.
				if (value instanceof Number) {
					try {
						double doubleValue = ((Number) value).doubleValue();
						if (isUseScaleData()) {
							if (!(Double.isNaN(doubleValue) || Double.isInfinite(doubleValue))) {
								BigDecimal d = BigDecimal.valueOf(doubleValue);
								d = d.multiply(BigDecimal.valueOf(scale)); // 乘上比例
								doubleValue = d.doubleValue();
							}
							cvValue = doubleValue;
						} else {
							BigDecimal result = BigDecimal.valueOf(doubleValue);
							result = result.setScale(6, BigDecimal.ROUND_HALF_UP);
							value = result.doubleValue();
							cvValue = value;
						}
					} catch (Exception exp) {
					}
				}

				// A user-defined format is loaded by class name and may replace cv through
				// judgeValue. The cell's value is then overwritten with cv, so the change stays on
				// the cell.
				if (fmt != null && fmt instanceof AbstractDefinedFormat) {
					isDefined = true;
					AbstractDefinedFormat newFormat = getFormat((AbstractDefinedFormat) fmt);
					parameters = constructParameters(paramsList);
					Object cv = newFormat != null ? newFormat.judgeValue(cell, report, parameters) : null;
					if (cv != null) {
						cvValue = cv;
					}
					cellElement.setValue(cvValue);
				}

				// cv is the text of cvValue with no format, encoded for an XML attribute.
				sBuf.append(" cv=\"").append(BaseXMLUtils.xmlAttrEncode(PaintUtil.valueToText(cvValue, null))).append("\"");
			}

			// Format hints: a date format sends "D" with the translated JS pattern, and a decimal
			// format sends its pattern, plus accout for AccountFormat. A text format or a String
			// value sends "T", except with ChineseCurrencyFormat.
			if (fmt instanceof SimpleDateFormat) {
				String dataFormatString = getJSDateFormat(((SimpleDateFormat) fmt).toPattern());
				sBuf.append(" fmt=\"D\" displayformat=\"" + dataFormatString + "\"").append("");
			} else if (fmt instanceof DecimalFormat) {
				sBuf.append(" fmt=\"").append(((DecimalFormat) fmt).toPattern()).append("\"");
				if (fmt instanceof AccountFormat) {
					sBuf.append(" accout=\"").append("true").append("\"");
				}
			} else if (fmt == TextFormat.getInstance() || value instanceof String) { // 特殊情况：
				// value为String，fmt为null
				if (fmt == null || !(fmt instanceof ChineseCurrencyFormat)) {
					sBuf.append(" fmt=\"T\"");
				}
			}

			// Text is chosen in this order: image HTML already in text, then the typed display
			// value, then a defined format's output, and finally PaintUtil's text of the value
			// with the style format and scale.
			if (!StringUtil.isNullOrEmpty(queryDisplayValue)) {
				text = queryDisplayValue;
			}
			if (StringUtil.isNullOrEmpty(text)) {
				if (isDefined) {
					AbstractDefinedFormat newFormat = getFormat((AbstractDefinedFormat) fmt);

					if (newFormat != null) {
						text = newFormat.format(cell, report, parameters);
					} else {
						text = PaintUtil.valueToText(cvValue, null, scale);
					}
				} else {
					text = PaintUtil.valueToText(value, fmt, scale);
				}
			}
			// dealwithDisplayValue may swap the text for the configured zero display when cv is
			// numeric zero. Image HTML is then left as it is, and any other text is HTML-encoded.
			text = dealwithDisplayValue(cvValue, text).toString();
			if (!(value instanceof BiasTextPainter || value instanceof Image)) {
				text = HTMLWriterUtils.htmlEncode(text);
			}
		}

		// Report-info cells show a single space whatever their value.
		if (cellElement.getReportInfo() != null && !StringUtil.isNullOrEmpty(cellElement.getReportInfo().getKey())) {
			text = " ";
		}

		if (StringUtil.isNullOrEmpty(text)) {
			text = "&nbsp;";
		}

		// A hyperlink wraps the text in an anchor that calls openHyperLink with the link's target
		// frame. Reportlet links also send paramsInfo and pass true as a second argument. The URL
		// is built from this thread's request, so setTempReq must have been called.
		Hyperlink link = cellElement.getHyperlink();
		if (link != null) {
			String url = link.createURL(WriteProcessor.tempReq.get());
			String paramsInfo = null;
			String setting = "";
			if (link instanceof ReportletHyperlink) {
				ReportletHyperlink reportLink = (ReportletHyperlink) link;
				CatalogElement catalog = reportLink.getCatalog();
				Parameter[] parameters = reportLink.getParameters();
				paramsInfo = getParamsInfo(catalog, parameters, paramsList);
				setting = ",true"; // 表示为交叉连接
			}
			sBuf.append(" url=" + HTMLWriterUtils.htmlEncode(url));
			sBuf.append(" paramsInfo=" + StringUtil.replace(HTMLWriterUtils.htmlEncode(paramsInfo), " ", "&nbsp;"));
			sBuf.append('>');
			sBuf.append("<A href='#' onclick=\"javascript:openHyperLink('").append(link.getTargetFrame()).append("'")
					.append(setting).append(");return false;\"");
			sBuf.append('>').append(text);
			sBuf.append("</A>");
		} else {
			sBuf.append('>').append(text);
		}
		sBuf.append("</td>");

		return sBuf;
	}

	/**
	 * Serializes link parameters as name|||value$$$, one after another. A parameter whose value is
	 * a GaltaNorReportParameter takes the value of the first report parameter with the same name,
	 * or the name itself when none matches; with an empty paramsList it keeps the object.
	 * Parameters are changed in place. Example: a parameter "region" matched to value A gives
	 * "region|||A$$$".
	 */
	private static String getParamsInfo(CatalogElement catalog, Parameter[] parameters, List<ReportParameterBO> paramsList) {
		StringBuffer sb = new StringBuffer();
		if (parameters != null) {
			for (Parameter param : parameters) {
				Object value = param.getValue();
				if (value instanceof GaltaNorReportParameter) {
					String name = ((GaltaNorReportParameter) value).getName();
					for (ReportParameterBO paramBO : paramsList) {
						if (!StringUtil.isNullOrEmpty(name) && name.equals(paramBO.getName())) {
							param.setValue(paramBO.getValue());
							break;
						}
						param.setValue(name);
					}
				}
				sb.append(param.getName()).append("|||").append(param.getValue()).append("$$$");
			}
		}
		return sb.toString();
	}

	/**
	 * Turns a style into CSS declarations: hidden overflow, text and vertical alignment, four
	 * borders, wrapping, the font, a non-white color background, and left and right padding from
	 * the indents. appendFrozenStyle also searches this output for one border pattern.
	 */
	private static StringBuffer convertStyleToString(Style style) {
		StringBuffer sBuf = new StringBuffer();

		sBuf.append("overflow:hidden;"); // 需要隐藏
		// text align
		sBuf.append("text-align:");
		sBuf.append(numberAlignToCSSAlign(style.getHorizontalAlignment(), false));
		sBuf.append(";");
		// vertical align
		sBuf.append("vertical-align:");
		sBuf.append(numberAlignToCSSAlign(style.getVerticalAlignment(), true));
		sBuf.append(";");

		// top border
		sBuf.append(createCSSBorder(1, style.getBorderTop(), style.getBorderTopColor()));
		// left border
		sBuf.append(createCSSBorder(2, style.getBorderLeft(), style.getBorderLeftColor()));
		// bottom border
		sBuf.append(createCSSBorder(3, style.getBorderBottom(), style.getBorderBottomColor()));
		// right border
		sBuf.append(createCSSBorder(4, style.getBorderRight(), style.getBorderRightColor()));

		// white-space for textstyle
		if (style.getTextStyle() == 0) {
			// Text style 0 wraps long words; any other text style keeps the text on one line.
			sBuf.append("word-wrap:break-word;");
		} else {
			sBuf.append("white-space:nowrap;");
		}

		// 填充字体
		FRFont frFont = style.getFRFont();
		sBuf.append(IOHelper.createCSSFont(frFont));

		// background color
		Background bg = style.getBackground();
		if (bg instanceof ColorBackground) {
			ColorBackground cbg = (ColorBackground) bg;
			// A white color background, or any background that is not a color, writes no
			// background property.
			if (!cbg.getColor().equals(Color.white)) { // 为白色的话,就不需要写了
				sBuf.append("background:");
				sBuf.append(Utils.javaColorToCSSColor(cbg.getColor()));
				sBuf.append(";");
			}
		}

		// left indent
		if (style.getLeftIndent() > 0) {
			sBuf.append("padding-left:").append(style.getLeftIndent()).append("px;");
		}

		// right indent
		if (style.getRightIndent() > 0) {
			sBuf.append("padding-right:").append(style.getRightIndent()).append("px;");
		}

		return sBuf;
	}

	/**
	 * Border types 1 to 4 are top, left, bottom and right, as passed by convertStyleToString. A
	 * zero border style writes a zero-width #C0C0C0 border; any other style goes to IOHelper with
	 * its own color.
	 */
	private static String createCSSBorder(int borderType, int borderStyle, Color color) {
		if (borderStyle == 0) {
			// 无边框时写灰色的0宽边框
			if (borderType != 3 && borderType != 4) {
				return IOHelper.createCSSBorder(borderType, 0, "#C0C0C0");
			} else {
				return IOHelper.createCSSBorder(borderType, 0, "#C0C0C0");
			}
		} else {
			return IOHelper.createCSSBorder(borderType, borderStyle, color);
		}
	}

	/**
	 * Maps alignment numbers to CSS: 0 is center horizontally and middle vertically, 1 is top, 2
	 * left, 3 bottom, 4 right, and any other number right.
	 */
	private static String numberAlignToCSSAlign(int number, boolean isVertical) {
		if (number == 0) {
			if (isVertical) {
				return "middle";
			} else {
				return "center";
			}
		} else if (number == 1) {
			return "top";
		} else if (number == 2) {
			return "left";
		} else if (number == 3) {
			return "bottom";
		} else if (number == 4) {
			return "right";
		} else { // 默认是向右对齐，保持原样
			return "right";
		}
	}

	/**
	 * Fills the template map with the toolbar position, the toolbar button script, the server
	 * printer list and the page bar buttons. It uses the report's web attributes, or the server's
	 * when the report specifies no toolbar. The report is read from the session, so the session
	 * must already hold it.
	 */
	protected static void writeWriteToolBar(String httpURL, SessionIDInfor sessionIDInfor,
			ServerConfigManager reportServerManager, String userAgent, Map map) {
		Report report = sessionIDInfor.getReport();
		ReportWebAttr reportWebAttr = report.getReportWebAttr();

		// 决定哪一种toolbar被显示
		if (reportWebAttr == null || !reportWebAttr.isSpecifiedToolbar()) {
			reportWebAttr = reportServerManager.getReportWebAttr();
		}

		int toolbarPosition = reportWebAttr.getToolbarPosition();
		// Positions 2, 3 and 4 map to west, south and east, and any other value gives north.
		if (toolbarPosition == 2) {
			map.put("toolbarPosition", "west");
		} else if (toolbarPosition == 3) {
			map.put("toolbarPosition", "south");
		} else if (toolbarPosition == 4) {
			map.put("toolbarPosition", "east");
		} else {
			map.put("toolbarPosition", "north");
		}

		StringBuffer toolBarButtonsBuf = new StringBuffer();
		boolean doSave = false;
		int clen = report.getCellElementCount();
		boolean doAppend = false;
		// One pass over all cells: any appendable cell turns on the add row and add column
		// buttons, and any tab-item cell turns on save.
		for (int ci = 0; ci < clen; ci++) {
			CellElement ce = report.getCellElement(ci);
			if (ce.getCellWriteAttr() != null && ce.getCellWriteAttr().isAppendable()) {
				doAppend = true;
			}
			if (ce.getTabItem() != null) {
				doSave = true;
			}
		}

		// 1、设置保存按钮
		if (sessionIDInfor.getReport().getReportType().equals("FREE")) {
			// Save and append buttons are added only for reports of type "FREE". The attributes
			// are cloned before their text is hidden, so the report's or server's own attributes
			// keep their setting.
			reportWebAttr = (ReportWebAttr) reportWebAttr.clone();
			reportWebAttr.setTextVisible(false);
			String imagePath = "/bof/complexreport/web/images/file/save_gray.gif";
			// Save is enabled by a tab-item cell, or by at least one write SQL attribute on the
			// report. Otherwise the gray icon is used and the button is disabled.
			if (doSave) {
				imagePath = "/bof/complexreport/web/images/file/save.png";
			} else if (sessionIDInfor.getReport().getReportWriteAttr() != null
					&& sessionIDInfor.getReport().getReportWriteAttr().getWriteSQLAttrCount() > 0) {
				imagePath = "/bof/complexreport/web/images/file/save.png";
				doSave = true;
			}
			toolBarButtonsBuf.append(HTMLWriterUtils.writeExtToolbarButton(reportWebAttr, httpURL, imagePath, "保存",
					"formWriteReport", false));
			if (!doSave) {
				toolBarButtonsBuf.append("formWriteReportButton.setDisabled(true);");
			}

			if (doAppend) { // 是否具有可追加的格
				toolBarButtonsBuf.append(HTMLWriterUtils.writeExtToolbarButton(reportWebAttr, httpURL,
						"/bof/complexreport/web/images/appendRow.png", Inter.getLocText("Utils-Add_Row"), "appendRow",
						false));
				toolBarButtonsBuf.append(HTMLWriterUtils.writeExtToolbarButton(reportWebAttr, httpURL,
						"/bof/complexreport/web/images/appendColumn.png", Inter.getLocText("Utils-Add_Column"),
						"appendColumn", false));
				// The append buttons start disabled, and the column button is also hidden.
				toolBarButtonsBuf.append(" appendRowButton.disable();");
				toolBarButtonsBuf.append(" appendColumnButton.disable();");
				toolBarButtonsBuf.append(" appendColumnButton.hide();");
			}
		}

		// 2、设置pdf打印按钮
		if (reportWebAttr.isShowPDFPrint()) { // 客户端打印
			String pdfMethod = "exportPDF";
			int clientBrowser = WebUtils.getClientBrowser(userAgent);
			// Client browser 0 gets printPDF; every other browser gets exportPDF.
			if (clientBrowser == 0) {
				pdfMethod = "printPDF";
			}
			toolBarButtonsBuf.append(HTMLWriterUtils.writeExtToolbarButton(reportWebAttr, httpURL, reportWebAttr
					.getPdfPrintIconObject(), Inter.getLocText("Utils-Print[Client]"), pdfMethod, false));
		}
		if (reportWebAttr.isShowPDF()) {
			toolBarButtonsBuf.append(HTMLWriterUtils.writeExtToolbarButton(reportWebAttr, httpURL, reportWebAttr
					.getPdfIconObject(), Inter.getLocText("ReportServerP-PDF"), "exportPDF", false));
		}
		// 3、设置excel按钮
		if (reportWebAttr.isShowExcel()) {
			toolBarButtonsBuf.append(HTMLWriterUtils.writeExtToolbarButton(reportWebAttr, httpURL, reportWebAttr
					.getExcelIconObject(), Inter.getLocText("Excel"), "exportExcel", false));
		}
		// 4、设置[打印在服务器]按钮
		if (reportWebAttr.isShowPrint()) {
			toolBarButtonsBuf.append(HTMLWriterUtils.writeExtToolbarButton(reportWebAttr, httpURL, reportWebAttr
					.getServerPrintIconObject(), Inter.getLocText("ReportServerP-Print[Server]"), "printServer",
					false));
			// 4.1、设置打印机名称列表
			List printServerNameList = HTMLWriterUtils.createServerPrintNameList(report, reportServerManager);
			StringBuffer printServerBuf = new StringBuffer();
			printServerBuf.append("<select name='serverPrinter' style='width:360px'>");
			// The first printer in the list is preselected.
			for (int i = 0; i < printServerNameList.size(); i++) {
				String tmpPrinterName = (String) printServerNameList.get(i);
				String selected = "";
				if (i == 0) {
					selected = " selected ";
				}
				printServerBuf.append("<option value='").append(tmpPrinterName).append("'").append(selected).append(
						">").append(tmpPrinterName).append("</option>\n");
			}
			printServerBuf.append("</select>");

			map.put("PrinterServerNameList", printServerBuf);
		}
		// 5、设置其他按钮
		// 设置导出按钮
		if (reportWebAttr.isShowExport()) {
			toolBarButtonsBuf.append(HTMLWriterUtils.writeExtToolbarButton(reportWebAttr, httpURL, reportWebAttr
					.getExportIconObject(), Inter.getLocText("Export"), "export", false));
		}
		// 设置邮件按钮
		if (reportWebAttr.isShowEmail()) {
			toolBarButtonsBuf.append(HTMLWriterUtils.writeExtToolbarButton(reportWebAttr, httpURL, reportWebAttr
					.getEmailIconObject(), Inter.getLocText("Email"), "email", false));
		}

		map.put("toolbarButtons", toolBarButtonsBuf);
		// 导航条按钮
		if (report.getReportSettings().isShowPage()) {
			// With page display on, the page bar gets first, previous, next, last, show-all and
			// show-page buttons, and pageIndex starts at "0". Otherwise pageIndex is "-1", the
			// value writeJSReport treats as no paging.
			StringBuffer pageBarButtonsBuf = new StringBuffer();
			// 分页导航条信息和"页导航"按钮之间的间隔
			StringBuffer pageNumberShowButtonsBuf = new StringBuffer();
			// 设置返回首页面按钮
			pageBarButtonsBuf.append(HTMLWriterUtils.writeExtToolbarButton(reportWebAttr, httpURL, reportWebAttr
					.getFirstIconObject(), Inter.getLocText("ReportServerP-First"), "firstPage", true));// firstPageButton
			// 设置上一页面按钮
			pageBarButtonsBuf.append(HTMLWriterUtils.writeExtToolbarButton(reportWebAttr, httpURL, reportWebAttr
					.getPreviousIconObject(), Inter.getLocText("ReportServerP-Previous"), "previousPage", true));// previousPageButton
			// 设置"下一页"按钮
			boolean disableNextReportPage = false;
			// The next and last buttons are written with disabled set to false.
			pageBarButtonsBuf
					.append(HTMLWriterUtils.writeExtToolbarButton(reportWebAttr, httpURL, reportWebAttr
							.getNextIconObject(), Inter.getLocText("ReportServerP-Next"), "nextPage",
							disableNextReportPage));// nextPageButton
			// 设置最后一页面按钮
			pageBarButtonsBuf.append(HTMLWriterUtils.writeExtToolbarButton(reportWebAttr, httpURL, reportWebAttr
					.getLastIconObject(), Inter.getLocText("Utils-Last_Page"), "lastPage", disableNextReportPage));// lastPageButton

			pageBarButtonsBuf.append(HTMLWriterUtils.writeExtToolbarButton(reportWebAttr, httpURL, reportWebAttr
					.getShowAllIconObject(), "全部显示", "showAll", false, false));
			pageBarButtonsBuf.append(HTMLWriterUtils.writeExtToolbarButton(reportWebAttr, httpURL, reportWebAttr
					.getShowPageIconObject(), "分页显示", "showPage", false, true));
			// 设置页文本
			pageNumberShowButtonsBuf.append(HTMLWriterUtils.writeSimpleExtToolbarText(" ", "currentPageNumber"));
			pageNumberShowButtonsBuf.append(HTMLWriterUtils.writeSimpleExtToolbarText(" ", "totalPageNumber"));
			map.put("pageIndex", "0");
			map.put("pageToolbarButtons", pageBarButtonsBuf);
			map.put("pageNumberShowButtons", pageNumberShowButtonsBuf);
		} else {
			map.put("pageIndex", "-1");
		}
	}

	/**
	 * 追加行
	 * 
	 * @param sessionIDInfor
	 *            sessionIDInfor
	 * @param req
	 *            请求
	 * @param res
	 *            响应数据
	 * @throws java.io.IOException
	 *             IO异常
	 */
	protected static void appendRow(SessionIDInfor sessionIDInfor, HttpServletRequest req, HttpServletResponse res)
			throws IOException {
		// Parses reportIndex, column and row; a missing or non-numeric value throws
		// NumberFormatException. An ExWorkSheet is asked to append child cells at that position,
		// and on success the method returns without writing a body. On failure, or for any other
		// report type, the localized insert-failed message is written.
		int reportIndex = Integer.parseInt(WebUtils.getHTTPParameter(req, "reportIndex"));
		int column = Integer.parseInt(req.getParameter("column"));
		int row = Integer.parseInt(req.getParameter("row"));
		System.out.println("reportIndex:" + reportIndex + "\tcol:" + column + "\trow:" + row);

		WorkBook workBook = (WorkBook) sessionIDInfor.getExecutedReport();
		Report report = workBook.getReport(reportIndex);
		if (report instanceof ExWorkSheet) {
			ExWorkSheet exs = (ExWorkSheet) report;
			if (exs.appendSons(new ColumnRow(column, row))) {
				return;
			}
		}

		FRContext frContext = FRContext.getFRContext();
		PrintWriter writer = WebUtils.createPrintWriter(res, "UTF-8");
		writer.print(Inter.getLocText("HTML-Write_Insert_Data_Failed") + "!");

		writer.flush();
		writer.close();
	}

	/**
	 * 获取当前线程的临时sessionID
	 * 
	 * @return tempSessionid tempSessionid
	 */
	public static String getTempSessionid() {
		// The value belongs to this thread only and is null until it is set.
		return tempSessionid.get();
	}

	/**
	 * set tempsessionId
	 * 
	 * @param tempSessionid
	 */
	public static void setTempSessionid(String tempSessionid) {
		WriteProcessor.tempSessionid.set(tempSessionid);
	}

	/**
	 * 暂时保存HttpServletRequest，以备写图片使用
	 * 
	 * @return tempReq tempReq
	 */
	public static HttpServletRequest getTempReq() {
		return tempReq.get();
	}

	/**
	 * 初始化一个HttpServletRequest供CellElement写小图标使用
	 * 
	 * @param tempReq
	 */
	public static void setTempReq(HttpServletRequest tempReq) {
		WriteProcessor.tempReq.set(tempReq);
	}

	/**
	 * Adds frozen classes to scrollRowThead and a style attribute with border widths to sBuf. In a
	 * frozen table the cell's area is marked in styleCalculator, and a top or left border width is
	 * written only where the neighbor above or to the left is not yet covered; a zero-size next
	 * column or row zeroes the right or bottom border. In an unfrozen table, a zero-size own or
	 * next column or row zeroes the matching border.
	 */
	public static void appendFrozenStyle(StringBuffer scrollRowThead, Style style, CellElement cellElement,
			StringBuffer sBuf, int frozenColumn, int frozenRow, byte[][] styleCalculator, double[] columnWidthArray,
			double[] rowHeightArray) {
		StringBuffer tdStyle = new StringBuffer();
		if (frozenRow > 0 || frozenColumn > 0) {
			if (frozenRow > 0) {
				if (frozenRow > cellElement.getRow()) {
					// Rows above frozenRow get scrollColThead, columns left of frozenColumn get
					// scrollRowThead, and the corner gets both plus scrollCR.
					scrollRowThead.append(" scrollColThead");
				}
			}
			if (frozenColumn > 0) {
				if (frozenColumn > cellElement.getColumn()) {
					scrollRowThead.append(" scrollRowThead");
				}
			}
			if (frozenRow > cellElement.getRow() && frozenColumn > cellElement.getColumn()) {
				scrollRowThead.append(" scrollCR");
			}
			// A style whose CSS contains this exact border text returns once the classes are set.
			// No border widths are written for it, and its area is not marked.
			if (convertStyleToString(style).indexOf("border-left-width:0px;border-bottom-color:#C0C0C0;") != -1) {
				return;
			}
			for (int r = 0; r < cellElement.getRowSpan(); r++) {
				for (int c = 0; c < cellElement.getColumnSpan(); c++) {
					styleCalculator[r + cellElement.getRow()][c + cellElement.getColumn()] = 1;
				}
			}
			// Row 0, or an uncovered position above, gives the style's top border width
			// explicitly. Example: a cell at row 3, column 2, with nothing marked at row 2, column
			// 2, gets border-top-width set from its top border.
			if (cellElement.getRow() == 0 || styleCalculator[cellElement.getRow() - 1][cellElement.getColumn()] == 0) {
				tdStyle.append("border-top-width:").append(style.getBorderTop()).append("px;");

			}
			if (cellElement.getColumn() == 0 || styleCalculator[cellElement.getRow()][cellElement.getColumn() - 1] == 0) {
				tdStyle.append("border-left-width:").append(style.getBorderLeft()).append("px;");
			}
			// 右侧列宽为0
			if (columnWidthArray != null && columnWidthArray.length > cellElement.getColumn() + 1
					&& columnWidthArray[cellElement.getColumn() + 1] == 0 && cellElement.getColumnSpan() <= 1) {
				// A zero-width next column zeroes the right border, but only for cells spanning a
				// single column.
				tdStyle.append("border-right-width:0px;");
			}
			// 下方行高为0
			if (rowHeightArray != null && rowHeightArray.length > cellElement.getRow() + 1
					&& rowHeightArray[cellElement.getRow() + 1] == 0 && cellElement.getRowSpan() <= 1) {
				tdStyle.append("border-bottom-width:0px;");
			}
		} else {
			// 有列为0宽
			if (columnWidthArray != null && columnWidthArray.length > cellElement.getColumn()
					&& columnWidthArray[cellElement.getColumn()] == 0) {
				tdStyle.append("border-left-width:0px;");
			}
			if (columnWidthArray != null && columnWidthArray.length > cellElement.getColumn() + 1
					&& columnWidthArray[cellElement.getColumn() + 1] == 0) {
				tdStyle.append("border-right-width:0px;");
			}

			// 有行为0高
			if (rowHeightArray != null && rowHeightArray.length > cellElement.getRow()
					&& rowHeightArray[cellElement.getRow()] == 0) {
				tdStyle.append("border-top-width:0px;");
			}
			if (rowHeightArray != null && rowHeightArray.length > cellElement.getRow() + 1
					&& rowHeightArray[cellElement.getRow() + 1] == 0) {
				tdStyle.append("border-bottom-width:0px;");
			}
		}
		// No style attribute is added when no width rule applied.
		if (!StringUtil.isNullOrEmpty(tdStyle.toString())) {
			sBuf.append(" style=\"").append(tdStyle.toString()).append("\"");
		}
	}

	/**
	 * Recomputes the spans of the cells on one page from the matrix. In each row, a cell's column
	 * span restarts at 1 and grows over the empty positions after it while its remaining paint
	 * column span is above 1, and each such position is claimed. The same is then done down each
	 * column for row spans. Example: a cell at column 2 with paint column span 3 and empty columns
	 * 3 and 4 ends with column span 3, its paint span counted down to 1.
	 */
	private static void changeSpanForPage(CellElement[][] tmpCelMatrix, int lastRow, int lastColumn) {
		CellElement targetCellElement = null;
		// 改变跨列
		for (int r = 0; r <= lastRow; r++) {
			targetCellElement = null;
			for (int c = 0; c <= lastColumn; c++) {
				if (tmpCelMatrix[r][c] != null) {
					targetCellElement = tmpCelMatrix[r][c];
					targetCellElement.setColumnSpan(1);
					targetCellElement.setPaintColumnSpan(targetCellElement.getOriginalPaintColumnSpan());
				} else if (targetCellElement != null) {
					if (targetCellElement.getPaintColumnSpan() > 1) {
						// Claimed positions are filled in the matrix, so the row-span pass below
						// sees them as occupied.
						tmpCelMatrix[r][c] = targetCellElement;
						targetCellElement.setColumnSpan(targetCellElement.getColumnSpan() + 1);
						targetCellElement.setPaintColumnSpan(targetCellElement.getPaintColumnSpan() - 1);
					}
				}
			}
		}
		// 改变跨行
		for (int c = 0; c <= lastColumn; c++) {
			targetCellElement = null;
			for (int r = 0; r <= lastRow; r++) {
				if (tmpCelMatrix[r][c] != null) {
					targetCellElement = tmpCelMatrix[r][c];
					targetCellElement.setRowSpan(1);
					targetCellElement.setPaintRowSpan(targetCellElement.getOriginalPaintRowSpan());
				} else if (targetCellElement != null) {
					if (targetCellElement.getPaintRowSpan() > 1) {
						tmpCelMatrix[r][c] = targetCellElement;
						targetCellElement.setRowSpan(targetCellElement.getRowSpan() + 1);
						targetCellElement.setPaintRowSpan(targetCellElement.getPaintRowSpan() - 1);
					}
				}
			}
		}
	}

	/**
	 * Returns the text to show. For a numeric zero value the ZERO_SHOW setting, cached in map
	 * after its first lookup, replaces the display text unless the setting is null or "0".
	 * Otherwise the display text is returned, or the value itself when the display text is null.
	 * Example: value 0, display "0.00" and setting "-" give "-"; setting "0" keeps "0.00".
	 */
	public static Object dealwithDisplayValue(Object cv, String displayValue) {
		String configValue = null;
		if (cv != null && cv instanceof Number) {
			double d = ((Number) cv).doubleValue();
			// 值为0时按ZERO_SHOW配置显示
			if (d == 0) {
				// containsKey is used so that a null setting is cached as well and not fetched
				// again.
				if(map.containsKey("ZERO_SHOW")){
					configValue=(String)map.get("ZERO_SHOW");	
				}else{
					configValue = ConfigService.getInstance().getConfigValue(SysParams.ZERO_SHOW);
				    map.put("ZERO_SHOW",configValue);
				}
				if ((configValue == null || configValue.equals("0")) && displayValue != null) {
					return displayValue;
				}
				displayValue =configValue;
			}
		}
		if (displayValue != null) {
			return displayValue;
		}
		return cv != null ? cv : null;
	}

	/**
	 * 是否使用了比例数据
	 * 
	 * @return
	 */
	public static boolean isUseScaleData() {
		// The setting is read once and cached in map. A missing setting is cached as "true", so
		// scaling is on unless the setting is present and is not exactly "true".
		String value = map.get(SysParams.USE_SCALE_DATA.name());
		if (value == null) {
			value = ConfigService.getInstance().getConfigValue(SysParams.USE_SCALE_DATA);
			if (value != null) {
				map.put(SysParams.USE_SCALE_DATA.name(), value);
			} else { // 没有配置时默认为true
				value = "true";
				map.put(SysParams.USE_SCALE_DATA.name(), value);
			}
		}
		return value.equals("true");
	}
	
	public static void clearTempMap(){
		// Empties the cached settings, so ZERO_SHOW and USE_SCALE_DATA are read again from
		// ConfigService on next use.
		WriteProcessor.map.clear();
	}

	// 如果表达式中含有页数等，则将结果中的页数替换为1
	public static void dealWithPageNumber(CellElement cellElement) {
		// For a formula whose content mentions the total-page or page-number placeholder, that
		// placeholder in the result text is replaced with "1", which also turns the result into a
		// String. The \Q...\E quoting makes replaceAll treat the $ signs literally.
		if (cellElement.getValue() instanceof Formula)
			if (((Formula) cellElement.getValue()).getContent().indexOf("$$totalPage_number") != -1)
				((Formula) cellElement.getValue()).setResult(((Formula) cellElement.getValue())
						.getResult().toString().replaceAll("\\Q$$totalPage_number\\E", "1"));
		if (cellElement.getValue() instanceof Formula)
			if (((Formula) cellElement.getValue()).getContent().indexOf("$$page_number") != -1)
				((Formula) cellElement.getValue()).setResult(((Formula) cellElement.getValue())
						.getResult().toString().replaceAll("\\Q$$page_number\\E", "1"));
	}
	
	/**
	 * Returns one cached instance per class name, created with the no-argument constructor on
	 * first use. A missing class or a failed construction is logged and gives null, which callers
	 * treat as no defined format. Failures are not cached, so they are retried on every call.
	 */
	private static AbstractDefinedFormat getFormat(AbstractDefinedFormat format) {
		String className = format.getClassName();
		AbstractDefinedFormat newFormat = formatMap.get(className);
		if (newFormat == null) {
			Class clazz = null;
			try {
				clazz = Class.forName(className);
				try {
					newFormat = (AbstractDefinedFormat) clazz.newInstance();
					formatMap.put(className, newFormat);
				} catch (Exception e) {
					e.printStackTrace();
					WriteProcessor.log.error("new instance error", e);
				}
			} catch (ClassNotFoundException e) {
				WriteProcessor.log.error("Class Not Found: " + className);
			}
		}
		return newFormat;
	}
	
	private static String escapeJSString(String s) {
		String str = String.valueOf(s);
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\u003C"); break;
			case '>': sb.append("\\u003E"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** The height of the row in the page's row heights, else in the report. */
	private static double rowHeight(Report report, double[] rowHeightArray, int row) {
		// Falls back to the report when there is no page array or the row lies past it, as with
		// the extra rows writeJSReport writes after the last cell.
		return rowHeightArray != null && row < rowHeightArray.length ? rowHeightArray[row] : report.getRowHeight(row);
	}

	/**
	 * Copies each report parameter's name and value into a DefaultParameter, in list order, for
	 * use by defined formats. An empty list gives an empty result.
	 */
	private static List<Parameter> constructParameters(List<ReportParameterBO> paramsList){
		List<Parameter> parameters = new ArrayList<Parameter>();
		for (ReportParameterBO paramBO : paramsList) {
			Parameter parameter = new DefaultParameter();
			parameter.setName(paramBO.getName()); 
			parameter.setValue(paramBO.getValue());
			parameters.add(parameter);
		}
		return parameters;
	}
}
