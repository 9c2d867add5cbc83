/*
 * Serves report web requests. dealWithRequest checks the sessionID, passes any posted
 * executed-report XML to the session entry, then routes on the op parameter to page, export,
 * print, write, dialog and other handlers. A reportlet request builds its report either from a
 * manage report's current template XML, looked up by client id through ManageReportService, or
 * from a reportlet path. Request parameters fill the template's parameters, and optional page
 * settings are copied in. The report is then either exported in the requested format, or executed,
 * stored in the session-id map and rendered from page 0.
 */
package com.galtanor.managereport;

import bof.complexreport.base.FRContext;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.report.Report;
import bof.complexreport.report.ReportSettings;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.core.ReportUtils;
import bof.complexreport.report.io.TemplateExporter;
import bof.complexreport.report.io.TemplateImporter;
import bof.complexreport.report.parameter.Parameter;
import bof.complexreport.web.Reportlet;
import bof.complexreport.web.ReportletException;
import bof.complexreport.web.ReportletRequest;
import bof.complexreport.web.core.ReportDispatcher;
import bof.complexreport.web.core.ReportSettingsManager;
import bof.complexreport.web.core.SessionIDInfor;
import bof.complexreport.web.core.WebUtils;
import bof.complexreport.web.core.dialog.DialogProcessor;
import bof.complexreport.web.schedule.Scheduler;

import com.galtanor.managereport.metricreport.ManageReportBO;
import com.galtanor.managereport.metricreport.ReportTemplateBO;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dispatcher for manage report web requests.
 * 
 */

public class ManageReportDispatcher extends ReportDispatcher 
{

    /**
     * Opens the manage report bound to sessionId, resets its parameter values, switches to
     * currentTemplateId when one is given, and returns that template's content XML.
     */
    public String getManageReportTemplate(String manageReportId, String currentTemplateId, String sessionId)
    {
        // 根据sessionId打开对应的管理报表BO.
        ManageReportService reportService = ManageReportService.getInstance();
        ManageReportBO reportBO = reportService.openMetricReportByclientId(sessionId);
        // 初始化参数的数值.
        reportBO.initParamsValue();
        // A null template id keeps whichever template is already current.
        if(currentTemplateId != null)
        	reportBO.setCurrentTemplateId(currentTemplateId);
        
        ReportTemplateBO template = reportBO.getCurrentTemplate();
        String contentXML = template.getContentXML();
        return contentXML;

    }

    /**
     * 根据请求处理.
     * 
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     */
    public void dealWithRequest(HttpServletRequest req, HttpServletResponse res) throws Exception
    {
        // Default content type; the session notice page below uses its own UTF-8 writer.
        res.setContentType("text/html;charset=GBK");
        String sessionID = WebUtils.getHTTPParameter(req, "sessionID");
        Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
        // An unknown sessionID ends the request with the session notice page; a missing sessionID
        // skips this check entirely.
        if(sessionID != null){
        	applySessionID(sessionID);
        	//sessionID已不存在时输出提示页面
        	if(!sessionIDMap.containsKey(sessionID)){
        		FRContext.getFRContext();
        		PrintWriter writer = WebUtils.createPrintWriter(res, "UTF-8");
                Map map = WebUtils.createTemplateMap(req);
                //这里是提示语
                ReportUtils.dealWithTemplate("/bof/complexreport/web/core/session.html", writer, map);
                writer.flush();
                writer.close();
        		return;
        	}
        }
			// Looked up even when sessionID is null; a non-empty reportXML parameter is passed to
			// applyExecutedReportData with the session entry before the op runs.
			SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap
					.get(sessionID);
			
			if(sessionIDInfor!=null){
				String reportXMLStr = WebUtils.getHTTPParameter(req, "reportXML");
				if (reportXMLStr != null && reportXMLStr.length() > 0) {					
					applyExecutedReportData(sessionIDInfor, reportXMLStr);
				}
			}
        String op = WebUtils.getHTTPParameter(req, "op");

        // No op means a reportlet request.
        if(op == null)
        {
            dealWithReportlet(req, res);
        }else
        {
            // Lower-cased first, so op matching ignores case; for example op=Print_Flash becomes
            // print_flash and goes to dealWithPrint(req, res, false), while plain print uses the
            // two-argument overload.
            op = op.toLowerCase();
            // Each op is matched exactly or by prefix; an op that matches no branch gets nothing
            // further written.
            if(op.equals("reportpage"))
                dealWithReportPage(req, res);
            else if(op.equals("reportlet"))
                dealWithReportlet(req, res);
            else if(op.equals("resource"))
                dealWithResource(req, res);
            else if(op.equals("image"))
                dealWithImage(req, res);
            else if(op.equals("export"))
                dealWithExport(req, res);
            else if (op.equals("fr_pdfprint"))
            	dealWithPDFPrint(req, res);
            else if(op.equals("print") || op.startsWith("print_"))
            {
                if(op.equals("print"))
                    dealWithPrint(req, res);
                else
                    dealWithPrint(req, res, false);
            } else
            if(op.equals("email"))
                dealWithEmail(req, res);
            else
            if(op.equals("schedule_start"))
            {
                // Starts the scheduler and replies with a single text line.
                Scheduler.getScheduler().start();
                PrintWriter writer = res.getWriter();
                writer.println("Sheule Starting.");
                writer.close();
            } else
            if(op.equalsIgnoreCase("closeSessionID"))
                dealWithCloseSession(sessionID);
            else if("write".equals(op) || op.startsWith("write_"))
                ManageWriteProcessor.dealWithRequest(op, sessionID, req, res, this);
            else if(op.startsWith("dialog_"))
            {
                // dialog_ ops go to DialogProcessor with the sessionID, just as write and
                // simplewrite ops go to their own processors.
                DialogProcessor.dealWithRequest(op, sessionID, req, res);
            }
            else if(op.equals("verify"))
            	dealWithVerify(req, res);            
            else if(op.equals("test"))            	
            	dealWithTest(res);
            else if(op.equals("edit_getxml"))
                dealWithEditGetXML(sessionIDInfor, res);
              else if("simplewrite".equals(op) || op.startsWith("simplewrite_"))
                FreeReportWriterProcessor.dealWithRequest(op, sessionID, req, res, this);
            
        }
    }
    
