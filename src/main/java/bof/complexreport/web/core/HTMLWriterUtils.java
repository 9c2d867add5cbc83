/*
 * Renders a report page held in a web session as HTML and script for the browser. The toolbar
 * comes either as an HTML link table from writeToolBar or as Ext toolbar script put into a
 * template map by writePageToolBar. writePage splits the page into header, content and footer
 * boxes. writeContent and writeTable then turn cell elements into an absolutely positioned table
 * and collect floating elements, which are drawn afterwards. Anything drawn rather than written as
 * text is painted to a BufferedImage, registered with SessionIDInfor and fetched back by an
 * op=image URL carrying its index. Cell styles are gathered per page into numbered CSS classes.
 */
package bof.complexreport.web.core;

import bof.complexreport.base.FRContext;
import bof.complexreport.base.Inter;
import bof.complexreport.base.Style;
import bof.complexreport.base.background.Background;
import bof.complexreport.base.background.ColorBackground;
import bof.complexreport.base.core.BaseXMLUtils;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.base.core.GraphHelper;
import bof.complexreport.base.core.list.DoubleList;
import bof.complexreport.base.core.util.ListMap;
import bof.complexreport.chart.Chart;
import bof.complexreport.chart.core.ShapeKey;
import bof.complexreport.report.Report;
import bof.complexreport.report.ReportPage;
import bof.complexreport.report.ReportWebAttr;
import bof.complexreport.report.cellElement.Formula;
import bof.complexreport.report.core.ToolbarIconNameImage;
import bof.complexreport.report.core.headerfooter.ReportHFPaintable;
import bof.complexreport.report.core.paint.CellPaintElement;
import bof.complexreport.report.core.paint.FloatPaintElement;
import bof.complexreport.report.core.paint.PaintElement;
import bof.complexreport.report.core.paint.PaintUtil;
import bof.complexreport.report.hyperlink.Hyperlink;
import bof.complexreport.report.hyperlink.ReportletHyperlink;
import bof.complexreport.report.hyperlink.WebHyperlink;
import bof.complexreport.report.io.core.IOHelper;
import bof.complexreport.report.painter.form.ButtonFormObject;
import bof.complexreport.report.painter.form.FormObject;
import bof.complexreport.report.painter.form.TextFormObject;
import bof.complexreport.report.parameter.Parameter;
import bof.complexreport.report.script.core.ObjectArray;
import bof.complexreport.util.Utils;
import bof.complexreport.web.config.ServerConfigManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * HTML写输出工具类
 */
public class HTMLWriterUtils {
    /**
     * Only static helpers live here; the private constructor keeps the class from being
     * instantiated.
     */
    private HTMLWriterUtils() {}

    /**
     * Builds the Ext-style toolbar for one page and reports it through the caller's map rather
     * than a return value. toolbarPosition, pageNumber and toolbarButtons are always put.
     * reportSettings and PrinterServerNameList are put only when page setup or server printing is
     * shown. The report's own ReportWebAttr is used only when it exists and isSpecifiedToolbar is
     * true; otherwise the server-wide attributes from FRContext are used. Buttons are appended in
     * a fixed order, and that order is the order the script adds them to the toolbar.
     */
    public static void writePageToolBar(HttpServletRequest req, String httpURL, SessionIDInfor sessionIDInfor,
            int pageNumber, String userAgent, Map map) {
        Report report = sessionIDInfor.getReport();
        ReportWebAttr reportWebAttr = report.getReportWebAttr();
        if (reportWebAttr == null || !reportWebAttr.isSpecifiedToolbar()) {
            FRContext frContext = FRContext.getFRContext();
            reportWebAttr = frContext.getServerConfigManager().getReportWebAttr();
        }

        int toolbarPosition = reportWebAttr.getToolbarPosition();
        // Position codes 2, 3 and 4 map to west, south and east; every other value, including
        // unknown ones, falls back to north.
        if (toolbarPosition == 2) {
            map.put("toolbarPosition", "west");
        } else if (toolbarPosition == 3) {
            map.put("toolbarPosition", "south");
        } else if (toolbarPosition == 4) {
            map.put("toolbarPosition", "east");
        } else {
            map.put("toolbarPosition", "north");
        }
        map.put("pageNumber", new Integer(pageNumber));
        // ==========ToolBar=======
        StringBuffer toolBarButtonsBuf = new StringBuffer();

        // Page indexes are zero-based here: page 0, or any negative index, disables the first-page
        // button, while previous and next availability is asked of the session object.
        boolean disableFirstReportPage = pageNumber <= 0;
        // 第一页
        toolBarButtonsBuf.append(writeExtToolbarButton(reportWebAttr, httpURL,
                reportWebAttr.getFirstIconObject(), Inter.getLocText("ReportServerP-First"),
                "firstPage", disableFirstReportPage));
        // 上一页
        boolean disablePreviousReportPage = !sessionIDInfor.hasPreviousReportPage(pageNumber);
        toolBarButtonsBuf.append(writeExtToolbarButton(reportWebAttr, httpURL,
                reportWebAttr.getPreviousIconObject(), Inter.getLocText("ReportServerP-Previous"),
                "previousPage", disablePreviousReportPage));

        // 下一页
        boolean disableNextReportPage = !sessionIDInfor.hasNextReportPage(pageNumber);
        // The last-page button reuses the next-page flag, so when no next page exists the current
        // page counts as the last one and both buttons are disabled together.
        toolBarButtonsBuf.append(writeExtToolbarButton(reportWebAttr, httpURL,
                reportWebAttr.getNextIconObject(), Inter.getLocText("ReportServerP-Next"),
                "nextPage", disableNextReportPage));

        // 最后一页
        toolBarButtonsBuf.append(writeExtToolbarButton(reportWebAttr, httpURL,
                reportWebAttr.getLastIconObject(), Inter.getLocText("Utils-Last_Page"), "lastPage",
                disableNextReportPage));

        if (reportWebAttr.isShowPageSetup()) {
            toolBarButtonsBuf.append(writeExtToolbarButton(reportWebAttr, httpURL,
                    reportWebAttr.getPageSetupIconObject(), Inter.getLocText("PageSetup-Page_Setup"),
                    "pageSetup", false));
            // The reportSettings request parameter is forwarded only when the page setup button is
            // shown, and it is stored in its string form; when the parameter is absent nothing is
            // put in the map.
            Object reportSettingsObj = WebUtils.getHTTPRequestParameter(req, "reportSettings");
            if (reportSettingsObj != null) {
                map.put("reportSettings", "" + reportSettingsObj);
            }
        }
        // 客户端打印
        if (reportWebAttr.isShowPDFPrint()) {
            String pdfMethod = "exportPDF";
            // Browser code 0 is the branch the code marks as IE, and there the client-print button
            // is bound to printPDF; other browsers get exportPDF. The method name also becomes the
            // variable prefix and handler name in the script written by writeExtToolbarButton.
            int clientBrowser = WebUtils.getClientBrowser(userAgent);
            if (clientBrowser == 0) {
                // IE下使用printPDF
                pdfMethod = "printPDF";
            }
            toolBarButtonsBuf.append(writeExtToolbarButton(reportWebAttr, httpURL,
                    reportWebAttr.getPdfPrintIconObject(), Inter.getLocText("Utils-Print[Client]"),
                    pdfMethod, false));
        }
        // PDF
        if (reportWebAttr.isShowPDF()) {
            toolBarButtonsBuf.append(writeExtToolbarButton(reportWebAttr, httpURL,
                    reportWebAttr.getPdfIconObject(), Inter.getLocText("ReportServerP-PDF"), "exportPDF",
                    false));
        }
        // Excel
        if (reportWebAttr.isShowExcel()) {
            toolBarButtonsBuf.append(writeExtToolbarButton(reportWebAttr, httpURL,
                    reportWebAttr.getExcelIconObject(), Inter.getLocText("Excel"), "exportExcel", false));
        }

        // 服务器打印
        if (reportWebAttr.isShowPrint()) {
            toolBarButtonsBuf.append(writeExtToolbarButton(reportWebAttr, httpURL,
                    reportWebAttr.getServerPrintIconObject(), Inter.getLocText("ReportServerP-Print[Server]"),
                    "printServer", false));

            FRContext frContext = FRContext.getFRContext();
            // The printer choice is rendered as an HTML select, not as script, and stored under
            // PrinterServerNameList with the first printer pre-selected. Names are
            // attribute-encoded both in the option value and in the visible text, so a printer
            // called A&B is written as A&amp;B in each place.
            List printServerNameList = createServerPrintNameList(report,
                    frContext.getServerConfigManager());
            StringBuffer printServerBuf = new StringBuffer();
            printServerBuf.append("<select name='serverPrinter' style='width:360px'>");
            for (int i = 0; i < printServerNameList.size(); i++) {
                String tmpPrinterName = (String) printServerNameList.get(i);
                String selected = "";
                if (i == 0) {
                    selected = " selected ";
                }
                printServerBuf.append("<option value='").append(encodeAttribute(tmpPrinterName)).append("'").append(
                        selected).append(">").append(encodeAttribute(tmpPrinterName)).append("</option>\n");
            }
            printServerBuf.append("</select>");
            map.put("PrinterServerNameList", printServerBuf);
        }
        // 导出
        if (reportWebAttr.isShowExport()) {
            toolBarButtonsBuf.append(writeExtToolbarButton(reportWebAttr, httpURL,
                    reportWebAttr.getExportIconObject(), Inter.getLocText("Export"), "export", false));
        }
        // 邮件
        if (reportWebAttr.isShowEmail()) {
            toolBarButtonsBuf.append(writeExtToolbarButton(reportWebAttr, httpURL,
                    reportWebAttr.getEmailIconObject(), Inter.getLocText("Email"), "email", false));
        }

        // toolbarButtons holds the concatenated script statements, one block per visible button,
        // still as a StringBuffer.
        map.put("toolbarButtons", toolBarButtonsBuf);
    }

