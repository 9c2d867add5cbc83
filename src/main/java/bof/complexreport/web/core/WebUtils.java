package bof.complexreport.web.core;

import bof.complexreport.base.FRContext;
import bof.complexreport.base.core.util.ListMap;
import bof.complexreport.web.ReportletRequest;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Static helpers of the web layer: request parameters, response writers, error pages, URLs of the
 * report servlet (mapped at /ReportServer), session ids and template maps.
 */
public final class WebUtils {

    /** Path the ReportServlet is mapped to inside the web application. */
    public static final String SERVLET_PATH = "/ReportServer";

    private WebUtils() {
    }

    /**
     * A request parameter (through req.getParameter, so wrapped requests can add values); null
     * when absent or when there is no request.
     */
    public static String getHTTPParameter(HttpServletRequest req, String name) {
        // With no request or no name the result is null instead of an exception.
        if (req == null || name == null) {
            return null;
        }
        return req.getParameter(name);
    }

    /**
     * A request parameter, else a request attribute of that name.
     */
    public static Object getHTTPRequestParameter(HttpServletRequest req, String name) {
        if (req == null || name == null) {
            return null;
        }
        // A parameter wins over an attribute of the same name.
        Object value = req.getParameter(name);
        if (value == null) {
            value = req.getAttribute(name);
        }
        return value;
    }

    /**
     * A writer on the response's output stream in the given charset (null or unknown gives
     * UTF-8); the response's character encoding is set to it.
     */
    public static PrintWriter createPrintWriter(HttpServletResponse res, String charset)
            throws IOException {
        // Normalised first so the writer encoding and the declared response charset agree. Without
        // a response the writer discards its output, so callers can write unconditionally.
        String javaCharset = toJavaCharset(charset);
        if (res == null) {
            return new PrintWriter(new OutputStreamWriter(new NullOutputStream(), javaCharset));
        }
        try {
            // A failure is ignored. The writer below still encodes in javaCharset.
            res.setCharacterEncoding(toHttpCharset(javaCharset));
        } catch (RuntimeException exp) {
            // response already committed or a stand-in response
        }
        // Goes through getOutputStream, so a response whose getWriter was already used fails here
        // under the servlet rules.
        OutputStream output = res.getOutputStream();
        if (output == null) {
            output = new NullOutputStream();
        }
        return new PrintWriter(new BufferedWriter(new OutputStreamWriter(output, javaCharset)));
    }

    private static String toJavaCharset(String charset) {
        if (charset == null || charset.trim().length() == 0) {
            return "UTF-8";
        }
        try {
            // isSupported throws on an illegal charset name. That case is caught and falls back to
            // UTF-8 like an unknown one.
            if (Charset.isSupported(charset.trim())) {
                return charset.trim();
            }
        } catch (RuntimeException exp) {
            // illegal name
        }
        return "UTF-8";
    }

    private static String toHttpCharset(String javaCharset) {
        try {
            // Gives the canonical name for the header, e.g. "utf8" becomes "UTF-8".
            return Charset.forName(javaCharset).name();
        } catch (RuntimeException exp) {
            return javaCharset;
        }
    }

    /**
     * Writes an HTML error page with the exception's message and stack trace. Never throws.
     */
    public static void error(HttpServletRequest req, HttpServletResponse res, Throwable exp) {
        StringWriter trace = new StringWriter();
        if (exp != null) {
            exp.printStackTrace(new PrintWriter(trace));
        }
        // A null message becomes the text "null" through String.valueOf.
        writeErrorPage(res, exp == null ? "Unknown error" : String.valueOf(exp.getMessage()),
                trace.toString());
    }

    /**
     * Writes an HTML error page with the message. Never throws.
     */
    public static void error(HttpServletRequest req, HttpServletResponse res, String message) {
        writeErrorPage(res, message, null);
    }

    private static void writeErrorPage(HttpServletResponse res, String message, String trace) {
        if (res == null) {
            return;
        }
        try {
            // Reset drops earlier headers and buffered output so the page is not appended to
            // partial content. On a committed response the page follows what was already sent.
            if (!res.isCommitted()) {
                try {
                    res.reset();
                } catch (RuntimeException exp) {
                    // keep what was set
                }
            }
            // Set after the reset, which would otherwise clear it.
            res.setContentType("text/html");
            PrintWriter writer = createPrintWriter(res, "UTF-8");
            writer.println("<html><head>");
            writer.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
            writer.println("<title>Error</title></head><body>");
            writer.println("<h3>Error</h3>");
            writer.println("<p>" + HTMLWriterUtils.htmlEncode(message) + "</p>");
            if (trace != null && trace.length() > 0) {
                writer.println("<pre>" + HTMLWriterUtils.htmlEncode(trace) + "</pre>");
            }
            writer.println("</body></html>");
            writer.flush();
            writer.close();
        } catch (Throwable throwable) {
            FRContext.getFRContext().getLogger().log(Level.WARNING,
                    "Cannot write error page: " + throwable.getMessage());
        }
    }