    /**
     * 输出会话报表的模板XML (JSP标签EDIT页面的 openReport 读取).
     */
    protected void dealWithEditGetXML(SessionIDInfor sessionIDInfor, HttpServletResponse res) throws Exception
    {
        // Without a session entry nothing is written; otherwise the session's report template is
        // exported to the response as UTF-8 XML.
        if(sessionIDInfor == null)
            return;
        res.setContentType("text/xml;charset=UTF-8");
        new TemplateExporter(res.getOutputStream()).exportReport(sessionIDInfor.getReport(), null);
    }

    /**
     * 从输入流导入模板, 并用请求参数填充报表参数.
     * 
     * @param req
     * @param is
     * @return
     * @throws Exception
     */
    public Report initReportFromStream(HttpServletRequest req, InputStream is)
    throws Exception
    {
        // Imports the template from the stream; its parameters then take values from request
        // parameters of the same name.
        WorkBook workbook = new WorkBook();
        TemplateImporter importer = new TemplateImporter(is);
        Report report = importer.generateReport();

        Parameter parameters[] = null;
        try
        {
            // A failure reading the parameters is logged as a warning, and the report is returned
            // with none of them filled.
            parameters = report.getParameters();
        }
        catch(Exception exp)
        {
            FRContext frContext = FRContext.getFRContext();
            frContext.getLogger().log(Level.WARNING, exp.getMessage());
        }
        if(parameters != null && parameters.length > 0)
        {
            for(int i = 0; i < parameters.length; i++)
            {
                Parameter parameter = parameters[i];
                String parameterName = parameter.getName();
                Object returnValue = null;

                if(returnValue == null)
                    returnValue = WebUtils.getHTTPParameter(req, parameterName);
                // Parameters with no matching request parameter keep their template value.
                if(returnValue != null)
                    parameter.setValue(returnValue);
            }

        }

        // The caller receives a new WorkBook wrapping the report, not the report itself.
        workbook.addReport(report);
        return workbook;

    }

    
    /**
     * Same as the InputStream overload but reads the template from a Reader; the manage report
     * template XML arrives this way.
     */
    public Report initReportFromStream(HttpServletRequest req, Reader reader) throws Exception {
		WorkBook workbook = new WorkBook();
		TemplateImporter importer = new TemplateImporter(reader);
		Report report = importer.generateReport();

		Parameter parameters[] = null;
		try {
			parameters = report.getParameters();
		} catch (Exception exp) {
			FRContext frContext = FRContext.getFRContext();
			frContext.getLogger().log(Level.WARNING, exp.getMessage());
		}
		if (parameters != null && parameters.length > 0) {
			for (int i = 0; i < parameters.length; i++) {
				Parameter parameter = parameters[i];
				String parameterName = parameter.getName();
				Object returnValue = null;
				if (returnValue == null)
					returnValue = WebUtils.getHTTPParameter(req, parameterName);
				
				if (returnValue != null)
					parameter.setValue(returnValue);
			}

		}

		workbook.addReport(report);
		return workbook;

	}
    
