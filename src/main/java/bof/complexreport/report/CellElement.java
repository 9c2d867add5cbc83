package bof.complexreport.report;

import java.awt.Graphics2D;
import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

import com.galtanor.managereport.freereport.tabitem.CellTabItem;
import com.galtanor.managereport.metricreport.reportinfo.ReportInfo;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.Style;
import bof.complexreport.base.core.BaseXMLUtils;
import bof.complexreport.report.cellElement.CellExpandAttr;
import bof.complexreport.report.cellElement.CellGUIAttr;
import bof.complexreport.report.cellElement.CellWriteAttr;
import bof.complexreport.report.cellElement.Formula;
import bof.complexreport.report.core.paint.PaintUtil;
import bof.complexreport.report.hyperlink.Hyperlink;
import bof.complexreport.report.io.xml.ReportXMLUtils;

/**
 * One cell of a template or executed report: position and spans, value (String, Number, Date,
 * Formula, image, painter, DSColumn, metric binding ...), Style, GUI/expand/write attributes,
 * hyperlink, page-break flags, metric extras (data format pattern, value type name, tab item,
 * report info, data/static area flags, modified flag) and the bookkeeping of paged display
 * (original row/column and paint spans). toString() is position based ("CellElement[c,r]") and
 * serves as an identity key.
 * <p>
 * XML: {@code <C c r [cs] [rs] [s] [da] [sa] [smt] [df] [vt]><O ..>value</O>[<Expand/>]
 * [<CellGUIAttr/>][<CellPageAttr/>][<CellWriteAttr/>][<Hyperlink><O/></Hyperlink>][<CellTabItem/>]</C>}.
 */
public class CellElement implements Cloneable, Serializable {

	/** The report holding this cell; told when the cell moves so it can re-index its cells. */
	transient Report owner;

	private int column;
	private int row;
	/**
	 * Spans are always at least 1. The setters and readXML clamp, so 0 or -3 becomes 1.
	 */
	private int columnSpan = 1;
	private int rowSpan = 1;
	private Object value;
	private Style style;

	private CellGUIAttr cellGUIAttr;
	private CellExpandAttr cellExpandAttr;
	private CellWriteAttr cellWriteAttr;
	private Hyperlink hyperlink;

	private boolean pageBeforeRow;
	private boolean pageAfterRow;
	private boolean pageBeforeColumn;
	private boolean pageAfterColumn;
	private boolean repage;
	private boolean repeat;

	private String dataFormat;
	private String valueType;
	private CellTabItem tabItem;
	private ReportInfo reportInfo;
	private boolean dataArea;
	private boolean staticArea;
	private String summaryTypeIndex;
	private boolean modify;

	private Formula newFormula;

	private boolean showPage;
	private int originalRow;
	private int originalColumn;
	/**
	 * Unlike the cell spans, the paint spans are stored unclamped.
	 */
	private int paintRowSpan = 1;
	private int paintColumnSpan = 1;
	private int originalPaintRowSpan = 1;
	private int originalPaintColumnSpan = 1;

	public CellElement() {
	}

	public CellElement(int column, int row) {
		this.column = column;
		this.row = row;
	}

