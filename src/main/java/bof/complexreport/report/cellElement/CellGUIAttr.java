/*
 * Holds the display, print, hiding and fill-in settings of one cell, read from and written to a
 * CellGUIAttr element with an optional nested Editor. readXML sets every field and falls back to
 * visible, printed, not hiding and editable state 0 when an attribute is missing. writeXML always
 * writes every flag and the editable state, so a written element reads back to the same values.
 */
package bof.complexreport.report.cellElement;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.core.BaseXMLUtils;
import bof.complexreport.report.io.xml.ReportXMLUtils;

/**
 * GUI attributes of a cell: visibility, whether content and background are printed, whether an
 * empty cell hides its row/column, the tooltip, the editable state (0 = inherit the report's
 * ReportGUIAttr, 1 = editable, other = read-only) and the editor used in fill-in mode.
 * XML: {@code <CellGUIAttr visible=".." printContent=".." printBackground=".." hideRow=".."
 * hideCol=".." editableState=".." tooltip="..">[<Editor class="..">..</Editor>]</CellGUIAttr>}.
 */
public class CellGUIAttr implements Cloneable, Serializable {

	private boolean visible = true;
	private boolean printContent = true;
	private boolean printBackground = true;
	private boolean hideRow = false;
	private boolean hideCol = false;
	private String tooltipText;
	/**
	 * 0 leaves the decision to the report's ReportGUIAttr, 1 makes the cell editable, and any
	 * other value makes it read-only.
	 */
	private int editableState = 0;
	private CellEditorDef cellEditorDef;

	public CellGUIAttr() {
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isPrintContent() {
		return printContent;
	}

	public boolean isPrintBackground() {
		return printBackground;
	}

	public boolean isHideRow() {
		return hideRow;
	}

	public boolean isHideCol() {
		return hideCol;
	}

	public String getTooltipText() {
		return tooltipText;
	}

	public int getEditableState() {
		return editableState;
	}

	public CellEditorDef getCellEditorDef() {
		return cellEditorDef;
	}

	public void readXML(Element element) {
		visible = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(element, "visible"), true);
		printContent = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(element, "printContent"), true);
		printBackground = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(element, "printBackground"), true);
		hideRow = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(element, "hideRow"), false);
		hideCol = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(element, "hideCol"), false);
		editableState = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(element, "editableState"), 0);
		tooltipText = BaseUtils.getAttrValue(element, "tooltip");
		// The editor is built from the class named in the Editor element; an unknown or unloadable
		// class gives null, so the cell then has no editor and nothing is written for it on the
		// next write.
		Element editor = ReportXMLUtils.getChildElement(element, "Editor");
		cellEditorDef = editor == null ? null : CellEditorDef.readEditor(editor);
	}

	public void writeXML(PrintWriter w) {
		w.print("<CellGUIAttr visible=\"" + visible + "\" printContent=\"" + printContent
				+ "\" printBackground=\"" + printBackground + "\" hideRow=\"" + hideRow + "\" hideCol=\""
				+ hideCol + "\" editableState=\"" + editableState + "\"");
		ReportXMLUtils.writeAttr(w, "tooltip", tooltipText);
		w.println(">");
		if (cellEditorDef != null) {
			cellEditorDef.writeXML(w);
		}
		w.println("</CellGUIAttr>");
	}

	/**
	 * Shallow copy: both objects share the same CellEditorDef instance, so a change made to the
	 * editor through one shows in the other.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