    /**
     * 根据参数来对Reportlet进行填充
     */
    protected void dealWithReportlet(HttpServletRequest req, HttpServletResponse res)
    throws Exception
    {
        String reportletPath = WebUtils.getHTTPParameter(req, "reportlet");
        Reportlet reportlet = null;
        Report report = null;
        
        // A non-empty reportid takes precedence over the reportlet path.
        String manageReportId = WebUtils.getHTTPParameter(req, "reportid");
        String templateId = WebUtils.getHTTPParameter(req, "templateid");
        
        // format为空时预览报表, 否则按该格式导出.
        String format = WebUtils.getHTTPParameter(req, "format");
        
        Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
        String sessionID;
        // Exports reuse the caller's sessionID; previews use the clientId the service opened the
        // report under, or a fresh id from the session-id map when none is sent.
        if(format != null)
        {
            sessionID = WebUtils.getHTTPParameter(req, "sessionID");
        } else
        {
            // the report is kept under the client id the service opened (ReportServlet lets only such ids through)
            sessionID = WebUtils.getHTTPParameter(req, "clientId");
            if(sessionID == null)
                sessionID = WebUtils.createSessionID(sessionIDMap);
        }
        // 此处用于判断是管理报表id的情况还是reportletPath的情况
        if(manageReportId != null && (!manageReportId.equals("")))
        {
            // The session id doubles as the client id that locates the manage report object.
            String xml = getManageReportTemplate(manageReportId, templateId, sessionID);
            report = initReportFromStream(req, new StringReader(xml));
            if(report == null)
                throw new ReportletException("Not found reportlet: " + manageReportId);
            
        } else
        {
            // Either source raises ReportletException when nothing can be loaded.
            if(reportletPath == null)
                throw new ReportletException("Not found reportlet path: " + reportletPath);
            reportlet = initReportletFromPath(reportletPath);
            if(reportlet == null)
                throw new ReportletException("Not found reportlet: " + reportletPath);
            ReportletRequest reportletRequest = WebUtils.createReportletRequest(req);
            report = reportlet.createReport(reportletRequest);
        }
        if(report == null)
            throw new ReportletException("Not found reportlet: " + reportletPath);
            Object reportSettingsObj = WebUtils.getHTTPParameter(req, "reportSettings");
            // Settings apply only when a reportSettings parameter is sent and
            // ReportSettingsManager accepts it for this path.
            if(reportSettingsObj != null && ReportSettingsManager.isLocaleSetting(""
            + reportSettingsObj, reportletPath))
            {
                ReportSettings reportSettings = ReportSettingsManager.adjustSetting("" + reportSettingsObj, reportletPath);
                // A WorkBook, which is what the manage report branch always produces, gets
                // orientation, page order, paper size and margin copied into each sub-report, with
                // settings created where a sub-report has none. The same four values are then
                // copied into the report's own settings.
                if(report instanceof WorkBook)
                {
                    WorkBook workBook = (WorkBook)report;
                    for(int i = 0; i < workBook.getReportCount(); i++)
                    {
                        Report curReport = workBook.getReport(i);
                        ReportSettings currentReportSettings = curReport.getReportSettings();
                        if(currentReportSettings == null)
                        {
                            currentReportSettings = new ReportSettings();
                            curReport.setReportSettings(currentReportSettings);
                        }
                        if(reportSettings != null)
                        {
                            
                            currentReportSettings.setOrientation(reportSettings.getOrientation());
                            currentReportSettings.setPageOrder(reportSettings.getPageOrder());
                            currentReportSettings.setPaperSize(reportSettings.getPaperSize());
                            currentReportSettings.setMargin(reportSettings.getMargin());
                        }
                    }

                }
                ReportSettings currentReportSettings = report.getReportSettings();
                if(currentReportSettings == null)
                {
                    currentReportSettings = new ReportSettings();
                    report.setReportSettings(currentReportSettings);
                }
                if(reportSettings != null)
                {
                    currentReportSettings.setOrientation(reportSettings.getOrientation());
                    currentReportSettings.setPageOrder(reportSettings.getPageOrder());
                    currentReportSettings.setPaperSize(reportSettings.getPaperSize());
                    currentReportSettings.setMargin(reportSettings.getMargin());
                }
            }
        if(format != null)
        {
            boolean isEmbeded = true;
            // Exports are embedded unless fr_embedded equals false, ignoring case.
            String embedded = WebUtils.getHTTPParameter(req, "fr_embedded");
            if(embedded != null && embedded.equalsIgnoreCase("false"))
                isEmbeded = false;
            dealWithExportInner(req, res, report, format, isEmbeded);
        } else
        {
        	
            // The session entry keeps the template report and its executed result. It is stored
            // under sessionID, replacing any earlier entry, and page 0 is rendered.
            long lastTime = System.currentTimeMillis();
            Map parameterMap = WebUtils.createSessionIDParameterMap(req);
            SessionIDInfor sessionIDInfor = new SessionIDInfor(lastTime, reportletPath, parameterMap, report);
            sessionIDInfor.setExecutedReport(report.execute());
            sessionIDMap.put(sessionID, sessionIDInfor);
            dealWithReportPageInner(req, res, sessionID, 0);
            
        }
    }

}