    /**
     * 写工具条
     * 
     * @param httpURL
     *            HTTP地址
     * @param reportPage
     *            页面
     * @param sessionIDInfor
     *            会话ID对象
     * @param reportServerManager
     *            服务器系管理类
     * @param pageNumber
     *            页码
     * @param sessionID
     *            会话ID
     * @param isTag
     *            是否写标签方式
     * @param userAgent
     *            浏览器信息
     * 
     * @return 写好的toolBarBuf
     */
    public static StringBuffer writeToolBar(String httpURL, ReportPage reportPage,
            SessionIDInfor sessionIDInfor, ServerConfigManager reportServerManager, int pageNumber,
            String sessionID, boolean isTag, String userAgent) {
        // Uses the same attribute fallback as writePageToolBar, but takes the server attributes
        // from the passed ServerConfigManager instead of FRContext.
        Report report = sessionIDInfor.getReport();
        ReportWebAttr reportWebAttr = report.getReportWebAttr();
        if (reportWebAttr == null || !reportWebAttr.isSpecifiedToolbar()) {
            reportWebAttr = reportServerManager.getReportWebAttr();
        }
        StringBuffer toolBarBuf = new StringBuffer();
        // ==========ToolBar=======
        toolBarBuf.append("<div>");
        // The toolbar is a single table cell as wide as the report page, so the buttons sit in one
        // no-wrap row separated by pairs of non-breaking spaces.
        toolBarBuf.append("<table width=\"100%\" bgcolor=\"#ebeadb\" height=\"24px\"><tr>");
        toolBarBuf.append("<td id=\"toolbarTD\" class=\"toolbar_link_text\" align=\"left\" width=\"");
        toolBarBuf.append(reportPage.getWidth());
        toolBarBuf.append("\" nowrap>");
        toolBarBuf.append("&nbsp;&nbsp;");

        // Navigation buttons are always drawn, but each is wrapped in an anchor only when the move
        // is possible; a disabled button is just the bare icon or text. The opening tag and the
        // closing tag are guarded by the same flag, which keeps the markup balanced.
        boolean isFirstReportPage = pageNumber <= 0;
        // 第一页
        if (!isFirstReportPage) {
            if (isTag) {
                // isTag selects the link form: tag mode sets window.location from showPage(n),
                // while the other mode calls showReportPage with the session ID and the target
                // page. For the first-page button n is 0.
                toolBarBuf.append("<a href=\"javascript:window.location=showPage(").append(0).append(
                        ");\">");
            } else {
                toolBarBuf.append("<a href=\"javascript:showReportPage('");
                toolBarBuf.append(sessionID);
                toolBarBuf.append("',");
                toolBarBuf.append(0);
                toolBarBuf.append(");\">");
            }
        }
        toolBarBuf.append(createToolbarIconTextString(reportWebAttr, httpURL, reportWebAttr
                .getFirstIconObject(), Inter.getLocText("ReportServerP-First")));
        if (!isFirstReportPage) {
            toolBarBuf.append("</a>");
        }
        toolBarBuf.append("&nbsp;&nbsp;");

        // 上一页
        boolean hasPreviousReportPage = sessionIDInfor.hasPreviousReportPage(pageNumber);
        // Previous targets pageNumber - 1; with pageNumber 5 the link calls showPage(4) or
        // showReportPage('id',4).
        if (hasPreviousReportPage) {
            if (isTag) {
                toolBarBuf.append("<a href=\"javascript:window.location=showPage(").append(
                        pageNumber - 1).append(");\">");
            } else {
                toolBarBuf.append("<a href=\"javascript:showReportPage('");
                toolBarBuf.append(sessionID);
                toolBarBuf.append("',");
                toolBarBuf.append(pageNumber - 1);
                toolBarBuf.append(");\">");
            }
        }
        toolBarBuf.append(createToolbarIconTextString(reportWebAttr, httpURL, reportWebAttr
                .getPreviousIconObject(), Inter.getLocText("ReportServerP-Previous")));
        if (hasPreviousReportPage) {
            toolBarBuf.append("</a>");
        }
        toolBarBuf.append("&nbsp;&nbsp;");

        // 下一页
        boolean hasNextReportPage = sessionIDInfor.hasNextReportPage(pageNumber);
        if (hasNextReportPage) {
            if (isTag) {
                toolBarBuf.append("<a href=\"javascript:window.location=showPage(").append(
                        pageNumber + 1).append(");\">");
            } else {
                toolBarBuf.append("<a href=\"javascript:showReportPage('");
                toolBarBuf.append(sessionID);
                toolBarBuf.append("',");
                toolBarBuf.append(pageNumber + 1);
                toolBarBuf.append(");\">");
            }
        }
        toolBarBuf.append(createToolbarIconTextString(reportWebAttr, httpURL, reportWebAttr
                .getNextIconObject(), Inter.getLocText("ReportServerP-Next")));
        if (hasNextReportPage) {
            toolBarBuf.append("</a>");
        }
        toolBarBuf.append("&nbsp;&nbsp;");

        // 最后一页
        if (hasNextReportPage) {
            // The last page has no known index here, so Integer.MAX_VALUE (2147483647) is sent as
            // the page number for the receiver to resolve. This button shares the next-page flag,
            // so it is linked only when a next page exists.
            if (isTag) {
                toolBarBuf.append("<a href=\"javascript:window.location=showPage(").append(
                        Integer.MAX_VALUE).append(");\">");
            } else {
                toolBarBuf.append("<a href=\"javascript:showReportPage('");
                toolBarBuf.append(sessionID);
                toolBarBuf.append("',");
                toolBarBuf.append(Integer.MAX_VALUE);
                toolBarBuf.append(");\">");
            }
        }
        toolBarBuf.append(createToolbarIconTextString(reportWebAttr, httpURL, reportWebAttr
                .getLastIconObject(), Inter.getLocText("Utils-Last_Page")));
        if (hasNextReportPage) {
            toolBarBuf.append("</a>");
        }

        // 客户端打印
        if (reportWebAttr.isShowPDFPrint()) {
            toolBarBuf.append("&nbsp;&nbsp;");
            // For browser code 0, client print is a click handler calling doPDFPrintDIV that
            // returns false to cancel the # link. Other browsers get a plain link to the PDF
            // export URL with fr_embedded=true, the same URL the PDF button uses.
            int clientBrowser = WebUtils.getClientBrowser(userAgent);
            if (clientBrowser == 0) {
                toolBarBuf.append("<a href=\"#\" onClick=\"doPDFPrintDIV('");
                toolBarBuf.append(sessionID);
                toolBarBuf.append("');return false;\">");
            } else {
                toolBarBuf.append("<a href=\"");
                toolBarBuf.append(httpURL);
                toolBarBuf.append("?op=export");
                toolBarBuf.append("&sessionID=");
                toolBarBuf.append(sessionID);
                toolBarBuf.append("&format=pdf");
                toolBarBuf.append("&fr_embedded=true\">");
            }
            toolBarBuf.append(createToolbarIconTextString(reportWebAttr, httpURL, reportWebAttr
                    .getPdfPrintIconObject(), Inter.getLocText("Utils-Print[Client]")));
            toolBarBuf.append("</a>");
        }

        // PDF
        if (reportWebAttr.isShowPDF()) {
            toolBarBuf.append("&nbsp;&nbsp;");
            toolBarBuf.append("<a href=\"");
            toolBarBuf.append(httpURL);
            toolBarBuf.append("?op=export");
            toolBarBuf.append("&sessionID=");
            toolBarBuf.append(sessionID);
            toolBarBuf.append("&format=pdf");
            toolBarBuf.append("&fr_embedded=true\">");
            toolBarBuf.append(createToolbarIconTextString(reportWebAttr, httpURL, reportWebAttr
                    .getPdfIconObject(), Inter.getLocText("ReportServerP-PDF")));
            toolBarBuf.append("</a>");
        }
        // Excel
        if (reportWebAttr.isShowExcel()) {
            toolBarBuf.append("&nbsp;&nbsp;");
            // Excel export uses format=excel and, unlike the PDF links, carries no fr_embedded
            // flag.
            toolBarBuf.append("<a href=\"");
            toolBarBuf.append(httpURL);
            toolBarBuf.append("?op=export");
            toolBarBuf.append("&sessionID=");
            toolBarBuf.append(sessionID);
            toolBarBuf.append("&format=excel");
            toolBarBuf.append("\">");
            toolBarBuf.append(createToolbarIconTextString(reportWebAttr, httpURL, reportWebAttr
                    .getExcelIconObject(), Inter.getLocText("Excel")));
            toolBarBuf.append("</a>");
        }

        // 服务器打印
        if (reportWebAttr.isShowPrint()) {
            // The server-print href is a javascript: call built by createServerPrintAction, which
            // carries the current page number and the full printer list.
            toolBarBuf.append("&nbsp;&nbsp;");
            toolBarBuf.append("<a href=\"");
            toolBarBuf.append(createServerPrintAction(report, reportServerManager, sessionID,
                    pageNumber));
            toolBarBuf.append("\">");
            toolBarBuf.append(createToolbarIconTextString(reportWebAttr, httpURL, reportWebAttr
                    .getServerPrintIconObject(), Inter.getLocText("ReportServerP-Print[Server]")));
            toolBarBuf.append("</a>");
        }
        // 导出
        if (reportWebAttr.isShowExport()) {
            toolBarBuf.append("&nbsp;&nbsp;");
            toolBarBuf.append("<a href=\"javascript:exportReport('");
            toolBarBuf.append(sessionID);
            toolBarBuf.append("');\">");
            toolBarBuf.append(createToolbarIconTextString(reportWebAttr, httpURL, reportWebAttr
                    .getExportIconObject(), Inter.getLocText("Export")));
            toolBarBuf.append("</a>");
        }
        // 邮件
        if (reportWebAttr.isShowEmail()) {
            toolBarBuf.append("&nbsp;&nbsp;");
            // The email href comes from createMailAction, which picks the sender address for this
            // report.
            toolBarBuf.append("<a href=\"").append(
                    createMailAction(report, reportServerManager, sessionID)).append("\">");
            toolBarBuf.append(createToolbarIconTextString(reportWebAttr, httpURL, reportWebAttr
                    .getEmailIconObject(), Inter.getLocText("Email")));
            toolBarBuf.append("</a>");
        }
        toolBarBuf.append("</td></tr></table>");
        toolBarBuf.append("</div>");
        return toolBarBuf;
    }

