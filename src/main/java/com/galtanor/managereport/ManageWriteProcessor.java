/*
 * Serves the web requests of metric "write" reports, choosing the action from the op string.
 * Opening a report gets template XML from the dispatcher, parses it into a WorkBook, stores a new
 * SessionIDInfor under the request's client id in the shared FRCoreContext session map, fills a
 * template map and renders write.html. Reopening reads that same map entry and renders the page
 * again from the executed report. Reading content writes one sheet's pane, and the has-data check
 * scans the session's data cells. Every op except open and reopen fails with a time-out error
 * until the map holds an entry for the session id.
 */
package com.galtanor.managereport;

import bof.complexreport.base.FRContext;
import bof.complexreport.base.Inter;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.report.Report;
import bof.complexreport.report.ReportWebAttr;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.core.ReportUtils;
import bof.complexreport.web.ReportletException;
import bof.complexreport.web.config.ServerConfigManager;
import bof.complexreport.web.core.SessionIDInfor;
import bof.complexreport.web.core.WebUtils;
import bof.complexreport.web.core.write.WriteProcessor;
import bof.config.ISystemConfig;
import bof.managereport.ManageReportModule;
import bof.util.StringUtil;

import com.galtanor.managereport.metricreport.ReportCell;
import com.galtanor.managereport.paramlayout.ParamPaneShowType;
import com.galtanor.util.SysParams;

import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 写报表请求处理器.
 *
 */
public class ManageWriteProcessor extends WriteProcessor {
	
	/**
	 * 是否有数据
	 */
	public static boolean dealWithRequestBeforeRefresh(String op, String sessionID,
			HttpServletRequest req, HttpServletResponse res, ManageReportDispatcher mpd) throws Exception{

		// If no entry exists, an error is written to the response and false is returned, the same
		// result as a session that has no data.
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionID);

		if (sessionIDInfor == null) {
			WebUtils.error(req, res, "SessionID: \"" + sessionID + "\" time out.");
			return false;
		}

