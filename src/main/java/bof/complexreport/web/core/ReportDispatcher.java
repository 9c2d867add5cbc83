/*
 * Serves every HTTP request of the report web front end, choosing a handler from the lower-cased
 * "op" parameter; requests with no op are treated as a reportlet request. Handlers share one
 * session map from FRCoreContext, which maps a session ID string to a SessionIDInfor holding the
 * report, its executed form and its pages. The usual order is: a reportlet request builds a
 * report, stores it under a new session ID and renders page 0; later page, image, export, print,
 * email and verify requests find that entry through their "sessionID" parameter. Before any op
 * runs, a sent session ID has its access time refreshed, the map is trimmed, an unknown ID is
 * answered with a session page, and a posted "reportXML" is merged into the stored executed
 * report.
 */
package bof.complexreport.web.core;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.FRContext;
import bof.complexreport.base.Inter;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.base.core.GraphHelper;
import bof.complexreport.base.core.list.IntList;
import bof.complexreport.base.core.util.ListMap;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.Report;
import bof.complexreport.report.ReportSettings;
import bof.complexreport.report.ReportWebAttr;
import bof.complexreport.report.ReportWriteAttr;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.WorkSheet;
import bof.complexreport.report.cellElement.CellEditorDef;
import bof.complexreport.report.cellElement.ComboBoxCellEditorDef;
import bof.complexreport.report.cellElement.TextCellEditorDef;
import bof.complexreport.report.core.ReportUtils;
import bof.complexreport.report.io.CSVExporter;
import bof.complexreport.report.io.ExcelExporter;
import bof.complexreport.report.io.Exporter;
import bof.complexreport.report.io.PDFExporter;
import bof.complexreport.report.io.SVGExporter;
import bof.complexreport.report.io.TemplateExporter;
import bof.complexreport.report.io.TemplateImporter;
import bof.complexreport.report.io.TextExporter;
import bof.complexreport.report.parameter.Parameter;
import bof.complexreport.report.write.ValueVerifier;
import bof.complexreport.util.Utils;
import bof.complexreport.web.Reportlet;
import bof.complexreport.web.ReportletConfig;
import bof.complexreport.web.ReportletException;
import bof.complexreport.web.ReportletRequest;
import bof.complexreport.web.TemplateReportlet;
import bof.complexreport.web.core.dialog.DialogProcessor;
import bof.complexreport.web.core.write.WriteProcessor;
import bof.complexreport.web.schedule.Scheduler;
import bof.util.StringUtil;

import com.galtanor.managereport.ManageReportService;
import com.galtanor.managereport.freereport.FreeReportHelper;

import java.awt.Image;
import java.awt.print.PrinterException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.GrayFilter;

import org.apache.log4j.Logger;

/**
 * 用于处理各种类型请求.
 * <p>
 */
public class ReportDispatcher{
	
    /** 日志 */
	Logger log = Logger.getLogger(ReportDispatcher.class);

    /**
     * 处理各种情况请求
     *
     * @param req 请求对象
     * @param res 返回结果
     *
     * @throws Exception
     *             servlet 抛出的异常.
     */
    public void dealWithRequest(HttpServletRequest req, HttpServletResponse res)
        throws Exception {
    	//设置是html文本
        res.setContentType("text/html");
        
        //看session是否超时
        String sessionID = WebUtils.getHTTPParameter(req, "sessionID");
        
        // Refreshing comes before the existence check, so an entry that is still present also
        // counts as used by this request. Trimming in applySessionID runs here as well, so the
        // lookup below sees the map after its oldest entries have been dropped.
        if (sessionID != null) {
            applySessionID(sessionID);

            // The same map is shared with every handler in this class, with WriteProcessor and
            // DialogProcessor through the session ID, and with applySessionID's trimming.
            Map sessionIDMap = FRCoreContext.getFRCoreContext()
                                                       .getSessionIDMap();

            // An ID that is sent but missing from the map stops the request here. The session.html
            // template is filled from the request's template map, written in the server charset,
            // and no op handler runs.
            if (!sessionIDMap.containsKey(sessionID)) {
                FRContext frContext = FRContext.getFRContext();
                PrintWriter writer = WebUtils.createPrintWriter(res,
                                                                frContext.getServerConfigManager()
                                                                         .getBasicManager()
                                         .getServerCharset());

                Map map = WebUtils.createTemplateMap(req);

                ReportUtils.dealWithTemplate("/bof/complexreport/web/core/session.html", writer, map);

                writer.flush();
                writer.close();

                return;
            }
        }
        
        // The map is looked up again so that a session found above can take submitted data before
        // the op handler reads it.
        Map sessionIDMap = FRCoreContext.getFRCoreContext()
        .getSessionIDMap();
        SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionID);
        // Values are merged only when the session exists and "reportXML" is non-empty, so export,
        // print and page handlers in this same request already see the merged, recalculated
        // workbook.
        if (sessionIDInfor != null) {
        	String reportXMLStr = WebUtils.getHTTPParameter(req, "reportXML");
            if (reportXMLStr != null && reportXMLStr.length() > 0) {
            	applyExecutedReportData(sessionIDInfor, reportXMLStr);
            }
        }
        
        // A missing op falls back to the reportlet handler, the same as op=reportlet. Each
        // comparison below uses the lower-cased value, so "ReportPage" and "reportpage" pick the
        // same branch.
        String op = WebUtils.getHTTPParameter(req, "op");