    /**
     * 生成 ServerPrintName 的列表
     * 
     * @param report
     *            报表
     * @param reportServerManager
     *            管理类
     * @return 生成 ServerPrintName 的列表
     */
    public static List createServerPrintNameList(Report report, ServerConfigManager reportServerManager) {
        // Resolution order: the report's web attributes are used when present, otherwise the
        // server's. If neither printers nor printer groups are set in the chosen attributes, the
        // server-wide printers and groups are read instead.
        ReportWebAttr webAttr = report.getReportWebAttr() != null ? report.getReportWebAttr() : reportServerManager.getReportWebAttr();
        String[] printers = webAttr.getPrinters();
        String[] printerGroups = webAttr.getPrinterGroups();
        // 没有指定就从通用报表里面去打印列表信息
        if ((printers == null || printers.length <= 0) && (printerGroups == null || printerGroups.length <= 0)) {
            printers = reportServerManager.getReportWebAttr().getPrinters();
            printerGroups = reportServerManager.getReportWebAttr().getPrinterGroups();
        }
        // 得到打印机组和打印机别名
        ListMap printerGroupListMap = reportServerManager.getPrinterGroupListMap();
        ListMap printerAliasListMap = reportServerManager.getPrinterAliasListMap();

        List writePrinterList = new ArrayList();
        // A directly listed printer is kept only when the alias map knows it, either as a key or
        // as a value, so a printer with no alias entry is dropped. The order of the configured
        // array is kept.
        if (printers != null && printers.length > 0) {
            int printerSize = printers.length;
            for (int i = 0; i < printerSize; i++) {
                Object printerName = printers[i];
                // 连打印机的别名名称都没有设置的打印机，不显示，不调用
                if (printerAliasListMap.containsKey(printerName)
                        || printerAliasListMap.containsValue(printerName)) {
                    writePrinterList.add(printers[i]);
                }
            }
        }
        // Each group name is expanded to the printers stored for it in the group map; entries that
        // are missing or not an ArrayList are skipped. Group members are appended after the direct
        // printers without removing duplicates, so a printer named both directly and in a group
        // appears twice.
        if (printerGroupListMap != null && printerGroups != null && printerGroups.length > 0) {
            int groupSize = printerGroups.length;
            for (int gi = 0; gi < groupSize; gi++) {
                Object groupName = printerGroups[gi];
                // 打印机组通过组名称得到打印机列表
                Object printerListObject = printerGroupListMap.get(groupName);
                if (printerListObject != null && printerListObject instanceof ArrayList) {
                    ArrayList printerList = (ArrayList) printerListObject;
                    for (int pi = 0; pi < printerList.size(); pi++) {
                        writePrinterList.add(printerList.get(pi));
                    }
                }
            }

        }
        // When filtering leaves nothing, the machine's system printer list from GraphHelper is
        // returned in its place.
        if (writePrinterList.size() <= 0) {
            writePrinterList = GraphHelper.getSystemPrinterNameList();

        }
        return writePrinterList;
    }

    /**
     * 生成服务器打印的Action
     * 
     * @param report
     *            报表
     * @param reportServerManager
     *            管理类
     * @param sessionID
     *            会话ID
     * @param pageNumber
     *            页码
     * @return 生成服务器打印的Action
     */
    public static StringBuffer createServerPrintAction(Report report,
            ServerConfigManager reportServerManager, String sessionID, int pageNumber) {
        StringBuffer printerBuf = new StringBuffer();
        // The printer names are joined with the separator ,,.,, into one string, so ["P1", "P2"]
        // gives P1,,.,,P2. That string goes through WebUtils.evadeBackslash before it is placed in
        // the single-quoted script argument.
        List writePrinterList = createServerPrintNameList(report, reportServerManager);
        // 按照list来用“,,.,,”去分开
        for (int i = 0; i < writePrinterList.size(); i++) {
            if (i > 0) {
                printerBuf.append(",,.,,");
            }
            printerBuf.append(writePrinterList.get(i));
        }

        StringBuffer serverPrintActionBuf = new StringBuffer();
        // Result shape: javascript:serverPrint('sessionID',pageNumber,'names'), meant to be used
        // directly as an href value.
        serverPrintActionBuf.append("javascript:serverPrint('");
        serverPrintActionBuf.append(sessionID);
        serverPrintActionBuf.append("',");
        serverPrintActionBuf.append(pageNumber);
        serverPrintActionBuf.append(",'");
        serverPrintActionBuf.append(WebUtils.evadeBackslash(printerBuf.toString()));
        serverPrintActionBuf.append("');");
        return serverPrintActionBuf;
    }

    /**
     * 生成邮件的Action
     * 
     * @param report
     *            报表
     * @param reportServerManager
     *            管理类
     * @param sessionID
     *            会话ID
     * @return 生成邮件的Action
     */
    public static StringBuffer createMailAction(Report report, ServerConfigManager reportServerManager,
            String sessionID) {
        // The sender address prefers the report's setting and falls back to the server's when the
        // report has no web attributes or no address. With an address the call is
        // emailReport('id', 'addr'); without one, only the session ID is passed, as
        // emailReport('id').
        String fromEmailAddress = report.getReportWebAttr() == null ? null : report.getReportWebAttr().getFromEmailAddress();
        if (fromEmailAddress == null) {
            fromEmailAddress = reportServerManager.getReportWebAttr().getFromEmailAddress();
        }

        StringBuffer mailActionBuf = new StringBuffer();
        mailActionBuf.append("javascript:emailReport('");
        mailActionBuf.append(sessionID);
        if (fromEmailAddress != null) {
            mailActionBuf.append("', '");
            mailActionBuf.append(fromEmailAddress);
        }
        mailActionBuf.append("');");
        return mailActionBuf;
    }

    /**
     * 写页面
     * 
     * @param reportPage
     *            页面
     * @param sessionIDInfor
     *            会话ID对象
     * @param req
     *            请求对象
     * @param sessionID
     *            会话ID
     * @param pageIndex
     *            页数
     * @param servletFullURL
     *            Servlet地址
     * @return 页面
     */
    public static StringBuffer writePage(ReportPage reportPage, SessionIDInfor sessionIDInfor,
            HttpServletRequest req, String sessionID, int pageIndex, String servletFullURL) {
        // =========Page=========
        StringBuffer pageBuf = new StringBuffer();
        // All page measures are doubles in pixels and are truncated to int wherever they are
        // written as CSS.
        double width = reportPage.getWidth();
        double height = reportPage.getHeight();
        double left = reportPage.getMarginLeft();
        double top = reportPage.getMarginTop();
        double right = reportPage.getMarginRight();
        double bottom = reportPage.getMarginBottom();

        // page begin
        pageBuf.append("<div id=\"contentDIV\" style=\"");
        // contentDIV is relatively positioned and clips overflow, so every absolute child written
        // by writeHF and writeContent is placed against the page's top-left corner and cannot
        // spill outside the page size.
        pageBuf.append("overflow:hidden;position:relative;");

        pageBuf.append("left:0px;");
        pageBuf.append("top:").append(0).append("px;");
        pageBuf.append("width:").append((int) width).append("px;");
        pageBuf.append("height:").append((int) height).append("px;");
        pageBuf.append("\">");

        // 页眉
        if (reportPage.getHeaderPaintable() != null) {
            // The header band starts at the top-left margin, spans the width between the side
            // margins and is headerHeight tall. For a 600x800 page with 20px margins and a 50px
            // header it is (20,20,560,50). It is skipped when either side is not positive, which
            // also happens when the margins leave no width.
            Rectangle2D headerPaintRectangle = new Rectangle2D.Double(left, top, width - left - right,
                    reportPage.getHeaderHeight());
            if (headerPaintRectangle.getWidth() > 0 && headerPaintRectangle.getHeight() > 0) {
                writeHF(pageBuf, reportPage.getHeaderPaintable(), headerPaintRectangle, sessionIDInfor,
                        sessionID, pageIndex, servletFullURL);
            }
        }

        // 写表格
        pageBuf.append(writeContent(reportPage, new Rectangle2D.Double(left, top + reportPage.getHeaderHeight(),
                width - left - right, height - top - bottom - reportPage.getHeaderHeight()
                        - reportPage.getFooterHeight()), sessionIDInfor, req, sessionID, pageIndex));

        // 页脚
        if (reportPage.getFooterPaintable() != null) {
            // The content box lies between the header and footer; with the same example and a 30px
            // footer it is (20,70,560,680), since 800-20-20-50-30 = 680. The footer band starts at
            // 800-20-30 = 750, exactly where the content box ends. Unlike the bands, the content
            // box is written without a size check.
            Rectangle2D footerPaintRectangle = new Rectangle2D.Double(left, height - bottom
                    - reportPage.getFooterHeight(), width - left - right, reportPage.getFooterHeight());
            if (footerPaintRectangle.getWidth() > 0 && footerPaintRectangle.getHeight() > 0) {
                writeHF(pageBuf, reportPage.getFooterPaintable(), footerPaintRectangle, sessionIDInfor,
                        sessionID, pageIndex, servletFullURL);
            }
        }
        // page end
        pageBuf.append("</div>");
        return pageBuf;
    }

    /**
     * 生成纯文字的工具条,Ext方式
     * 
     * @param textString
     *            要显示的文字
     * @param method
     *            函数名
     * 
     * @return 工具条文字
     */
    public static String writeSimpleExtToolbarText(String textString, String method) {
        // Emits two script statements: methodObj receives the result of pageToolbar.addText, and
        // methodText receives its el property, so later script can reach the text element by that
        // name. textString is placed into a single-quoted literal as given.
        StringBuffer iconTextBuf = new StringBuffer();
        iconTextBuf.append("\n");
        iconTextBuf.append(method).append("Obj = ");
        iconTextBuf.append("pageToolbar.addText('").append(textString).append("');");
        iconTextBuf.append("\n");
        iconTextBuf.append(method).append("Text = ").append(method).append("Obj.el;");
        return iconTextBuf.toString();
    }

    /**
     * 生成按钮工具条,Ext方式
     * 
     * @param reportWebAttr
     *            Web属性
     * @param httpURL
     *            HTTP地址
     * @param iconPathObject
     *            图标路径或者 ToolbarIconNameImage
     * @param textString
     *            要显示的文字
     * @param method
     *            函数名
     * @param disabled
     *            是否禁用
     * 
     */
    public static String writeExtToolbarButton(ReportWebAttr reportWebAttr, String httpURL,
            Object iconPathObject, String textString, String method, boolean disabled) {
        // Delegates with hidden set to false.
        return writeExtToolbarButton(reportWebAttr, httpURL, iconPathObject, textString, method, disabled, false);
    }
    
    /**
     * 生成按钮工具条,Ext方式
     * 
     * @param reportWebAttr
     *            Web属性
     * @param httpURL
     *            HTTP地址
     * @param iconPathObject
     *            图标路径或者 ToolbarIconNameImage
     * @param textString
     *            要显示的文字
     * @param method
     *            函数名
     * @param disabled
     *            是否禁用
     * @param hidden
     *            是否隐藏
     * 
     */
    public static String writeExtToolbarButton(ReportWebAttr reportWebAttr, String httpURL,
            Object iconPathObject, String textString, String method, boolean disabled, boolean hidden) {
        StringBuffer iconTextBuf = new StringBuffer();
        iconTextBuf.append("\n");
        String iconPath;
        // An icon given as ToolbarIconNameImage is addressed by its icon name plus the
        // _ToolbarIcon suffix; any other object is used through toString, so a non-null icon
        // object is required.
        if (iconPathObject instanceof ToolbarIconNameImage) {
            iconPath = ((ToolbarIconNameImage) iconPathObject).getIconName() + "_ToolbarIcon";
        } else {
            iconPath = iconPathObject.toString();
        }
        // The script declares a variable named method plus Button and sets its handler to the
        // identifier method plus TBFunction. For method nextPage this writes nextPageButton with
        // handler nextPageTBFunction, so two calls with the same method name assign the same
        // variable.
        iconTextBuf.append(method).append("Button = new Ext.Toolbar.Button({");
        if (reportWebAttr.isTextVisible()) {
            iconTextBuf.append("text:'");
            iconTextBuf.append(textString);
            iconTextBuf.append("',");
        }
        // Text and icon are independent: with only text visible the button gets a label and no
        // tooltip, while with the icon visible the text becomes the tooltip. The disabled flag is
        // also passed to WebUtils.createResourceURL when the icon URL is built.
        if (reportWebAttr.isIconVisible()) {
            iconTextBuf.append("icon:'");
            iconTextBuf.append(WebUtils.createResourceURL(httpURL, iconPath, disabled));
            iconTextBuf.append("',");
            iconTextBuf.append("tooltip:'");
            iconTextBuf.append(textString);
            iconTextBuf.append("',");
        }
        iconTextBuf.append("cls:'x-btn-text-icon',");
        iconTextBuf.append("handler:");
        iconTextBuf.append(method);
        iconTextBuf.append("TBFunction});");
        iconTextBuf.append("\n");
        iconTextBuf.append("pageToolbar.addButton(").append(method).append("Button);");
        // disable() and hide() are written after addButton, so the button is first added to
        // pageToolbar and then changed.
        if (disabled) {
            iconTextBuf.append("\n");
            iconTextBuf.append(method).append("Button.disable();");
        }
        
        if (hidden) {
            iconTextBuf.append("\n");
            iconTextBuf.append(method).append("Button.hide();");
        }
        
        iconTextBuf.append("\n");
        return iconTextBuf.toString();
    }

