/*
 * Holds how one cell expands and which left and up parent cells drive it, and reads and writes
 * that as a single Expand element. readXML resets every field from the element, so a missing
 * attribute clears a parent or restores the vertical direction instead of keeping an earlier
 * value. writeXML leaves out null parents, so reading back what it wrote gives the same state.
 */
package bof.complexreport.report.cellElement;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.ColumnRow;
import bof.complexreport.base.core.BaseXMLUtils;
import bof.complexreport.report.io.xml.ReportXMLUtils;

/**
 * Expansion attribute of a cell: the direction its values expand in (0 = down the rows,
 * 1 = across the columns) and the left/up parent cells whose expansion drives this cell.
 * XML: {@code <Expand dir="0" leftParentColumnRow="A1" upParentColumnRow="B1"/>}.
 */
public class CellExpandAttr implements Cloneable, Serializable {

	public static final int DIRECTION_VERTICAL = 0;

	private int direction = DIRECTION_VERTICAL;
	private ColumnRow leftParentColumnRow;
	private ColumnRow upParentColumnRow;

	public CellExpandAttr() {
	}

	public int getDirection() {
		return direction;
	}

	public ColumnRow getLeftParentColumnRow() {
		return leftParentColumnRow;
	}

	public void setLeftParentColumnRow(ColumnRow leftParentColumnRow) {
		this.leftParentColumnRow = leftParentColumnRow;
	}

	public ColumnRow getUpParentColumnRow() {
		return upParentColumnRow;
	}

	/**
	 * Missing attributes fall back to the defaults: direction 0 and no parent.
	 */
	public void readXML(Element element) {
		direction = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(element, "dir"), DIRECTION_VERTICAL);
		leftParentColumnRow = readColumnRow(BaseUtils.getAttrValue(element, "leftParentColumnRow"));
		upParentColumnRow = readColumnRow(BaseUtils.getAttrValue(element, "upParentColumnRow"));
	}

	/**
	 * Blank text, text the converter cannot turn into a cell position, and a position with a
	 * negative column or row all give null, which means no parent.
	 */
	private static ColumnRow readColumnRow(String text) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		ColumnRow cr = BaseUtils.convertCellStringToColumnRow(text.trim());
		if (cr == null || cr.getColumn() < 0 || cr.getRow() < 0) {
			return null;
		}
		return cr;
	}

	public void writeXML(PrintWriter w) {
		w.print("<Expand dir=\"" + direction + "\"");
		if (leftParentColumnRow != null) {
			ReportXMLUtils.writeAttr(w, "leftParentColumnRow", leftParentColumnRow.toString());
		}
		if (upParentColumnRow != null) {
			ReportXMLUtils.writeAttr(w, "upParentColumnRow", upParentColumnRow.toString());
		}
		w.println("/>");
	}

	/**
	 * Shallow copy: the parent ColumnRow objects are shared with the original.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
