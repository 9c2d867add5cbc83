package bof.complexreport.report.cellElement;

/**
 * File (image upload) editor.
 */
public class FileCellEditorDef extends CellEditorDef {

	/**
	 * CellEditorDef.readEditor requires this public no-argument constructor.
	 */
	public FileCellEditorDef() {
	}
}
