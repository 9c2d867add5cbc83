package bof.complexreport.report.painter.shape;

import bof.complexreport.report.io.xml.ReportXMLUtils;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Line float shape across its box: from bottom-left to top-right when it is a positive arrow,
 * else from top-left to bottom-right. Drawn in the font colour.
 * <p>
 * XML (inner content): {@code <Attributes positiveArrow="true"/>}.
 */
public class LineShapePainter extends ShapePainter {
	private boolean positiveArrow = false;

	public LineShapePainter() {
	}

	public boolean isPositiveArrow() {
		return positiveArrow;
	}

	protected Shape createShape(double width, double height) {
		if (positiveArrow) {
			// The line spans the full box; it is not shrunk by 1 like the filled shapes.
			return new Line2D.Double(0, height, width, 0);
		}
		return new Line2D.Double(0, 0, width, height);
	}

	protected boolean isFilled() {
		// A line has no area, so the background is never painted for it.
		return false;
	}

	public void readXML(Element element) {
		Element attrs = ReportXMLUtils.getChildElement(element, "Attributes");
		// Only "true" in any case sets it; a missing element or attribute means false.
		positiveArrow = attrs != null && "true".equalsIgnoreCase(attrs.getAttribute("positiveArrow"));
	}

	public void writeXML(PrintWriter writer) {
		writer.println("<Attributes positiveArrow=\"" + positiveArrow + "\"/>");
	}
}
