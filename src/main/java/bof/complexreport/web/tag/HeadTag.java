/*
 * Writes the script tags a report page needs in its head, chosen by the body type of the report
 * named by the id attribute; nothing is written when there is no report info. The edit body loads
 * the editor scripts and defines generateJWorkBook, which builds a JWorkBook on the jWorkBook div
 * that BodyTag writes and opens the report XML served by the servlet. Other bodies load only
 * common.js. escapeJavaScript prepares values placed inside JavaScript string literals.
 */
package bof.complexreport.web.tag;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class HeadTag extends SimpleTagSupport {
    private String id;

    public void setId(String reportID) {
        this.id = reportID;
    }

    public void doTag() {
        PageContext context = (PageContext) getJspContext();
        String servletURL = TagUtils.getFRServletPath(context);
        ReportInfor reportInfo = TagUtils.getReportInfo(context, id);
        if (reportInfo != null) {
            PrintWriter writer = new PrintWriter(context.getOut());
            String bodyType = reportInfo.getBodyType();
            if (TagUtils.edit.equalsIgnoreCase(bodyType)) {
                try {
                    // Scripts are fetched through the servlet's resource operation; the src values
                    // are written without quotes.
                    writer.println("<script src=" + servletURL + "?op=resource&resource=/bof/complexreport/web/core/ajax.js></script>");
                    writer.println("<script src=" + servletURL + "?op=resource&resource=/bof/complexreport/web/cell/util.js></script>");
                    writer.println("<script src=" + servletURL + "?op=resource&resource=/bof/complexreport/web/cell/report.js></script>");
                    writer.println("<script src=" + servletURL + "?op=resource&resource=/bof/complexreport/web/cell/cell.js></script>");
                    writer.println("<script src=" + servletURL + "?op=resource&resource=/bof/complexreport/web/cell/actions.js></script>");
                    writer.println("<script src=" + servletURL + "?op=resource&resource=/bof/complexreport/web/cell/core.js></script>");
                    // jWorkBook is declared globally, so other page script can reach the editor
                    // once generateJWorkBook has run.
                    writer.println("<script>var jWorkBook;");
                    writer.println(" var servletURL=\"" + escapeJavaScript(servletURL) + "\";");
                    StringBuffer paramStr = new StringBuffer();
                    // The query string starts with & because it is appended after op=edit_getxml.
                    paramStr.append("&sessionID=").append(TagUtils.getReportIdMap(context).get(id));
                    paramStr.append("&reportlet=").append(reportInfo.getReportPath());
                    Map parameterMap = reportInfo.getParameterMap();
                    if (parameterMap != null) {
                        Iterator keys = parameterMap.keySet().iterator();
                        while (keys.hasNext()) {
                            Object key = keys.next();
                            Object value = parameterMap.get(key);
                            // Keys and values are URL encoded; the finished URL is then escaped
                            // for the JavaScript string.
                            paramStr.append("&").append(URLEncoder.encode(String.valueOf(key), "UTF-8"))
                                    .append("=").append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
                        }
                    }
                    writer.println("function generateJWorkBook(){");
                    writer.println("jWorkBook=new JWorkBook(\"jWorkBook\");");
                    writer.println("openReport(\"" + escapeJavaScript(servletURL + "?op=edit_getxml" + paramStr) + "\");}");
                    writer.println("</script>");
                } catch (Exception e) {
                    // Errors, including an unsupported encoding from URLEncoder, are printed; the
                    // flush below still sends the lines already written.
                    e.printStackTrace();
                }
            } else {
                try {
                    writer.println("<script src=" + servletURL + "?op=resource&resource=/bof/complexreport/web/core/js/common.js></script>");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            writer.flush();
        }
    }

    private static String escapeJavaScript(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '/'
                    || c < 0x20 || c == 0x2028 || c == 0x2029) {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
