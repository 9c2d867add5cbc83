package bof.complexreport.report.core.paint;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import bof.complexreport.base.Style;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.cellElement.CellGUIAttr;

/**
 * A cell placed on a page: the CellElement it shows, its page-relative column/row and (clipped)
 * spans, the value to show and the rectangles set by the paginator.
 */
public class CellPaintElement extends PaintElement {

	private CellElement cellElement;
	private int column;
	private int row;
	private int columnSpan = 1;
	private int rowSpan = 1;

	public CellPaintElement(CellElement cellElement, Rectangle2D paintRectangle, Rectangle2D clipRectangle,
			Object value) {
		super(paintRectangle, clipRectangle, value);
		this.cellElement = cellElement;
		// A null cellElement leaves position 0,0, span 1x1 and no style or hyperlink; getStyle
		// then gives the default style.
		if (cellElement != null) {
			this.column = cellElement.getColumn();
			this.row = cellElement.getRow();
			this.columnSpan = cellElement.getColumnSpan();
			this.rowSpan = cellElement.getRowSpan();
			Style style = cellElement._getStyleWithoutClone();
			setStyle(style);
			setHyperlink(cellElement.getHyperlink());
		}
	}

	public CellElement getCellElement() {
		return cellElement;
	}

	public int getColumn() {
		return column;
	}

	/**
	 * Setters let position and spans be changed to page-relative values after construction.
	 */
	public void setColumn(int column) {
		this.column = column;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getColumnSpan() {
		return columnSpan;
	}

	public void setColumnSpan(int columnSpan) {
		this.columnSpan = columnSpan;
	}

	public int getRowSpan() {
		return rowSpan;
	}

	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}

	/**
	 * The cell's style, the default style when it has none (never null).
	 */
	public Style getStyle() {
		Style style = super.getStyle();
		return style == null ? PaintUtil.getDefaultStyle() : style;
	}

	/**
	 * The clip rectangle; when none was given the whole cell (0, 0, width, height).
	 */
	public Rectangle2D getClipRectangle() {
		Rectangle2D clip = super.getClipRectangle();
		// Example: paint rectangle (100,40,80,20) with no clip gives (0,0,80,20), relative to the
		// paint rectangle, not the page.
		if (clip == null) {
			Rectangle2D p = getPaintRectangle();
			return new Rectangle2D.Double(0, 0, p == null ? 0 : p.getWidth(), p == null ? 0 : p.getHeight());
		}
		return clip;
	}

	public String getTooltipText() {
		if (cellElement == null) {
			return null;
		}
		CellGUIAttr attr = cellElement.getCellGUIAttr();
		return attr == null ? null : attr.getTooltipText();
	}

	/**
	 * Draws only the value of the cell: the whole cell occupies paintRectangle, clipRectangle
	 * (relative to it) is the part that may be drawn.
	 */
	public void paintContent(Graphics2D g, Rectangle2D paintRectangle, Rectangle2D clipRectangle) {
		if (paintRectangle == null) {
			return;
		}
		// Clip and transform are restored in finally, so the translate below does not leak to the
		// next element.
		Shape oldClip = g.getClip();
		AffineTransform oldTransform = g.getTransform();
		try {
			if (clipRectangle != null) {
				// The clip is relative to paintRectangle and is applied before the translate, so
				// it is offset by hand. Example: paint (100,40), clip (10,0,30,20) gives
				// (110,40,30,20).
				g.clip(new Rectangle2D.Double(paintRectangle.getX() + clipRectangle.getX(), paintRectangle.getY()
						+ clipRectangle.getY(), clipRectangle.getWidth(), clipRectangle.getHeight()));
			}
			// After this translate the content painter draws at (0,0).
			g.translate(paintRectangle.getX(), paintRectangle.getY());
			PaintUtil.paintCellContent(g, getValue(), getStyle(), paintRectangle.getWidth(), paintRectangle
					.getHeight());
		} finally {
			g.setTransform(oldTransform);
			g.setClip(oldClip);
		}
	}

	/**
	 * Paints background, value and borders of the cell at its paint rectangle, limited to the visible part.
	 */
	public void paint(Graphics2D g) {
		Rectangle2D p = getPaintRectangle();
		if (p == null) {
			return;
		}
		Shape oldClip = g.getClip();
		try {
			// Background, value and borders are all cut to the visible part.
			g.clip(getVisibleRectangle());
			Style style = getStyle();
			PaintUtil.paintBackground(g, style, p);
			// Null clip, because the visible-rectangle clip set above already limits drawing.
			paintContent(g, p, null);
			// Borders come last so they lie over background and text.
			PaintUtil.paintBorder(g, style, p);
		} finally {
			g.setClip(oldClip);
		}
	}

	public String toString() {
		return "CellPaintElement[" + column + "," + row + "," + columnSpan + "x" + rowSpan + "]";
	}
}
