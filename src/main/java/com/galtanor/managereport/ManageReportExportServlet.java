/*
 * Exports a report that was already run, found by the "sessionId" request value, as an Excel or
 * PDF download. doPost reads "format" and hands the request to one of two export methods. Both
 * methods bind the session and request to the manage-report state module and look up the
 * SessionIDInfor. They take the file name from the first sheet or from a mapped report alias, then
 * re-encode it with the charsets read in init. Excel is written to a temporary file and then
 * copied to the response, while PDF is written straight to the response stream.
 */
package com.galtanor.managereport;

import bof.BOFException;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.report.Report;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.io.ExcelExporter;
import bof.complexreport.report.io.Exporter;
import bof.complexreport.report.io.PDFExporter;
import bof.complexreport.web.core.SessionIDInfor;
import bof.complexreport.web.core.WebUtils;
import bof.managereport.ManageReportModule;
import bof.util.StringUtil;

import com.galtanor.managereport.metricreport.ManageReportBO;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 导出Excel、PDF报表
 */
public class ManageReportExportServlet extends HttpServlet {

    private static final Logger log = Logger.getLogger(ManageReportExportServlet.class);

    /** 转码前的解码方式 */
    private String fromEncoding;
    /** 转码后的解码方式 */
    private String toEncoding;

    @Override
    public void init(ServletConfig config) throws ServletException {
        // Either parameter may be absent; a null or empty value makes the name conversion use the
        // platform default charset for that step.
        fromEncoding = config.getInitParameter("From-Encoding");
        toEncoding = config.getInitParameter("To-Encoding");
    }

    /**
     * 重写doPost方法
     *
     * @param request  {@code HttpServletRequest}
     * @param response {@code HttpServletResponse}
     * @throws javax.servlet.ServletException 异常
     * @throws java.io.IOException            异常
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
                                                                                           IOException {
        String format = WebUtils.getHTTPParameter(request, "format");
        // A missing format defaults to Excel; a value other than "excel" or "pdf" writes nothing.
        if (format == null || format.equals("excel")) {
            exportExcel(request, response);
        } else if (format.equals("pdf")) {
            exportPDF(request, response);
        }
    }

    /**
     * Excel报表导出
     *
     * @param request  {@code HttpServletRequest}
     * @param response {@code HttpServletResponse}
     * @throws javax.servlet.ServletException 异常
     * @throws java.io.IOException            异常
     */
    private void exportExcel(HttpServletRequest request, HttpServletResponse response) throws ServletException,
                                                                                              IOException {
        // The state module must hold this session and request before getSessionAttribute is called
        // further down.
        ManageReportModule.getInstance().getStateModule().setSession(request.getSession());
        ManageReportModule.getInstance().getStateModule().setRequest(request);

        //获得出口
        ServletOutputStream oos = response.getOutputStream();
        //获得请求中的sessionId
        String sessionId = (String) WebUtils.getRequestParameter(WebUtils.createReportletRequest(request), "sessionId");

        // Fallback file name when neither a workbook sheet name nor a report alias is available.
        String name = "report";
        //从存放sessionId的map中取得sessionIDInfor
        Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
        SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionId);
        // An id that is not in the core session map (unknown or already removed) gets HTTP 400 and
        // no file.
        if (sessionIDInfor == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        //取得报表
        Report report = sessionIDInfor.getExecutedReport();
        Object obj = ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionId);
        ManageReportBO reportBO = null;
        // A session attribute of any other type is ignored, so reportBO stays null and the alias
        // is not used.
        if (null != obj && obj instanceof MappingReportIdAndReportBO) {
            //当前报表ID与报表BO映射关系
            MappingReportIdAndReportBO mapping = (MappingReportIdAndReportBO) obj;
            reportBO = mapping.getManageReportBO();
        }
        if (report instanceof WorkBook) {
            WorkBook workBook = (WorkBook) report;
            name = workBook.getSheetName(0);
        }
        // The alias wins over the sheet name: a workbook whose first sheet is "Sheet1" and mapped
        // to a BO with alias "Sales" downloads as "Sales.xls".
        if (null != reportBO) {
            name = reportBO.getAlias();
        }
        // The name is encoded with From-Encoding and decoded with To-Encoding to fit the
        // Content-Disposition header; with both unset, the platform default charset is used in
        // both directions.
        byte[] buff = StringUtil.isNullOrEmpty(fromEncoding) ? name.getBytes() : name.getBytes(fromEncoding);
        name = StringUtil.isNullOrEmpty(toEncoding) ? new String(buff) : new String(buff, toEncoding);

