package com.galtanor.managereport.metricreport;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Composite header cell (FreeReportCompo with FreeReportMetric/Attribute/ExtendMetric/
 * ExtendAttribute/Param/Currency/Department/ExtendTime/... children). The parts are kept as
 * sub-bindings; children without a binding class (user-defined department/time) are kept as
 * generic parts so that writing reproduces them.
 */
public class CompoBinding extends FreeReportBaseBinding {

	/**
	 * Child bindings in document order; writeContent writes them back in the same order.
	 */
	private final List<FreeReportBaseBinding> parts = new ArrayList<FreeReportBaseBinding>();

	public String getTagName() {
		return "FreeReportCompo";
	}

	protected void readContent(Element el) {
		// Cleared first so reading into the same object twice does not append the old parts again.
		parts.clear();
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Text and comment nodes between the children are dropped and are never written back.
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element child = (Element) n;
			FreeReportBaseBinding part = createByTagName(child.getTagName());
			// A child name without a binding class still becomes a part, so that writeXML
			// reproduces it with all its attributes.
			if (part == null)
				part = new GenericPart(child.getTagName());
			part.readXML(child);
			parts.add(part);
		}
	}

	protected boolean hasContent() {
		return !parts.isEmpty();
	}

	protected void writeContent(PrintWriter writer) {
		for (FreeReportBaseBinding part : parts) {
			part.writeXML(writer);
		}
	}

	/**
	 * The first part of the type wins; null when the compo has no such part.
	 */
	private <T extends FreeReportBaseBinding> T getPart(Class<T> type) {
		for (FreeReportBaseBinding part : parts) {
			if (type.isInstance(part))
				return type.cast(part);
		}
		return null;
	}

	public MetricBinding getMetricBinding() {
		return getPart(MetricBinding.class);
	}

	public AttributeBinding getAttributeBinding() {
		return getPart(AttributeBinding.class);
	}

	public ExtendMetricBinding getExtendMetricBinding() {
		return getPart(ExtendMetricBinding.class);
	}

	public ExtendAttributeBinding getExtendAttributeBinding() {
		return getPart(ExtendAttributeBinding.class);
	}

	public ParamBinding getParamBinding() {
		return getPart(ParamBinding.class);
	}

	/** The compo's own text, else the parts' captions joined with "/". */
	public String toString() {
		String text = getText();
		// An empty text counts as absent, so the caption falls back to the joined parts, e.g.
		// parts captioned "Sales" and "USD" give "Sales/USD".
		if (text != null && text.length() > 0)
			return text;
		StringBuilder sb = new StringBuilder();
		for (FreeReportBaseBinding part : parts) {
			String s = part.toString();
			// Parts without a caption are skipped, so no leading or doubled slash appears.
			if (s.length() == 0)
				continue;
			if (sb.length() > 0)
				sb.append('/');
			sb.append(s);
		}
		return sb.toString();
	}

	/** A compo part with no binding class of its own; keeps its element name and attributes. */
	private static class GenericPart extends FreeReportBaseBinding {
		private final String tagName;

		GenericPart(String tagName) {
			this.tagName = tagName;
		}

		public String getTagName() {
			// Written back under the child's own element name.
			return tagName;
		}
	}
}
