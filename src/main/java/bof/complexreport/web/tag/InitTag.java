package bof.complexreport.web.tag;

import bof.complexreport.base.FRContext;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.base.core.util.ListMap;
import bof.complexreport.report.Report;
import bof.complexreport.web.Reportlet;
import bof.complexreport.web.ReportletRequest;
import bof.complexreport.web.core.SessionIDInfor;
import bof.complexreport.web.core.WebUtils;

import bof.managereport.ManageReportModule;
import bof.state.IStateModule;

import com.galtanor.managereport.ManageReportDispatcher;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * The Tag reads the Reportlet and creates the report, then registers it in the
 * session so that other tags can render it by id.
 *
 */
public class InitTag extends SimpleTagSupport {

    /**
     * body type
     */
    private String body = TagUtils.page;

    /**
     * the variable for the Report map.
     */
    private String id;

    /**
     * the path of the reportlet.
     */
    private String reportlet;

    /**
     * The parameter object includes many parameter's name and value.
     */ 
    private Map parameterMap = new ListMap ();

    /**
     * Construct <code>InitTag</code>
     */
    public InitTag() {
		super();
    }

    /**
     * set body
     * @param body <code>String</code> the body
     */
    public void setBody(String body) {
	    this.body = body;
    }

    /**
     * set reportlet path
     * @param reportlet <code>String</code> the reportlet
     */
    public void setReportlet(String reportlet) {
	    this.reportlet = reportlet;
    }
    
    /**
     * set reportinfo id
     * @param id the id
     */
    public void setId(String id){
    	this.id = id;
    }

	/**
     * @return the parameterMap
     */
    public Map getParameterMap() {
    	return this.parameterMap;
    }
    
    /**
     * Called by the container to invoke this tag. 
     * The implementation of this method is provided by the tag library developer, 
     * and handles all tag processing, body iteration, etc.
     */
    public void doTag() throws JspException, IOException {
		// The cast holds because this tag only runs inside a JSP page, where the JSP context is
		// always a PageContext.
		PageContext context = (PageContext)getJspContext();
		FRContext frContext = FRContext.getFRContext();
		frContext.setServletContext(context.getServletContext());
	
		// The body runs first so that nested parameter tags fill parameterMap before it is
		// captured in the ReportInfor and compared against the session entry below.
		getJspBody().invoke(null);
		
		Object pnObj = ((PageContext)context).getRequest().getParameter("pn");
		// With no "pn" request parameter the page number stays 0; a non-numeric value makes
		// parseInt throw NumberFormatException out of the tag.
		int pageNumber = 0;
		if (pnObj != null) {
			pageNumber = Integer.parseInt(pnObj.toString());
		}
		
		// Generates the ReportInfor, used to get the content of the report when rendering grid or toolbar.
		ReportInfor reportInfor = 
			new ReportInfor(this.reportlet, this.body, this.parameterMap, pageNumber);
		// If the tag body id is used more than once, the old ReportInfor is replaced.
		context.setAttribute(this.id, reportInfor, PageContext.PAGE_SCOPE);

		// Make sure the application-scoped map of inited reportlets exists.
		Map initedReportletMap = TagUtils.getInitedReportletMap(context);
		// Only creates the map if it is missing; two requests arriving together can both see null,
		// and the later put replaces the earlier map.
		if (initedReportletMap == null) {
		    initedReportletMap = new ListMap ();
		    context.setAttribute("fr_initedReportletMap", initedReportletMap, PageContext.APPLICATION_SCOPE);
		}
		
		HttpServletRequest req = (HttpServletRequest)context.getRequest();
	    HttpServletResponse res = (HttpServletResponse)context.getResponse();

	    // Read and init the reportlet object
		Reportlet tmpReportlet = null;
		try {
			// Any failure while loading the reportlet is only printed, and the tag then returns
			// without writing anything or registering a report.
			tmpReportlet = new ManageReportDispatcher().initReportletFromPath(this.reportlet);
		} catch (Exception e) {
			e.printStackTrace ();
		}
		if(tmpReportlet == null){
			return;
		}
	    
		// Render this tag to the report object
		Report report;
		try {
		    ReportletRequest reportletRequest = WebUtils.createReportletRequest(req);
		    for (Iterator it = parameterMap.keySet().iterator(); it.hasNext();) {
		        Object name = it.next();
		        reportletRequest.setParameter(String.valueOf(name), parameterMap.get(name));
		    }
		    // the template reportlet reads its path and parameters from the reportlet request
		    reportletRequest.setParameter("reportlet", this.reportlet);
		    report = tmpReportlet.createReport(reportletRequest);
		    // A null report is turned into an exception so that it reaches the same WebUtils.error
		    // path as a failed createReport.
		    if(report == null){
		    	throw new NullPointerException();
		    }
		} catch (Exception exp) {
		    WebUtils.error(req, res, exp);
		    return;
		}
		
		FRCoreContext frCoreContext = FRCoreContext.getFRCoreContext();
		Map sessionIDMap = frCoreContext.getSessionIDMap();
		
		Map rsMap = TagUtils.getReportIdMap(context);
		// The first init of this id in the session gets a new global session ID, which the toolbar
		// tag later uses to find the report.
		if(rsMap.get(id) == null){
			String sessionID = putSessionIDMap(sessionIDMap, report);
			rsMap.put(this.id, sessionID);
		} else {
			String sessionID = (String)rsMap.get(id);
			// Assumes the stored session ID still has an entry in the global map; if it is gone,
			// getReportletPath throws NullPointerException.
			SessionIDInfor sessionIDInfor = (SessionIDInfor)sessionIDMap.get(sessionID);
			String sessionReportlet = sessionIDInfor.getReportletPath();
			Map sessionParameterMap = sessionIDInfor.getParameterMap();
			// The existing session entry is kept only when both the reportlet path (compared
			// case-insensitively) and the parameters are unchanged; otherwise a new entry is made
			// and the old one stays in the global map.
			if(!sessionReportlet.equalsIgnoreCase(this.reportlet) 
				   || !sessionParameterMap.equals(parameterMap)){
				sessionID = putSessionIDMap(sessionIDMap, report);
				rsMap.put(this.id, sessionID);
			}
		}
	}
	
	/**
	 * @param sessionIDMap
	 * @param report
	 * @return the new session ID
	 */
	private String putSessionIDMap(Map sessionIDMap, Report report) {
		// The creation time is stored with the entry as its last access time.
		long lastTime = System.currentTimeMillis();
        // Generate the global ID
        String sessionID = WebUtils.createSessionID(sessionIDMap);
        // The entry holds the tag's own parameterMap, so later changes to that map also show up
        // here.
        SessionIDInfor sessionIDInfor= new SessionIDInfor(lastTime, reportlet, parameterMap, report);
        sessionIDInfor.setExecutedReport(report.execute());
        sessionIDMap.put(sessionID, sessionIDInfor);
        // The id is also held in the caller's HTTP session, so that the servlet lets the tag page's
        // follow-up requests (image, export, print, mail) through.
        IStateModule stateModule = ManageReportModule.getInstance().getStateModule();
        HttpSession boundSession = stateModule.getSession();
        stateModule.setSession(((PageContext) getJspContext()).getSession());
        stateModule.setSessionAttribute(sessionID, sessionIDInfor);
        stateModule.setSession(boundSession);
        return sessionID;
	}
}