        // The exporter writes to a file first, so a failed export can still be answered with the
        // error script instead of a half-written workbook.
        File tmpFile = File.createTempFile("managereport", ".xls");
        InputStream fis = null;
        // The finally block below deletes the file; deleteOnExit covers the case where that delete
        // fails.
        tmpFile.deleteOnExit();
        try {
            FileOutputStream fos = new FileOutputStream(tmpFile);
            //设置导出流
            ExcelExporter export = new ExcelExporter(fos);
            //导出报表
            export.exportReport(report, sessionId);
            // The output stream must be closed so the whole workbook is flushed to disk before it
            // is read back.
            fos.close();
            //设置response的ContentType
            response.setContentType("application/vnd.ms-excel");
            response.setHeader("Content-Disposition", "attachment;filename=" + name + ".xls");
            //字节流
            fis = new BufferedInputStream(new FileInputStream(tmpFile));
            // The buffer that held the name bytes is reused as the 4096-byte copy buffer; each
            // read sends at most 4096 bytes.
            buff = new byte[4096];
            int readed;
            //发送报表
            while ((readed = fis.read(buff)) > 0) {
                oos.write(buff, 0, readed);
            }
            fis.close();
            oos.close();
        }
        //异常处理
        catch (Exception e) {
            //记录异常日志
            log.error("Export error.", e);
            // Clears the attachment header so the browser shows the error page inline and does not
            // save it as a file.
            response.setHeader("Content-Disposition", "");
            //页面显示异常信息
            response.setContentType("text/html; charset=GBK");
            // For a BOFException, a non-null detail is appended after one space, as in "msg
            // detail".
            String msg = e.getMessage();
            if (e instanceof BOFException) {
                String detail = ((BOFException) e).getDetail();
                if (detail != null) {
                    msg = msg + " " + detail;
                }
            }
            // Each single quote, newline and backslash gets a backslash in front, and "<" becomes
            // \x3c, so "it's <b>" becomes "it\'s \x3cb>" inside the quoted JavaScript string.
            if (msg != null) {
                //转义后嵌入脚本字符串，防止脚本注入
                msg = msg.replaceAll("('|\n|\\\\)", "\\\\$0").replace("<", "\\x3c");
            }
            // When the message is null the text shows "null" after the prefix.
            String info = "导出失败：" + msg;
            // The script reports through the parent frame's dialog callback when one exists, and
            // falls back to an alert otherwise.
            StringBuffer sb = new StringBuffer();
            sb.append("<script>");
            sb.append("  if(parent.dialog && parent.dialog.callbackHandler){");
            sb.append("    parent.dialog.callbackHandler('" + info + "');");
            sb.append("  }else{");
            sb.append("    parent.alert('" + info + "');");
            sb.append("  }");
            sb.append("</script>");
            info = sb.toString();
            // The bytes use the platform default charset, while the declared content type is GBK.
            oos.write(info.getBytes());
        } finally {
            //删除临时文件
            if (tmpFile != null) {
                // Runs on both success and failure, so each request removes its own temporary
                // file.
                tmpFile.delete();
            }
        }
    }

    /**
     * PDF报表导出
     *
     * @param request  {@code HttpServletRequest}
     * @param response {@code HttpServletResponse}
     * @throws javax.servlet.ServletException 异常
     * @throws java.io.IOException            异常
     */
    private void exportPDF(HttpServletRequest request, HttpServletResponse response) throws ServletException,
                                                                                            IOException {
        // Same lookup and naming sequence as the Excel export; only the output path differs.
        ManageReportModule.getInstance().getStateModule().setSession(request.getSession());
        ManageReportModule.getInstance().getStateModule().setRequest(request);

        //获得请求中的sessionId
        String sessionId = (String) WebUtils.getRequestParameter(WebUtils.createReportletRequest(request), "sessionId");

        String name = "report";
        //从存放sessionId的map中取得sessionIDInfor
        Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
        SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionId);
        // Unknown session ids get HTTP 400 before any PDF header is set.
        if (sessionIDInfor == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        //取得报表
        Report report = sessionIDInfor.getExecutedReport();
        Object obj = ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionId);
        ManageReportBO reportBO = null;
        if (null != obj && obj instanceof MappingReportIdAndReportBO) {
            //当前报表ID与报表BO映射关系
            MappingReportIdAndReportBO mapping = (MappingReportIdAndReportBO) obj;
            reportBO = mapping.getManageReportBO();
        }
        if (report instanceof WorkBook) {
            WorkBook workBook = (WorkBook) report;
            name = workBook.getSheetName(0);
        }
        if (null != reportBO) {
            name = reportBO.getAlias();
        }
        byte[] buff = StringUtil.isNullOrEmpty(fromEncoding) ? name.getBytes() : name.getBytes(fromEncoding);
        name = StringUtil.isNullOrEmpty(toEncoding) ? new String(buff) : new String(buff, toEncoding);
        try {
            // The headers are set before the first byte of the PDF is written to the response
            // stream.
            response.setContentType("application/pdf");
            response.setHeader("extension", "pdf");
            response.setHeader("Content-disposition", "attachment; filename=" + name + ".pdf");
            //设置导出流
            Exporter exporter = new PDFExporter(response.getOutputStream());

            // This reads the raw HTTP parameter, which decides between the two export paths below.
            String sessionID = WebUtils.getHTTPParameter(request, "sessionId");
            // With the parameter present, pages come from the session's page iterator; otherwise
            // the executed Report object is exported whole.
            if (sessionID != null && exporter instanceof PDFExporter) {
                try {
                    // release is called on the session info before its page iterator is requested.
                    sessionIDInfor.release();
                    //导出PDF
                    ((PDFExporter) exporter).exportReport(sessionIDInfor.toReportPageIterator(), sessionID);
                } catch (Exception exp) {
                    // Inner failures are logged through the core context and reported by
                    // WebUtils.error, and control still reaches the flag reset below.
                    FRCoreContext.log(exp);
                    WebUtils.error(request, response, exp);
                }
                // The checked-PDF-print flag is cleared after every attempt on this path, whether
                // the export succeeded or failed.
                sessionIDInfor.setCheckedPDFPrint(false);
            } else {
                try {
                    //导出PDF
                    exporter.exportReport(report, sessionID);
                } catch (Exception exp) {
                    FRCoreContext.log(exp);
                    WebUtils.error(request, response, exp);
                }
            }
        } catch (Exception exp) {
            // Catches failures from setting up the response or the exporter, outside the inner
            // export calls.
            FRCoreContext.log(exp);
            WebUtils.error(request, response, exp);
        }
    }
}
