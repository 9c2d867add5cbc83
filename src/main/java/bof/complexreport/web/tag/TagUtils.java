package bof.complexreport.web.tag;

import bof.complexreport.base.core.util.ListMap;

import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * Shared lookups for the report tags: page-scope report info, the session map of report ids and
 * the server URL.
 */
public class TagUtils {

    /**
     * Construct <code>TagUtils</code>
     */
    public TagUtils() {
    }

    /**
     * get reportinfo from the pageContext by id
     * @param context
     * @param id
     * @return the ReportInfor stored under the id
     */
    public static ReportInfor getReportInfo(PageContext context, String id){
    	// Looks only in page scope, where InitTag stores the ReportInfor, so the ToolbarTag must
    	// be on the same page as its InitTag.
    	return (ReportInfor)context.getAttribute(id);
    }
    
    /**
     * Get the map which the Key is the Report ID, The value is the session ID.
     * @param context <code>PageContext</code>
     * @return <code>Map</code> Report ID map
     */
    public static Map getReportIdMap(PageContext context) {
	// One map per HTTP session, created on first use, so each user's report ids point to their own
	// session IDs.
	Map rsMap = (Map) context.getAttribute("fr_report_session_map", PageContext.SESSION_SCOPE);
	if (rsMap == null) {
	    rsMap = new ListMap ();
	    context.setAttribute("fr_report_session_map", rsMap, PageContext.SESSION_SCOPE);
	}
	return rsMap;
    }
    
    public static Map getInitedReportletMap(PageContext context) {
	// Returns null until InitTag has created the map.
	return (Map)context.getAttribute("fr_initedReportletMap", PageContext.APPLICATION_SCOPE);
    }

    /**
     * Obtains URL to ReportServer
     * @param context <code>PageContext</code> page
     * @return <code>String</code> URL to ReportServer
     */
    public static String getFRServletPath(PageContext context) {
		try {
		    ServletRequest req = context.getRequest();
	
		    StringBuffer serverURIBuf = new StringBuffer();
		    serverURIBuf.append(req.getScheme());
		    serverURIBuf.append("://");
		    serverURIBuf.append(req.getServerName());
		    serverURIBuf.append(":");
		    serverURIBuf.append(req.getServerPort());
		    String serverURL = serverURIBuf.toString();
	
		    return serverURL + ((HttpServletRequest) req).getContextPath() + "/ReportServer";
		} catch (Exception e) {
		    // Falls back to the "fr_home" init parameter if building the URL fails, for example
		    // because the request is not an HttpServletRequest.
		    return context.getServletContext().getInitParameter("fr_home");
		}
    }
    
    /**
     * edit
     */
    public static String edit = "EDIT";
    
    /**
     * report
     */
    public static String report = "REPORT";
    
    /**
     * page
     */
    public static String page = "PAGE";
}
