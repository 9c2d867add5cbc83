package bof.complexreport.report.painter.shape;

import bof.complexreport.base.Painter;
import bof.complexreport.base.Style;
import bof.complexreport.base.XMLable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Float-element shape; this base class is the rectangle. It is filled with the style's background
 * and outlined in the style's font colour (black by default).
 */
public class ShapePainter implements Painter, XMLable, Cloneable {

	public ShapePainter() {
	}

	/** The outline of the shape in a width x height box. */
	protected Shape createShape(double width, double height) {
		// Shrinking by 1 keeps the right and bottom stroke inside the box. The clamp at 0 covers
		// boxes under 1px.
		return new Rectangle2D.Double(0, 0, Math.max(0, width - 1), Math.max(0, height - 1));
	}

	/** Whether the shape is filled with the style background (a line is not). */
	protected boolean isFilled() {
		return true;
	}

	public void paint(Graphics2D g, double width, double height, Style style) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Shape shape = createShape(width, height);
			if (isFilled() && style != null && style.getBackground() != null) {
				// A separate copy keeps the clip on the fill only, so the outline is not cut.
				Graphics2D gf = (Graphics2D) g2.create();
				gf.clip(shape);
				// The background fills the whole box, and the clip limits it to the shape; for
				// example, the corners outside an oval stay clear.
				style.getBackground().paint(gf, new Rectangle2D.Double(0, 0, width, height));
				gf.dispose();
			}
			Color color = Color.black;
			if (style != null && style.getFRFont() != null && style.getFRFont().getForeground() != null) {
				color = style.getFRFont().getForeground();
			}
			g2.setColor(color);
			g2.setStroke(new BasicStroke(1f));
			g2.draw(shape);
		} finally {
			g2.dispose();
		}
	}

	/**
	 * The rectangle has no settings, so nothing is read or written.
	 */
	public void readXML(Element element) {
	}

	public void writeXML(PrintWriter writer) {
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
