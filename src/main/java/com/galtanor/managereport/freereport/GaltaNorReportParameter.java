package com.galtanor.managereport.freereport;

import bof.complexreport.base.XMLable;
import bof.complexreport.base.core.BaseXMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Cell value (or hyperlink parameter value) of a free report that shows a parameter of the query
 * behind the report: id is the query parameter id (matched against ReportParameterBO.getId()),
 * name its name. Template form:
 * {@code <O t="XMLable" class="...GaltaNorReportParameter"><GaltaNorReportParameter id=".." name=".."/></O>}.
 */
public class GaltaNorReportParameter implements XMLable, Serializable {
	private static final long serialVersionUID = 1L;

	public static final String XML_TAG = "GaltaNorReportParameter";

	private String id;
	private String name;

	public GaltaNorReportParameter() {
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** Reads from the O element's GaltaNorReportParameter child, or from the element itself. */
	public void readXML(Element element) {
		Element el = element;
		if (!XML_TAG.equals(element.getTagName())) {
			// Takes the first element child whatever its tag; with no element child, the
			// attributes are read from the given element itself.
			for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					el = (Element) n;
					break;
				}
			}
		}
		// An absent attribute gives null here, not the empty string that getAttribute returns.
		id = el.hasAttribute("id") ? el.getAttribute("id") : null;
		name = el.hasAttribute("name") ? el.getAttribute("name") : null;
	}

	public void writeXML(PrintWriter writer) {
		writer.print("<" + XML_TAG);
		// Null fields are left out, so writing and reading back keeps them null.
		if (id != null)
			writer.print(" id=\"" + BaseXMLUtils.xmlAttrEncode(id) + "\"");
		if (name != null)
			writer.print(" name=\"" + BaseXMLUtils.xmlAttrEncode(name) + "\"");
		writer.print("/>");
	}

	public String toString() {
		// A null name shows as an empty string.
		return name == null ? "" : name;
	}
}
