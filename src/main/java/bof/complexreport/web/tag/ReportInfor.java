package bof.complexreport.web.tag;

import java.io.Serializable;
import java.util.Map;

/**
 * Holds the report path, body type, parameters and page number of a report tag.
 *
 */
public class ReportInfor implements Serializable, Cloneable{

	/**
	 * Path of the reportlet, as given to the init tag.
	 */
	private String reportPath;
	
	/**
	 * The body type of the tag, e.g. PAGE or EDIT.
	 */
	private String bodyType;
	
	/**
	 * The parameter object includes many parameter's name and value.
	 */
	private Map parameterMap;
	
	/**
	 * The number of the page to render. 
	 */
	private int pageNumber;
	
	/**
	 * Construct the <code>ReportInfor</code>.
	 */
	public ReportInfor(){
	}
	
	/**
	 * Construct <code>ReportInfor</code>
	 * @param reportPath <code>String</code> the path of report file
	 * @param bodyType <code>String</code> page or edit
	 * @param parameters <code>Map</code> the map of parameter name and value pairs
	 * @param pageNumber <code>int</code> the page to render for report.
	 */
	 public ReportInfor(String reportPath, String bodyType, Map parameters, int pageNumber) {
		 // The map is kept by reference, not copied, so it reflects parameters the tag adds later.
		 this.reportPath = reportPath;
		 this.bodyType = bodyType;
		 this.parameterMap = parameters;
		 // Zero when the request has no "pn" parameter; the toolbar maps this to an actual page
		 // through getIndexAndReportPage.
		 this.pageNumber = pageNumber;
	 }

	/**
	 * @return the type
	 */
	public String getBodyType() {
		return bodyType;
	}

	/**
	 * @param type the type to set
	 */
	public void setBodyType(String type) {
		this.bodyType = type;
	}

	/**
	 * @return the parameters
	 */
	public Map getParameterMap() {
		return parameterMap;
	}

	/**
	 * @param parameters the parameters to set
	 */
	public void setParameterMap(Map parameters) {
		this.parameterMap = parameters;
	}

	/**
	 * @return the reportPath
	 */
	public String getReportPath() {
		return reportPath;
	}

	/**
	 * @param reportPath the reportPath to set
	 */
	public void setReportPath(String reportPath) {
		this.reportPath = reportPath;
	}

	/**
	 * @return the pageNumber
	 */
	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * @param pageNumber the pageNumber to set
	 */
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
	
}
