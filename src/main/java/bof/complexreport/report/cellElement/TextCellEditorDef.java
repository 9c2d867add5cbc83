/*
 * Adds nothing; its class name alone marks a text editor.
 */
package bof.complexreport.report.cellElement;

/**
 * Plain text editor.
 */
public class TextCellEditorDef extends CellEditorDef {

	public TextCellEditorDef() {
	}
}
