package bof.complexreport.report;

import java.io.Serializable;

/**
 * Report-level GUI flags. A cell whose CellGUIAttr editable state is 0 (inherit) is editable in
 * fill-in mode when the report is editable.
 */
public class ReportGUIAttr implements Cloneable, Serializable {

	private boolean editable = true;

	public ReportGUIAttr() {
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * The only field is a primitive, so super.clone() alone yields an independent copy.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
