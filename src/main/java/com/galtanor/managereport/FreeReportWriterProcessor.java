/*
 * Serves the "simplewrite" requests for free-form reports in a servlet: opening a write page,
 * reopening it from an existing session, returning the rendered content of one sheet, and checking
 * whether any data source has rows. Opening loads the stored report XML and binds each
 * "FreeReport:" data source. It fills parameters from same-named request values and wraps the
 * report in a WorkBook. It then stores a SessionIDInfor in the shared session map under the
 * mapping's client id and renders the freereportwrite.html template. Later content and has-data
 * requests find that SessionIDInfor by id, so the open request must come first.
 */
package com.galtanor.managereport;

import bof.complexreport.base.FRContext;
import bof.complexreport.base.Inter;
import bof.complexreport.base.background.Background;
import bof.complexreport.base.background.ImageBackground;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.base.core.GraphHelper;
import bof.complexreport.data.TableData;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.Report;
import bof.complexreport.report.ReportWebAttr;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.core.Planar;
import bof.complexreport.report.core.ReportUtils;
import bof.complexreport.report.core.SheetExecuter;
import bof.complexreport.report.io.PDFExporter;
import bof.complexreport.report.io.TemplateImporter;
import bof.complexreport.report.painter.core.DSColumn;
import bof.complexreport.report.parameter.Parameter;
import bof.complexreport.web.ReportletException;
import bof.complexreport.web.config.ServerConfigManager;
import bof.complexreport.web.core.SessionIDInfor;
import bof.complexreport.web.core.WebUtils;
import bof.complexreport.web.core.write.WriteProcessor;
import bof.config.ISystemConfig;
import bof.managereport.ManageReportModule;
import bof.managereport.repository.FreeReport;
import bof.managereport.repository.ManageDAOFactory;
import bof.param.IParameterPanel;
import bof.util.StringUtil;

import com.galtanor.client.simplereport.ClientReportService;
import com.galtanor.client.simplereport.ClientReportView;
import com.galtanor.managereport.freereport.FreeReportFieldResource;
import com.galtanor.managereport.paramlayout.ParamPaneShowType;
import com.galtanor.report.ReportParameterBO;
import com.galtanor.util.SysParams;

import java.awt.Image;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * All members are static; log, writeWriteToolBar, writeJSReport, appendRow, clearTempMap and the
 * setTemp methods are not declared here and are reached through the WriteProcessor type.
 */
