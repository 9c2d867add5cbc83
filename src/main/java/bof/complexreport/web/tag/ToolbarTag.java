package bof.complexreport.web.tag;

import bof.complexreport.base.FRContext;
import bof.complexreport.base.core.ComparatorUtils;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.report.ReportPage;
import bof.complexreport.web.config.ServerConfigManager;
import bof.complexreport.web.core.HTMLWriterUtils;
import bof.complexreport.web.core.IndexAndReportPage;
import bof.complexreport.web.core.SessionIDInfor;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Writes the HTML toolbar for a report that an InitTag with the same id has already registered on
 * this page.
 */
public class ToolbarTag extends SimpleTagSupport {

    /**
     * Report ID
     */
    private String id;

    /**
     * Construct <code>ToolbarTag</code>
     */
    public ToolbarTag() {
    }

    /**
     * Called by the container to invoke this tag. 
     * The implementation of this method is provided by the tag library developer, 
     * and handles all tag processing, body iteration, etc.
     * This method is invoked by the JSP page implementation object.
     * @exception <code>JspException</code> if an error occurred processing this tag
     */
    public void doTag() throws JspException {
    	PageContext context = (PageContext) getJspContext();
    	PrintWriter writer = new PrintWriter(context.getOut());
    	
    	Map rsMap = TagUtils.getReportIdMap(context);
    	String sessionID = (String)rsMap.get(id);
    	// Outputs nothing if InitTag never registered this id in the session or the global entry
    	// has been removed.
    	if(sessionID == null){
    		return;
    	}
    	
    	FRCoreContext frCoreContext = FRCoreContext.getFRCoreContext();
    	Map sessionIDMap = frCoreContext.getSessionIDMap();
    	SessionIDInfor sessionIDInfor = (SessionIDInfor)sessionIDMap.get(sessionID);
    	if(sessionIDInfor == null){
    		return;
    	}
	
    	ReportInfor reportInfo = TagUtils.getReportInfo(context, id);
    	if(reportInfo == null){
    		return;
    	}
    	
    	String body = reportInfo.getBodyType();
    	// Edit-mode reports get no toolbar; the comparison ignores case, but a null body type
    	// would throw here.
    	if(ComparatorUtils.equals(body.toUpperCase(), TagUtils.edit)){
    		return;
    	}
    	
    	int pageNumber = reportInfo.getPageNumber();
    	// The requested page number may be adjusted by getIndexAndReportPage, so the index it
    	// returns is used from here on.
    	IndexAndReportPage indexAndReportPage = sessionIDInfor.getIndexAndReportPage(pageNumber);
    	
    	ReportPage reportPage = indexAndReportPage.getReportPage();
    	pageNumber = indexAndReportPage.getIndex();

    	FRContext frContext = FRContext.getFRContext();
    	ServerConfigManager reportServerManager = frContext.getServerConfigManager();
    	String httpURL = TagUtils.getFRServletPath(context);
    	
    	StringBuffer toolbarBuf = 
    		HTMLWriterUtils.writeToolBar(httpURL, reportPage, sessionIDInfor, 
    						  reportServerManager, pageNumber, sessionID, true, null);
    	writer.print(toolbarBuf);
    	// The writer wraps the JSP output, so it is flushed to push the toolbar out before the tag
    	// returns.
    	writer.flush();	

    }

    /**
     * set id
     * @param id the report id
     */
    public void setId(String id) {
	    this.id = id;
    }
}