    /**
     * 把图标和文字变成这种格式 [<img ../><b>text</b>]
     * 
     * @param reportWebAttr
     *            Web属性
     * @param httpURL
     *            HTTP地址
     * @param iconPathObject
     *            图标路径或者 ToolbarIconNameImage
     * @param textString
     *            要显示的文字
     * @return 把图标和文字变成这种格式 [<img ../><b>text</b>]
     */
    public static String createToolbarIconTextString(ReportWebAttr reportWebAttr, String httpURL,
            Object iconPathObject, String textString) {
        StringBuffer iconTextBuf = new StringBuffer();
        // The icon is drawn when icon display is on or when text display is off, so at least one
        // of the two is always written; with both flags off the output is the icon alone.
        if (reportWebAttr.isIconVisible() || !reportWebAttr.isTextVisible()) {
            String iconPath;
            if (iconPathObject instanceof ToolbarIconNameImage) {
                iconPath = ((ToolbarIconNameImage) iconPathObject).getIconName() + "_ToolbarIcon";
            } else {
                iconPath = iconPathObject.toString();
            }
            iconTextBuf.append("<img src=\"").append(WebUtils.createResourceURL(httpURL, iconPath))
                    .append("\"").append(" align=\"top\" height=\"16\" width=\"16\" border=\"0\"")
                    .append(" alt=\"").append(textString).append("\">");
        }
        if (reportWebAttr.isTextVisible()) {
            iconTextBuf.append("<b>");
            iconTextBuf.append(textString);
            iconTextBuf.append("</b>");
        }
        return iconTextBuf.toString();
    }