public class FreeReportWriterProcessor extends WriteProcessor {
	/**
	 * Returns false without a response of its own for every op except "simplewrite__ishasdata"; on
	 * an unknown session id it writes an error page and also returns false, so callers cannot tell
	 * the two apart by the result alone.
	 */
	public static boolean dealWithRequestBeforeRefresh(String op, String sessionID, HttpServletRequest req, HttpServletResponse res, ManageReportDispatcher mpd) throws Exception {
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionID);
		if (sessionIDInfor == null) {
			WebUtils.error(req, res, "SessionID: \"" + sessionID + "\" time out.");
			return false;
		}
		if ("simplewrite__ishasdata".equalsIgnoreCase(op)) {
			return hasDataFromTableData(sessionIDInfor, req, res, mpd, sessionID);
		}
		return false;
	}
	
	/**
	 * Only GaltaNorReportData sources count, and each is refreshed before its row count is read.
	 * The loop stops at the first source with rows, so with three sources where the second has 5
	 * rows only the first two are refreshed and the result is true.
	 */
	public static boolean hasDataFromTableData(SessionIDInfor sessionIDInfor, HttpServletRequest req, HttpServletResponse res, ManageReportDispatcher mpd, String sessionId) throws Exception {
		boolean hasData = false;
		Report report = sessionIDInfor.getReport();
		
		Iterator<String> it = report.getTableDataNameIterator();
		while (it.hasNext()) {
			TableData obj = report.getTableData(it.next());
			if (!(obj instanceof GaltaNorReportData)) {
				continue;
			}
			GaltaNorReportData data = (GaltaNorReportData) obj;
			// Refreshing first makes the row count reflect the current parameter values rather
			// than whatever was loaded earlier.
			data.refreshData();
			if (data.getRowCount() != 0) {
				hasData = true;
				break;
			}
		}
		return hasData;
	}
	
	/**
	 * The request and session id are handed to setTempReq and setTempSessionid before any branch
	 * runs. The open and reopen ops do not need an existing SessionIDInfor; all other ops do. An
	 * unknown op with a live session writes nothing.
	 */
	public static void dealWithRequest(String op, String sessionID, HttpServletRequest req, HttpServletResponse res, ManageReportDispatcher mpd) throws Exception {
		setTempReq(req);
		setTempSessionid(sessionID);
		if ("simplewrite".equalsIgnoreCase(op)) {
			openWriteHTML(req, res, mpd);
		} else if ("simplewrite_reopen".equalsIgnoreCase(op)) {
			reOpenWriteHTML(req, res, mpd);
		} else {
			// Ops are matched case-insensitively; a missing session is reported as a time-out
			// error page.
			Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
			SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionID);
			if (sessionIDInfor == null) {
				WebUtils.error(req, res, "SessionID: \"" + sessionID + "\" time out.");
				return;
			}
			if ("simplewrite__readcontent".equalsIgnoreCase(op)) {
				readContent(sessionIDInfor, req, res, mpd, sessionID);
			} else if ("simplewrite_appendRow".equalsIgnoreCase(op)) {
				appendRow(sessionIDInfor, req, res);
			}
		}
	}
	
	/*
	 *  已有clint层时重客户端打开
	 */
	private static void reOpenWriteHTML(HttpServletRequest req, HttpServletResponse res, ManageReportDispatcher mpd) throws Exception {
		FRContext frContext = FRContext.getFRContext();
		ServerConfigManager reportServerManager = frContext.getServerConfigManager();
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		
		String paramsInfo = req.getParameter("paramsInfo");
		// After HTML decoding, each single quote gets a backslash before it, e.g. O'Neil becomes
		// O\'Neil, before the value goes into the template map.
		paramsInfo = StringUtil.decodeHTML(paramsInfo);
		if (paramsInfo != null) {
			paramsInfo = paramsInfo.replaceAll("\'", "\\\\"+"\'");
		}
		
		String modifiedCells = WebUtils.getHTTPParameter(req, "modifiedCells");
		String showToolbar = WebUtils.getHTTPParameter(req, "showtoolbar");
		String toolbars = WebUtils.getHTTPParameter(req, "toolbars");
		String isWritable = WebUtils.getHTTPParameter(req, "isWritable");
		
		// reportName is never assigned in this method, so the title always comes from the web
		// attributes or the localized default.
		String reportName = null;
		Report report = null;
		
		String sessionID = WebUtils.getHTTPParameter(req, "sessionID");
		if(sessionID == null){
			return;
		}
		MappingClientIdAndTabledata mct = (MappingClientIdAndTabledata)ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionID);
		if(mct == null){
			return;
		}
		req.setAttribute("reportClientId", sessionID);
        SessionIDInfor sessionIDInfor = (SessionIDInfor)sessionIDMap.get(sessionID);
        if (sessionIDInfor == null) {
            WebUtils.error(req, res, "SessionID: \"" + sessionID + "\" time out.");
            return;
        }
        report = sessionIDInfor.getExecutedReport();

        // A plain Report is wrapped as the single sheet of a new WorkBook, so the code below can
        // read workbook settings in either case.
        WorkBook workBook;
        if (report instanceof WorkBook) {
            workBook = (WorkBook)report;
        }
        else {
        	workBook = new WorkBook();
            workBook.addReport(Inter.getLocText("Report"), report);
        }
		
		// The mapping is read again and a client id is required; without one the method returns
		// before any output is written.
		mct = (MappingClientIdAndTabledata)ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionID);
		if(mct == null) return;
		String clientId = mct.getClientId();
		if (clientId == null) return;

		Map map = WebUtils.createTemplateMap(req);
		map.put("charset", reportServerManager.getBasicManager().getServerCharset());
    	map.put("sessionID", sessionID);
        map.put("toolbarPosition","north");
		map.put("paramsInfo", paramsInfo);
		map.put("modifiedCells", modifiedCells);
		map.put("showtoolbar", showToolbar);
		map.put("toolbars", toolbars);
		map.put("isWritable", isWritable);
		// Show type precedence: the workbook's own value, then the system config, then FLOAT.
		// ParamPaneShowType.valueOf throws if the configured text is not a constant name.
		if (workBook.getParamShowType() != null) {
    		map.put("paramPaneShowType", workBook.getParamShowType().toString());
    	} else {
    		ISystemConfig config = ManageReportModule.getInstance().getSystemConfigService().getSystemConfig(SysParams.PARAM_PANE_SHOW_TYPE.name());
    		ParamPaneShowType type;
    		if(config == null){
    			type = ParamPaneShowType.FLOAT;
    		}else{
    			type = ParamPaneShowType.valueOf(config.getValue());
    		}
    		map.put("paramPaneShowType", type.toString());
    	}
    	//设置参数布局row、col信息
    	if (workBook.getParamLayoutCells() != null && workBook.getParamLayoutCells().size() > 0) {
    		map.put("paramPaneRowCount", "" + workBook.getParamLayoutCells().size());
    		if (workBook.getParamLayoutCells().get(0) != null) {
    			map.put("paramPaneColCount", "" + ((ArrayList)workBook.getParamLayoutCells().get(0)).size());
    		} else {
    			map.put("paramPaneColCount", "1");
    		}
    	} else {
    		if (workBook.getParameters() != null) {
    			map.put("paramPaneRowCount", (workBook.getParameters().length));
    			map.put("paramPaneColCount", "1");
    		} else {
    			map.put("paramPaneRowCount", "0");
    			map.put("paramPaneColCount", "0");
    		}
    	}
        // pageShowType is "1" only when settings exist and ask for page mode; a null settings
        // object gives "-1".
        if (workBook.getReportSettings() != null && workBook.getReportSettings().isShowPage()) {
        	map.put("pageShowType", "1");
        } else {
        	map.put("pageShowType", "-1");
        }
        // The report's own web attributes are used only when they specify a toolbar; otherwise the
        // server-wide attributes supply both toolbar and title.
        ReportWebAttr reportWebAttr = report.getReportWebAttr();
        if (reportWebAttr == null || !reportWebAttr.isSpecifiedToolbar()) {
            reportWebAttr = reportServerManager.getReportWebAttr();
        }
        if (reportName != null) {
            map.put("reportlet.title", reportName);
        }
        else {
            if (reportWebAttr.getTitle() != null) {
                map.put("reportlet.title", reportWebAttr.getTitle());
            }
            else {
                map.put("reportlet.title", Inter.getLocText("Reportlet"));
            }
        }
        String httpURL = WebUtils.createHttpURL(req);
    	writeWriteToolBar(httpURL, sessionIDInfor, reportServerManager, req.getHeader("user-agent"), map);
		// The session's last-access time is refreshed after the toolbar is written.
		sessionIDInfor.setLastTime(System.currentTimeMillis());
		
		// 支持多sheet页情况
        StringBuffer tabsScriptBuf = new StringBuffer();
        StringBuffer tabsDIVBuf = new StringBuffer();

        // For each sheet i the script creates panel 'rp-i', attaches it to the element tableCenter
        // and titles it with the sheet name, and a matching div with id rp-i is emitted; two
        // sheets give rp-0 and rp-1.
        int reportCount = workBook.getReportCount();
        for (int i = 0; i < reportCount; i++) {
            String tmpSheetName = workBook.getSheetName(i);
            tabsScriptBuf.append("tabPane = new Ext.ContentPanel('rp-").append(i).append("');");
            tabsScriptBuf.append("document.getElementById('tableCenter').appendChild(tabPane.el.dom);");
            tabsScriptBuf.append("tabPane.setTitle('").append(tmpSheetName).append("');");
            tabsDIVBuf.append("<div id=\"rp-").append(i).append("\" style=\"width:100%;height:100%;overflow:auto;\"></div>");
        }
        map.put("report.tabs", tabsScriptBuf);
        map.put("report.tabs.div", tabsDIVBuf);
		
		// The page is written in GBK, while readContent writes its fragment in UTF-8.
		PrintWriter writer = WebUtils.createPrintWriter(res, "GBK");
		ReportUtils.dealWithTemplate("/bof/complexreport/web/core/write/freereportwrite.html", writer, map);
		writer.flush();
		writer.close();
	}
	
	/**
	 * A parameter panel is opened before anything else and its id is bound into the data sources.
	 * Every early return and the not-found exception close it first; on success it stays open.
	 */
	private static void openWriteHTML(HttpServletRequest req, HttpServletResponse res, ManageReportDispatcher mpd) throws Exception {
		FRContext frContext = FRContext.getFRContext();
		ServerConfigManager reportServerManager = frContext.getServerConfigManager();
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
        
		// reportletPath is used only for the not-found message and as the SessionIDInfor path.
		String reportletPath = WebUtils.getHTTPParameter(req, "reportlet");
		IParameterPanel parameterPanel = ClientReportService.getInstance().getParameterPanelService().openParameterPanel();
		String parameterPanelId = parameterPanel.getClientId();
		
		String paramsInfo = req.getParameter("paramsInfo");
		paramsInfo = StringUtil.decodeHTML(paramsInfo);
		if (paramsInfo != null) {
			paramsInfo = paramsInfo.replaceAll("\'", "\\\\"+"\'");
		}
		log.info("Complex Report ParamsInfo = " + paramsInfo);
		
		String modifiedCells = WebUtils.getHTTPParameter(req, "modifiedCells");
		log.info("Complex Report modifiedCells = " + modifiedCells);
		
		String showToolbar = WebUtils.getHTTPParameter(req, "showtoolbar");
		String toolbars = WebUtils.getHTTPParameter(req, "toolbars");
		String isWritable = WebUtils.getHTTPParameter(req, "isWritable");
		
		String reportName = null;
		Report report = null;
		// Unlike reopen, the id here comes from the "clientId" parameter; it is also what the
		// template receives as "sessionID".
		String sessionID = WebUtils.getHTTPParameter(req, "clientId");
		MappingClientIdAndTabledata mct = (MappingClientIdAndTabledata)ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionID);
		if(mct == null){
			parameterPanel.close();
			return;
		}
		String manageReportId = mct.getReportId();
		req.setAttribute("reportClientId", sessionID);
		// The mapping's report id selects the stored FreeReport; its alias names the report,
		// falling back to its name when the alias is empty.
		if(!StringUtil.isNullOrEmpty(manageReportId)){
			FreeReport freeReport = (FreeReport)ManageDAOFactory.getFreeReportDAO().load(manageReportId);
			String xml = freeReport.getContent();
			String alias = freeReport.getAlias();
			if(StringUtil.isNullOrEmpty(alias)){
				alias = freeReport.getName();
			}
			reportName = alias;
	        report = initReportFromStream(req,
	        						new StringReader(xml),
	        						manageReportId,
	        						parameterPanelId,
	        						sessionID
									); 
	        if(report == null){
				parameterPanel.close();
	            throw new ReportletException("Not found reportlet: " + manageReportId);
	        }
	        // For a WorkBook the first sheet takes the alias as its name and the session id is
	        // attached.
	        if(report instanceof WorkBook){
	        	WorkBook book = (WorkBook)report;
	        	book.setSheetName(0, alias);
	        	book.setSessionId(sessionID);
	        }
		} else {
			parameterPanel.close();
			WebUtils.error(req, res, "Not found reportlet: " + reportletPath);
			return;
		}
		
		long lastTime = System.currentTimeMillis();
		
        WorkBook workBook;
        if (report instanceof WorkBook) {
            workBook = (WorkBook)report;
        }
        else {
        	workBook = new WorkBook();
            workBook.addReport(Inter.getLocText("Report"), report);
        }
        
        // The SessionIDInfor holds the workbook, the request parameters and the start time. An
        // image background is converted to a buffered image and added as a page image.
        Map parameterMap = WebUtils.createSessionIDParameterMap(req);
        SessionIDInfor sessionIDInfor = new SessionIDInfor(lastTime, reportletPath, parameterMap, workBook);
        Background bg = workBook.getReportSettings().getBackground();
        if (bg != null && bg instanceof ImageBackground) {
        	ImageBackground imageBackground = (ImageBackground) bg;
        	sessionIDInfor.addReportPageImage(GraphHelper.createBufferedImageFromImage(imageBackground.getImage()));
        }
        sessionIDInfor.setGenerateReportPageFromExecutedReport(true);
		
		// The mapping is read again just before registration, and a missing mapping or client id
		// closes the panel and returns.
		mct = (MappingClientIdAndTabledata)ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionID);
		if(mct == null) {
			parameterPanel.close();
			return;
		}
		String clientId = mct.getClientId();
		if (clientId == null) {
			parameterPanel.close();
			return;
		}
        // The SessionIDInfor is stored under the mapping's client id, which later content and
        // has-data requests must use to find it.
        sessionIDMap.put(clientId, sessionIDInfor);
		
		Map map = WebUtils.createTemplateMap(req);
		map.put("charset", reportServerManager.getBasicManager().getServerCharset());
    	map.put("sessionID", sessionID);
        map.put("toolbarPosition","north");
		map.put("paramsInfo", paramsInfo);
		map.put("modifiedCells", modifiedCells);
		map.put("showtoolbar", showToolbar);
		map.put("toolbars", toolbars);
		map.put("isWritable", isWritable);
		
		// Show type, parameter grid size, page mode, toolbar and title follow the same rules as in
		// reOpenWriteHTML, but here reportName holds the alias, so the alias becomes the title.
		if (workBook.getParamShowType() != null) {
    		map.put("paramPaneShowType", workBook.getParamShowType().toString());
    	} else {
    		ISystemConfig config = ManageReportModule.getInstance().getSystemConfigService().getSystemConfig(SysParams.PARAM_PANE_SHOW_TYPE.name());
    		ParamPaneShowType type;
    		if(config == null){
    			type = ParamPaneShowType.FLOAT;
    		}else{
    			type = ParamPaneShowType.valueOf(config.getValue());
    		}
    		map.put("paramPaneShowType", type.toString());
    	}
    	//设置参数布局row、col信息
    	if (workBook.getParamLayoutCells() != null && workBook.getParamLayoutCells().size() > 0) {
    		map.put("paramPaneRowCount", "" + workBook.getParamLayoutCells().size());
    		if (workBook.getParamLayoutCells().get(0) != null) {
    			map.put("paramPaneColCount", "" + ((ArrayList)workBook.getParamLayoutCells().get(0)).size());
    		} else {
    			map.put("paramPaneColCount", "1");
    		}
    	} else {
    		if (workBook.getParameters() != null) {
    			map.put("paramPaneRowCount", (workBook.getParameters().length));
    			map.put("paramPaneColCount", "1");
    		} else {
    			map.put("paramPaneRowCount", "0");
    			map.put("paramPaneColCount", "0");
    		}
    	}
        if (workBook.getReportSettings() != null && workBook.getReportSettings().isShowPage()) {
        	map.put("pageShowType", "1");
        } else {
        	map.put("pageShowType", "-1");
        }
        ReportWebAttr reportWebAttr = report.getReportWebAttr();
        if (reportWebAttr == null || !reportWebAttr.isSpecifiedToolbar()) {
            reportWebAttr = reportServerManager.getReportWebAttr();
        }
        if (reportName != null) {
            map.put("reportlet.title", reportName);
        }
        else {
            if (reportWebAttr.getTitle() != null) {
                map.put("reportlet.title", reportWebAttr.getTitle());
            }
            else {
                map.put("reportlet.title", Inter.getLocText("Reportlet"));
            }
        }
        String httpURL = WebUtils.createHttpURL(req);
    	writeWriteToolBar(httpURL, sessionIDInfor, reportServerManager, req.getHeader("user-agent"), map);
		sessionIDInfor.setLastTime(System.currentTimeMillis());
		
		// 支持多sheet页情况
        StringBuffer tabsScriptBuf = new StringBuffer();
        StringBuffer tabsDIVBuf = new StringBuffer();

        int reportCount = workBook.getReportCount();
        for (int i = 0; i < reportCount; i++) {
            String tmpSheetName = workBook.getSheetName(i);
            tabsScriptBuf.append("tabPane = new Ext.ContentPanel('rp-").append(i).append("');");
            tabsScriptBuf.append("document.getElementById('tableCenter').appendChild(tabPane.el.dom);");
            tabsScriptBuf.append("tabPane.setTitle('").append(tmpSheetName).append("');");
            tabsDIVBuf.append("<div id=\"rp-").append(i).append("\" style=\"width:100%;height:100%;overflow:auto;\"></div>");
        }
        map.put("report.tabs", tabsScriptBuf);
        map.put("report.tabs.div", tabsDIVBuf);
		
		PrintWriter writer = WebUtils.createPrintWriter(res, "GBK");
		ReportUtils.dealWithTemplate("/bof/complexreport/web/core/write/freereportwrite.html", writer, map);
		writer.flush();
		writer.close();
	}
	
	/**
	 * reportIndex must be a numeric parameter or parsing throws. The report is re-executed only
	 * when afterAppendRow is not "true" and chgpage is empty or "false", the refresh mode. A
	 * chgpage of "true", a page turn, reuses the stored executed report.
	 */
	protected static void readContent(SessionIDInfor sessionIDInfor, HttpServletRequest req, HttpServletResponse res, ManageReportDispatcher mpd, String sessionId) throws Exception {
		int reportIndex = Integer.parseInt(WebUtils.getHTTPParameter(req, "reportIndex"));
		String pageIndex = WebUtils.getHTTPParameter(req, "pageIndex");
		// chgpage:翻页还是刷新模式判断
		String chgpage = WebUtils.getHTTPParameter(req, "chgpage");
		// clearTempMap runs before either path, so it applies to page turns as well as refreshes.
		clearTempMap();
		Report report = null;
		String manageReportId = null;
		String afterAppendRow = req.getParameter("afterAppendRow");
		boolean needExecute = !"true".equals(afterAppendRow);
		if (needExecute && (StringUtil.isNullOrEmpty(chgpage) || chgpage.equals("false"))) {
        	sessionIDInfor.clearExecutedReport();
        	report = sessionIDInfor.getReport();
    		// 更新FreeReportFieldResource资源脚本
    		FreeReportFieldResource freeRes = (FreeReportFieldResource)report.getFreeReportResource();
    		
    		// Every GaltaNorReportData is refreshed, and each one's fields replace those on the
    		// shared FreeReportFieldResource, so with several sources the resource ends with the
    		// last one's fields.
    		Iterator<String> it = report.getTableDataNameIterator();
    		while (it.hasNext()) {
    			TableData obj = report.getTableData(it.next());
    			if (obj instanceof GaltaNorReportData) {
    				GaltaNorReportData data = (GaltaNorReportData) obj;
    				data.refreshData();
    				freeRes.setFields(data.getFields());
    			}
    		}
    		
    		// The clone, given a fresh name space built from two new Planar objects, is executed
    		// and stored; the session's source report is left unexecuted for the next refresh.
    		report = (Report) report.clone();
    		report.setNameSpace(new SheetExecuter.LinNameSpace(new Planar(), new Planar()));
    		sessionIDInfor.setExecutedReport(report.execute());
        } else {
			report = sessionIDInfor.getExecutedReport();
        }
		sessionIDInfor.copyPreviousReportCellList();
		
		// Both paths read the executed report back from the session, so the output always reflects
		// what is stored there.
		report = sessionIDInfor.getExecutedReport();
		PrintWriter writer = WebUtils.createPrintWriter(res, "UTF-8");
		
		// Parameters of every report view for this session id are gathered and passed on to the
		// sheet renderer.
		List<ReportParameterBO> paramsList = new ArrayList<ReportParameterBO>();
		List<ClientReportView> viewList = ManageReportService.getInstance().getReportViewList(sessionId);
		for(ClientReportView view : viewList){
			paramsList.addAll(view.getReportBean().getParams());
		}
		// An image background becomes a div sized to the image that loads it from the image op for
		// page 0, index 0, as PNG. getWidth(null) and getHeight(null) return -1 while the size is
		// still unknown.
		Background bg = report.getReportSettings().getBackground();
        if (bg != null && bg instanceof ImageBackground) {
        	ImageBackground imageBackground = (ImageBackground) bg;
			Image image = imageBackground.getImage();
			int width = image.getWidth(null);
			int height = image.getHeight(null);
			String contextPath = req.getContextPath();
			
            writer.write("<div style=\"overflow:hidden;position:absolute;left:0px;top:0px;width:" + width +"px;height:" + height + "px;background-image:url(" + contextPath + "/vision/ReportServer?op=image&sessionID=" + sessionId + "&pn=0&imageIndex=0&format=png);\"></div>");
        }
        // 页面模式预览处理
        if (report.getReportSettings().isShowPage()) {
        	String changeParam = WebUtils.getHTTPParameter(req, "changeParam");
        	if ("true".equalsIgnoreCase(changeParam)) {
        		    PDFExporter.currentSessionID.set(sessionId);
        			sessionIDInfor.release();
        			bg = report.getReportSettings().getBackground();
        			if (bg != null && bg instanceof ImageBackground) {
        	        	ImageBackground imageBackground = (ImageBackground) bg;
        	        	sessionIDInfor.addReportPageImage(GraphHelper.createBufferedImageFromImage(imageBackground.getImage()));
        	        }
        	}

    		if (StringUtil.isNullOrEmpty(pageIndex)) {
    			pageIndex = "0";
    		}
        }
        // Outside page mode an empty pageIndex becomes -1; e.g. page mode with no index gives 0,
        // and normal mode with "2" gives 2.
        writeReportPane(writer, report, reportIndex, paramsList, StringUtil.isNullOrEmpty(pageIndex) ? -1 : Integer.parseInt(pageIndex));
		writer.flush();
		writer.close();
	}
	
	/**
	 * Imports the template XML, marks it as type FREE with its report id, and binds its data
	 * sources before parameters are read. A failure reading parameters is logged as a warning and
	 * the parameters are skipped. Parameters with no same-named request value keep their template
	 * values.
	 */
	private static Report initReportFromStream(HttpServletRequest req, Reader reader, 
								String reportId, String parameterPanelId, String clientId) throws Exception {
	    TemplateImporter importer = new TemplateImporter(reader);
		Report report = importer.generateReport();
		report.setReportType("FREE");
		report.setFreeReportId(reportId);
		initTableData(report, parameterPanelId, clientId);
		Parameter[] parameters = null;
        try {
            parameters = report.getParameters();
        } catch (Exception e) {
            FRContext frContext = FRContext.getFRContext();
            frContext.getLogger().log(Level.WARNING, e.getMessage());
        }
        if (parameters != null && parameters.length > 0) {
            for (int i = 0; i < parameters.length; i++) {
            	Parameter parameter = parameters[i];
                String parameterName = parameter.getName();
                Object returnValue = null;
                if (returnValue == null) {
                	returnValue = WebUtils.getHTTPParameter(req, parameterName);
                }
                if (returnValue != null) {
                	parameter.setValue(returnValue);
                }
            }
        }
		return report;
	}
	
	/**
	 * Scans every cell for a DSColumn whose source name starts with "FreeReport:". The
	 * 11-character prefix is stripped, so "FreeReport:sales" loads data for "sales", which is
	 * registered under the full prefixed name. A cell that reuses a source fetches it again and
	 * replaces the entry. Each matching cell installs a new FreeReportFieldResource, so the last
	 * one wins.
	 */
	private static void initTableData(Report report, String parameterPanelId, String clientId) {
		Set<String> set = new HashSet<String>();
		for (int j = 0; j < report.getCellElementCount(); j++) {
            CellElement cell = report.getCellElement(j);
            Object value = cell.getValue();
            if (value instanceof DSColumn) {
                DSColumn dsColumn = (DSColumn)value;
                String datasourceName = dsColumn.getDSName();
                if (datasourceName != null && datasourceName.startsWith("FreeReport:")) {
                	String freeDsName = datasourceName.substring(11);
                	GaltaNorReportData data = GaltaNorReportDataHelper.getGaltaNorReport(freeDsName, parameterPanelId, clientId);
                	set.add(freeDsName);
                	report.putTableData(datasourceName, data);
                	FreeReportFieldResource res = new FreeReportFieldResource();
                	res.setFields(data.getFields());
                	report.setFreeReportResource(res);
                }
            }
        }
		// Each distinct stripped source name is removed once from the state module's session
		// attributes after all cells are bound; the set keeps repeats to a single removal.
		for (String id : set) {
			ManageReportModule.getInstance().getStateModule().removeSessionAttribute(id);
		}
	}
	
	/**
	 * Wraps writeJSReport's output in a full-size fixed-layout table. Element ids carry
	 * reportIndex, so index 1 yields sheet-1, fD-1 and editorDIV-1, keeping sheets apart on one
	 * page.
	 */
	protected static void writeReportPane(PrintWriter writer, Report report, int reportIndex, List<ReportParameterBO> paramsList, int pageIndex) {
		writer.write("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" style=\"table-layout:fixed;height:100%;width:100%;\">");
		writer.write("<tbody>");
		writer.write("<tr height=\"100%\">");
		writer.write("<td valign=\"top\"><div id=\"sheet-" + reportIndex + "\" class=\"sheet\" style=\"width:100%;height:100%\">");
		
		writeJSReport(writer, report, reportIndex, paramsList, pageIndex);
		
		writer.write("<div id=\"fD-" + reportIndex + "\" class=\"fD\">");
	    writer.write("</div>");
	    
	    // The editor container is hidden and absolutely positioned at z-index 4, above the sheet
	    // content.
	    writer.write("<div style=\"position:absolute;visibility:hidden;z-index:4\" id=\"editorDIV-" + reportIndex + "\"></div>");
	    writer.write("</div></td></tr>");
	    writer.write("</tbody></table>");
	}
}
