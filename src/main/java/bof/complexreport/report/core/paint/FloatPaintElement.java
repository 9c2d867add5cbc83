package bof.complexreport.report.core.paint;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import bof.complexreport.base.Style;
import bof.complexreport.report.FloatElement;

/**
 * A float element (image, painter, chart, shape) placed on a page.
 */
public class FloatPaintElement extends PaintElement {

	public FloatPaintElement(FloatElement floatElement, Rectangle2D paintRectangle, Rectangle2D clipRectangle) {
		// With a null floatElement value and style are null, and paint draws nothing.
		super(paintRectangle, clipRectangle, floatElement == null ? null : floatElement.getValue());
		if (floatElement != null) {
			setStyle(floatElement.getStyle());
			setHyperlink(floatElement.getHyperlink());
		}
	}

	/**
	 * Paints the float's background and value at its paint rectangle, limited to the visible part.
	 */
	public void paint(Graphics2D g) {
		Rectangle2D p = getPaintRectangle();
		if (p == null) {
			return;
		}
		Shape oldClip = g.getClip();
		AffineTransform oldTransform = g.getTransform();
		try {
			g.clip(getVisibleRectangle());
			Style style = getStyle();
			// Without a style no background is filled; unlike cells, floats never get borders.
			if (style != null) {
				PaintUtil.paintBackground(g, style, p);
			}
			g.translate(p.getX(), p.getY());
			// Content falls back to the default style when the float has none.
			PaintUtil.paintCellContent(g, getValue(), style == null ? PaintUtil.getDefaultStyle() : style, p
					.getWidth(), p.getHeight());
		} finally {
			g.setTransform(oldTransform);
			g.setClip(oldClip);
		}
	}
}
