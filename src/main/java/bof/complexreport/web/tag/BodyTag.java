/*
 * Renders the body of a report into a JSP page for the report named by the tag's id attribute. The
 * id is resolved to a session id through the TagUtils report-id map, then to the SessionIDInfor
 * held in the FRCoreContext session map, and nothing is written if either lookup fails. The body
 * type in ReportInfor picks the output: an editor placeholder, the whole executed report with its
 * styles, or a single report page.
 */
package bof.complexreport.web.tag;

import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.report.Report;
import bof.complexreport.report.ReportPage;
import bof.complexreport.web.core.GridHTMLReportWriter;
import bof.complexreport.web.core.HTMLWriterUtils;
import bof.complexreport.web.core.IndexAndReportPage;
import bof.complexreport.web.core.SessionIDInfor;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class BodyTag extends SimpleTagSupport {
    private String id;

    public void setId(String reportId) {
        this.id = reportId;
    }

    public void doTag() {
        PageContext context = (PageContext) getJspContext();
        PrintWriter writer = new PrintWriter(context.getOut());

        // Looked up before the session checks but used only after them; when it is null the writer
        // is flushed with no output.
        ReportInfor reportInfo = TagUtils.getReportInfo(context, id);

        Map rsMap = TagUtils.getReportIdMap(context);
        String sessionID = (String) rsMap.get(id);
        if (sessionID == null) {
            return;
        }

        FRCoreContext frCoreContext = FRCoreContext.getFRCoreContext();
        Map sessionIDMap = frCoreContext.getSessionIDMap();
        SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionID);
        if (sessionIDInfor == null) {
            return;
        }

        if (reportInfo != null) {
            try {
                String bodyType = reportInfo.getBodyType();
                // Body types are compared without case. The edit branch writes only the hidden
                // loading box and an empty div whose id, jWorkBook, is the one the HeadTag script
                // passes to new JWorkBook.
                if (TagUtils.edit.equalsIgnoreCase(bodyType)) {
                    writeLoading(writer);
                    writer.println("<div id=\"jWorkBook\"></div>");
                } else if (TagUtils.report.equalsIgnoreCase(bodyType)) {
                    Report report = sessionIDInfor.getReport();
                    // Executes a clone rather than the report object kept in the session.
                    // writeReport prints the grid to the writer and returns CSS text, which is
                    // emitted afterwards inside a style element.
                    StringBuffer styleBuf = GridHTMLReportWriter.writeReport(((Report) report.clone()).execute(), (HttpServletRequest) context.getRequest()
                            , writer);
                    writer.println("<style type=\"text/css\">");
                    writer.println(styleBuf);
                    writer.println("</style>");
                } else if (TagUtils.page.equalsIgnoreCase(bodyType)) {
                    // The requested page number goes through getIndexAndReportPage, which returns
                    // both the page and the index; writePage receives that index along with the
                    // servlet path.
                    int pageIndex = reportInfo.getPageNumber();
                    IndexAndReportPage indexAndReportPage = sessionIDInfor.getIndexAndReportPage(pageIndex);
                    ReportPage reportPage = indexAndReportPage.getReportPage();
                    int index = indexAndReportPage.getIndex();
                    HttpServletRequest req = (HttpServletRequest) context.getRequest();
                    StringBuffer pageBuf = HTMLWriterUtils.writePage(reportPage, sessionIDInfor, req, sessionID, index, TagUtils.getFRServletPath(context));
                    writer.println(pageBuf);
                }
            } catch (Exception e) {
                // Errors are printed and swallowed; the flush below still sends whatever was
                // written before the failure.
                e.printStackTrace();
            }
        }
        writer.flush();
    }

    /**
     * The box is written with display:none, so it stays invisible until page script shows it.
     */
    private void writeLoading(PrintWriter writer) {
        writer.println("<div id=\"loading\" style=\"border: 1px solid black; position: absolute; top: 60px; left: 60px; display: none;\">");
        writer.println("<table bgcolor=\"#f6f6f6\" border=\"0\" cellpadding=\"16\" cellspacing=\"0\">");
        writer.println("<tbody><tr>");
        writer.println("                <td style=\"font-size:13px;line-height:200%;text-align:center;\" align=\"center\"><b>loading</b> <br/>");
        writer.println("                    <marquee style=\"border:1px solid #000000;width:100%;\" direction=\"right\" scrollamount=\"4\"");
        writer.println("                             scrolldelay=\"80\" bgcolor=\"#ECF2FF\">");
        writer.println("                        <table cellspacing=\"1\" cellpadding=\"0\" style=\"font-size:5px\">");
        writer.println("                            <tr height=8>");
        writer.println("                                <td bgcolor=\"#3399FF\" width=8>&nbsp;</td>");
        writer.println("                                <td></td>");
        writer.println("                                <td bgcolor=\"#3399FF\" width=8>&nbsp;</td>");
        writer.println("                                <td></td>");
        writer.println("                                <td bgcolor=\"#3399FF\" width=8>&nbsp;</td>");
        writer.println("                                <td></td>");
        writer.println("                                <td bgcolor=\"#3399FF\" width=8>&nbsp;</td>");
        writer.println("                                <td></td>");
        writer.println("</tr></table></marquee></td></tr></tbody></table></div>");
    }
}