        if (op == null) {
            this.dealWithReportlet(req, res);
        } else {
            op = op.toLowerCase();

            if (op.equals("reportpage")) {
                this.dealWithReportPage(req, res);
            } else if (op.equals("reportlet")) {
                this.dealWithReportlet(req, res);
            } else if (op.equals("resource")) {
                this.dealWithResource(req, res);
            } else if (op.equals("image")) {
                this.dealWithImage(req, res);
            } else if (op.equals("export")) {
                this.dealWithExport(req, res);
            } else if (op.equals("fr_pdfprint")) {
                this.dealWithPDFPrint(req, res);
            } else if (op.equals("print") || op.startsWith("print_")) {
            	// Plain "print" replies with a full HTML page. Any "print_"-prefixed op passes
            	// isTag=false, so the reply is only the literal true or false.
            	if (op.equals("print")) {
            		this.dealWithPrint(req, res);
            	} else {
            		this.dealWithPrint(req, res, false);
            	}
            	
            } else if (op.equals("email")) {
                this.dealWithEmail(req, res);
            } else if(op.equals("schedule_start")){
            	// The scheduler is started and a one-line plain confirmation is written directly
            	// to the response writer.
            	Scheduler.getScheduler().start();
            	PrintWriter writer = res.getWriter();
            	writer.println("Sheule Starting.");
            	writer.close();
            } else if(op.equals("closesessionid")){
                // Uses the session ID read at the top of this method; no response body is written.
                this.dealWithCloseSession(sessionID);
            } else if ("write".equals(op) || op.startsWith("write_")) {
            	// 报表填报的请求分发
            	WriteProcessor.dealWithRequest(op, sessionID, req, res);
            } else if (op.startsWith("dialog_")){
            	// Every op that begins with "dialog_" goes to DialogProcessor along with the
            	// session ID.
            	DialogProcessor.dealWithRequest(op, sessionID, req, res);
            } else if (op.equals("verify")) {
            	this.dealWithVerify(req, res);
            } else if (op.equals("test")) {
            	// An op that matches no branch gets no body; the response keeps only the text/html
            	// content type set at the top.
            	this.dealWithTest(res);
            }
        }

    }

    /**
     * 会话处理并清空过期对象
     *
     * @param sessionID session ID.
     */
    protected synchronized void applySessionID(String sessionID) {
        /**
         *  session id 信息缓存清理
         */
        Map sessionIDMap = FRCoreContext.getFRCoreContext()
                                                   .getSessionIDMap();
        // This method is synchronized on the dispatcher instance, so refreshing and trimming run
        // one caller at a time through this object. An ID that is not in the map is left alone.
        SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionID);

        if (sessionIDInfor == null) {
            return;
        }

        try {
            long currentTime = System.currentTimeMillis();
            // The last-access time set here is the key the comparator below sorts on, so the
            // session in use is the newest and is kept by the trim.
            sessionIDInfor.setLastTime(currentTime);

            // The map is allowed 500 entries; trimming starts only once there are more than that.
            int sessionNumber = 500;

            if (sessionIDMap.size() > sessionNumber) {
                // Keys are copied into an array first, so removing entries inside the loop does
                // not change what is being iterated.
                Object[] keys = sessionIDMap.keySet()
                                            .toArray();

                // Orders session IDs by ascending last-access time, so after sorting index 0 is
                // the entry that was used least recently. Every comparison reads both entries from
                // the shared map again.
                Comparator keysTimeCompartor = new Comparator() {
                        public int compare(Object o1, Object o2) {
                            String sessionID1 = (String) o1;
                            String sesiionID2 = (String) o2;

                            Map sessionIDMap = FRCoreContext.getFRCoreContext()
                                                                      .getSessionIDMap();
                            SessionIDInfor firstIDInfor = (SessionIDInfor) sessionIDMap.get(sessionID1);
                            long firstTime = firstIDInfor.getLastTime();
                            SessionIDInfor secondIDInfor = (SessionIDInfor) sessionIDMap.get(sesiionID2);
                            long secondTime = secondIDInfor.getLastTime();

                            if (firstTime < secondTime) {
                                return -1;
                            } else if (firstTime <= secondTime) {
                                return 0;
                            } else {
                                return 1;
                            }
                        }
                    };

                // After sorting, the oldest entries come first in the array.
                Arrays.sort(keys, keysTimeCompartor);

                // Removes keys.length minus 500 of the oldest entries. With 503 keys the loop
                // starts at 503 - 500 - 1 = 2 and removes indexes 2, 1 and 0, leaving 500. Each
                // removed ID is also dropped from ManageReportService, and its info is released
                // once it is out of the map.
                for (int i = keys.length - sessionNumber - 1; i >= 0; i--) {
                    sessionIDInfor = (SessionIDInfor) sessionIDMap.get(keys[i]);
                    ManageReportService.getInstance()
                                       .removeSessionInfo((String) keys[i]);
                    sessionIDMap.remove(keys[i]);
                    if (sessionIDInfor != null) {
                        sessionIDInfor.release();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while trimming is logged and swallowed, so the request goes on to
            // dispatch.
            FRCoreContext.log(e);
        }
    }
    
    /**
     * 关闭会话并释放信息
     * @param sessionID SESSIONID
     */
    protected void dealWithCloseSession(String sessionID) {
        // Removes the entry and then releases it. An unknown or null ID removes nothing and
        // releases nothing.
        Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
        SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionID);
        sessionIDMap.remove(sessionID);

        if (sessionIDInfor != null) {
            sessionIDInfor.release();
        }
    }
    
    /**
	 * 将已提交的报表中的数据应用到服务器端已运行的报表中
	 * @param sessionIDInfor
	 * @param reportXMLContent
	 * @throws Exception
	 */
	public void applyExecutedReportData(SessionIDInfor sessionIDInfor,
			String reportXMLContent) throws Exception {
		// The submitted XML is turned into UTF-8 bytes and parsed by TemplateImporter.
		// generateReport gets a null first argument and the "GBK" encoding name.
		ByteArrayInputStream input = new ByteArrayInputStream(reportXMLContent.getBytes("UTF-8"));
		TemplateImporter importer = new TemplateImporter(input);
		WorkBook newWorkBook = (WorkBook) importer.generateReport(null, "GBK");
		// The stored executed report is cast to WorkBook, so the session must hold a workbook in
		// executed form for this merge.
		WorkBook storedWorkBook = (WorkBook) sessionIDInfor.getExecutedReport();		
		sessionIDInfor.release();
		// Marks the session as having a pending PDF print. dealWithPDFPrint's check loop waits
		// while this flag is true, and a PDF export in dealWithExportInner sets it back to false.
		sessionIDInfor.setCheckedPDFPrint(true);
		int newReportCount = newWorkBook.getReportCount();
		boolean isUseScaleData = FreeReportHelper.isUseScaleData();
		// Sheets are paired by position, so sheet i of the submitted workbook writes into sheet i
		// of the stored one. The stored workbook must therefore have at least as many sheets.
		for(int i=0; i<newReportCount; i++){
			Report newReport = newWorkBook.getReport(i);
			Report storedReport = storedWorkBook.getReport(i);
			
			int newCellElementCount = newReport.getCellElementCount();
			for(int c=0; c <newCellElementCount; c++){
				CellElement newCellElement = newReport.getCellElement(c);
				Object value = newCellElement.getValue();
				// Cells are paired by column and row, not by their order. A position that has no
				// stored cell gets a new empty cell added to the stored sheet before the value is
				// copied in.
				CellElement storedCellement = storedReport.getCellElement(newCellElement.getColumn(), newCellElement.getRow());
				if(storedCellement == null){
					storedCellement = new CellElement(newCellElement.getColumn(), newCellElement.getRow());
					storedReport.addCellElement(storedCellement, false);
				}

				// Stored cells that hold raw byte arrays keep their content, and submitted values
				// for them are ignored.
				if (storedCellement.getValue() instanceof byte[]) {
					continue;
				}

				// When scaled data is on, submitted numbers are divided by the stored cell style's
				// scale. For example, 1500 with scale 1000 is stored as 1.5. Infinite or NaN input
				// is stored as positive infinity rather than divided.
				if (isUseScaleData && value instanceof Number) {
					double scale = 1;
					
					scale = Double.valueOf(storedCellement.getStyle().getScale());
					
					double doubleValue = ((Number)value).doubleValue();
					if (Double.isInfinite(doubleValue) || Double.isNaN(doubleValue)) {
						value = Double.POSITIVE_INFINITY;
					} else {
						value = doubleValue / scale;
					}
				}

				// The value goes in as submitted when it is not a number, or when scaled data is
				// off.
				storedCellement.setValue(value);
				// Each merged cell is flagged as modified, whether or not its value actually
				// changed.
				storedCellement.setModify(true);
			}
		}
		// Recalculation runs once, after every sheet has been merged, so formulas see all
		// submitted values together.
		storedWorkBook.recalculate();
	}

    /**
     * 根据Url或者资源地址创建Reportlet对象并处理相关请求.
     *
     * @param req   request 用于设置参数和返回页面内容的.
     * @param res response.
     * @throws Exception 抛出异常
     */
    protected void dealWithReportlet(HttpServletRequest req,
        HttpServletResponse res) throws Exception {
        // The "reportlet" parameter is required. A missing path, a path that yields no reportlet,
        // or a reportlet that yields no report each throws ReportletException.
        String reportletPath = WebUtils.getHTTPParameter(req, "reportlet");
        Reportlet reportlet = null;

        if (reportletPath == null) {
            throw new ReportletException("Not found reportlet path: " +
                reportletPath);
        }

        // The path decides whether a template reportlet or a named Reportlet class is used; see
        // initReportletFromPath.
        reportlet = initReportletFromPath(reportletPath);

        if (reportlet == null) {
            throw new ReportletException("Not found reportlet: " +
                reportletPath);
        }

        ReportletRequest reportletRequest = WebUtils.createReportletRequest(req);
        Report report = reportlet.createReport(reportletRequest);

        if (report == null) {
            throw new ReportletException("Not found reportlet: " +
                reportletPath);
        }

        // Page settings from the "reportSettings" request parameter apply only when
        // ReportSettingsManager accepts the string as a locale setting for this reportlet path.
        Object reportSettingsObj = WebUtils.getRequestParameter(reportletRequest,
                "reportSettings");

		if (reportSettingsObj != null
				&& ReportSettingsManager.isLocaleSetting("" + reportSettingsObj,
						reportletPath)) {
			// The adjusted settings supply four properties: orientation, page order, paper size
			// and margin. Each workbook sheet gets them, and a sheet without settings is first
			// given a new ReportSettings, so every sheet ends up with settings.
			ReportSettings reportSettings = ReportSettingsManager.adjustSetting(
					"" + reportSettingsObj, reportletPath);

			if (report instanceof WorkBook) {
				WorkBook workBook = (WorkBook) report;

				for (int i = 0; i < workBook.getReportCount(); i++) {
					Report curReport = workBook.getReport(i);
					ReportSettings currentReportSettings = curReport
							.getReportSettings();

					if (currentReportSettings == null) {
						currentReportSettings = new ReportSettings();
						curReport.setReportSettings(currentReportSettings);
					}

					if (reportSettings != null) {
						currentReportSettings
								.setOrientation(reportSettings.getOrientation());
						currentReportSettings.setPageOrder(reportSettings
								.getPageOrder());
						currentReportSettings.setPaperSize(reportSettings
								.getPaperSize());
						currentReportSettings.setMargin(reportSettings
								.getMargin());
					}
				}
			}

			// The top-level report receives the same four properties after its sheets, under the
			// same rule of creating settings when none exist.
			ReportSettings currentReportSettings = report.getReportSettings();

			if (currentReportSettings == null) {
				currentReportSettings = new ReportSettings();
				report.setReportSettings(currentReportSettings);
			}

			if (reportSettings != null) {
				currentReportSettings.setOrientation(reportSettings
						.getOrientation());
				currentReportSettings.setPageOrder(reportSettings.getPageOrder());
				currentReportSettings.setPaperSize(reportSettings.getPaperSize());
				currentReportSettings.setMargin(reportSettings.getMargin());
			}
		}

        // With a "format" parameter the report is exported right away and no session is created.
        // In this path embedding is on unless fr_embedded is "false", the reverse of the default
        // in dealWithExport.
        String format = WebUtils.getHTTPParameter(req, "format");

        if (format != null) { // 如果format参数非空则直接导出
            boolean isEmbeded = true;
            String embedded = WebUtils.getHTTPParameter(req, "fr_embedded");

            if ((embedded != null) && embedded.equalsIgnoreCase("false")) {
                isEmbeded = false;
            }

            this.dealWithExportInner(req, res, report, format, isEmbeded);
        } else {
            // Without a format, the new report is stored under a fresh session ID together with
            // its path and the session parameter map, and page 0 is rendered. Every later op for
            // this report uses that ID.
            Map sessionIDMap = FRCoreContext.getFRCoreContext()
                                                       .getSessionIDMap();

            long lastTime = System.currentTimeMillis();
            String sessionID = WebUtils.createSessionID(sessionIDMap);
            Map parameterMap = WebUtils.createSessionIDParameterMap(req);
            SessionIDInfor sessionIDInfor = new SessionIDInfor(lastTime,
                    reportletPath, parameterMap, report);
            sessionIDMap.put(sessionID, sessionIDInfor);
            this.dealWithReportPageInner(req, res, sessionID, 0);
        }
    }

    /**
     * 按请求的页码输出报表页面.
     * @param req   request 用于设置参数和返回页面内容的.
     * @param res response.
     * @throws Exception 抛出异常
     *
     */
    protected void dealWithReportPage(HttpServletRequest req,
        HttpServletResponse res) throws Exception {
        String sessionID = WebUtils.getHTTPParameter(req, "sessionID");
        // Page number defaults to 0. A pn value that is not an integer throws
        // NumberFormatException from parseInt.
        int pn = 0;
        String pnValue = WebUtils.getHTTPParameter(req, "pn");

        if (pnValue != null) {
            pn = Integer.parseInt(pnValue);
        }

        this.dealWithReportPageInner(req, res, sessionID, pn);
    }


   /**
     * 处理PageReport内部请求的报表
     *
     * @param req   request.
     * @param res response.
     * @param sessionID 会话ID
     * @param pn 设置报表的初始页面
     */
    protected void dealWithReportPageInner(HttpServletRequest req,
        HttpServletResponse res, String sessionID, int pn) {
        Map sessionIDMap = FRCoreContext.getFRCoreContext()
                                                   .getSessionIDMap();
        // An unknown session ID returns with an empty body.
        SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionID);

        if (sessionIDInfor == null) {
            return;
        }

        // The writer gets the page along with the index the session records for it, plus the
        // session's accessed-page count, so the page it builds can refer to its own position.
        IndexAndReportPage indexAndReportPage = sessionIDInfor.getIndexAndReportPage(pn);

        HTMLReportPageWriter htmlReportPageWriter = new HTMLReportPageWriter(req,
                res, indexAndReportPage.getReportPage(), sessionID,
                indexAndReportPage.getIndex(),
                sessionIDInfor.getAccessedReportPageSize(), sessionIDInfor);
        htmlReportPageWriter.writePage();
    }

    /**
     * 输出报表页中请求的图片
     *
     * @param req   request 用于设置参数和返回页面内容的.
     * @param res response.
     * @throws Exception 抛出异常
     */
    protected void dealWithImage(HttpServletRequest req,
        HttpServletResponse res) throws Exception {
        String sessionID = WebUtils.getHTTPParameter(req, "sessionID");
        Map sessionIDMap = FRCoreContext.getFRCoreContext()
                                                   .getSessionIDMap();
        SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionID);

        if (sessionIDInfor == null) {
            return;
        }

        // Format defaults to png. imageIndex defaults to -1 when absent, and that value is passed
        // on as it is to getReportPageImage.
        String format = WebUtils.getHTTPParameter(req, "format");

        if (format == null) {
            format = "png";
        }

        OutputStream output = res.getOutputStream();
        int imageIndex = -1;
        String imageIndexString = WebUtils.getHTTPParameter(req,
                "imageIndex");

        if (imageIndexString != null) {
            imageIndex = Integer.parseInt(imageIndexString);
        }

        Image image = sessionIDInfor.getReportPageImage(imageIndex);
        BaseUtils.writeImage(image, format, output);

        output.flush();
        // The image bytes are written, flushed and the stream closed, so nothing else can be added
        // to this response.
        output.close();
    }

    /**
     * 输出请求的资源文件.
     *
     * @param req   request 用于设置参数和返回页面内容的.
     * @param res response.
     */
    protected void dealWithResource(HttpServletRequest req,
        HttpServletResponse res) {
    	// These flags pick the output path below: text files run through the template engine,
    	// images can be grayed, and everything else is copied byte for byte.
    	boolean isTextFile = false;
        boolean isImage = false;

        // "disabled=true" asks for a grayed image; it affects only toolbar icons and image
        // resources.
        boolean disabled = false;
        String disabledString = WebUtils.getHTTPParameter(req,
                "disabled");

        if (disabledString != null) {
            disabled = Boolean.valueOf(disabledString)
                              .booleanValue();
        }

        String resourceName = WebUtils.getHTTPParameter(req, "resource");
        // The lower-cased copy is used only for extension checks. The original name is used for
        // every lookup, so lookups keep their case.
        String lowerName = resourceName.toLowerCase();

        // A name with any ".." segment gets an empty response with no content type set yet.
        if (hasParentSegment(resourceName)) {
            return;
        }

        if (lowerName.endsWith(".png")) {
            isImage = true;
            res.setContentType("image/png");
        } else if (lowerName.endsWith(".gif")) {
            isImage = true;
            res.setContentType("image/gif");
        } else if (lowerName.endsWith(".jpg")) {
            isImage = true;
            res.setContentType("image/jpeg");
        } else if (lowerName.endsWith(".js")) {
            isTextFile = true;
            res.setContentType("application/x-javascript");
        } else if (lowerName.endsWith(".css")) {
            isTextFile = true;
            res.setContentType("text/css");
        } else if (lowerName.endsWith(".xml")) {
            isTextFile = true;
            res.setContentType("text/xml");
        } else if (lowerName.endsWith(".swf")) {
            res.setContentType("application/x-shockwave-flash");
        } else if (lowerName.endsWith(".xls")) {
            res.setContentType("application/vnd.ms-excel");
        } else if (lowerName.endsWith("_toolbaricon")) {
            res.setContentType("image/gif");

            FRContext frContext = FRContext.getFRContext();
            String toolbarIconResource = resourceName.substring(0,
                    resourceName.length() - "_toolbaricon".length());
            Image iconImage = frContext.getServerConfigManager()
                                       .getReportWebAttr()
                                       .getToolbarIconImage(toolbarIconResource);
            GraphHelper.waitForImage(iconImage);

            if (disabled) {
                iconImage = GrayFilter.createDisabledImage(iconImage);
            }

            try {
                OutputStream output = res.getOutputStream();
                BaseUtils.writeImage(iconImage, "gif", output);
                output.flush();
                output.close();
            } catch (Exception exp) {
                // An icon encoding failure is logged at SEVERE and passed to WebUtils.error.
                frContext.getLogger().log(Level.SEVERE, exp.getMessage(), exp);
                WebUtils.error(req, res, exp);
            }

            return;
        } else if (lowerName.endsWith(".exe")) {
            // Sent as a download with an extension header and a fixed attachment filename.
            res.setContentType("application/x-msdownload");
            res.setHeader("extension", "exe");
            res.setHeader("Content-disposition",
                          "attachment; filename=AcrobatReader.exe");
        } else {
            // Any other extension is treated as an HTML text template.
            isTextFile = true;
            res.setContentType("text/html"); 
        }

        try {
            if (isTextFile) {
                // Text resources are filled from the request's template map by
                // ReportUtils.dealWithTemplate and written in the server charset.
                FRContext frContext = FRContext.getFRContext();
                PrintWriter writer = WebUtils.createPrintWriter(res,
                                                                frContext.getServerConfigManager()
                                                                         .getBasicManager()
                                         .getServerCharset());

                Map map = WebUtils.createTemplateMap(req);

                ReportUtils.dealWithTemplate(resourceName, writer, map);

                writer.close();
            } else {
                //路径不以分隔符开头时补上分隔符
                if (!(resourceName.startsWith("/") ||
                        resourceName.startsWith("\\"))) {
                    resourceName = File.separator + resourceName;
                }

                FRContext frContext = FRContext.getFRContext();
                ServletContext servletContext = frContext.getServletContext();
                // Lookup order: /WEB-INF/resources in the web app, then ../Resources in the
                // servlet context, then BaseUtils.readResource. The first stream that is not null
                // is used.
                InputStream resouceInputStream = servletContext.getResourceAsStream("/WEB-INF/resources" +
                        resourceName);

                if (resouceInputStream == null) {
                    resouceInputStream = servletContext.getResourceAsStream("../Resources" +
                            resourceName);
                }

                if (resouceInputStream == null) {
                    resouceInputStream = BaseUtils.readResource(resourceName);
                }

                // A disabled image is decoded, grayed and sent as GIF, whatever its original
                // format; the content type is changed to match.
                if (disabled && isImage) {
                    res.setContentType("image/gif");

                    Image iconImage = GrayFilter.createDisabledImage(BaseUtils.readImage(resouceInputStream));
                    OutputStream output = res.getOutputStream();
                    BaseUtils.writeImage(iconImage, "gif", output);

                    output.flush();
                    output.close();
                } else {
                    // Non-grayed binaries are copied as they are, and both streams are closed
                    // afterwards.
                    OutputStream output = res.getOutputStream();
                    Utils.copyBinaryTo(resouceInputStream, output);
                    output.close();

                    resouceInputStream.close();
                }
            }
        } catch (Exception exp) {
            // Any failure while writing the resource ends the request quietly and is not logged.
            return;
        }
    }

    /**
     * 判断资源路径中是否含有上级目录段.
     *
     * @param name 资源路径
     * @return 含有 ".." 段时返回 true
     */
    private static boolean hasParentSegment(String name) {
        // Backslashes become slashes before splitting, and each segment is trimmed. "img\..\x.png"
        // gives ["img", "..", "x.png"] and returns true. "a..b/c" has no segment equal to "..", so
        // it returns false.
        String[] segments = name.replace('\\', '/').split("/");
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].trim().equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * PDF Print.
     *
     * @param req   request 用于设置参数和返回页面内容的.
     * @param res response.
     * @throws Exception    抛出异常
     */
    protected void dealWithPDFPrint(HttpServletRequest req,
        HttpServletResponse res) throws Exception {
        // Two modes: isCheck=true answers a polling call with a status word; otherwise an HTML
        // object tag is written that loads the session's PDF export.
        String isCheck = WebUtils.getHTTPParameter(req, "isCheck");

        if ((isCheck != null) && isCheck.equals("true")) {
            res.setContentType("text/html"); 

            FRContext frContext = FRContext.getFRContext();
            PrintWriter writer = WebUtils.createPrintWriter(res,
                                                            frContext.getServerConfigManager()
                                                                     .getBasicManager()
                                     .getServerCharset());

            String sessionID = WebUtils.getHTTPParameter(req, "sessionID");
            Map sessionIDMap = FRCoreContext.getFRCoreContext()
                                                       .getSessionIDMap();
            SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionID);

            if (sessionIDInfor != null) {
                int sleepTimes = 0;

                // Waits while the session's PDF-print flag is still true, sleeping one second per
                // round. That flag is set by applyExecutedReportData and by a successful check
                // below, and cleared by a PDF export. After 300 rounds, about five minutes, the
                // loop stops. Interrupted sleeps are ignored and counted as rounds.
                while (sessionIDInfor.isCheckedPDFPrint()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException interruptedException) {
                    }

                    if (++sleepTimes > 300) {
                        break;
                    }
                }

                // Replies are "error_2" on timeout, "ok" after re-arming the flag for the next
                // print, and "error_1" for an unknown session.
                if (sleepTimes > 300) {
                    writer.print("error_2");
                } else {
                    sessionIDInfor.setCheckedPDFPrint(true);
                    writer.print("ok");
                }
            } else {
                writer.print("error_1");
            }

            writer.flush();
            writer.close();
        } else {
            res.setContentType("text/html"); 

            Map map = WebUtils.createTemplateMap(req);

            // The PDF URL calls back into op=export for the same session with format=pdf. The
            // frandom value, a random number followed by the current millis, makes each URL
            // distinct.
            String pdfFileUrl = map.get("ServletURL") + "?op=export&sessionID=" +
                WebUtils.getHTTPParameter(req, "sessionID") +
                "&format=pdf&frandom=" + Math.random() +
                System.currentTimeMillis();

            String codebase = WebUtils.getHTTPParameter(req, "codebase");

            // codebase=true writes a full-size object whose codebase points at an executable
            // served through op=resource. Otherwise a zero-size object is written with only the
            // src parameter.
            if ((codebase != null) && codebase.equals("true")) {
                String objectObj = "<OBJECT ID='PDFReader' WIDTH='100%' HEIGHT='100%' CLASSID='CLSID:CA8A9780-280D-11CF-A24D-444553540000'";
                objectObj += (" codebase=\"" + map.get("ServletURL") +
                "?op=resource&resource=/AdobeReader.exe\">");
                objectObj += ("<param name='src' value='" + pdfFileUrl +
                "'></OBJECT>");

                FRContext frContext = FRContext.getFRContext();
                PrintWriter writer = WebUtils.createPrintWriter(res,
                                                                frContext.getServerConfigManager()
                                                                         .getBasicManager()
                                				.getServerCharset());
                writer.print(objectObj);

                writer.flush();
                writer.close();
            } else {
                String objectObj = "<OBJECT ID='PDFReader' WIDTH='0' HEIGHT='0' CLASSID='CLSID:CA8A9780-280D-11CF-A24D-444553540000'>";
                objectObj += ("<param name='src' value='" + pdfFileUrl +
                "'></OBJECT>");

                FRContext frContext = FRContext.getFRContext();
                PrintWriter writer = WebUtils.createPrintWriter(res,
                                                                frContext.getServerConfigManager()
                                                                         .getBasicManager()
                                                                         .getServerCharset());
                writer.print(objectObj);

                writer.flush();
                writer.close();
            }
        }
    }

    /**
     * 在服务器端打印报表并输出打印结果.
     *
     * @param req   request 用于设置参数和返回页面内容的.
     * @param res response.
     * @throws Exception    抛出异常
     */
    protected void dealWithPrint(HttpServletRequest req,
        HttpServletResponse res) throws Exception {
        // The public form always writes the HTML result page.
        this.dealWithPrint(req, res, true);
    }

    /**
     * Prints session pages on the server's printer. With isTag false the reply is just "true" or
     * "false", with no HTML around it.
     */
    protected void dealWithPrint(HttpServletRequest req,
            HttpServletResponse res, boolean isTag) throws Exception {
	    	
	    String sessionID = WebUtils.getHTTPParameter(req, "sessionID");
	    Map sessionIDMap = FRCoreContext.getFRCoreContext()
	                                               .getSessionIDMap();
	    SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionID);
	
	    if (sessionIDInfor == null) {
	        return;
	    }
	
	    Iterator reportPageIterator = null;
	    // Range "all" prints every page. "current" prints the zero-based pageIndex. "specify"
	    // prints the listed one-based page numbers.
	    String range = WebUtils.getHTTPParameter(req, "range");
	
	    if (range.equals("all")) {
	        reportPageIterator = sessionIDInfor.toReportPageIterator();
	    } else if (range.equals("current")) {
	        int pageIndex = Integer.parseInt(WebUtils.getHTTPParameter(req,
	                    "pageIndex"));
	
	        List reportPageList = new ArrayList();
	        reportPageList.add(sessionIDInfor.getIndexAndReportPage(pageIndex)
	                                   .getReportPage());
	        reportPageIterator = reportPageList.iterator();
	    } else if (range.equals("specify")) {
	        String specifiedString = WebUtils.getHTTPParameter(req,
	                "specify");
	        List reportPageList = new ArrayList();
	
	        // The comma-separated numbers are sorted and duplicates removed, then each is shifted
	        // down by one. "3,1,3" becomes [1, 3], which prints pages 0 and 2, in that order.
	        IntList intList = IntList.toIntListDecimal(specifiedString,
	                ',');
	
	        intList.sort();
	        intList.removeEqual();
	
	        for (int i = 0; i < intList.size(); i++) {
	            reportPageList.add(sessionIDInfor.getIndexAndReportPage(intList.get(
	                        i) - 1).getReportPage());
	        }
	
	        reportPageIterator = reportPageList.iterator();
	    }
	
	    FRContext frContext = FRContext.getFRContext();
	    
	    PrintWriter writer = WebUtils.createPrintWriter(res,
	        frContext.getServerConfigManager()
		         .getBasicManager()
		         .getServerCharset());
	    // Only the HTML mode sets text/html and writes a head that links reportPage.css through
	    // the resource op.
	    if (isTag) {
	        res.setContentType("text/html"); 
	
		    writer.println("<html><head>");
		    writer.println("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=GBK\">");
		    writer.println("<link rel='stylesheet' href='" + WebUtils.createHttpURL(req) +
		    "?op=resource&resource=/bof/complexreport/web/core/reportPage.css' type='text/css'>");
		    writer.println("<title>" + Inter.getLocText("Server Print") +
		    "</title>");
		    writer.println("</head><body bgcolor='#FFFFFF'><center>");
	    }
	    try {
	        // The "serverPrinter" value is first looked up in the printer alias map, and when
	        // found it is replaced by the aliased name. A non-empty result selects that printer;
	        // otherwise the default printer is used.
	        String tmpServerPrinter = WebUtils.getHTTPParameter(req, "serverPrinter");
	        ListMap printerAliasListMap = frContext.getServerConfigManager().getPrinterAliasListMap();
	        if (printerAliasListMap != null && printerAliasListMap.get(tmpServerPrinter) != null) {
	            tmpServerPrinter = printerAliasListMap.get(tmpServerPrinter).toString();
	        }
	        
	        if (tmpServerPrinter != null && tmpServerPrinter.length() > 0) {
	        	GraphHelper.print(reportPageIterator, false, tmpServerPrinter);
	        } else {
	        	GraphHelper.print(reportPageIterator, false);
	        }
	        
	        if (isTag) {
	        	writer.println(Inter.getLocText("Print") + " " +
	        			Inter.getLocText("Successfully") +
	        			".</center>");
	        } else {
	        	writer.print(true);
	        }
	    } catch (PrinterException exp) {
	    	exp.printStackTrace();
	        if (isTag) {
	        	writer.println(Inter.getLocText("Print") + " " +
	        			Inter.getLocText("Failed") +
	        			".</center>");
	        } else {
	        	writer.print(false);
	        }
	    }
	    // The HTML mode ends with a Close button that closes the browser window.
	    if (isTag) {
			writer.println("<br>");
			writer.println("<form><center><input type='button' value='" +
					Inter.getLocText("Close") + "'" +
					" onClick='window.close();'></form></center>");
			writer.println("</body></html>");
	    }
	
		writer.flush();
		writer.close();
	}

    /**
     * 导出会话中的报表.
     *
     * @param req   request 用于设置参数和返回页面内容的.
     * @param res response.
     * @throws Exception    抛出异常
     */
    protected void dealWithExport(HttpServletRequest req,
        HttpServletResponse res) throws Exception {
        String sessionID = WebUtils.getHTTPParameter(req, "sessionID");
        Map sessionIDMap = FRCoreContext.getFRCoreContext()
                                                   .getSessionIDMap();
        SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionID);

        if (sessionIDInfor == null) {
            return;
        }

        // The executed report replaces the base report when the session says its pages come from
        // the executed report.
        Report currentReport = sessionIDInfor.getReport();
        if (sessionIDInfor.isGenerateReportPageFromExecutedReport()) {
        	currentReport = sessionIDInfor.getExecutedReport();
        }

        // Embedding is off unless fr_embedded is "true".
        boolean isEmbeded = false;
        String embedded = WebUtils.getHTTPParameter(req, "fr_embedded");

        if ((embedded != null) && embedded.equalsIgnoreCase("true")) {
            isEmbeded = true;
        }

		// The file name defaults to "report"; a workbook uses the name of its first sheet.
		String name = "report";
		if (currentReport instanceof WorkBook) {
			name = ((WorkBook) currentReport).getSheetName(0);
		}

        // The name is encoded with the From-Encoding context parameter and decoded with
        // To-Encoding, which re-encodes it for the Content-Disposition header. An empty or missing
        // parameter uses the platform default charset for that step.
        String fromEncoding = req.getSession().getServletContext().getInitParameter("From-Encoding");
		String toEncoding = req.getSession().getServletContext().getInitParameter("To-Encoding");

		byte[] buff = StringUtil.isNullOrEmpty(fromEncoding) ? name.getBytes() : name.getBytes(fromEncoding);

		name = StringUtil.isNullOrEmpty(toEncoding) ? new String(buff) : new String(buff, toEncoding);

        this.dealWithExportInner(req, res, currentReport,
            WebUtils.getHTTPParameter(req, "format"), isEmbeded, name);
    }

    /**
     * 按指定格式导出报表.
     *
     * @param req 请求.
     * @param res 报表结果.
     * @param report 报表对象.
     * @param format 导出格式.
     * @param isEmbeded 判断是否为嵌入报表.
     */
    protected void dealWithExportInner(HttpServletRequest req,
        HttpServletResponse res, Report report, String format,
        boolean isEmbeded) throws Exception {
    	
    	// Exports under the default file name "report".
    	this.dealWithExportInner(req, res, report, format, isEmbeded, "report");
    	
    }
    /**
     * 按指定格式导出报表.
     *
     * @param req 请求.
     * @param res 报表结果.
     * @param report 报表对象.
     * @param format 导出格式.
     * @param isEmbeded 判断是否为嵌入报表.
     * @param reportName 导出文件名.
     */
    protected void dealWithExportInner(HttpServletRequest req,
        HttpServletResponse res, Report report, String format,
        boolean isEmbeded, String reportName) throws Exception {
        // reset() clears any headers or buffered output, such as the text/html type set in
        // dealWithRequest, before export headers are written.
        res.reset();

        Exporter exporter = null;

        if (format.equalsIgnoreCase("PDF")) {
            res.setContentType("application/pdf");
            res.setHeader("extension", "pdf");

            // Embedded PDFs get a disposition type other than "attachment"; non-embedded ones are
            // sent as downloads.
            if (isEmbeded) {
                res.setHeader("Content-Disposition",
                    "anyword; filename=" + reportName + ".pdf");
            } else {
                res.setHeader("Content-disposition",
                              "attachment; filename=" + reportName + ".pdf");
            }

            exporter = new PDFExporter(res.getOutputStream());
        } else if (format.equalsIgnoreCase("Excel")) {
            res.setContentType("application/x-excel");
            res.setHeader("extension", "xls");
            res.setHeader("Content-disposition",
                          "attachment; filename=" + reportName + ".xls");

            exporter = new ExcelExporter(res.getOutputStream());
        } else if (format.equalsIgnoreCase("SVG")) {
            res.setContentType("image/svg+xml");
            res.setHeader("extension", "svg");
            res.setHeader("Content-disposition",
                          "attachment; filename=" + reportName + ".svg");

            exporter = new SVGExporter(res.getOutputStream());
        } else if (format.equalsIgnoreCase("CSV")) {
            res.setContentType("application/octet-stream");
            res.setHeader("extension", "csv");
            res.setHeader("Content-disposition",
                          "attachment; filename=" + reportName + ".csv");

            exporter = new CSVExporter(res.getOutputStream());

            // CSV output uses the server charset from the basic configuration.
            FRContext frContext = FRContext.getFRContext();
            ((CSVExporter) exporter).setCharSet(frContext.getServerConfigManager()
                                                         .getBasicManager()
				                         .getServerCharset());
        } else if (format.equalsIgnoreCase("Text")) {
            res.setContentType("application/octet-stream");
            res.setHeader("extension", "txt");
            res.setHeader("Content-disposition",
                          "attachment; filename=" + reportName + ".txt");

            exporter = new TextExporter(res.getOutputStream());

            // Text output uses the same server charset as CSV.
            FRContext frContext = FRContext.getFRContext();
            ((TextExporter) exporter).setCharSet(frContext.getServerConfigManager()
                                                          .getBasicManager()
				             				.getServerCharset());
		} else {
			// An unrecognized format is reported through WebUtils.error, and the method returns
			// before anything is exported.
			WebUtils.error(req, res, "Cannot recognize the specifed export format:" + format);

			return;
		}

        String sessionID = WebUtils.getHTTPParameter(req, "sessionID");

        // The session ID from the request decides which report is actually exported; the report
        // argument is used only when no session is involved, or for formats other than PDF and
        // Excel.
        if (sessionID != null) {
            Map sessionIDMap = FRCoreContext.getFRCoreContext()
                                                       .getSessionIDMap();
            SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionID);

            // PDF with a session is built from the session's pages, not from the report argument.
            // Afterwards the PDF-print flag is set back to false even when the export failed,
            // which releases the dealWithPDFPrint check loop.
            if (exporter instanceof PDFExporter) {
                //PDF 按报表页导出
                try {
                    ((PDFExporter) exporter).exportReport(sessionIDInfor.toReportPageIterator(),
                        sessionID);
                } catch (Exception exp) {
                    FRCoreContext.log(exp);
                    WebUtils.error(req, res, exp);
                }

                sessionIDInfor.setCheckedPDFPrint(false);

                return;
            } else if (exporter instanceof ExcelExporter) {
                //Excel 导出使用已执行的报表
                report = sessionIDInfor.getExecutedReport();
            }
        } else if (exporter instanceof ExcelExporter) {
            // Excel without a session exports an executed clone, so the report passed in is not
            // itself executed.
            report = ((Report) report.clone()).execute();
        } 

        try {
            // Export errors are logged and sent back through WebUtils.error.
            exporter.exportReport(report, sessionID);
        } catch (Exception exp) {
            FRCoreContext.log(exp);
            WebUtils.error(req, res, exp);
        }
    }

    /**
     * 依据报表类型包装报表转成输出流，然后通过email传送.
     * @param req 请求对象
     * @param res 处理结果
     * @throws Exception servlet
     */
    protected void dealWithEmail(HttpServletRequest req,
        HttpServletResponse res) throws Exception {
        String sessionID = WebUtils.getHTTPParameter(req, "sessionID");

        res.setContentType("text/html"); 

        FRContext frContext = FRContext.getFRContext();
        PrintWriter writer = WebUtils.createPrintWriter(res,
                                                        frContext.getServerConfigManager()
                                                                 .getBasicManager()
				                                .getServerCharset());

	// The page head is written before the session lookup; the body is filled in by the export and
	// mail steps below.
	writer.println("<html><head>");
    writer.println("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=GBK\">");
	writer.println("<link rel='stylesheet' href='" +
	                   WebUtils.createHttpURL(req) +
	    "?op=resource&resource=/bof/complexreport/web/core/reportPage.css' type='text/css'>");
	writer.println("<title>" + Inter.getLocText("Email") + "</title>");
	writer.println("</head><body>");

        Map sessionIDMap = FRCoreContext.getFRCoreContext()
                                                   .getSessionIDMap();
        SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionID);

        if (sessionIDInfor == null) {
            return;
        }

        String reportletPath = sessionIDInfor.getReportletPath();

        //attachFile
        String ext = ""; 

        String format = WebUtils.getHTTPParameter(req, "format");

        // The format sets the attachment extension. HTML gets "zip", but no exporter is built for
        // it below, so its export step is skipped. An unlisted format leaves the extension empty.
        if (format.equalsIgnoreCase("PDF")) {
            ext = "pdf";
        } else if (format.equalsIgnoreCase("Excel")) {
            ext = "xls";
        } else if (format.equalsIgnoreCase("SVG")) {
            ext = "svg";
        } else if (format.equalsIgnoreCase("HTML")) {
            ext = "zip";
        } else if (format.equalsIgnoreCase("CSV")) {
            ext = "csv";
        } else if (format.equalsIgnoreCase("Text")) {
            ext = "txt";
        }

        // The attachment is placed under the cache directory as "_<millis>/<reportletPath>.<ext>".
        // While that file exists, a new timestamp directory and a "_<i>" suffix are tried, with i
        // counting up from 0.
        File attachFile = new File(frContext.getCacheDirectory(),
                "_" + System.currentTimeMillis() + File.separator +
                reportletPath + "." + ext);

        int i = 0;

        while (attachFile.exists()) {
            attachFile = new File(frContext.getCacheDirectory(),
                    "_" + System.currentTimeMillis() + File.separator +
                    reportletPath + "_" + i + "." + ext);
            i++;
        }

        // Creates the timestamp directory, plus any folders inside reportletPath, before the file
        // is opened.
        Utils.mkdirs(attachFile.getParentFile());

        FileOutputStream attachFileOutput = new FileOutputStream(attachFile);

        Exporter exporter = null;

        if (format.equalsIgnoreCase("PDF")) {
            exporter = new PDFExporter(attachFileOutput);
        } else if (format.equalsIgnoreCase("Excel")) {
            exporter = new ExcelExporter(attachFileOutput);
        } else if (format.equalsIgnoreCase("SVG")) {
            exporter = new SVGExporter(attachFileOutput);
        } else if (format.equalsIgnoreCase("CSV")) {
            exporter = new CSVExporter(attachFileOutput);
        } else if (format.equalsIgnoreCase("Text")) {
            exporter = new TextExporter(attachFileOutput);
        }

        try {
            if (exporter != null) {
                // PDF is exported from the session's page iterator. Excel uses the executed report
                // and other formats the base report, both passed with the session ID.
                if (exporter instanceof PDFExporter) {
                    // PDF 以报表页迭代器作为输入导出
                    ((Exporter) exporter).exportReport(sessionIDInfor.toReportPageIterator());
                } else {
                    ((Exporter) exporter).exportReport(exporter instanceof ExcelExporter
                        ? sessionIDInfor.getExecutedReport() : sessionIDInfor.getReport(), sessionID);
                }
            }

            // The file and its timestamp directory are marked for removal when the JVM exits, not
            // right after the mail is sent.
            attachFile.deleteOnExit();
            attachFile.getParentFile()
                      .deleteOnExit();
        } catch (Exception exp) {
            FRCoreContext.log(exp);
            writer.println(
                "<form><input type=\"button\" value=\"Back\" onClick=\"history.back();\">");
            writer.println(
                "<input type=\"button\" value=\"Close\" onClick=\"window.close();\"></form>");
            writer.println("<pre>");
            exp.printStackTrace(writer);
            writer.println("</pre>");
            writer.println("<br>");writer.println("</body></html>");
            writer.flush();
            writer.close();

            return;
        } finally {
            attachFileOutput.close();
        }

        try {
            ReportWebAttr reportWebAttr = frContext.getServerConfigManager()
                                                   .getReportWebAttr();

            // The SMTP host and credentials come from the server's web attributes every time a
            // mail is sent.
            MailHelper.setSMTPHost(reportWebAttr.getMailHost(),
                reportWebAttr.getUser(), reportWebAttr.getPassword());

            // Recipients, sender, subject and message come straight from request parameters, and
            // the exported file is sent as the attachment.
            MailHelper.send(WebUtils.getHTTPParameter(req, "to"),
                WebUtils.getHTTPParameter(req, "cc"),
                WebUtils.getHTTPParameter(req, "bcc"),
                WebUtils.getHTTPParameter(req, "from"),
                WebUtils.getHTTPParameter(req, "subject"),
                WebUtils.getHTTPParameter(req, "message"), attachFile);

            writer.println("Send successfully...<br>");
        } catch (Exception exp) {
            // Mail failures are logged and shown in the page with the stack trace, after "Send
            // failed...".
            FRCoreContext.log(exp);
            writer.println(
                "<form><input type=\"button\" value=\"Back\" onClick=\"history.back();\">");
            writer.println(
                "<input type=\"button\" value=\"Close\" onClick=\"window.close();\"></form>");
            writer.println("<p>");
            writer.println("<pre>");
            writer.println("Send failed...");
            exp.printStackTrace(writer);
            writer.println("</pre>");
            writer.println("</body></html>");
            writer.flush();
            writer.close();

            return;
        }

		// Success ends the page with the same Back and Close buttons used by the error paths.
		writer.println(
				"<form><input type=\"button\" value=\"Back\" onClick=\"history.back();\">");
		writer.println(
				"<input type=\"button\" value=\"Close\" onClick=\"window.close();\"></form>");
		writer.println("</body></html>");
        writer.flush();
        writer.close();
    }

    /**
     * Reportlet.
     *
     * @param reportletPath the path.
     * @return a reportlet object
     * @throws Exception    if can not create reportlet.
     */

    public Reportlet initReportletFromPath(String reportletPath)
        throws Exception {
        Reportlet reportlet;

        // A path that contains a slash or backslash, or ends in .cpt or .fwb (checked
        // case-insensitively), uses TemplateReportlet. Otherwise it is a class name: "demo/a.cpt"
        // picks the template reportlet, and "pkg.MyReportlet" is loaded as a class.
        if (reportletPath.indexOf("/") != -1 ||
                reportletPath.indexOf("\\") != -1 ||
                reportletPath.toLowerCase()
                                                             .endsWith(".cpt") ||
                reportletPath.toLowerCase()
                                                             .endsWith(".fwb")) {
            reportlet = new TemplateReportlet();
        } else {
            Class reportletClass = FRCoreContext.classForNameWithClasses(reportletPath);
            // The loaded class must implement Reportlet and is built with its no-argument
            // constructor.
            if (!Reportlet.class.isAssignableFrom(reportletClass)) {
                throw new ReportletException("Not found reportlet: " +
                    reportletPath);
            }
            reportlet = (Reportlet) reportletClass.newInstance();
        }

        // Each reportlet gets a new ReportletConfigImpl and is initialized with it before
        // createReport is called.
        ReportletConfig reportletConf = new ReportletConfigImpl();
        reportlet.init(reportletConf);

        return reportlet;
    }
    
    /**
     * Checks submitted values against the report's value verifiers and replies with the failing
     * verifiers as template XML. Requires the sheetIndex, sessionID and xml parameters.
     */
    protected void dealWithVerify(HttpServletRequest req, HttpServletResponse res) {
    	int sheetIndex = Integer.parseInt(WebUtils.getHTTPParameter(req, "sheetIndex"));
    	String sessionID = WebUtils.getHTTPParameter(req, "sessionID");
    	Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
    	SessionIDInfor infor = (SessionIDInfor) sessionIDMap.get(sessionID);
    	Report storedReport = infor.getReport();
    	String xml = WebUtils.getHTTPParameter(req, "xml");

    	try {
    		// The submitted XML is parsed from UTF-8 bytes into a report.
    		ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes("UTF8"));
        	TemplateImporter importer = new TemplateImporter(input);
        	Report report = importer.generateReport();
        	input.close();

        	if (report instanceof WorkSheet && storedReport instanceof WorkBook) {
        		storedReport = (Report)storedReport.clone();
        		((WorkBook) storedReport).setReport(sheetIndex, report);
        	}

        	// Failing verifiers are collected from every sheet of a submitted workbook, or from
        	// the single submitted report. A null result from checkFailedValueVerifiers adds
        	// nothing.
        	List valueVerifyResultList = new ArrayList();
    		if (report instanceof WorkBook) {
    			WorkBook workBook = (WorkBook) report;
    			for (int r = 0; r < workBook.getReportCount(); r++) {
    				Report tmpReport = workBook.getReport(r);
                    ValueVerifier[] tmpValueVerifier = tmpReport.checkFailedValueVerifiers();
                    if (tmpValueVerifier != null) {
                        for (int v = 0; v < tmpValueVerifier.length; v++) {
                            valueVerifyResultList.add(tmpValueVerifier[v]);
                        }
                    }
                }
            } else {
                ValueVerifier[] tmpValueVerifier = report.checkFailedValueVerifiers();
                if (tmpValueVerifier != null) {
                    for (int v = 0; v < tmpValueVerifier.length; v++) {
                        valueVerifyResultList.add(tmpValueVerifier[v]);
                    }
                }
            }

	            // The failures are packed into the write attributes of a new, empty WorkSheet and
	            // exported as template XML, so the client reads them in the same format it
	            // submits.
	            WorkSheet workSheet = new WorkSheet();

                ReportWriteAttr reportWriteAttr = new ReportWriteAttr();
                for (int i = 0; i < valueVerifyResultList.size(); i++) {
                    reportWriteAttr.addValueVerifier((ValueVerifier) valueVerifyResultList.get(i));
                }

                workSheet.setReportWriteAttr(reportWriteAttr);
                res.setContentType("text/xml");
                OutputStream output = res.getOutputStream();
                TemplateExporter templateExporter = new TemplateExporter(output);
                templateExporter.exportReport(workSheet, null);
                output.close();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    protected void dealWithTest(HttpServletResponse res) throws IOException{
    	// Writes a fixed plain confirmation in UTF-8 that does not depend on any report or
    	// session.
    	PrintWriter writer = WebUtils.createPrintWriter(res, "UTF-8");
		writer.println("ReportServer installed successfully!");
		writer.flush();
		writer.close();
    }
    
	/**
	 * Builds the HTML rows for a parameter dialog and renders them into the parameters.html
	 * template in UTF-8.
	 */
	protected void readParametersDialog(Parameter[] parameters, Map map, HttpServletResponse res)
		throws Exception {
		StringBuffer parametersString = new StringBuffer();
		for (int i = 0; i < parameters.length; i++) {
			Parameter parameter = parameters[i];
			
			CellEditorDef cellEditorDef = parameter.getCellEditorDef();
			// A parameter with no editor, or a text editor, becomes a row with its name and a text
			// input prefilled with its current value. Other editor kinds add no row.
			if (cellEditorDef == null || cellEditorDef instanceof TextCellEditorDef) {
				parametersString.append(
						"<tr><td width=40% align=left>" + parameter.getName() + "</td><td width=60% align=left>" +
						"<INPUT TYPE=text VALUE=\"" + parameter.getValue() +
							"\" NAME=\"" + parameter.getName() + "\" SIZE=15>" +
						" </td></tr>");
			} else if (cellEditorDef instanceof ComboBoxCellEditorDef) {
				ComboBoxCellEditorDef comboBoxCellEditor = (ComboBoxCellEditorDef)cellEditorDef;
				comboBoxCellEditor.getMap();
			}
		}
		// The rows are passed to the template under the "ParameterMessage" key, in the map
		// supplied by the caller.
		map.put("ParameterMessage", parametersString.toString());
		PrintWriter writer = WebUtils.createPrintWriter(res, "UTF-8");
		ReportUtils.dealWithTemplate("/bof/complexreport/web/core/dialog/parameters.html", writer, map);
		writer.flush();
		writer.close();
	}
}
