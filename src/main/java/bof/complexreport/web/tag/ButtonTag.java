/*
 * Writes one clickable element (link, label, button or span) that triggers a report action such as
 * paging, export, print or mail for the report named by the id attribute. doTag checks that the id
 * maps to a live session and to report info, and that the body is not the edit body, then wraps
 * the caption in the chosen element. getTagAttribute builds the attribute string. getType turns
 * the type attribute into a javascript: URL or call built from the session id, the current page
 * index and the servlet path.
 */
package bof.complexreport.web.tag;

import bof.complexreport.base.FRContext;
import bof.complexreport.base.core.ComparatorUtils;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.report.Report;
import bof.complexreport.web.core.HTMLWriterUtils;
import bof.complexreport.web.core.IndexAndReportPage;
import bof.complexreport.web.core.SessionIDInfor;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class ButtonTag extends SimpleTagSupport {

    /**
     * These are the values accepted for the type attribute, matched without case in getType; any
     * other value yields no action.
     */
    public static String FIRST = "first";
    public static String PREVIOUS = "previous";
    public static String NEXT = "next";
    public static String LAST = "last";
    public static String PDFPRINT = "print_pdf";
    public static String SERVERPRINT = "print_server";
    public static String PDF = "pdf";
    public static String EXCEL = "excel";
    public static String EXPORT = "export";
    public static String MAIL = "mail";

    private String id;
    private String type;
    /**
     * The anchor widget is used when no widget attribute is given.
     */
    private String widget = "anchor";
    private String caption;
    private String cssclass;
    private String style;
    private String onclick;
    private String ondbclick;
    private String onmouseover;
    private String onmouseout;
    private String onmousedown;
    private String onmouseup;
    private String onmousemove;
    private String onkeydown;
    private String onkeypress;
    private String onkeyup;

    public void doTag() throws JspException {
        PageContext context = (PageContext) getJspContext();
        PrintWriter writer = new PrintWriter(context.getOut());

        // If the session id, the SessionIDInfor or the report info is missing, the tag ends with
        // no output.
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
        ReportInfor reportInfo = TagUtils.getReportInfo(context, id);
        if (reportInfo == null) {
            return;
        }
        String body = reportInfo.getBodyType();
        // The body type is upper-cased before it is compared with TagUtils.edit, and a match
        // suppresses the element entirely.
        if (ComparatorUtils.equals(body.toUpperCase(), TagUtils.edit)) {
            return;
        }

        // An unknown widget value falls back to an a element, but getTagAttribute treats it as
        // non-anchor. For example, widget="link" renders an a element that carries the action in
        // onclick rather than href.
        if ("anchor".equalsIgnoreCase(this.widget)) {
            writer.print("<a" + getTagAttribute() + ">" + caption + "</a>");
        } else if ("label".equalsIgnoreCase(this.widget)) {
            writer.print("<label" + getTagAttribute() + ">" + caption + "</label>");
        } else if ("button".equalsIgnoreCase(this.widget)) {
            writer.print("<button" + getTagAttribute() + ">" + caption + "</button>");
        } else if ("span".equalsIgnoreCase(this.widget)) {
            writer.print("<span" + getTagAttribute() + ">" + caption + "</span>");
        } else {
            writer.print("<a" + getTagAttribute() + ">" + caption + "</a>");
        }
        writer.flush();
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String actionType) {
        this.type = actionType;
    }

    public void setWidget(String widgetType) {
        this.widget = widgetType;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setClass(String cssclass) {
        this.cssclass = cssclass;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setOnclick(String onclick) {
        this.onclick = onclick;
    }

    /**
     * Stored under this name but written out as the ondblclick attribute.
     */
    public void setOndbclick(String ondbclick) {
        this.ondbclick = ondbclick;
    }

    public void setOnmousedown(String onmousedown) {
        this.onmousedown = onmousedown;
    }

    public void setOnmouseout(String onmouseout) {
        this.onmouseout = onmouseout;
    }

    public void setOnmouseover(String onmouseover) {
        this.onmouseover = onmouseover;
    }

    public void setOnmouseup(String onmouseup) {
        this.onmouseup = onmouseup;
    }

    public void setOnmousemove(String onmousemove) {
        this.onmousemove = onmousemove;
    }

    public void setOnkeydown(String onkeydown) {
        this.onkeydown = onkeydown;
    }

    public void setOnkeypress(String onkeypress) {
        this.onkeypress = onkeypress;
    }

    public void setOnkeyup(String onkeyup) {
        this.onkeyup = onkeyup;
    }

    /**
     * Emits only the attributes that were set, each as name="value" with a leading space, and
     * inserts values as given. The computed action goes into href for the anchor widget and into
     * onclick for any other; an empty action adds neither.
     */
    private String getTagAttribute() {
        StringBuffer sb = new StringBuffer();
        if (this.cssclass != null) {
            sb.append(" class=\"").append(this.cssclass).append("\"");
        }
        if (this.style != null) {
            sb.append(" style=\"").append(this.style).append("\"");
        }
        String onclickAction = getType();
        if (onclickAction.length() > 0) {
            if ("anchor".equalsIgnoreCase(this.widget)) {
                sb.append(" href=\"").append(onclickAction).append("\"");
            } else {
                sb.append(" onclick=\"").append(onclickAction).append("\"");
            }
        }
        if (this.onclick != null) {
            sb.append(" onclick=\"").append(this.onclick).append("\"");
        }
        if (this.ondbclick != null) {
            sb.append(" ondblclick=\"").append(this.ondbclick).append("\"");
        }
        if (this.onmouseover != null) {
            sb.append(" onmouseover=\"").append(this.onmouseover).append("\"");
        }
        if (this.onmouseout != null) {
            sb.append(" onmouseout=\"").append(this.onmouseout).append("\"");
        }
        if (this.onmousedown != null) {
            sb.append(" onmousedown=\"").append(this.onmousedown).append("\"");
        }
        if (this.onmouseup != null) {
            sb.append(" onmouseup=\"").append(this.onmouseup).append("\"");
        }
        if (this.onmousemove != null) {
            sb.append(" onmousemove=\"").append(this.onmousemove).append("\"");
        }
        if (this.onkeydown != null) {
            sb.append(" onkeydown=\"").append(this.onkeydown).append("\"");
        }
        if (this.onkeypress != null) {
            sb.append(" onkeypress=\"").append(this.onkeypress).append("\"");
        }
        if (this.onkeyup != null) {
            sb.append(" onkeyup=\"").append(this.onkeyup).append("\"");
        }
        return sb.toString();
    }

    /**
     * Returns an empty string when the report info, session id or SessionIDInfor is missing, or
     * when the type matches no constant.
     */
    private String getType() {
        StringBuffer sb = new StringBuffer();
        PageContext context = (PageContext) getJspContext();
        // Reads the ReportInfor straight from the page attribute named by id, not through
        // TagUtils.getReportInfo.
        ReportInfor reportInfo = (ReportInfor) context.getAttribute(id);
        if (reportInfo == null) {
            return "";
        }
        int pageNumber = reportInfo.getPageNumber();
        Map rsMap = TagUtils.getReportIdMap(context);
        String sessionID = (String) rsMap.get(id);
        if (sessionID == null) {
            return sb.toString();
        }
        FRCoreContext frCoreContext = FRCoreContext.getFRCoreContext();
        Map sessionIDMap = frCoreContext.getSessionIDMap();
        SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap.get(sessionID);
        if (sessionIDInfor == null) {
            return sb.toString();
        }

        IndexAndReportPage indexAndReportPage = sessionIDInfor.getIndexAndReportPage(pageNumber);
        // From here pageNumber holds the index from getIndexAndReportPage, and paging targets are
        // computed from it. For example, index 4 gives showPage(5) for next when
        // hasNextReportPage(4) is true.
        pageNumber = indexAndReportPage.getIndex();
        Report report = sessionIDInfor.getReport();

        String servletURL = TagUtils.getFRServletPath(context);
        if (FIRST.equalsIgnoreCase(type)) {
            sb.append("javascript:window.location=showPage(").append(0).append(");");
        } else if (PREVIOUS.equalsIgnoreCase(type)) {
            // When there is no previous page, nothing is appended, so the element gets no href or
            // onclick.
            if (sessionIDInfor.hasPreviousReportPage(pageNumber)) {
                sb.append("javascript:window.location=showPage(").append(pageNumber - 1).append(");");
            }
        } else if (NEXT.equalsIgnoreCase(type)) {
            if (sessionIDInfor.hasNextReportPage(pageNumber)) {
                sb.append("javascript:window.location=showPage(").append(pageNumber + 1).append(");");
            }
        } else if (LAST.equalsIgnoreCase(type)) {
            // Passes Integer.MAX_VALUE rather than a counted last index; no page count is read
            // here.
            sb.append("javascript:window.location=showPage(").append(Integer.MAX_VALUE).append(");");
        } else if (PDFPRINT.equalsIgnoreCase(type)) {
            // This is the same URL as the pdf type; both add fr_embedded=true, which the excel URL
            // leaves out.
            sb.append("javascript:window.location='").append(servletURL).append("?op=export&sessionID=").append(sessionID).append("&format=pdf&fr_embedded=true'");
        } else if (SERVERPRINT.equalsIgnoreCase(type)) {
            FRContext frContext = FRContext.getFRContext();
            // Server print and mail hand script building to HTMLWriterUtils with the report and
            // the server config; only server print also receives the page index.
            sb.append(HTMLWriterUtils.createServerPrintAction(report, frContext.getServerConfigManager(), sessionID, pageNumber));
        } else if (PDF.equalsIgnoreCase(type)) {
            sb.append("javascript:window.location='").append(servletURL).append("?op=export&sessionID=").append(sessionID).append("&format=pdf&fr_embedded=true'");
        } else if (EXCEL.equalsIgnoreCase(type)) {
            sb.append("javascript:window.location='").append(servletURL).append("?op=export&sessionID=").append(sessionID).append("&format=excel'");
        } else if (EXPORT.equalsIgnoreCase(type)) {
            // Calls the page's exportReport function with the session id in single quotes.
            sb.append("javascript:exportReport('").append(sessionID).append("');");
        } else if (MAIL.equalsIgnoreCase(type)) {
            FRContext frContext = FRContext.getFRContext();
            sb.append(HTMLWriterUtils.createMailAction(report, frContext.getServerConfigManager(), sessionID));
        }
        return sb.toString();
    }
}
