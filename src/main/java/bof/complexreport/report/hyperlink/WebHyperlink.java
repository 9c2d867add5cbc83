package bof.complexreport.report.hyperlink;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.report.io.xml.ReportXMLUtils;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * Plain web link: a URL with the parameters appended as a query string.
 */
public class WebHyperlink extends Hyperlink {
	private String url;

	public WebHyperlink() {
	}

	public String createURL(HttpServletRequest req) {
		return appendParameters(url == null ? "" : url);
	}

	protected void readAttributes(Element attributes) {
		url = BaseUtils.getAttrValue(attributes, "url");
	}

	protected void writeAttributes(PrintWriter writer) {
		ReportXMLUtils.writeAttr(writer, "url", url);
	}
}