    /**
     * 写页眉页脚
     * 
     * @param pageBuf
     *            页面字符缓冲区
     * @param reportHFPaintable
     *            要显示的页眉页脚对象
     * @param paintRectangle
     *            页眉页脚的位置大小
     * @param sessionIDInfor
     *            会话ID对象
     * @param sessionID
     *            会话ID
     * @param pageIndex
     *            页数
     * @param servletFullURL
     *            Servlet地址
     */
    private static void writeHF(StringBuffer pageBuf, ReportHFPaintable reportHFPaintable,
            Rectangle2D paintRectangle, SessionIDInfor sessionIDInfor, String sessionID,
            int pageIndex, String servletFullURL) {
        // The band becomes an absolute div sized to the truncated rectangle, and its only content
        // is a background image of the painted header or footer.
        pageBuf.append("<div style=\"");
        pageBuf.append("overflow:hidden;");
        pageBuf.append("position:absolute;");
        pageBuf.append("left:").append((int) paintRectangle.getX()).append("px;");
        pageBuf.append("top:").append((int) paintRectangle.getY()).append("px;");
        pageBuf.append("width:").append((int) paintRectangle.getWidth()).append("px;");
        pageBuf.append("height:").append((int) paintRectangle.getHeight()).append("px;");

        // The image is filled white before painting, so header and footer images are opaque even
        // though the type is ARGB. The paintable draws inside the image's own 0,0-based bounds,
        // not in page coordinates.
        BufferedImage bufferedImage = new BufferedImage((int) paintRectangle.getWidth(),
                (int) paintRectangle.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bufferedImage.createGraphics();
        Rectangle2D bounds = new Rectangle2D.Double(0, 0, paintRectangle.getWidth(), paintRectangle
                .getHeight());
        g2d.setPaint(Color.white);
        GraphHelper.fill(g2d, bounds); // 背景色
        reportHFPaintable.paint(g2d, bounds);
        bufferedImage.flush();
        g2d.dispose();
        // addReportPageImage returns the index under which the session keeps the image; the
        // op=image URL sends that index back together with sessionID and page number. This URL is
        // built from servletFullURL, whereas the content images use WebUtils.createHttpURL(req).
        int imageIndex = sessionIDInfor.addReportPageImage(bufferedImage);
        pageBuf.append("background-image:url(").append(servletFullURL).append("?op=image").append(
                "&sessionID=").append(sessionID).append("&pn=").append(pageIndex).append(
                "&imageIndex=").append(imageIndex).append("&format=png").append(");");
        pageBuf.append("\">");
        pageBuf.append("</div>");
    }

    /**
     * 写表格输出
     * 
     * @param reportPage
     *            页面
     * @param paintRectangle
     *            页面绘制位置
     * @param sessionIDInfor
     *            会话ID对象
     * @param req
     *            请求对象
     * @param sessionID
     *            会话ID
     * @param pageIndex
     *            页码
     * 
     * @return 写完成的字符串缓冲区
     */
    private static StringBuffer writeContent(ReportPage reportPage, Rectangle2D paintRectangle,
            SessionIDInfor sessionIDInfor, HttpServletRequest req, String sessionID, int pageIndex) {
        StringBuffer pageBuf = new StringBuffer();

        double contentWidth = 0;
        double contentHeight = 0;

        double[] columnWidthArray = reportPage.getColumnWidthArray();
        // getRowHeightArray can return null until row heights are ready, so the loop below polls
        // it every 300 ms and swallows interruption; this call therefore blocks until the array
        // appears.
        double[] rowHeightArray = reportPage.getRowHeightArray();
        // 等待行高数组准备好
        while (rowHeightArray == null) {
            try {
                Thread.sleep(300);
            } catch (Exception exp) {
                ;
            }
            rowHeightArray = reportPage.getRowHeightArray();
        }
        for (int i = 0; i < columnWidthArray.length; i++) {
            contentWidth += columnWidthArray[i];
        }
        for (int i = 0; i < rowHeightArray.length; i++) {
            contentHeight += rowHeightArray[i];
        }
        // Empty or zero-sized content is clamped to 1 pixel in that direction, so the centering
        // offsets and the background div always work with a positive size.
        if (contentWidth <= 0) {
            contentWidth = 1d;
        }
        if (contentHeight <= 0) {
            contentHeight = 1d;
        }

        double placeX = 0;
        double placeY = 0;
        // With horizontal centering the table is shifted by half the free width: a 560px paint
        // area and 400px of columns give placeX = 80. When the content is wider than the area,
        // placeX becomes negative and the table starts left of the margin. Vertical centering does
        // the same with heights.
        if (reportPage.isHorizontalCenterOnPage()) {
            placeX = (paintRectangle.getWidth() - contentWidth) / 2;
        }
        if (reportPage.isVerticalCenterOnPage()) {
            placeY = (paintRectangle.getHeight() - contentHeight) / 2;
        }

        // 浏览器类型
        int clientBrowser = WebUtils.getClientBrowser(req.getHeader("user-agent"));

        // writeTable fills this list with the page's floating elements as a side effect. They are
        // drawn only after the table, so their positioned divs come later in the markup and stack
        // above it.
        List floatPaintElementList = new ArrayList();

        // 背景
        if (sessionIDInfor.getReport().getReportSettings().getBackground() != null) {
            // The report-wide background covers only the content area, not the margins, at the
            // same offset as the table. It is written before the table so that it lies underneath.
            pageBuf.append("<div style=\"");
            pageBuf.append("overflow:hidden;");
            pageBuf.append("position:absolute;");
            pageBuf.append("left:").append((int) (placeX + paintRectangle.getX())).append("px;");
            pageBuf.append("top:").append((int) (placeY + paintRectangle.getY())).append("px;");
            pageBuf.append("width:").append((int) contentWidth).append("px;");
            pageBuf.append("height:").append((int) contentHeight).append("px;");

            pageBuf.append(createCSSBackground(sessionIDInfor.getReport().getReportSettings()
                    .getBackground(), (int) contentWidth, (int) contentHeight, clientBrowser,
                    sessionIDInfor, req, sessionID, pageIndex));
            pageBuf.append("\">");
            pageBuf.append("</div>");
        }
        // Report Table
        pageBuf.append(writeTable((int) (placeX + paintRectangle.getX()),
                (int) (placeY + paintRectangle.getY()), reportPage, sessionIDInfor, req, sessionID,
                pageIndex, clientBrowser, floatPaintElementList));

        int floatCount = floatPaintElementList.size();
        for (int i = 0; i < floatCount; i++) {
            PaintElement paintElement = (PaintElement) floatPaintElementList.get(i);
            if (paintElement instanceof FloatPaintElement) {
                FloatPaintElement floatPaintElement = (FloatPaintElement) paintElement;
                Rectangle2D floatPaintRect = floatPaintElement.getPaintRectangle();
                Object floatValue = floatPaintElement.getValue();
                Hyperlink hyperlink = floatPaintElement.getHyperlink();
                // A float with a hyperlink is wrapped in an anchor whose javascript: call passes
                // the URL, target frame and window features, each escaped by hrefArg; a missing
                // target or missing features become empty strings.
                if (hyperlink != null) {
                    String targetFrame = hyperlink.getTargetFrame();
                    if (targetFrame == null) {
                        targetFrame = "";
                    }
                    String features = hyperlink.getFeatures();
                    if (features == null) {
                        features = "";
                    }
                    // DOC HYPERLINK 用这个方法取出来进行转义
                    pageBuf.append("<a href=\"javascript:doHyperlink('");
                    pageBuf.append(hrefArg(hyperlink.createURL(req)));
                    pageBuf.append("','");
                    pageBuf.append(hrefArg(targetFrame));
                    pageBuf.append("','");
                    pageBuf.append(hrefArg(features));
                    pageBuf.append("');\" alt=''>");
                }

                pageBuf.append("<div style=\"");
                pageBuf.append("overflow:hidden;");
                pageBuf.append("position:absolute;");
                // Float coordinates are relative to the content area, so the same placement offset
                // and paint-rectangle origin as the table are added. Width and height get one
                // extra pixel, matching the image, which is also one pixel larger than the paint
                // rectangle.
                pageBuf.append("left:").append(
                        (int) (floatPaintRect.getX() + placeX + paintRectangle.getX())).append(
                        "px;");
                pageBuf.append("top:").append((int) (floatPaintRect.getY() + placeY + paintRectangle.getY()))
                        .append("px;");
                pageBuf.append("width:").append((int) (floatPaintRect.getWidth() + 1))
                        .append("px;");
                pageBuf.append("height:").append((int) (floatPaintRect.getHeight() + 1)).append(
                        "px;");
                pageBuf.append("\">");

                Rectangle2D clipRect2D = floatPaintElement.getClipRectangle();
                Rectangle2D paintRect2D = floatPaintElement.getPaintRectangle();

                BufferedImage bufferedImage = new BufferedImage((int) paintRect2D.getWidth() + 1,
                        (int) paintRect2D.getHeight() + 1, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = bufferedImage.createGraphics();
                Rectangle2D bounds = new Rectangle2D.Double(0, 0, paintRect2D.getWidth(),
                        paintRect2D.getHeight());
                // Only image values get a white underlay; other floats, such as charts, keep
                // transparent pixels wherever they do not draw.
                if (floatValue instanceof Image) {
                    g2d.setPaint(Color.white);
                    GraphHelper.fill(g2d, bounds); // 背景色
                }

                // The float paints in page-relative coordinates, so the translate moves its paint
                // origin to the image's 0,0, and the clip then limits drawing to the element's
                // clip rectangle.
                g2d.translate(-paintRect2D.getX(), -paintRect2D.getY());
                g2d.clip(clipRect2D);
                floatPaintElement.paint(g2d);
                bufferedImage.flush();
                g2d.dispose();
                int imageIndex = sessionIDInfor.addReportPageImage(bufferedImage);

                pageBuf.append("<img src=\"");
                pageBuf.append(WebUtils.createHttpURL(req)).append("?op=image").append(
                        "&sessionID=").append(sessionID).append("&pn=").append(pageIndex).append(
                        "&imageIndex=").append(imageIndex).append("&format=png");
                pageBuf.append("\"");
                // Charts with a hot hyperlink get a client-side image map named float_hotmap_ plus
                // the float's list index. Cell charts use the prefix cell_hotmap_, so map names
                // from the two sources cannot collide on one page.
                if (floatValue instanceof Chart
                        && ((Chart) floatValue).getChartDescriptor().getHotHyperlink() != null) {
                    StringBuffer hotMapNameBuf = new StringBuffer("float_hotmap_");
                    hotMapNameBuf.append(i);
                    pageBuf.append(" usemap=\"#");
                    pageBuf.append(hotMapNameBuf).append("\">");
                    pageBuf.append(writeHotMapOfHotHyperlink(req, (Chart) floatValue, hotMapNameBuf));
                } else {
                    pageBuf.append(">");
                }
                pageBuf.append("</div>");
                if (hyperlink != null) {
                    pageBuf.append("</a>");
                }
            }
        }
        return pageBuf;
    }

    /**
     * 写表格输出
     * 
     * @param left
     *            x轴方向的开始位置
     * @param top
     *            y轴方向的开始位置
     * @param reportPage
     *            报表页
     * @param sessionIDInfor
     *            会话ID对象
     * @param req
     *            请求
     * @param sessionID
     *            会话ID
     * @param pageIndex
     *            页码
     * @param clientBrowser
     *            浏览器
     * @param floatPaintElementList
     *            浮动元素列表
     * 
     * @return 生成表格的字符串
     */
    private static StringBuffer writeTable(int left, int top, ReportPage reportPage,
            SessionIDInfor sessionIDInfor, HttpServletRequest req, String sessionID, int pageIndex,
            int clientBrowser, List floatPaintElementList) {
        StringBuffer pageBuf = new StringBuffer();
        double[] columnWidthArray = reportPage.getColumnWidthArray();
        double[] rowHeightArray = reportPage.getRowHeightArray();

        // Report Table
        pageBuf.append("<table");
        // The table is absolutely placed at the offsets passed in and uses fixed layout, so the
        // colgroup widths decide the grid and cell content cannot widen it.
        pageBuf.append(" style=\"");
        pageBuf.append("left:").append(left).append("px;");
        pageBuf.append("top:").append(top).append("px;");
        pageBuf.append("TABLE-LAYOUT:fixed;OVERFLOW:hidden;BORDER-COLLAPSE:collapse;position:absolute;");
        pageBuf.append("\"");
        pageBuf.append(" width=").append(DoubleList.sumDoubleArray(columnWidthArray)).append("px");
        pageBuf.append(" cellSpacing=0 cellPadding=0>");
        pageBuf.append("<colgroup>");
        int lastColumn = columnWidthArray.length - 1;
        for (int i = 0; i <= lastColumn; i++) {
            pageBuf.append("<col style=\"width:").append(columnWidthArray[i]).append("px\">");
        }
        pageBuf.append("</colgroup>");
        pageBuf.append("<tbody>");

        // styleList is shared with writeCellPaintElement, which appends each new style. The
        // default style is put first, so it always becomes class s0, and the whole list is emitted
        // as a style block after the table.
        List styleList = new ArrayList();
        styleList.add(Style.DEFAULT_STYLE);

        int paintElementCount = reportPage.getPaintElementCount();
        List cellPaintElementList = new ArrayList();
        // Elements are split by kind: cell elements go to a local list for the grid, and floating
        // ones go to the caller's list; any other kind is ignored.
        for (int p = 0; p < paintElementCount; p++) {
            PaintElement paintElement = reportPage.getPaintElement(p);
            if (paintElement instanceof CellPaintElement) {
                cellPaintElementList.add(paintElement);
            } else if (paintElement instanceof FloatPaintElement) {
                floatPaintElementList.add(paintElement);
            }
        }

        // Cells are sorted by row and then by column, because the loop below writes the table
        // strictly left to right and top to bottom and opens a new tr only when the row index
        // grows.
        Collections.sort(cellPaintElementList, new CellPaintElementComparator());
        int lastRow = rowHeightArray.length - 1;

        // 记录每个格子是否已输出
        byte[][] planar = new byte[lastRow + 1][];
        // planar marks each grid slot as taken (1) once it has a td or is covered by a span, and
        // free (0) otherwise. fillBlankTD writes a td only for a free slot, which keeps slots
        // under a rowSpan or colSpan from getting an extra td.
        for (int i = 0; i < planar.length; i++) {
            byte[] linear = new byte[lastColumn + 1];
            for (int j = 0; j < linear.length; j++) {
                linear[j] = 0;
            }
            planar[i] = linear;
        }

        int count = cellPaintElementList.size();
        int lastRowPainted = -1;
        // Example on a 3-row, 2-column grid with A at (0,0) rowSpan 2, B at (0,1) and C at (1,1):
        // A opens row 0 and marks (0,0) and (1,0), and B is written beside it. C closes row 0,
        // which has no free slot left, opens row 1 and writes no td at (1,0) because A covers it.
        // As the last entry, C then closes row 1 and adds a blank tr for row 2.
        for (int i = 0; i < count; i++) {
            CellPaintElement ce = (CellPaintElement) cellPaintElementList.get(i);
            int ceRowIndex = ce.getRow();
            int ceColumnIndex = ce.getColumn();
            int ceRowSpan = ce.getRowSpan();
            int ceColumnSpan = ce.getColumnSpan();

            // A cell whose start is negative, or whose span would pass the last row or column, is
            // logged and skipped, so fillContentTD never indexes outside planar.
            if (ceRowIndex < 0 || ceRowIndex + ceRowSpan - 1 >= lastRow + 1 || ceColumnIndex < 0
                    || ceColumnIndex + ceColumnSpan - 1 >= lastColumn + 1) {
                FRCoreContext.log(ce + " out of Range!");
                continue;
            }

            // When a cell starts a new row, the open row is finished and any rows in between are
            // written empty. On the first cell there is no open row, so rows 0 to ceRowIndex are
            // opened, and all but the last are filled and closed. Later cells fill the open row to
            // its end and close it, then treat rows lastRowPainted+1 to ceRowIndex the same way.
            // The last row opened stays open for this cell.
            if (lastRowPainted < ceRowIndex) {
                if (lastRowPainted == -1) { // 第一次进入
                    int delta = ceRowIndex - lastRowPainted;
                    for (int di = 0; di < delta; di++) {
                        double rowHeight = rowHeightArray[di];
                        pageBuf.append("<tr style=\"height:").append(rowHeight).append("px;\"");
                        if (di == delta - 1) { // 最后一次
                            pageBuf.append(" >");
                        } else {
                            pageBuf.append(" >");
                            fillBlankTD(pageBuf, planar, di, lastColumn);
                            pageBuf.append("</tr>");
                        }
                    }
                } else {
                    fillBlankTD(pageBuf, planar, lastRowPainted, lastColumn);
                    pageBuf.append("</tr>");

                    int delta = ceRowIndex - lastRowPainted;
                    for (int di = 1; di <= delta; di++) {
                        int r = lastRowPainted + di;
                        double rowHeight = rowHeightArray[r];
                        pageBuf.append("<tr style=\"height:").append(rowHeight).append("px;\"");
                        if (di == delta) { // 最后一次
                            pageBuf.append(" >");
                        } else {
                            pageBuf.append(" >");
                            fillBlankTD(pageBuf, planar, r, lastColumn);
                            pageBuf.append("</tr>");
                        }
                    }
                }

                lastRowPainted = ceRowIndex;
            }
            // 把行内的空td填上
            fillBlankTD(pageBuf, planar, ceRowIndex, ceColumnIndex - 1);
            // Free slots left of the cell were written just before, from column 0 to ceColumnIndex
            // - 1. The cell's whole span is then marked as taken before its td is written, so
            // later rows under a rowSpan skip those columns.
            fillContentTD(planar, ceRowIndex, ceColumnIndex, ceRowSpan, ceColumnSpan);
            // 输出内容
            pageBuf.append(writeCellPaintElement(ce, sessionIDInfor, req, sessionID, pageIndex,
                    clientBrowser, i, styleList));

            // The final sorted entry finishes the table: its row is filled and closed, rows still
            // covered by its own rowSpan become empty tr elements, and delta rows after its span
            // close the grid. With 5 rows and a last cell at row 2 with rowSpan 1, delta = 5 - 2 -
            // 1 = 2, which writes rows 3 and 4. If no cell is in range, none of this runs and
            // tbody stays empty.
            if (i == count - 1) {
                // 把本行剩余的空白td填上，并补齐剩下的行
                fillBlankTD(pageBuf, planar, ceRowIndex, lastColumn);
                pageBuf.append("</tr>");
                int rowSpan = ce.getRowSpan();
                for (int ri = 1; ri < rowSpan; ri++) {
                    fillBlankTR(pageBuf, rowHeightArray[ri + ceRowIndex]);
                }
                int delta = (lastRow + 1) - ce.getRow() - ce.getRowSpan();
                for (int ri = delta; ri > 0; ri--) {
                    fillBlankTR(pageBuf, rowHeightArray[lastRow + 1 - ri]);
                }
            }
        }
        pageBuf.append("</tbody>");
        pageBuf.append("</table>");
        // The style block is built only now, after every cell has added its style to styleList.
        pageBuf.append(writeStyleList(styleList, clientBrowser));
        return pageBuf;
    }

    /**
     * 写paintElement的内容
     * 
     * @param cellPaintElement
     *            一个具体内容元素
     * @param sessionIDInfor
     *            会话ID对象
     * @param req
     *            请求
     * @param sessionID
     *            会话ID
     * @param pageIndex
     *            页码
     * @param clientBrowser
     *            浏览器
     * @param cellPaintElementIndex
     *            元素序号
     * @param styleList
     *            样式列表
     * 
     * @return 写内容后的字符串缓冲区
     */
    private static StringBuffer writeCellPaintElement(CellPaintElement cellPaintElement,
            SessionIDInfor sessionIDInfor, HttpServletRequest req, String sessionID, int pageIndex,
            int clientBrowser, int cellPaintElementIndex, List styleList) {
        StringBuffer elementBuf = new StringBuffer();
        elementBuf.append("<td");
        if (cellPaintElement.getColumnSpan() > 1) {
            elementBuf.append(" colSpan=").append(cellPaintElement.getColumnSpan());
        }
        if (cellPaintElement.getRowSpan() > 1) {
            elementBuf.append(" rowSpan=").append(cellPaintElement.getRowSpan());
        }
        // A null style falls back to the default. indexOf finds an existing entry by equals, so
        // cells with equal styles share one class, while a new style is appended and takes the
        // next number; with [default, S1], a cell with a new S2 gets class s2.
        Style style = cellPaintElement.getStyle();
        if (style == null) {
            style = Style.DEFAULT_STYLE;
        }
        int styleIndex = styleList.indexOf(style);
        if (styleIndex < 0) {
            styleList.add(style);
            styleIndex = styleList.size() - 1;
        }

        // For browser code 0 the td carries both fg and the style class, and alignment, font and
        // indent go into the class rule written by writeStyleList. Other browsers get those
        // properties inline on an inner td, written further down.
        if (clientBrowser == 0) {
            elementBuf.append(" class='fg s").append(styleIndex).append("'");
        } else {
            elementBuf.append(" class='s").append(styleIndex).append("'");
        }
        Background bg = style.getBackground();
        // Colour backgrounds are already part of the class rule, so only other background types
        // are painted here, to an image at the clip size placed inline on this td.
        if (bg != null && !(bg instanceof ColorBackground)) {
            elementBuf.append(" style=\"").append(createCSSBackground(bg, (int) cellPaintElement.getClipRectangle()
                    .getWidth(), (int) cellPaintElement.getClipRectangle().getHeight(),
                    clientBrowser, sessionIDInfor, req, sessionID, pageIndex)).append("\"");
        }
        // The tooltip goes into a title attribute with a line-break entity on each side; the text
        // itself is attribute-encoded.
        if (cellPaintElement.getTooltipText() != null) {
            elementBuf.append(" title='&#10;");
            elementBuf.append(encodeAttribute(cellPaintElement.getTooltipText()));
            elementBuf.append("&#10;'");
        }
        elementBuf.append(">");

        // 需要外部层次更多的div
        if (clientBrowser != 0) {
            // Other browsers get a clipping div of the clip height wrapping a one-cell, full-size
            // table, so that alignment and font apply on the inner td. A zero clip height hides
            // the div with display:none instead.
            double height = cellPaintElement.getClipRectangle().getHeight();
            elementBuf.append("<div class=\"fg\" style=\"").append(
                    height != 0 ? "height:" + height + "px;" : "display:none;");
            elementBuf.append("\">");

            elementBuf.append("<table");
            elementBuf.append(" style=\"table-layout:fixed;\"");
            elementBuf.append(" width=\"100%\"");
            elementBuf.append(" height=\"100%\"");
            elementBuf.append(" cellpadding=\"0\" cellspacing=\"0\" border=\"0\"");
            elementBuf.append(">");
            elementBuf.append("<tr><td");
            elementBuf.append(" style=\"");
            elementBuf.append(writeAlign(style));
            elementBuf.append(IOHelper.createCSSFont(style.getFRFont()));
            elementBuf.append(writeIndent(style));
            elementBuf.append("\">"); // 开始对齐
        }
        Object value = cellPaintElement.getValue();

        // ObjectArray values are turned into their string form first so they take the text path
        // below.
        if (value instanceof ObjectArray) {
            value = value.toString();
        }

        // Text-like values and form objects are written as markup; any other non-null value, such
        // as a chart or an image, is rasterised by writeImageValue; a null value leaves the cell
        // empty.
        if (value instanceof String || value instanceof Number || value instanceof Date
                || value instanceof Formula || value instanceof FormObject) {
            elementBuf.append(writeStringValue(cellPaintElement, style, req));
        } else if (value != null) {
            elementBuf.append(writeImageValue(cellPaintElement, req, sessionIDInfor, sessionID,
                    pageIndex, cellPaintElementIndex));
        }
        if (clientBrowser != 0) {
            elementBuf.append("</td></tr></table></div>");
        }
        elementBuf.append("</td>");
        return elementBuf;
    }

    /**
     * 写字符串
     * 
     * @param cellPaintElement
     *            一个单元格元素
     * @param style
     *            风格
     * @param req
     *            请求对象
     * 
     * @return 输出文字内容后产生的脚本
     */
    private static StringBuffer writeStringValue(CellPaintElement cellPaintElement, Style style,
            HttpServletRequest req) {
        StringBuffer elementBuf = new StringBuffer();
        // The hyperlink wrapper is the same as for floats and images; it opens here and is closed
        // at the end of the method around whatever content was written.
        Hyperlink hyperlink = cellPaintElement.getHyperlink();
        if (hyperlink != null) {
            String targetFrame = hyperlink.getTargetFrame();
            if (targetFrame == null) {
                targetFrame = "";
            }
            String features = hyperlink.getFeatures();
            if (features == null) {
                features = "";
            }
            // DOC HYPERLINK 用这个方法取出来进行转义
            elementBuf.append("<a href=\"javascript:doHyperlink('");
            elementBuf.append(hrefArg(hyperlink.createURL(req)));
            elementBuf.append("','");
            elementBuf.append(hrefArg(targetFrame));
            elementBuf.append("','");
            elementBuf.append(hrefArg(features));
            elementBuf.append("');\" alt=''>");
        }

        Object value = cellPaintElement.getValue();
        // Plain values are formatted with the style's format by PaintUtil.valueToText and then
        // passed to htmlEncode, which escapes markup characters and turns line breaks and
        // whitespace runs into HTML.
        if (!(value instanceof FormObject)) {
            String myValue = PaintUtil.valueToText(value, style.getFormat());
            myValue = htmlEncode(myValue);
            elementBuf.append(myValue);
        } else if (value instanceof ButtonFormObject) {
            // Buttons are sized to the clip rectangle less 2px in width and 1px in height. Type 0
            // writes button, 1 writes submit and any other value writes reset; only type 0 gets a
            // value label.
            ButtonFormObject buttonFormObject = (ButtonFormObject) value;
            elementBuf.append("<input");
            elementBuf.append(" style=\"");
            elementBuf.append("width:").append(
                    (int) cellPaintElement.getClipRectangle().getWidth() - 2).append("px;");
            elementBuf.append("height:").append(
                    (int) cellPaintElement.getClipRectangle().getHeight() - 1).append("px;");
            elementBuf.append("\"");
            elementBuf.append(" name=\"");
            elementBuf.append(encodeAttribute(buttonFormObject.getName()));
            elementBuf.append("\"");
            elementBuf.append("type=\"");
            if (buttonFormObject.getType() == 0) {
                elementBuf.append("button");
            } else if (buttonFormObject.getType() == 1) {
                elementBuf.append("submit");
            } else {
                elementBuf.append("reset");
            }
            elementBuf.append("\"");
            if (buttonFormObject.getType() == 0) {
                elementBuf.append(" value=\"");
                elementBuf.append(encodeAttribute(buttonFormObject.getLabel()));
                elementBuf.append("\"");
            }
            elementBuf.append(" />");
        } else if (value instanceof TextFormObject) {
            // Text inputs are sized less 2px in width and 3px in height; type 1 writes a password
            // field and any other value a text field, prefilled with the encoded text. A
            // FormObject that is neither a button nor text writes nothing except the link wrapper.
            TextFormObject textFormObject = (TextFormObject) value;
            elementBuf.append("<input");
            elementBuf.append(" style=\"");
            elementBuf.append("width:").append(
                    (int) cellPaintElement.getClipRectangle().getWidth() - 2).append("px;");
            elementBuf.append("height:").append(
                    (int) cellPaintElement.getClipRectangle().getHeight() - 3).append("px;");
            elementBuf.append("\"");
            elementBuf.append(" name=\"");
            elementBuf.append(encodeAttribute(textFormObject.getName()));
            elementBuf.append("\"");
            elementBuf.append("type=\"");
            if (textFormObject.getType() == 1) {
                elementBuf.append("password");
            } else {
                elementBuf.append("text");
            }
            elementBuf.append("\"");
            elementBuf.append(" value=\"");
            elementBuf.append(encodeAttribute(textFormObject.getText()));
            elementBuf.append("\"");
            elementBuf.append(" />");
        }
        if (hyperlink != null) {
            elementBuf.append("</a>");
        }
        return elementBuf;
    }

    /**
     * 写表格中的图片内容
     * 
     * @param cellPaintElement
     *            表格元素
     * @param req
     *            请求对象
     * @param sessionIDInfor
     *            会话ID对象
     * @param sessionID
     *            会话ID
     * @param pageIndex
     *            页码
     * @param cellPaintElementIndex
     *            元素序号
     * 
     * @return 输出表格内内容后的字符串缓冲
     */
    public static StringBuffer writeImageValue(CellPaintElement cellPaintElement,
            HttpServletRequest req, SessionIDInfor sessionIDInfor, String sessionID, int pageIndex,
            int cellPaintElementIndex) {
        StringBuffer elementBuf = new StringBuffer();

        Hyperlink hyperlink = cellPaintElement.getHyperlink();
        if (hyperlink != null) {
            String targetFrame = hyperlink.getTargetFrame();
            if (targetFrame == null) {
                targetFrame = "";
            }
            String features = hyperlink.getFeatures();
            if (features == null) {
                features = "";
            }
            // DOC HYPERLINK 用这个方法取出来进行转义
            elementBuf.append("<a href=\"javascript:doHyperlink('");
            elementBuf.append(hrefArg(hyperlink.createURL(req)));
            elementBuf.append("','");
            elementBuf.append(hrefArg(targetFrame));
            elementBuf.append("','");
            elementBuf.append(hrefArg(features));
            elementBuf.append("');\" alt=''>");
        }

        Rectangle2D clipRectangle = cellPaintElement.getClipRectangle();
        // Nothing is rendered when the truncated clip is under one pixel in either direction, but
        // the hyperlink anchor is still written around the empty content.
        if ((int) clipRectangle.getWidth() > 0 && (int) clipRectangle.getHeight() > 0) {
            // The image is clip-sized and filled white. The translate removes the paint
            // rectangle's offset floored at 0, so a paint area starting at a negative x or y is
            // not shifted further right or down.
            BufferedImage bufferedImage = new BufferedImage((int) clipRectangle.getWidth(),
                    (int) clipRectangle.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g2d = bufferedImage.createGraphics();
            g2d.setPaint(Color.white);
            Rectangle2D paintBounds = new Rectangle2D.Double(0, 0, clipRectangle.getWidth(),
                    clipRectangle.getHeight());
            GraphHelper.fill(g2d, paintBounds); // 背景色

            Rectangle2D cellPaintRect = cellPaintElement.getPaintRectangle();
            g2d.translate(-Math.max(0, cellPaintRect.getX()), -Math.max(0, cellPaintRect.getY()));

            // paintContent receives the paint rectangle grown by 1px on every side, so it is 2px
            // wider and taller, and the clip 2px wider and taller, while the image itself stays
            // clip-sized.
            cellPaintElement.paintContent(g2d, new Rectangle2D.Double(cellPaintRect.getX() - 1,
                    cellPaintRect.getY() - 1, cellPaintRect.getWidth() + 2,
                    cellPaintRect.getHeight() + 2), new Rectangle2D.Double(clipRectangle.getX(),
                    clipRectangle.getY(), clipRectangle.getWidth() + 2,
                    clipRectangle.getHeight() + 2));

            bufferedImage.flush();
            g2d.dispose();
            int imageIndex = sessionIDInfor.addReportPageImage(bufferedImage);

            elementBuf.append("<img src=\"");
            elementBuf.append(WebUtils.createHttpURL(req)).append("?op=image").append("&sessionID=")
                    .append(sessionID).append("&pn=").append(pageIndex).append("&imageIndex=")
                    .append(imageIndex).append("&format=png");
            elementBuf.append("\"");
            Object value = cellPaintElement.getValue();
            // Cell charts with a hot hyperlink get an image map named cell_hotmap_ plus the cell's
            // index in the sorted cell list, for example cell_hotmap_7 for the eighth cell.
            if (value instanceof Chart
                    && ((Chart) value).getChartDescriptor().getHotHyperlink() != null) {
                StringBuffer hotMapNameBuf = new StringBuffer("cell_hotmap_");
                hotMapNameBuf.append(cellPaintElementIndex);
                elementBuf.append(" usemap=\"#");
                elementBuf.append(hotMapNameBuf).append("\">");
                elementBuf.append(writeHotMapOfHotHyperlink(req, (Chart) value, hotMapNameBuf));
            } else {
                elementBuf.append(">");
            }
        }
        if (hyperlink != null) {
            elementBuf.append("</a>");
        }
        return elementBuf;
    }

    /**
     * Builds one HTML map for a chart. For each shape key in the chart's shape map, the hot
     * hyperlink is cloned and its placeholder parameters are filled with that key's series and x
     * label. One area is then written per coordinate array stored for the key. When the chart has
     * no hot hyperlink, the buffer is returned empty.
     */
    private static StringBuffer writeHotMapOfHotHyperlink(HttpServletRequest req, Chart chart,
            StringBuffer hotmapNameBuf) {
        StringBuffer pageBuf = new StringBuffer();
        Map shapeMap = chart.getChartDescriptor().getShapeMap();
        Hyperlink sourceHotHyperlink = chart.getChartDescriptor().getHotHyperlink();

        if (sourceHotHyperlink != null) {
            pageBuf.append("<map name=\"").append(hotmapNameBuf).append("\">");
            Iterator keyIterator = shapeMap.keySet().iterator();
            int index = 0;
            while (keyIterator.hasNext()) {
                ShapeKey shapeKey = (ShapeKey) keyIterator.next();
                List valueList = (List) shapeMap.get(shapeKey);

                Hyperlink hotHyperlink;
                // If cloning is not supported, the loop stops and the map is closed with the areas
                // written so far.
                try {
                    hotHyperlink = (Hyperlink) sourceHotHyperlink.clone();
                } catch (CloneNotSupportedException ce) {
                    break;
                }
                // A parameter whose value text equals the-First-List receives the key's series,
                // and one equal to the-Second-List receives its x label; reportlet and web
                // hyperlinks are handled the same way. Each parameter value must be non-null,
                // since toString is called on it.
                if (hotHyperlink instanceof ReportletHyperlink) {
                    Parameter[] parameters = ((ReportletHyperlink) hotHyperlink).getParameters();
                    for (int m = 0; m < parameters.length; m++) {
                        Parameter tmpparameter = parameters[m];
                        String strParameter = tmpparameter.getValue().toString();
                        if (strParameter.equals("the-First-List")) {
                            tmpparameter.setValue(shapeKey.getSeries());
                        }
                        if (strParameter.equals("the-Second-List")) {
                            tmpparameter.setValue(shapeKey.getXLabel());
                        }
                    }
                }
                if (hotHyperlink instanceof WebHyperlink) {
                    Parameter[] parameters = ((WebHyperlink) hotHyperlink).getParameters();
                    for (int m = 0; m < parameters.length; m++) {
                        Parameter tmpparameter = parameters[m];
                        String strParameter = tmpparameter.getValue().toString();
                        if (strParameter.equals("the-First-List")) {
                            tmpparameter.setValue(shapeKey.getSeries());
                        }
                        if (strParameter.equals("the-Second-List")) {
                            tmpparameter.setValue(shapeKey.getXLabel());
                        }
                    }
                }

                String strHyperlink = hotHyperlink.createURL(req);
                String target = hotHyperlink.getTargetFrame();
                String altString = shapeKey.toString();
                // The first number of each array is a shape code: 1 gives rect and 2 or 3 give
                // poly, while any other code keeps the previous array's shape, starting from
                // circle. The remaining numbers are coordinates, so {1, 10, 20, 30, 40} writes
                // shape rect with coords 10.0,20.0,30.0,40.0.
                String shape = "circle";
                for (int j = 0; j < valueList.size(); j++) {
                    double value[] = (double[]) valueList.get(j);

                    if (value.length > 0) {
                        int type = (int) value[0];

                        switch (type) {
                        case 1:
                            shape = "rect";
                            break;
                        case 2:
                            shape = "poly";
                            break;
                        case 3:
                            shape = "poly";
                            break;
                        }
                    }
                    // Area ids count up across the whole map, not per key. alt, href and target
                    // are attribute-encoded, so a null target is written as the text null by
                    // encodeAttribute.
                    pageBuf.append("<area id='");
                    pageBuf.append(index);
                    pageBuf.append("' shape='");
                    pageBuf.append(shape);
                    pageBuf.append("' coords='");
                    for (int k = 1; k < value.length; k++) {
                        pageBuf.append(value[k]);
                        if (k != value.length - 1) {
                            pageBuf.append(",");
                        }
                    }
                    pageBuf.append("' alt='");
                    pageBuf.append(encodeAttribute(altString));
                    pageBuf.append("' href='");
                    pageBuf.append(encodeAttribute(strHyperlink));
                    pageBuf.append("' target='");
                    pageBuf.append(encodeAttribute(target));
                    pageBuf.append("'/>");

                    index++;
                }
            }
            pageBuf.append("</map>");
            return pageBuf;
        }

        return pageBuf;
    }

    /**
     * 写Style列表
     * 
     * @param styleList
     *            风格列表
     * @param clientBrowser
     *            浏览器类型
     * @return 写完Style后产生的 字符串
     */
    private static StringBuffer writeStyleList(List styleList, int clientBrowser) {
        StringBuffer styleBuf = new StringBuffer();
        styleBuf.append("<style type='text/css'>");
        // Each rule is a class named s plus the style's list index, matching the class numbers
        // handed out by writeCellPaintElement; fg only sets overflow:hidden.
        styleBuf.append(".fg {overflow:hidden;}");
        int slen = styleList.size();
        for (int i = 0; i < slen; i++) {
            Style style = (Style) styleList.get(i);
            styleBuf.append(".s").append(i).append(" {");
            // When all four sides report the same border and colour by ==, a single
            // createCSSBorder call with side code -1 replaces four. Otherwise each side gets its
            // own call, with codes 1, 4, 3 and 2 paired here with the top, right, bottom and left
            // getters. Empty results are dropped.
            if (style.getBorderTop() == style.getBorderBottom()
                    && style.getBorderTop() == style.getBorderLeft()
                    && style.getBorderTop() == style.getBorderRight()
                    && style.getBorderTopColor() == style.getBorderBottomColor()
                    && style.getBorderTopColor() == style.getBorderLeftColor()
                    && style.getBorderTopColor() == style.getBorderRightColor()) {
                String boderString = IOHelper.createCSSBorder(-1, style.getBorderTop(), style
                        .getBorderTopColor());
                if (boderString != null && boderString.length() > 0) {
                    styleBuf.append(boderString);
                }
            } else {
                String boderString = IOHelper.createCSSBorder(1, style
                        .getBorderTop(), style.getBorderTopColor());
                if (boderString != null && boderString.length() > 0) {
                    styleBuf.append(boderString);
                }
                boderString = IOHelper.createCSSBorder(4, style
                        .getBorderRight(), style.getBorderRightColor());
                if (boderString != null && boderString.length() > 0) {
                    styleBuf.append(boderString);
                }
                boderString = IOHelper.createCSSBorder(3, style
                        .getBorderBottom(), style.getBorderBottomColor());
                if (boderString != null && boderString.length() > 0) {
                    styleBuf.append(boderString);
                }
                boderString = IOHelper.createCSSBorder(2, style.getBorderLeft(),
                        style.getBorderLeftColor());
                if (boderString != null && boderString.length() > 0) {
                    styleBuf.append(boderString);
                }
            }
            // Colour backgrounds live in the class rule; other background types are painted per
            // cell and written inline.
            if (style.getBackground() instanceof ColorBackground) {
                styleBuf.append(createCSSColorBg((ColorBackground) style.getBackground()));
            }
            // Text style 0 lets text wrap inside the cell, breaking long words; any other value
            // keeps the text on one line.
            if (style.getTextStyle() == 0) {
                styleBuf.append("word-wrap:break-word;");
            } else {
                styleBuf.append("white-space:nowrap;");
            }
            // Only for browser code 0 do alignment, font and indent go into the class; other
            // browsers get them inline from writeCellPaintElement, so each path writes these
            // properties once.
            if (clientBrowser == 0) {
                styleBuf.append(writeAlign(style));
                styleBuf.append(IOHelper.createCSSFont(style.getFRFont()));
                styleBuf.append(writeIndent(style));
            }
            styleBuf.append("}");
        }
        styleBuf.append("</style>");
        return styleBuf;
    }

    /**
     * 写对齐部分
     * 
     * @param style
     *            风格
     * 
     * @return 生成的字符串缓冲区
     */
    private static StringBuffer writeAlign(Style style) {
        StringBuffer alignBuf = new StringBuffer();
        // Horizontal codes 2, 0 and 4 map to left, center and right, and vertical codes 1, 0 and 3
        // map to top, middle and bottom; any other code writes nothing for that axis and leaves
        // the browser default.
        int horizontalAlignment = style.getHorizontalAlignment();
        if (horizontalAlignment == 2) {
            alignBuf.append("text-align:left;");
        } else if (horizontalAlignment == 0) {
            alignBuf.append("text-align:center;");
        } else if (horizontalAlignment == 4) {
            alignBuf.append("text-align:right;");
        }
        int verticalAlignment = style.getVerticalAlignment();
        if (verticalAlignment == 1) {
            alignBuf.append("vertical-align:top;");
        } else if (verticalAlignment == 0) {
            alignBuf.append("vertical-align:middle;");
        } else if (verticalAlignment == 3) {
            alignBuf.append("vertical-align:bottom;");
        }
        return alignBuf;
    }

    /**
     * 写缩进
     * 
     * @param style
     *            风格
     * @return 生成的字符串缓冲
     */
    private static StringBuffer writeIndent(Style style) {
        StringBuffer indentBuf = new StringBuffer();
        // Only positive indents are written, as padding in pixels; zero or negative values add
        // nothing.
        if (style.getLeftIndent() > 0) {
            indentBuf.append("padding-left:").append(style.getLeftIndent()).append("px;");
        }
        if (style.getRightIndent() > 0) {
            indentBuf.append("padding-right:").append(style.getRightIndent()).append("px;");
        }
        return indentBuf;
    }

    /**
     * 生成背景
     * 
     * @param background
     *            背景对象
     * @param width
     *            宽度
     * @param height
     *            高度
     * @param clientBrowser
     *            浏览器
     * @param sessionIDInfor
     *            会话ID对象
     * @param req
     *            请求对象
     * @param sessionID
     *            会话ID
     * @param pageIndex
     *            页码
     * 
     * @return 生成的背景字符串
     */
    private static String createCSSBackground(Background background, int width, int height,
            int clientBrowser, SessionIDInfor sessionIDInfor, HttpServletRequest req,
            String sessionID, int pageIndex) {
        // Returns an empty string for no background or a non-positive size, and a plain
        // background-color for colour backgrounds. Any other kind is painted into an image of
        // exactly width by height, registered with the session, and returned as the CSS that
        // references its op=image URL.
        if (background == null) {
            return "";
        }
        if (background instanceof ColorBackground) {
            return createCSSColorBg((ColorBackground) background);
        }
        if (width <= 0 || height <= 0) {
            return "";
        }
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bufferedImage.createGraphics();
        background.paint(g2d, new Rectangle2D.Double(0, 0, width, height));
        bufferedImage.flush();
        g2d.dispose();
        int imageIndex = sessionIDInfor.addReportPageImage(bufferedImage);
        return createCSSBackgroundURL(WebUtils.createHttpURL(req) + "?op=image" + "&sessionID="
                + sessionID + "&pn=" + pageIndex + "&imageIndex=" + imageIndex + "&format=png",
                clientBrowser);
    }

    /**
     * 生成对应的ColorBackground对应的字符串
     * 
     * @param colorBackground
     *            背景对象
     * @return 生成的颜色字符串
     */
    private static String createCSSColorBg(ColorBackground colorBackground) {
        if (colorBackground == null) {
            return "";
        }
        return "background-color:" + Utils.javaColorToCSSColor(colorBackground.getColor()) + ";";
    }

    /**
     * 生成背景的 URL 字符串
     * 
     * @param url
     *            地址
     * @param clientBrowser
     *            客户端浏览器类型
     * @return 生成背景的 URL 字符串
     */
    private static String createCSSBackgroundURL(String url, int clientBrowser) {
        // Browser code 0 gets the AlphaImageLoader filter, the IE mechanism for showing a PNG with
        // alpha; other browsers get background-image.
        if (clientBrowser == 0) {
            return "filter:progid:DXImageTransform.Microsoft.AlphaImageLoader(src='" + url + "')";
        }
        return "background-image:url(" + url + ");";
    }

    /** Encodes a value as a JS string argument inside a javascript: href attribute. */
    static String hrefArg(String value) {
        // Encodes a value for use inside href="javascript:...('value')" in three layers.
        // Utils.javascriptEncode escapes it for the script string. Each % is doubled to %25
        // because a javascript: URL is percent-decoded before it runs. xmlAttrEncode then escapes
        // the result for the attribute.
        return BaseXMLUtils.xmlAttrEncode(Utils.javascriptEncode(value).replace("%", "%25"));
    }

    /**
     * 对要写入 HTML 中的字符串进行 Html 编码
     * @param rawValue 要进行编码的字符串
     * @return 进行编码后的字符串
     */
    public static String htmlEncode(String rawValue) {
        // null becomes an empty string. &, <, > and the double quote are escaped, but the single
        // quote is not. CR LF, a lone CR and a lone LF each become one <br>, so a\r\nb gives
        // a<br>b. Whitespace runs are reworked afterwards by replaceBlankToHtmlBlank, when the
        // line breaks are already gone.
        if (rawValue == null)
            return "";
        StringBuffer sb = new StringBuffer();
        char[] chars = rawValue.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];

            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '\"':
                sb.append("&quot;");
                break;
            case '\r':
                if (i + 1 < chars.length && chars[i + 1] == '\n') i++;
                sb.append("<br>");
                break;
            case '\n':
                sb.append("<br>");
                break;
            default:
                sb.append(c);
                break;
            }
        }
        String str = replaceBlankToHtmlBlank(sb.toString());
        return Utils.replaceAllString(str, "\\n", "<br>");
    }

