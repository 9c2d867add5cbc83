/*
 * Holds one floating object's placement, size, content, style and link, and round-trips them
 * through XML. readXML and writeXML share the attribute names, and both resolve the style by index
 * through the report's StyleTable, so one table must serve for writing and for reading back. clone
 * gives a copy whose size, style and hyperlink are separate objects, while the value object is
 * shared with the original.
 */
package bof.complexreport.report;

import java.awt.geom.Dimension2D;
import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.Style;
import bof.complexreport.base.core.BaseXMLUtils;
import bof.complexreport.cell.core.DoubleDimension2D;
import bof.complexreport.report.hyperlink.Hyperlink;
import bof.complexreport.report.io.xml.ReportXMLUtils;

/**
 * A floating object (image, painter, chart, shape) anchored at a cell (column,row) plus a pixel
 * offset (leftDistance, topDistance), with a size in px, a value, a Style and an optional
 * hyperlink. XML: {@code <FloatElement name=".." c r left top width height [s]><O ..>value</O>
 * [<Hyperlink><O ..>..</O></Hyperlink>]</FloatElement>}.
 */
public class FloatElement implements Cloneable, Serializable {

	private String name;
	private int column;
	private int row;
	private double leftDistance;
	private double topDistance;
	/**
	 * Width and height start at 100 px, the same defaults readXML uses when those attributes are
	 * absent.
	 */
	private Dimension2D size = new DoubleDimension2D(100, 100);
	private Object value;
	private Style style;
	private Hyperlink hyperlink;

	public FloatElement() {
	}

	public FloatElement(int column, int row, double leftDistance, double topDistance, Object value) {
		this.column = column;
		this.row = row;
		this.leftDistance = leftDistance;
		this.topDistance = topDistance;
		this.value = value;
	}

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public double getLeftDistance() {
		return leftDistance;
	}

	public double getTopDistance() {
		return topDistance;
	}

	public Dimension2D getSize() {
		return size;
	}

	public Object getValue() {
		return value;
	}

	/** The style; never null (a default style is created on first use). */
	public Style getStyle() {
		// Because the style is created on demand, writeXML emits an s attribute once getStyle has
		// been called, even if the style was never changed.
		if (style == null) {
			style = new Style();
		}
		return style;
	}

	public Hyperlink getHyperlink() {
		return hyperlink;
	}

	/** Reads a {@code <FloatElement>} element; style indexes refer to the given table. */
	public void readXML(Element element, StyleTable styles) {
		name = BaseUtils.getAttrValue(element, "name");
		// Each parse call is given a default: 0 for the anchor and offsets, 100 for width and
		// height, -1 for the style index.
		column = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(element, "c"), 0);
		row = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(element, "r"), 0);
		leftDistance = BaseXMLUtils.parseDouble(BaseUtils.getAttrValue(element, "left"), 0);
		topDistance = BaseXMLUtils.parseDouble(BaseUtils.getAttrValue(element, "top"), 0);
		size = new DoubleDimension2D(BaseXMLUtils.parseDouble(BaseUtils.getAttrValue(element, "width"), 100),
				BaseXMLUtils.parseDouble(BaseUtils.getAttrValue(element, "height"), 100));
		int s = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(element, "s"), -1);
		// Without a table the style stays null and getStyle later creates a default one.
		style = styles == null ? null : styles.get(s);
		Element o = ReportXMLUtils.getChildElement(element, "O");
		value = o == null ? null : ReportXMLUtils.readObject(o);
		Element link = ReportXMLUtils.getChildElement(element, "Hyperlink");
		// The hyperlink is replaced only when a Hyperlink element with an O child is present;
		// otherwise any earlier hyperlink on this object is kept. A decoded object of another type
		// clears it.
		if (link != null && ReportXMLUtils.getChildElement(link, "O") != null) {
			Object obj = ReportXMLUtils.readObject(ReportXMLUtils.getChildElement(link, "O"));
			hyperlink = obj instanceof Hyperlink ? (Hyperlink) obj : null;
		}
	}

	/** Writes the complete {@code <FloatElement>} element, adding its style to the table. */
	public void writeXML(PrintWriter w, StyleTable styles) {
		w.print("<FloatElement");
		ReportXMLUtils.writeAttr(w, "name", name);
		// Distances and size use Java's double text, so an offset of 12 px is written as "12.0".
		w.print(" c=\"" + column + "\" r=\"" + row + "\" left=\"" + leftDistance + "\" top=\"" + topDistance + "\"");
		// A null size writes no width or height, and reading such an element gives 100 by 100.
		if (size != null) {
			w.print(" width=\"" + size.getWidth() + "\" height=\"" + size.getHeight() + "\"");
		}
		if (style != null && styles != null) {
			w.print(" s=\"" + styles.indexOf(style) + "\"");
		}
		w.println(">");
		if (value != null) {
			ReportXMLUtils.writeObject(w, value);
		}
		if (hyperlink != null) {
			w.println("<Hyperlink>");
			ReportXMLUtils.writeObject(w, hyperlink);
			w.println("</Hyperlink>");
		}
		w.println("</FloatElement>");
	}

	public Object clone() throws CloneNotSupportedException {
		FloatElement fe = (FloatElement) super.clone();
		if (size != null) {
			// Size, style and hyperlink are cloned so that edits to the copy do not reach the
			// original.
			fe.size = (Dimension2D) size.clone();
		}
		if (style != null) {
			fe.style = (Style) style.clone();
		}
		if (hyperlink != null) {
			fe.hyperlink = (Hyperlink) hyperlink.clone();
		}
		return fe;
	}

	/**
	 * Built from the anchor cell only, so two elements on the same cell print alike.
	 */
	public String toString() {
		return "FloatElement[" + column + "," + row + "]";
	}
}