    /**
     * URL (absolute path, without query) of the report servlet: the request's own servlet path
     * when it is the report servlet, else &lt;contextPath&gt;/ReportServer. All "?op=..." links are
     * appended to it.
     */
    public static String createHttpURL(HttpServletRequest req) {
        String contextPath = null;
        String servletPath = null;
        if (req != null) {
            contextPath = req.getContextPath();
            servletPath = req.getServletPath();
        } else {
            ServletContext servletContext = FRContext.getFRContext().getServletContext();
            if (servletContext != null) {
                contextPath = servletContext.getContextPath();
            }
        }
        if (contextPath == null) {
            contextPath = "";
        }
        // Context "/app" with servlet path "/ReportServer" gives "/app/ReportServer". Without a
        // request the servlet path is null, so the servlet context path plus SERVLET_PATH is used.
        if (servletPath != null && servletPath.endsWith(SERVLET_PATH)) {
            return contextPath + servletPath;
        }
        return contextPath + SERVLET_PATH;
    }

    /**
     * A new mutable map for ReportUtils.dealWithTemplate, holding ServletURL (createHttpURL) and
     * contextPath.
     */
    public static Map createTemplateMap(HttpServletRequest req) {
        Map map = new HashMap();
        map.put("ServletURL", createHttpURL(req));
        // Taken only from the request. Without one this is "", even though ServletURL may carry
        // the servlet context path.
        String contextPath = req == null ? null : req.getContextPath();
        map.put("contextPath", contextPath == null ? "" : contextPath);
        return map;
    }

    /**
     * A ReportletRequest wrapping the HTTP request, with every HTTP parameter copied as a String
     * (first value).
     */
    public static ReportletRequest createReportletRequest(HttpServletRequest req) {
        ReportletRequestImp reportletRequest = new ReportletRequestImp(req);
        if (req != null) {
            Enumeration names = req.getParameterNames();
            while (names != null && names.hasMoreElements()) {
                String name = (String) names.nextElement();
                // Only the first value of a multi-valued parameter is copied.
                String value = req.getParameter(name);
                if (value != null) {
                    reportletRequest.setParameter(name, value);
                }
            }
        }
        return reportletRequest;
    }

    /**
     * A parameter of the reportlet request: exact name, else case-insensitive, else the wrapped
     * HTTP request's parameter.
     */
    public static Object getRequestParameter(ReportletRequest reportletRequest, String name) {
        if (reportletRequest == null || name == null) {
            return null;
        }
        Object value = reportletRequest.getParameter(name);
        if (value != null) {
            return value;
        }
        // Case-insensitive fallback: the first matching name in iteration order wins.
        Iterator names = reportletRequest.getParameterNames();
        while (names != null && names.hasNext()) {
            Object key = names.next();
            if (key != null && name.equalsIgnoreCase(key.toString())) {
                return reportletRequest.getParameter(key.toString());
            }
        }
        HttpServletRequest req = reportletRequest.getHttpServletRequest();
        if (req != null) {
            return req.getParameter(name);
        }
        return null;
    }

    /**
     * Parameter name to String value (first value) of all HTTP parameters, in request order.
     */
    public static Map createSessionIDParameterMap(HttpServletRequest req) {
        Map map = new ListMap();
        if (req == null) {
            return map;
        }
        Enumeration names = req.getParameterNames();
        while (names != null && names.hasMoreElements()) {
            String name = (String) names.nextElement();
            String value = req.getParameter(name);
            if (value != null) {
                map.put(name, value);
            }
        }
        return map;
    }

    /**
     * A new random session id that is not a key of the map.
     */
    public static String createSessionID(Map sessionIDMap) {
        while (true) {
            // 32 hex characters. The loop repeats only when the id is already a key; a null map
            // accepts the first id.
            String id = UUID.randomUUID().toString().replace("-", "");
            if (sessionIDMap == null || !sessionIDMap.containsKey(id)) {
                return id;
            }
        }
    }

    /**
     * Browser kind of a User-Agent: 0 = Internet Explorer, 1 = Firefox/Gecko, 2 = other (also
     * for null).
     */
    public static int getClientBrowser(String userAgent) {
        if (userAgent == null) {
            return 2;
        }
        String ua = userAgent.toLowerCase();
        // "trident" catches Internet Explorer agents that carry no "msie". Internet Explorer is
        // tested before Gecko.
        if (ua.indexOf("msie") >= 0 || ua.indexOf("trident") >= 0) {
            return 0;
        }
        // "like gecko" is excluded because WebKit agents contain "like Gecko" and would otherwise
        // count as Firefox.
        if (ua.indexOf("firefox") >= 0 || (ua.indexOf("gecko/") >= 0 && ua.indexOf("like gecko") < 0)) {
            return 1;
        }
        return 2;
    }

    /** httpURL?op=resource&amp;resource=path */
    public static String createResourceURL(String httpURL, String resourcePath) {
        return createResourceURL(httpURL, resourcePath, false);
    }

    /** httpURL?op=resource&amp;resource=path[&amp;disabled=true] */
    public static String createResourceURL(String httpURL, String resourcePath, boolean disabled) {
        StringBuffer buf = new StringBuffer();
        buf.append(httpURL == null ? "" : httpURL);
        // The resource path is appended as given, without URL encoding.
        buf.append("?op=resource&resource=");
        buf.append(resourcePath == null ? "" : resourcePath);
        if (disabled) {
            buf.append("&disabled=true");
        }
        return buf.toString();
    }

    /** Doubles every backslash (for JavaScript strings, e.g. UNC printer names). */
    public static String evadeBackslash(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\\') {
                buf.append("\\\\");
            } else {
                buf.append(ch);
            }
        }
        return buf.toString();
    }

    /** Output stream that discards everything. */
    private static final class NullOutputStream extends OutputStream {
        public void write(int b) {
        }

        public void write(byte[] b, int off, int len) {
        }
    }
}