	public CellElement(int column, int row, Object value) {
		this(column, row);
		this.value = value;
	}

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		// The report is told only on a real change. A detached cell or a clone has a null owner
		// and notifies nobody.
		if (this.column != column) {
			this.column = column;
			if (owner != null) {
				owner.cellMoved();
			}
		}
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		if (this.row != row) {
			this.row = row;
			if (owner != null) {
				owner.cellMoved();
			}
		}
	}

	public int getColumnSpan() {
		return columnSpan;
	}

	public void setColumnSpan(int columnSpan) {
		this.columnSpan = Math.max(1, columnSpan);
	}

	public int getRowSpan() {
		return rowSpan;
	}

	public void setRowSpan(int rowSpan) {
		this.rowSpan = Math.max(1, rowSpan);
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/** The cell's own style object; never null (a default style is created on first use). */
	public Style getStyle() {
		// This lazy creation gives the cell a style of its own, which writeXML then writes as an s
		// attribute. Use _getStyleWithoutClone() to look without that side effect.
		if (style == null) {
			style = new Style();
		}
		return style;
	}

	/** The stored style, possibly null (callers fall back to Style.DEFAULT_STYLE). */
	public Style _getStyleWithoutClone() {
		// Returns the field itself, so changes made through it change this cell.
		return style;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	public CellGUIAttr getCellGUIAttr() {
		return cellGUIAttr;
	}

	public CellExpandAttr getCellExpandAttr() {
		return cellExpandAttr;
	}

	public void setCellExpandAttr(CellExpandAttr cellExpandAttr) {
		this.cellExpandAttr = cellExpandAttr;
	}

	public CellWriteAttr getCellWriteAttr() {
		return cellWriteAttr;
	}

	public Hyperlink getHyperlink() {
		return hyperlink;
	}

	public boolean isPageBeforeRow() {
		return pageBeforeRow;
	}

	public boolean isPageAfterRow() {
		return pageAfterRow;
	}

	public boolean isPageBeforeColumn() {
		return pageBeforeColumn;
	}

	public boolean isPageAfterColumn() {
		return pageAfterColumn;
	}

	/** A page break at this cell restarts the page numbering. */
	public boolean isRepage() {
		return repage;
	}

	/** A merged cell split over pages repeats its content on each page part. */
	public boolean isRepeat() {
		return repeat;
	}

	/** Display pattern of the value (passed to DataFormatBO), or null. */
	public String getDataFormat() {
		return dataFormat;
	}

	/** Name of the ValueType of the value ("DATE", "DOUBLE", ...), or null. */
	public String getValueType() {
		return valueType;
	}

	public CellTabItem getTabItem() {
		return tabItem;
	}

	public ReportInfo getReportInfo() {
		return reportInfo;
	}

	public void setReportInfo(ReportInfo reportInfo) {
		this.reportInfo = reportInfo;
	}

	public boolean isDataArea() {
		return dataArea;
	}

	/** Set when the user changed the value (fill-in mode). */
	public boolean isModify() {
		return modify;
	}

	public void setModify(boolean modify) {
		this.modify = modify;
	}

	/** The formula rewritten for this expanded cell, or null. */
	public Formula getNewFormula() {
		return newFormula;
	}

	public void setNewFormula(Formula newFormula) {
		this.newFormula = newFormula;
	}

	/** Barcode attributes are not supported: always null. */
	public Object getBarcodeAttr() {
		return null;
	}

	public boolean isShowPage() {
		return showPage;
	}

	public void setShowPage(boolean showPage) {
		this.showPage = showPage;
	}

	public int getOriginalRow() {
		return originalRow;
	}

	public void setOriginalRow(int originalRow) {
		this.originalRow = originalRow;
	}

	public int getOriginalColumn() {
		return originalColumn;
	}

	public void setOriginalColumn(int originalColumn) {
		this.originalColumn = originalColumn;
	}

	public int getPaintRowSpan() {
		return paintRowSpan;
	}

	public void setPaintRowSpan(int paintRowSpan) {
		this.paintRowSpan = paintRowSpan;
	}

	public int getPaintColumnSpan() {
		return paintColumnSpan;
	}

	public void setPaintColumnSpan(int paintColumnSpan) {
		this.paintColumnSpan = paintColumnSpan;
	}

	public int getOriginalPaintRowSpan() {
		return originalPaintRowSpan;
	}

	public void setOriginalPaintRowSpan(int originalPaintRowSpan) {
		this.originalPaintRowSpan = originalPaintRowSpan;
	}

	public int getOriginalPaintColumnSpan() {
		return originalPaintColumnSpan;
	}

	public void setOriginalPaintColumnSpan(int originalPaintColumnSpan) {
		this.originalPaintColumnSpan = originalPaintColumnSpan;
	}

	/** Draws the value with the cell's style into (0,0,width,height). */
	public void paintContent(Graphics2D g, double width, double height) {
		// Goes through getStyle(), so painting a cell without a style creates one.
		PaintUtil.paintCellContent(g, value, getStyle(), width, height);
	}

	/** Reads a {@code <C>} element; style indexes refer to the given table. */
	public void readXML(Element element, StyleTable styles) {
		column = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(element, "c"), 0);
		row = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(element, "r"), 0);
		columnSpan = Math.max(1, BaseXMLUtils.parseInt(BaseUtils.getAttrValue(element, "cs"), 1));
		rowSpan = Math.max(1, BaseXMLUtils.parseInt(BaseUtils.getAttrValue(element, "rs"), 1));
		int s = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(element, "s"), -1);
		// With no table the cell has no style, and getStyle() later creates a default one.
		style = styles == null ? null : styles.get(s);
		dataArea = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(element, "da"), false);
		staticArea = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(element, "sa"), false);
		summaryTypeIndex = BaseUtils.getAttrValue(element, "smt");
		dataFormat = BaseUtils.getAttrValue(element, "df");
		valueType = BaseUtils.getAttrValue(element, "vt");

		// Attributes are always reassigned. Child-based fields (value, attributes, page flags,
		// hyperlink, tab item) change only when their element is present, so reading into a used
		// cell keeps the old ones.
		for (Element child : ReportXMLUtils.getChildElements(element, null)) {
			String tag = child.getTagName();
			if ("O".equals(tag)) {
				value = ReportXMLUtils.readObject(child);
			} else if ("Expand".equals(tag)) {
				cellExpandAttr = new CellExpandAttr();
				cellExpandAttr.readXML(child);
			} else if ("CellGUIAttr".equals(tag)) {
				cellGUIAttr = new CellGUIAttr();
				cellGUIAttr.readXML(child);
			} else if ("CellPageAttr".equals(tag)) {
				pageBeforeRow = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(child, "pageBeforeRow"), false);
				pageAfterRow = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(child, "pageAfterRow"), false);
				pageBeforeColumn = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(child, "pageBeforeColumn"), false);
				pageAfterColumn = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(child, "pageAfterColumn"), false);
				repage = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(child, "repage"), false);
				repeat = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(child, "repeat"), false);
			} else if ("CellWriteAttr".equals(tag)) {
				cellWriteAttr = new CellWriteAttr();
				cellWriteAttr.readXML(child);
			} else if ("Hyperlink".equals(tag)) {
				Element o = ReportXMLUtils.getChildElement(child, "O");
				Object obj = o == null ? null : ReportXMLUtils.readObject(o);
				// A Hyperlink element whose object is not a Hyperlink clears the link rather than
				// failing.
				hyperlink = obj instanceof Hyperlink ? (Hyperlink) obj : null;
			} else if (CellTabItem.XML_TAG.equals(tag)) {
				tabItem = new CellTabItem();
				tabItem.readXML(child);
			}
		}
	}

	/** Writes the complete {@code <C>} element, adding its style to the table. */
	public void writeXML(PrintWriter w, StyleTable styles) {
		// c and r are always written. The optional attributes are read back by name, so their
		// order is free.
		w.print("<C c=\"" + column + "\" r=\"" + row + "\"");
		if (columnSpan > 1) {
			w.print(" cs=\"" + columnSpan + "\"");
		}
		if (rowSpan > 1) {
			w.print(" rs=\"" + rowSpan + "\"");
		}
		// The s attribute is written only when the field is set. A cell whose style was never
		// created has none.
		if (style != null && styles != null) {
			w.print(" s=\"" + styles.indexOf(style) + "\"");
		}
		if (dataArea) {
			w.print(" da=\"true\"");
		}
		if (staticArea) {
			w.print(" sa=\"true\"");
		}
		ReportXMLUtils.writeAttr(w, "smt", summaryTypeIndex);
		ReportXMLUtils.writeAttr(w, "df", dataFormat);
		ReportXMLUtils.writeAttr(w, "vt", valueType);
		w.println(">");
		if (value != null) {
			ReportXMLUtils.writeObject(w, value);
		}
		if (cellExpandAttr != null) {
			cellExpandAttr.writeXML(w);
		}
		if (cellGUIAttr != null) {
			cellGUIAttr.writeXML(w);
		}
		// Written only when a flag is true. An omitted element reads back as all six false on a
		// new cell.
		if (pageBeforeRow || pageAfterRow || pageBeforeColumn || pageAfterColumn || repage || repeat) {
			w.println("<CellPageAttr pageBeforeRow=\"" + pageBeforeRow + "\" pageAfterRow=\"" + pageAfterRow
					+ "\" pageBeforeColumn=\"" + pageBeforeColumn + "\" pageAfterColumn=\"" + pageAfterColumn
					+ "\" repage=\"" + repage + "\" repeat=\"" + repeat + "\"/>");
		}
		if (cellWriteAttr != null) {
			cellWriteAttr.writeXML(w);
		}
		if (hyperlink != null) {
			w.println("<Hyperlink>");
			ReportXMLUtils.writeObject(w, hyperlink);
			w.println("</Hyperlink>");
		}
		if (tabItem != null) {
			tabItem.writeXML(w);
			w.println();
		}
		w.println("</C>");
	}

	/**
	 * Copy of the cell; the style, attributes, formula values and hyperlink are copied too, so
	 * changing the copy leaves the original untouched.
	 */
	public Object clone() throws CloneNotSupportedException {
		CellElement ce = (CellElement) super.clone();
		// The clone is detached, so moving it does not notify the original's report.
		ce.owner = null;
		if (style != null) {
			ce.style = (Style) style.clone();
		}
		// Only Formula values are deep-copied. Other values, tabItem and reportInfo stay shared
		// with the original.
		if (value instanceof Formula) {
			ce.value = ((Formula) value).clone();
		}
		if (newFormula != null) {
			ce.newFormula = (Formula) newFormula.clone();
		}
		if (cellGUIAttr != null) {
			ce.cellGUIAttr = (CellGUIAttr) cellGUIAttr.clone();
		}
		if (cellExpandAttr != null) {
			ce.cellExpandAttr = (CellExpandAttr) cellExpandAttr.clone();
		}
		if (cellWriteAttr != null) {
			ce.cellWriteAttr = (CellWriteAttr) cellWriteAttr.clone();
		}
		if (hyperlink != null) {
			ce.hyperlink = (Hyperlink) hyperlink.clone();
		}
		return ce;
	}

	public String toString() {
		// The key depends only on position. It changes when the cell moves, and two cells at the
		// same place give the same string.
		return "CellElement[" + column + "," + row + "]";
	}
}
