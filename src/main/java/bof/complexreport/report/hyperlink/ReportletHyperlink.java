package bof.complexreport.report.hyperlink;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.report.io.xml.ReportXMLUtils;
import bof.complexreport.web.core.WebUtils;
import bof.sdk.catalog.CatalogElement;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * Link to another report (reportlet) of this server with parameters:
 * {@code <servlet>?reportlet=<path>&name=value...}. The catalog element of the target is kept
 * when it is known (it is not part of the XML).
 */
public class ReportletHyperlink extends Hyperlink {
	private String reportletPath;
	private CatalogElement catalog;

	public ReportletHyperlink() {
	}

	public CatalogElement getCatalog() {
		return catalog;
	}

	public String createURL(HttpServletRequest req) {
		String url = WebUtils.createHttpURL(req) + "?reportlet=" + encode(reportletPath == null ? "" : reportletPath);
		return appendParameters(url);
	}

	protected void readAttributes(Element attributes) {
		reportletPath = BaseUtils.getAttrValue(attributes, "reportletPath");
	}

	protected void writeAttributes(PrintWriter writer) {
		ReportXMLUtils.writeAttr(writer, "reportletPath", reportletPath);
	}
}