		// Only write__ishasdata, in any letter case, runs the check, and every other op returns
		// false.
		if("write__ishasdata".equalsIgnoreCase(op)){
			
			return  hasDataFromTableData(sessionIDInfor, req, res,mpd,sessionID);
			
		} 
		return false;
	}
	
	/**
	 * Returns true at the first cell that is either a Number other than NaN or a non-null
	 * non-Number. Null and NaN cells are skipped. For example, cells [null, NaN, 0] give true
	 * because 0 is a real number, and an empty list gives false.
	 */
	public static boolean hasDataFromTableData(SessionIDInfor sessionIDInfor, HttpServletRequest req,HttpServletResponse res,
			ManageReportDispatcher mpd,String sessionId) throws Exception {
		boolean hasData = false;
		List<ReportCell> datas = ManageReportService.getInstance().getDataReportCell(sessionId,true);
		for (ReportCell cell : datas) {
			if (cell.getValue() instanceof Number) {
				double doubleValue = ((Number)cell.getValue()).doubleValue();
				if (Double.isNaN(doubleValue)) {
					continue;
				} 
				hasData = true;
				break;
			} else if (cell.getValue() == null) {
				continue;
			} else{
				hasData = true;
				break;
			}
			
		}
		return hasData;
	
	}
	
	/**
	 * 报表ec请求处理
	 * @param op
	 * @param sessionID
	 * @param req
	 * @param res
	 * @param mpd
	 */
	public static void dealWithRequest(String op, String sessionID,
			HttpServletRequest req, HttpServletResponse res, ManageReportDispatcher mpd) throws Exception{

		// The write and write_reopen ops skip the lookup below, because open creates the session
		// entry and reopen looks it up itself. Once a session is valid, an unrecognised op does
		// nothing and writes no response.
		if("write".equalsIgnoreCase(op)) {
			openWriteHTML(req, res, mpd);
		} else if("write_reopen".equalsIgnoreCase(op)) {
			reOpenWriteHTML(req, res, mpd);
		} else {

			Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
			SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionID);

			if (sessionIDInfor == null) {
				WebUtils.error(req, res, "SessionID: \"" + sessionID + "\" time out.");
				return;
			}
			
			if("write_readContent".equalsIgnoreCase(op)) {
				readContent(sessionIDInfor, req, res,mpd,sessionID);
			} else if("write_appendRow".equalsIgnoreCase(op)){
				appendRow(sessionIDInfor, req, res);
			}
		}
	}
	
	/**
	 * 重开写报表
	 * @param req
	 * @param res
	 * @param mpd
	 * @throws Exception
	 */
	private static void reOpenWriteHTML(HttpServletRequest req, HttpServletResponse res, ManageReportDispatcher mpd) throws Exception {
		// The session id comes from the "sessionID" parameter here, while openWriteHTML reads it
		// from "clientId".
		FRContext frContext = FRContext.getFRContext();
		ServerConfigManager reportServerManager = frContext.getServerConfigManager();
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		String sessionID = WebUtils.getHTTPParameter(req, "sessionID");
		
		MappingReportIdAndReportBO mrr = (MappingReportIdAndReportBO)ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionID);
		// If nothing is stored for the id, the method returns without writing any response.
		if(mrr == null)
			return;
		
		WebUtils.getHTTPParameter(req, "templateid");
		String paramsInfo = req.getParameter("paramsInfo");
		// The replacement string puts a backslash before each single quote, so O'Neil becomes
		// O\'Neil before the value goes into the template map.
		if(paramsInfo != null)
			paramsInfo = paramsInfo.replaceAll("'","\\\\'");
		String modifiedCells = WebUtils.getHTTPParameter(req, "modifiedCells");
		String showToolbar = WebUtils.getHTTPParameter(req,"showtoolbar");
		String toolbars = WebUtils.getHTTPParameter(req, "toolbars");
		String refershStatus = WebUtils.getHTTPParameter(req, "refresh");
		String snapShot = WebUtils.getHTTPParameter(req, "snapShot");
		String isWritable = WebUtils.getHTTPParameter(req, "isWritable");
		
		SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionID);
		if (sessionIDInfor == null) {
			WebUtils.error(req, res, "SessionID: \"" + sessionID + "\" time out.");
			return;
		}
		// Builds the page from the report already executed for this session, not from a freshly
		// parsed template.
		Report report = sessionIDInfor.getExecutedReport();
		
		WorkBook workBook = null;
		// A lone Report is wrapped in a new WorkBook as a single sheet named by the localized
		// "Report" text. A WorkBook is used as it is, so setReportType below changes the object
		// held in the session.
		if(report instanceof WorkBook) {
			workBook = (WorkBook)report;
		} else {
			workBook = new WorkBook();
			workBook.addReport(Inter.getLocText("Report"), report);
		}
	
		workBook.setReportType("METRIC");
		Map map = WebUtils.createTemplateMap(req);
		
		map.put("charset", reportServerManager.getBasicManager().getServerCharset());
		map.put("sessionID", sessionID);
		map.put("toolbarPosition", "north");

		map.put("showtoolbar",showToolbar);
		map.put("paramsInfo",paramsInfo);
		map.put("modifiedCells",modifiedCells);
		map.put("toolbars",toolbars);
		map.put("refershStatus",refershStatus);
		map.put("snapShot",snapShot);
		map.put("isWritable",isWritable);
		
		// The workbook's own setting wins. Otherwise the system config PARAM_PANE_SHOW_TYPE is
		// used, and FLOAT when that config is absent. valueOf throws IllegalArgumentException if
		// the stored value names no constant.
		if (workBook.getParamShowType() != null) {
			map.put("paramPaneShowType", workBook.getParamShowType().toString());
		} else {
			ISystemConfig config = ManageReportModule.getInstance().getSystemConfigService().getSystemConfig(SysParams.PARAM_PANE_SHOW_TYPE.name());
			ParamPaneShowType type = config == null ? ParamPaneShowType.FLOAT : ParamPaneShowType.valueOf(config.getValue());
			map.put("paramPaneShowType", type.toString());
		}
		
		// The row count is the number of layout rows and the column count is the size of the first
		// row, cast to ArrayList. For example, 3 rows with 2 cells in the first give "3" and "2".
		// With no layout the pane defaults to 4 rows and 1 column.
		if(workBook.getParamLayoutCells() != null  && workBook.getParamLayoutCells().size() > 0) {
			map.put("paramPaneRowCount", workBook.getParamLayoutCells().size()+"");
			if(workBook.getParamLayoutCells().get(0) != null)
				map.put("paramPaneColCount", ((ArrayList)workBook.getParamLayoutCells().get(0)).size()+"");
			else
				map.put("paramPaneColCount", "1");
		} else {
			map.put("paramPaneRowCount", "4");
			map.put("paramPaneColCount", "1");
		}
		
		if (workBook.getReportSettings() != null) {
			// A Boolean goes into the map here, while the fallback branch puts the String "false".
			map.put("showPage",workBook.getReportSettings().isShowPage());//是否分页（显示分页条）
		}else{
			map.put("showPage","false");
		}


		
		// The report's own web attributes are used only when they specify a toolbar; otherwise the
		// server-wide attributes supply the toolbar and the title.
		ReportWebAttr reportWebAttr = report.getReportWebAttr();
		if(reportWebAttr == null || !reportWebAttr.isSpecifiedToolbar())
			reportWebAttr = reportServerManager.getReportWebAttr();
		
		if(reportWebAttr.getTitle() != null )
			map.put("reportlet.title", reportWebAttr.getTitle());
		else
			map.put("reportlet.title", Inter.getLocText("Reportlet"));
		
		String httpURL = WebUtils.createHttpURL(req);
		writeWriteToolBar(httpURL, sessionIDInfor, reportServerManager, req.getHeader("user-agent"), map);
		
		// Records the access time on the session entry after the toolbar has been written.
		sessionIDInfor.setLastTime(System.currentTimeMillis());
		
		// Each sheet i gets a script line that creates an Ext.ContentPanel bound to the div with
		// id rp-i, moves it into the element tableCenter and titles it with the sheet name. It
		// also gets the matching div, so a two-sheet book yields rp-0 and rp-1 in both buffers.
		StringBuffer tabsScriptBuf = new StringBuffer();
		StringBuffer tabsDIVBuf = new StringBuffer();
		int reportCount = workBook.getReportCount();
		for (int i = 0; i < reportCount; i++) {
			String tmpSheetName = workBook.getSheetName(i);
			tabsScriptBuf.append("tabPane = new Ext.ContentPanel('rp-");
			tabsScriptBuf.append(i);
			tabsScriptBuf.append("');");
			tabsScriptBuf.append("document.getElementById('tableCenter').appendChild(tabPane.el.dom);");
			tabsScriptBuf.append("tabPane.setTitle('");
			tabsScriptBuf.append(tmpSheetName);
			tabsScriptBuf.append("');");
			
			tabsDIVBuf.append("<div id=\"rp-");
			tabsDIVBuf.append(i);
			tabsDIVBuf.append("\" style=\"width:100%;height:100%;overflow:auto;\"></div>");
		}
		map.put("report.tabs", tabsScriptBuf);
		map.put("report.tabs.div", tabsDIVBuf);
		
		// The template is rendered in the server charset, and the writer is flushed and closed,
		// which ends the response body.
		PrintWriter writer = WebUtils.createPrintWriter(res, reportServerManager.getBasicManager().getServerCharset());
		ReportUtils.dealWithTemplate("/bof/complexreport/web/core/write/write.html", writer, map);
		writer.flush();
		writer.close();
	}
	
	/**
	 * 打开写报表
	 * @param req
	 * @param res
	 * @param mpd
	 * @throws Exception
	 */
	private static void openWriteHTML(HttpServletRequest req, HttpServletResponse res, ManageReportDispatcher mpd) throws Exception{
		FRContext frContext = FRContext.getFRContext();
		ServerConfigManager reportServerManager = frContext.getServerConfigManager();
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		
		// sessionID 即请求中的 clientId
		String sessionID = WebUtils.getHTTPParameter(req, "clientId");
		// Exposes the client id to later request processing as the attribute reportClientId.
		req.setAttribute("reportClientId", sessionID);
		
		String reportletPath = WebUtils.getHTTPParameter(req, "reportlet"); 
		
		MappingReportIdAndReportBO mrr = (MappingReportIdAndReportBO)ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionID);
		// If no mapping is stored for the client id, nothing is rendered and no error is written.
		if(mrr == null)
			return;
		String manageReportId = mrr.getReportId();
		String templateId = WebUtils.getHTTPParameter(req, "templateid");
		
		String paramsInfo = req.getParameter("paramsInfo");
		if(paramsInfo != null)
			paramsInfo = paramsInfo.replaceAll("'","\\\\'");
		log.debug("Metric Report paramsInfo = " + paramsInfo);
		String modifiedCells = WebUtils.getHTTPParameter(req, "modifiedCells");
		log.info("Metric Report modifiedCells = " + modifiedCells);
		
		String showToolbar = WebUtils.getHTTPParameter(req,"showtoolbar");
		String toolbars = WebUtils.getHTTPParameter(req, "toolbars");
		String refershStatus = WebUtils.getHTTPParameter(req, "refresh");
		String snapShot = WebUtils.getHTTPParameter(req, "snapShot");
		String isWritable = WebUtils.getHTTPParameter(req, "isWritable");
		Report report = null;  //galtanor report
		// A null or empty report id writes an error naming the reportlet path. Otherwise the
		// dispatcher's template XML is parsed, and a null result throws ReportletException.
		if(manageReportId != null && !manageReportId.equals("")){
			String xml = mpd.getManageReportTemplate(manageReportId, templateId,sessionID);
			report = mpd.initReportFromStream(req, new StringReader(xml));
			if (report == null) {
				throw new ReportletException("Not found reportlet: "+ manageReportId);
			}
		} else {
			WebUtils.error(req, res, "Not found reportlet: " + reportletPath);
			return;
		}
		
		// Taken before the session entry is built and used as its creation time; the last-access
		// time is set again after the toolbar is written.
		long lastTime = System.currentTimeMillis();
		WorkBook workBook = null;
		if(report instanceof WorkBook) {
			workBook = (WorkBook)report;
		} else {
			workBook = new WorkBook();
			workBook.addReport(Inter.getLocText("Report"), report);
		}
		
		workBook.setReportType("METRIC");
		
		//暂时只在sessionID中维护reportPath相关的信息.
		Map parameterMap = WebUtils.createSessionIDParameterMap(req);
		// The new entry holds the reportlet path, the request's parameters and the workbook. It
		// replaces any entry already stored under this id, which later readContent and reopen
		// calls then find.
		SessionIDInfor sessionIDInfor = new SessionIDInfor(lastTime, reportletPath, parameterMap, workBook);
		// Marks the entry so its report pages are generated from the executed report.
		sessionIDInfor.setGenerateReportPageFromExecutedReport(true);
		sessionIDMap.put(sessionID, sessionIDInfor);
		
		Map map = WebUtils.createTemplateMap(req);
		map.put("charset", reportServerManager.getBasicManager().getServerCharset());
		map.put("sessionID", sessionID);
		map.put("toolbarPosition", "north");

		map.put("showtoolbar",showToolbar);
		map.put("paramsInfo",paramsInfo);
		map.put("modifiedCells",modifiedCells);
		map.put("toolbars",toolbars);
		map.put("refershStatus",refershStatus);
		map.put("snapShot",snapShot);
		map.put("isWritable",isWritable);
		
		if (workBook.getParamShowType() != null) {
			map.put("paramPaneShowType", workBook.getParamShowType().toString());
		} else {
			ISystemConfig config = ManageReportModule.getInstance().getSystemConfigService().getSystemConfig(SysParams.PARAM_PANE_SHOW_TYPE.name());
			ParamPaneShowType type = config == null ? ParamPaneShowType.FLOAT : ParamPaneShowType.valueOf(config.getValue());
			map.put("paramPaneShowType", type.toString());
		}
		
		if(workBook.getParamLayoutCells() != null  && workBook.getParamLayoutCells().size() > 0) {
			map.put("paramPaneRowCount", workBook.getParamLayoutCells().size()+"");
			if(workBook.getParamLayoutCells().get(0) != null)
				map.put("paramPaneColCount", ((ArrayList)workBook.getParamLayoutCells().get(0)).size()+"");
			else
				map.put("paramPaneColCount", "1");
		} else {
			map.put("paramPaneRowCount", "4");
			map.put("paramPaneColCount", "1");
		}
		
		if (workBook.getReportSettings() != null) {
			map.put("showPage",workBook.getReportSettings().isShowPage());//是否分页（显示分页条）
		}else{
			map.put("showPage","false");
		}


		
		ReportWebAttr reportWebAttr = report.getReportWebAttr();
		if(reportWebAttr == null || !reportWebAttr.isSpecifiedToolbar())
			reportWebAttr = reportServerManager.getReportWebAttr();
		
		if(reportWebAttr.getTitle() != null )
			map.put("reportlet.title", reportWebAttr.getTitle());
		else
			map.put("reportlet.title", Inter.getLocText("Reportlet"));
		
		String httpURL = WebUtils.createHttpURL(req);
		writeWriteToolBar(httpURL, sessionIDInfor, reportServerManager, req.getHeader("user-agent"), map);
		
		sessionIDInfor.setLastTime(System.currentTimeMillis());
		
		StringBuffer tabsScriptBuf = new StringBuffer();
		StringBuffer tabsDIVBuf = new StringBuffer();
		int reportCount = workBook.getReportCount();
		for (int i = 0; i < reportCount; i++) {
			String tmpSheetName = workBook.getSheetName(i);
			tabsScriptBuf.append("tabPane = new Ext.ContentPanel('rp-");
			tabsScriptBuf.append(i);
			tabsScriptBuf.append("');");
			tabsScriptBuf.append("document.getElementById('tableCenter').appendChild(tabPane.el.dom);");
			tabsScriptBuf.append("tabPane.setTitle('");
			tabsScriptBuf.append(tmpSheetName);
			tabsScriptBuf.append("');");
			
			tabsDIVBuf.append("<div id=\"rp-");
			tabsDIVBuf.append(i);
			tabsDIVBuf.append("\" style=\"width:100%;height:100%;overflow:auto;\"></div>");
		}
		map.put("report.tabs", tabsScriptBuf);
		map.put("report.tabs.div", tabsDIVBuf);
		
		PrintWriter writer = WebUtils.createPrintWriter(res, reportServerManager.getBasicManager().getServerCharset());
		ReportUtils.dealWithTemplate("/bof/complexreport/web/core/write/write.html", writer, map);
		writer.flush();
		writer.close();
	}
	
	protected static void readContent(SessionIDInfor sessionIDInfor, HttpServletRequest req, HttpServletResponse res,
			ManageReportDispatcher mpd,String sessionID) throws Exception{
		
		// The request and session id are stored through static setters and the temp map is
		// cleared, all before writeReportPane runs.
		ManageWriteProcessor.setTempReq(req);
		ManageWriteProcessor.setTempSessionid(sessionID);
		ManageWriteProcessor.clearTempMap();
		
		// reportIndex is required: a missing or non-numeric value throws NumberFormatException,
		// and an index with no sheet fails in getReport.
		int reportIndex = Integer.parseInt(WebUtils.getHTTPParameter(req,"reportIndex"));
		String pageIndex = WebUtils.getHTTPParameter(req,"pageIndex");
		String chgpage = WebUtils.getHTTPParameter(req,"chgpage");
		
		
		WorkBook workBook = null;

		// 翻页时取session中的report（数据修改时修改的是它），否则取执行后的结果
		if(chgpage!=null && chgpage.equals("true")){
			workBook = (WorkBook)sessionIDInfor.getReport();
		}else{
			workBook = (WorkBook)sessionIDInfor.getExecutedReport();
		}

		Report report = workBook.getReport(reportIndex);
		// The pane is always written as UTF-8, while the full page uses the server charset.
		PrintWriter writer = WebUtils.createPrintWriter(res, "UTF-8");
		// An empty or missing pageIndex is passed as -1; any other value must parse as an int.
		writeReportPane(writer, report, reportIndex,sessionID,StringUtil.isNullOrEmpty(pageIndex) ? -1 : Integer.parseInt(pageIndex));
		writer.flush();
		writer.close();
	}
	
}
