package bof.complexreport.report.cellElement;

import java.io.PrintWriter;

import org.w3c.dom.Element;

import bof.complexreport.report.ModelXML;

/**
 * Date editor with its SimpleDateFormat pattern.
 */
public class DateCellEditorDef extends CellEditorDef {

	private String formatText = "yyyy-MM-dd";

	public DateCellEditorDef() {
	}

	public String getFormatText() {
		return formatText;
	}

	public void setFormatText(String formatText) {
		this.formatText = formatText;
	}

	protected void readAttributes(Element editor) {
		formatText = ModelXML.attr(editor, "format", "yyyy-MM-dd");
	}

	protected void writeAttributes(PrintWriter w) {
		ModelXML.printAttr(w, "format", formatText);
	}
}
