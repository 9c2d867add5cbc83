package com.galtanor.managereport.metricreport;

import bof.complexreport.base.XMLable;
import bof.complexreport.base.core.BaseXMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Base of the metric bindings a metric-report template puts into its cells
 * (FreeReportMetric, FreeReportAttribute, ... elements). In the template a binding is the cell
 * value {@code <O t="XMLable" class="...XxxBinding"><FreeReportXxx id=".." name=".." text=".."/></O>}:
 * readXML gets the O element and reads its FreeReportXxx child, writeXML writes that child. All
 * attributes of the element are kept, so reading and writing is lossless. toString() is the
 * caption shown in the cell: text, else name, else id.
 */
public abstract class FreeReportBaseBinding implements XMLable, Serializable {
	private static final long serialVersionUID = 1L;

	/** Attributes of the FreeReportXxx element, in document order. */
	protected final Map<String, String> attributes = new LinkedHashMap<String, String>();

	/** The element name this binding is stored as, e.g. "FreeReportMetric". */
	public abstract String getTagName();

	public String getId() {
		return getAttribute("id");
	}

	public String getName() {
		return getAttribute("name");
	}

	public String getText() {
		return getAttribute("text");
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * Reads the binding from its O element (the FreeReportXxx child is used), or from the
	 * FreeReportXxx element itself.
	 */
	public void readXML(Element element) {
		Element el = findBindingElement(element);
		// Cleared before the null check, so a missing element leaves the binding empty instead of
		// holding stale attributes.
		attributes.clear();
		if (el == null)
			return;
		NamedNodeMap map = el.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			Node attr = map.item(i);
			// Every attribute is kept as read, including ones no getter uses, so writeXML
			// reproduces them.
			attributes.put(attr.getNodeName(), attr.getNodeValue());
		}
		// Reached only when an element was found; subclasses see the FreeReportXxx element, not
		// the O wrapper.
		readContent(el);
	}

	/** Hook for bindings with child elements; el is the FreeReportXxx element. */
	protected void readContent(Element el) {
	}

	public void writeXML(PrintWriter writer) {
		writer.print('<');
		writer.print(getTagName());
		// Attributes are written in the order they were read; only the values are escaped, and
		// names are written as stored.
		for (Iterator<Map.Entry<String, String>> it = attributes.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> entry = it.next();
			writer.print(' ');
			writer.print(entry.getKey());
			writer.print("=\"");
			writer.print(BaseXMLUtils.xmlAttrEncode(entry.getValue()));
			writer.print('"');
		}
		// Without content the element is self-closing, e.g. <FreeReportMetric id="m1"/>.
		if (hasContent()) {
			writer.print('>');
			writeContent(writer);
			writer.print("</");
			writer.print(getTagName());
			writer.print('>');
		} else {
			writer.print("/>");
		}
	}

	/** True when writeContent writes child elements. */
	protected boolean hasContent() {
		return false;
	}

	/** Hook for bindings with child elements. */
	protected void writeContent(PrintWriter writer) {
	}

	private Element findBindingElement(Element element) {
		if (element == null)
			return null;
		// Accepts the binding element itself, as CompoBinding passes its children in directly.
		if (getTagName().equals(element.getTagName()))
			return element;
		Element first = null;
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			// A child with the expected name wins even when other elements come before it.
			if (getTagName().equals(((Element) n).getTagName()))
				return (Element) n;
			// Otherwise the first child element is used whatever its name; null when there is no
			// child element.
			if (first == null)
				first = (Element) n;
		}
		return first;
	}

	/** Creates the binding for a FreeReportXxx element name, or null for an unknown name. */
	public static FreeReportBaseBinding createByTagName(String tagName) {
		// A new binding class has to be added here, or compo parts of that type are kept only as
		// generic parts.
		if ("FreeReportMetric".equals(tagName))
			return new MetricBinding();
		if ("FreeReportAttribute".equals(tagName))
			return new AttributeBinding();
		if ("FreeReportExtendMetric".equals(tagName))
			return new ExtendMetricBinding();
		if ("FreeReportExtendAttribute".equals(tagName))
			return new ExtendAttributeBinding();
		if ("FreeReportParam".equals(tagName))
			return new ParamBinding();
		if ("FreeReportCurrency".equals(tagName))
			return new CurrencyBinding();
		if ("FreeReportDepartment".equals(tagName))
			return new DepartmentBinding();
		if ("FreeReportExtendTime".equals(tagName))
			return new ExtendTimeBinding();
		if ("FreeReportDynamicDim".equals(tagName))
			return new DynamicDimBinding();
		if ("FreeReportCompo".equals(tagName))
			return new CompoBinding();
		return null;
	}

	public String toString() {
		String s = getText();
		// Empty strings count as absent at each step; the result is never null.
		if (s == null || s.length() == 0)
			s = getName();
		if (s == null || s.length() == 0)
			s = getId();
		return s == null ? "" : s;
	}
}
