package bof.complexreport.report.cellElement;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

import bof.complexreport.report.ModelXML;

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
	private int editableState = 0;
	private CellEditorDef cellEditorDef;

	public CellGUIAttr() {
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isPrintContent() {
		return printContent;
	}

	public void setPrintContent(boolean printContent) {
		this.printContent = printContent;
	}

	public boolean isPrintBackground() {
		return printBackground;
	}

	public void setPrintBackground(boolean printBackground) {
		this.printBackground = printBackground;
	}

	public boolean isHideRow() {
		return hideRow;
	}

	public void setHideRow(boolean hideRow) {
		this.hideRow = hideRow;
	}

	public boolean isHideCol() {
		return hideCol;
	}

	public void setHideCol(boolean hideCol) {
		this.hideCol = hideCol;
	}

	public String getTooltipText() {
		return tooltipText;
	}

	public void setTooltipText(String tooltipText) {
		this.tooltipText = tooltipText;
	}

	public int getEditableState() {
		return editableState;
	}

	public void setEditableState(int editableState) {
		this.editableState = editableState;
	}

	public CellEditorDef getCellEditorDef() {
		return cellEditorDef;
	}

	public void setCellEditorDef(CellEditorDef cellEditorDef) {
		this.cellEditorDef = cellEditorDef;
	}

	public void readXML(Element element) {
		visible = ModelXML.boolAttr(element, "visible", true);
		printContent = ModelXML.boolAttr(element, "printContent", true);
		printBackground = ModelXML.boolAttr(element, "printBackground", true);
		hideRow = ModelXML.boolAttr(element, "hideRow", false);
		hideCol = ModelXML.boolAttr(element, "hideCol", false);
		editableState = ModelXML.intAttr(element, "editableState", 0);
		tooltipText = ModelXML.attr(element, "tooltip");
		Element editor = ModelXML.child(element, "Editor");
		cellEditorDef = editor == null ? null : CellEditorDef.readEditor(editor);
	}

	public void writeXML(PrintWriter w) {
		w.print("<CellGUIAttr visible=\"" + visible + "\" printContent=\"" + printContent
				+ "\" printBackground=\"" + printBackground + "\" hideRow=\"" + hideRow + "\" hideCol=\""
				+ hideCol + "\" editableState=\"" + editableState + "\"");
		ModelXML.printAttr(w, "tooltip", tooltipText);
		w.println(">");
		if (cellEditorDef != null) {
			cellEditorDef.writeXML(w);
		}
		w.println("</CellGUIAttr>");
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