    /**
     * 对要写入 HTML 属性值中的内容进行编码
     * @param rawValue 属性值
     * @return 编码后的字符串
     */
    private static String encodeAttribute(Object rawValue) {
        // Uses String.valueOf, so null is written as the text null. Unlike htmlEncode it also
        // escapes single quotes, as several attributes here are single-quoted, and it leaves line
        // breaks as they are.
        String str = String.valueOf(rawValue);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '\"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
                break;
            }
        }
        return sb.toString();
    }

    /**
     * 将字符串中的连续空白变成一个空格加上 &nbsp; 与空格交错的序列
     * @param str 源字符串
     * @return 空白替换后的字符串
     */
    private static String replaceBlankToHtmlBlank(String str){
        // Splits the text on whitespace runs while remembering each run, then rejoins the pieces:
        // one space, an &nbsp; for each pi with pi*2 below the run length, and a final space once
        // (pi+1)*2 reaches it. Runs of 1 or 2 become a single space, 3 or 4 become ' &nbsp; ', and
        // 5 becomes ' &nbsp;&nbsp; '. String.split drops trailing empty pieces, so whitespace at
        // the end of the text is removed.
        Matcher matcher = Pattern.compile("\\s+").matcher(str);
        List spliters = new ArrayList();
        while(matcher.find()){
            spliters.add(matcher.group());
        }
        String[] strs = str.split("\\s+");
        StringBuffer sb = new StringBuffer();
        int size = strs.length;
        for (int si = 0; si < size; si++) {
            sb.append(strs[si]);
            if (si < size - 1) {
                String spliter = (String) spliters.remove(0);
                sb.append(" ");
                int psize = spliter.length();
                for (int pi = 1; (pi * 2) < psize; pi++) {
                    sb.append("&nbsp;");
                    if (((pi + 1) * 2) >= psize) {
                        sb.append(" ");
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * 给未提供绘图信息的空闲单元格填充
     * 
     * @param sb
     *            字符串缓冲区
     * @param planar
     *            记录格子是否被占用的二维数组
     * @param row
     *            行数
     * @param column
     *            列数
     */
    private static void fillBlankTD(StringBuffer sb, byte[][] planar, int row, int column) {
        // A negative row or column writes nothing, which is how a cell in column 0 asks for no
        // leading blanks (column - 1 = -1). Each free slot is marked as it is written, so calling
        // again for the same row and range emits nothing new.
        if (column < 0 || row < 0) {
            return;
        }
        for (int startColumn = 0; startColumn <= column; startColumn++) {
            if (planar[row][startColumn] == 0) {
                planar[row][startColumn] = 1;
                sb.append("<td></td>");
            }
        }
    }

    /**
     * 给单元格补齐
     * 
     * @param pageBuf
     *            字符串缓冲区
     * @param rowHeight
     *            行高
     */
    private static void fillBlankTR(StringBuffer pageBuf, double rowHeight) {
        // Writes an empty, self-closed row, used only after the last cell; a zero height also adds
        // display:none so the row takes no space.
        pageBuf.append("<tr style=\"height:").append(rowHeight).append("px;");
        if (rowHeight == 0d) { // 高度为0
            pageBuf.append("display:none;");
        }
        pageBuf.append("\" />");
    }

    /**
     * 给填了元素的填充
     * 
     * @param planar
     *            状态表
     * @param row
     * @param column
     * @param rowSpan
     * @param columnSpan
     */
    private static void fillContentTD(byte[][] planar, int row, int column, int rowSpan, int columnSpan) {
        // Marks rowSpan by columnSpan slots starting at row and column as taken; the caller must
        // already have checked that the span fits, as writeTable does before calling.
        for (int r = 0; r < rowSpan; r++) {
            for (int c = 0; c < columnSpan; c++) {
                planar[r + row][c + column] = 1;
            }
        }
    }

    /**
     * 类 CellPaintElementComparator 表示 单元格 比较
     */
    private static class CellPaintElementComparator implements Comparator {
        /**
         * Orders by row, then by column, by subtracting the indexes; any pair that is not two cell
         * elements compares as equal.
         */
        public int compare(Object obj1, Object obj2) {
            if (obj1 instanceof CellPaintElement && obj2 instanceof CellPaintElement) {
                CellPaintElement cpe1 = (CellPaintElement) obj1;
                CellPaintElement cpe2 = (CellPaintElement) obj2;
                if (cpe1.getRow() == cpe2.getRow()) {
                    return cpe1.getColumn() - cpe2.getColumn();
                } else {
                    return cpe1.getRow() - cpe2.getRow();
                }
            } else {
                return 0;
            }
        }
    }
}
