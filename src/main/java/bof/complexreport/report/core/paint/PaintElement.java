package bof.complexreport.report.core.paint;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import bof.complexreport.base.Style;
import bof.complexreport.report.hyperlink.Hyperlink;

/**
 * Something placed on a report page: the rectangle of the whole element in page content coordinates
 * (px), the visible part of it relative to that rectangle (clip; null = all of it), its value, style
 * and hyperlink.
 */
public abstract class PaintElement {

	private Rectangle2D paintRectangle;
	private Rectangle2D clipRectangle;
	private Object value;
	private Style style;
	private Hyperlink hyperlink;

	/**
	 * Rectangles are kept by reference; changing them afterwards moves or reclips the element.
	 */
	protected PaintElement(Rectangle2D paintRectangle, Rectangle2D clipRectangle, Object value) {
		this.paintRectangle = paintRectangle;
		this.clipRectangle = clipRectangle;
		this.value = value;
	}

	public Rectangle2D getPaintRectangle() {
		return paintRectangle;
	}

	/**
	 * The visible part of the element relative to its paint rectangle; may be null (all visible).
	 */
	public Rectangle2D getClipRectangle() {
		return clipRectangle;
	}

	public Object getValue() {
		return value;
	}

	public Style getStyle() {
		return style;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	public Hyperlink getHyperlink() {
		return hyperlink;
	}

	public void setHyperlink(Hyperlink hyperlink) {
		this.hyperlink = hyperlink;
	}

	/**
	 * The visible area in page coordinates: the paint rectangle cut by the clip rectangle.
	 */
	public Rectangle2D getVisibleRectangle() {
		// A null paint rectangle gives an empty rectangle at the origin, so this never returns
		// null.
		Rectangle2D p = paintRectangle == null ? new Rectangle2D.Double() : paintRectangle;
		if (clipRectangle == null) {
			return p;
		}
		// The clip is relative. Example: paint (100,40,80,20), clip (10,5,30,10) gives
		// (110,45,30,10); the size comes from the clip alone, not intersected with the paint
		// rectangle.
		return new Rectangle2D.Double(p.getX() + clipRectangle.getX(), p.getY() + clipRectangle.getY(),
				clipRectangle.getWidth(), clipRectangle.getHeight());
	}

	/**
	 * Paints the element (background, content, borders) at its paint rectangle, limited to the visible area.
	 */
	public abstract void paint(Graphics2D g);
}
