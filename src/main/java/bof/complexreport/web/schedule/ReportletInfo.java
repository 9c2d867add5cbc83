/*
 * Describes one reportlet to run: its path and its ordered parameters. It is stored as a
 * ReportletInfo XML element whose reporletPath attribute holds the path and whose Parameters child
 * holds the parameters. readXML and writeXML mirror each other. Parameters are read through
 * ReportXMLUtils.readParameters and written by each Parameter's own writeXML.
 */
package bof.complexreport.web.schedule;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.core.BaseXMLUtils;
import bof.complexreport.report.io.xml.ReportXMLUtils;
import bof.complexreport.report.parameter.Parameter;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReportletInfo implements Serializable, Cloneable {

	private String reporletPath = null;

	/**
	 * Order is preserved through writeXML and readXML, so parameters come back in the sequence
	 * they were added.
	 */
	private List parameterList = new ArrayList();

	public ReportletInfo() {

	}

	public String getReporletPath() {
		return reporletPath;
	}

	public void setReporletPath(String reportletPath) {
		this.reporletPath = reportletPath;
	}

	public int getParameterCount() {
		return parameterList.size();
	}

	public Parameter getParameter(int index) {
		return (Parameter) parameterList.get(index);
	}

	public void addParameter(Parameter parameter) {
		parameterList.add(parameter);
	}

	public void setParameter(int index, Parameter parameter) {
		parameterList.set(index, parameter);
	}

	public void clearParameters() {
		parameterList.clear();
	}

	/**
	 * Changes the path only when the attribute is present and replaces parameters only when a
	 * Parameters child exists; otherwise the current values stay. If several Parameters children
	 * appear, each one clears the list, so only the last one survives. Other child elements are
	 * ignored.
	 */
	public void readXML(Element element) {
		String tmpVal = null;
		if ((tmpVal = BaseUtils.getAttrValue(element, "reporletPath")) != null) {
			this.setReporletPath(tmpVal);
		}

		NodeList nodeList = element.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node instanceof Element) {
				Element tmpElem = (Element) node;
				String name = tmpElem.getTagName();

				if ("Parameters".equals(name)) {
					this.clearParameters();
					Parameter[] parameters = ReportXMLUtils.readParameters(tmpElem);
					// A null result from readParameters leaves the list empty, because it was
					// already cleared above.
					if (parameters != null) {
						for (int p = 0; p < parameters.length; p++) {
							this.addParameter(parameters[p]);
						}
					}
				}
			}
		}
	}

	/**
	 * The Parameters element is always written, even with zero parameters, so readXML then clears
	 * any existing list. The path is escaped with xmlAttrEncode so quotes or ampersands cannot
	 * break the attribute.
	 */
	public void writeXML(PrintWriter writer) {
		writer.println("<ReportletInfo reporletPath=\""
				+ BaseXMLUtils.xmlAttrEncode(this.getReporletPath()) + "\">");

		{
			writer.println("<Parameters>");
			int parameterCount = this.getParameterCount();
			for (int i = 0; i < parameterCount; i++) {
				Parameter parameter = this.getParameter(i);
				parameter.writeXML(writer);
			}
			writer.println("</Parameters>");
		}

		writer.println("</ReportletInfo>");
	}
}
