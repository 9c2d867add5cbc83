package bof.complexreport.report.painter;

import bof.complexreport.base.Painter;
import bof.complexreport.base.Style;
import bof.complexreport.base.XMLable;
import bof.complexreport.base.core.BaseXMLUtils;
import bof.complexreport.report.io.xml.ReportXMLUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Cell value of a diagonal-split ("slash") header cell: n texts separated by n-1 lines drawn from
 * the top-left corner (or the bottom-left corner when not back-slash) to points spread evenly over
 * the opposite edges. The first text sits in the bottom-left sector, the last in the top-right one.
 * <p>
 * XML (inner content): {@code <Attributes backSlash="true"/>} and one {@code <Text>..</Text>} per text.
 */
public class BiasTextPainter implements Painter, XMLable, Cloneable {
	private String[] texts = new String[0];
	private boolean backSlash = true;

	public BiasTextPainter() {
	}

	public void paint(Graphics2D g, double width, double height, Style style) {
		// Drawing happens on a copy, so the font, colour, stroke and hints do not leak back to the
		// caller.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Color color = Color.black;
			Font font = null;
			if (style != null && style.getFRFont() != null) {
				font = style.getFRFont();
				if (style.getFRFont().getForeground() != null) {
					color = style.getFRFont().getForeground();
				}
			}
			if (font != null) {
				g2.setFont(font);
			}
			g2.setColor(color);
			g2.setStroke(new BasicStroke(1f));
			int n = texts.length;
			// n texts need n-1 dividers at k/n along the edge path. For example, with 3 texts in a
			// 100x50 cell the path is 150 long, so the lines end at (50,50) and at the corner
			// (100,50).
			for (int k = 1; k < n; k++) {
				Point2D p = pointOnEdges(width, height, (double) k / n);
				g2.draw(new Line2D.Double(0, flip(0, height), p.getX(), flip(p.getY(), height)));
			}
			FontMetrics fm = g2.getFontMetrics();
			for (int i = 0; i < n; i++) {
				String text = texts[i] == null ? "" : texts[i];
				double x = width / 2;
				double y = height / 2;
				if (n > 1) {
					// The text is anchored at the middle of its sector on the edge path, then
					// pulled to 62% of the way from the corner where the lines start.
					Point2D p = pointOnEdges(width, height, (i + 0.5) / n);
					x = p.getX() * 0.62;
					y = p.getY() * 0.62;
				}
				double tw = fm.stringWidth(text);
				// The text is kept 1px inside both edges. If it is wider than the cell, min goes
				// below 1, max gives 1, and the text overflows to the right.
				double tx = Math.max(1, Math.min(width - tw - 1, x - tw / 2));
				double cy = flip(y, height);
				// Offsetting by (ascent - descent) / 2 centres the glyph box vertically on cy.
				g2.drawString(text, (float) tx, (float) (cy + fm.getAscent() / 2.0 - fm.getDescent() / 2.0));
			}
		} finally {
			g2.dispose();
		}
	}

	/** Back-slash lines start at the top-left corner; slash lines at the bottom-left one. */
	private double flip(double y, double height) {
		return backSlash ? y : height - y;
	}

	/** Point at fraction t of the path bottom-left -> bottom-right -> top-right of the cell. */
	private static Point2D pointOnEdges(double w, double h, double t) {
		double length = w + h;
		double d = t * length;
		// Up to w the point lies on the bottom edge, after that on the right edge rising. For
		// example, with w=100, h=50 and t=0.5, d=75 gives (75,50).
		if (d <= w) {
			return new Point2D.Double(d, h);
		}
		return new Point2D.Double(w, h - (d - w));
	}

	public void readXML(Element element) {
		Element attrs = ReportXMLUtils.getChildElement(element, "Attributes");
		if (attrs != null && attrs.hasAttribute("backSlash")) {
			// Any value other than "false" (in any case) means back-slash. A missing attribute
			// keeps the current value.
			backSlash = !"false".equalsIgnoreCase(attrs.getAttribute("backSlash"));
		}
		List<Element> list = ReportXMLUtils.getChildElements(element, "Text");
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			values.add(ReportXMLUtils.getText(list.get(i)));
		}
		// The texts are replaced as a whole. No <Text> children gives an empty array, and paint
		// then draws nothing.
		texts = values.toArray(new String[values.size()]);
	}

	public void writeXML(PrintWriter writer) {
		writer.println("<Attributes backSlash=\"" + backSlash + "\"/>");
		for (int i = 0; i < texts.length; i++) {
			writer.println("<Text>" + BaseXMLUtils.xmlAttrEncode(texts[i]) + "</Text>");
		}
	}

	public Object clone() throws CloneNotSupportedException {
		BiasTextPainter copy = (BiasTextPainter) super.clone();
		// The array is copied so that clones do not share it; the strings themselves are
		// immutable.
		copy.texts = texts.clone();
		return copy;
	}

	/** The texts joined with "|". */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < texts.length; i++) {
			if (i > 0) {
				sb.append('|');
			}
			// A null entry is appended as "null".
			sb.append(texts[i]);
		}
		return sb.toString();
	}
}
