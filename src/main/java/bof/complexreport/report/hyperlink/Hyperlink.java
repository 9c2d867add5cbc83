package bof.complexreport.report.hyperlink;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.XMLable;
import bof.complexreport.report.io.xml.ReportXMLUtils;
import bof.complexreport.report.parameter.DefaultParameter;
import bof.complexreport.report.parameter.Parameter;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * Link on a cell, a float element or a chart hot area: a URL built for the current request, the
 * target frame and the window features, plus the parameters appended to the URL. The web layer
 * writes it as {@code doHyperlink(url,target,features)}.
 * <p>
 * XML (inner content): {@code <Attributes targetFrame=".." features=".." ...subclass attributes/>}
 * and {@code <Parameters>..</Parameters>}.
 */
public abstract class Hyperlink implements XMLable, Cloneable {
	private String targetFrame = "_blank";
	private String features;
	private Parameter[] parameters = new Parameter[0];

	/** The URL of this link for that request (the request may be null). */
	public abstract String createURL(HttpServletRequest req);

	public String getTargetFrame() {
		return targetFrame;
	}

	public String getFeatures() {
		return features;
	}

	public Parameter[] getParameters() {
		return parameters;
	}

	public void setParameters(Parameter[] parameters) {
		this.parameters = parameters == null ? new Parameter[0] : parameters;
	}

	/** Appends "name=value" pairs of the parameters (URL-encoded, UTF-8) to a URL. */
	protected String appendParameters(String url) {
		StringBuffer sb = new StringBuffer(url == null ? "" : url);
		for (int i = 0; i < parameters.length; i++) {
			Parameter p = parameters[i];
			if (p == null || p.getName() == null) {
				continue;
			}
			sb.append(sb.indexOf("?") >= 0 ? '&' : '?');
			sb.append(encode(p.getName())).append('=').append(encode(valueText(p.getValue())));
		}
		return sb.toString();
	}

	private static String valueText(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Date) {
			return ReportXMLUtils.dateFmt.format((Date) value);
		}
		return value.toString();
	}

	protected static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/** Reads subclass attributes from the {@code <Attributes>} element. */
	protected void readAttributes(Element attributes) {
	}

	/** Writes subclass attributes (" name=\"value\"") into the {@code <Attributes>} element. */
	protected void writeAttributes(PrintWriter writer) {
	}

	public void readXML(Element element) {
		Element attrs = ReportXMLUtils.getChildElement(element, "Attributes");
		if (attrs != null) {
			targetFrame = BaseUtils.getAttrValue(attrs, "targetFrame");
			features = BaseUtils.getAttrValue(attrs, "features");
			readAttributes(attrs);
		}
		Parameter[] ps = ReportXMLUtils.readParameters(ReportXMLUtils.getChildElement(element, "Parameters"));
		setParameters(ps);
	}

	public void writeXML(PrintWriter writer) {
		writer.print("<Attributes");
		ReportXMLUtils.writeAttr(writer, "targetFrame", targetFrame);
		ReportXMLUtils.writeAttr(writer, "features", features);
		writeAttributes(writer);
		writer.println("/>");
		ReportXMLUtils.writeParameters(writer, parameters);
	}

	/** A copy whose parameters are copies too (callers change the copy's parameter values). */
	public Object clone() throws CloneNotSupportedException {
		Hyperlink copy = (Hyperlink) super.clone();
		Parameter[] ps = new Parameter[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			Parameter p = parameters[i];
			ps[i] = p == null ? null : new DefaultParameter(p.getName(), p.getValue());
		}
		copy.parameters = ps;
		return copy;
	}
}
