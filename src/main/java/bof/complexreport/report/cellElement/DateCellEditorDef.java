/*
 * Keeps the editor's date pattern, yyyy-MM-dd by default, and stores it in the format attribute.
 */
package bof.complexreport.report.cellElement;

import java.io.PrintWriter;

import org.w3c.dom.Element;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.report.io.xml.ReportXMLUtils;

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

	protected void readAttributes(Element editor) {
		// A missing format attribute restores the default instead of leaving null.
		formatText = BaseUtils.getAttrValue(editor, "format");
		if (formatText == null) {
			formatText = "yyyy-MM-dd";
		}
	}

	protected void writeAttributes(PrintWriter w) {
		ReportXMLUtils.writeAttr(w, "format", formatText);
	}
}
