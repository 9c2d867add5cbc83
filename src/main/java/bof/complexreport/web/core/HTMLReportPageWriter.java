/*
 * Renders one report page as an HTML response for a web session. The constructor passes the page,
 * its index and the total page count to the HTMLWriter base, and keeps the servlet request and
 * response, the session ID and the session state. writePage fills a template map with the server
 * charset, the session ID, the reportlet path, a title, the toolbar entries and the rendered page
 * body. It then expands the bundled page.html template into the response writer.
 */
package bof.complexreport.web.core;

import bof.complexreport.base.FRContext;
import bof.complexreport.base.Inter;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.report.Report;
import bof.complexreport.report.ReportPage;
import bof.complexreport.report.ReportWebAttr;
import bof.complexreport.report.core.ReportUtils;
import bof.complexreport.report.io.core.HTMLWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 一页报表的写
 */
public class HTMLReportPageWriter extends HTMLWriter {
	private SessionIDInfor sessionIDInfor;
	private HttpServletRequest req;
	private HttpServletResponse res;
	private String sessionID;

	/**
	 * 构造函数
	 * 
	 * @param req
	 *            客户端支援的browser HTTP请求
	 * @param res
	 *            服务器端响应的browser HTTP响应
	 * @param reportPage
	 *            报表页面
	 * @param pn
	 *            当前页数
	 * @param sessionID
	 *            当前的sessionID
	 * @param totalPage
	 *            页数
	 * @param sessionIDInfor
	 *            sessionID信息
	 */
	public HTMLReportPageWriter(HttpServletRequest req, HttpServletResponse res,
			ReportPage reportPage, String sessionID, int pn, int totalPage,
			SessionIDInfor sessionIDInfor) {
		super(reportPage, pn, totalPage);
		this.setHttpServletRequest(req);
		this.setHttpServletResponse(res);
		this.sessionIDInfor = sessionIDInfor;
		this.sessionID = sessionID;
	}

	/**
	 * 设置HTTP请求
	 * 
	 * @param req
	 *            客户端支援的browser HTTP请求
	 * @return void
	 */
	public void setHttpServletRequest(HttpServletRequest req) {
		this.req = req;
	}

	/**
	 * 设置HTTP响应
	 * 
	 * @param res
	 *            服务器端响应浏览器的HTTP响应
	 * @return void
	 */
	public void setHttpServletResponse(HttpServletResponse res) {
		this.res = res;
	}

	/**
	 * 设置HTML页面报表的内容
	 * 
	 * @return void
	 */
	public void writePage() {
		// After this clear, addReportPageImage hands out indices from 0 again, so image indices
		// from an earlier render of this session no longer point at the same images.
		sessionIDInfor.clearReportPageImages(); // 把原有图片清除掉
        Map map = WebUtils.createTemplateMap(req);

        FRContext frContext = FRContext.getFRContext();
        map.put("charset", frContext.getServerConfigManager().getBasicManager().getServerCharset());

        map.put("sessionID", sessionID);
        map.put("reportlet", sessionIDInfor.getReportletPath());

		Report report = sessionIDInfor.getReport();
		ReportWebAttr reportWebAttr = report.getReportWebAttr();
		// The report's own web attributes are used only when they exist and are marked as
		// specifying a toolbar. Otherwise the server-wide attributes apply, and the title below
		// comes from them too.
		if (reportWebAttr == null || !reportWebAttr.isSpecifiedToolbar())
			reportWebAttr = frContext.getServerConfigManager().getReportWebAttr();
		
		// A null title falls back to the localized text for the "Reportlet" key.
		if (reportWebAttr.getTitle() != null )
			map.put("reportlet.title", reportWebAttr.getTitle());
		else 
			map.put("reportlet.title", Inter.getLocText("Reportlet"));
		
        String htmlURL = WebUtils.createHttpURL(req);
        HTMLWriterUtils.writePageToolBar(req, htmlURL, sessionIDInfor, getPageIndex(), req.getHeader("user-agent"),
				map);

		StringBuffer pageBuf = HTMLWriterUtils.writePage(getReportPage(),
				sessionIDInfor, req, sessionID, getPageIndex(), WebUtils.createHttpURL(req));

        map.put("report.content", pageBuf);
        // For example, if the servlet URL is U and the session ID is abc, this yields U +
        // "?op=closeSessionID&sessionID=abc".
        map.put("location", WebUtils.createHttpURL(req) + "?op=closeSessionID&sessionID=" + sessionID);

        try {
            // This uses the same server charset that was put into the map under "charset", so the
            // encoding the page declares matches the bytes written.
            PrintWriter writer = WebUtils.createPrintWriter(res,
                    frContext.getServerConfigManager().getBasicManager().getServerCharset());
            ReportUtils.dealWithTemplate("/bof/complexreport/web/core/page.html", writer, map);

            writer.flush();
            writer.close();
        } catch (IOException ioe) {
			// An IOException is only logged and not rethrown, so a response that was partly
			// written stays as it is.
			FRCoreContext.log(ioe);
		}
	}
}
