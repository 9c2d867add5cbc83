package bof.complexreport.report;

import java.io.Serializable;

/**
 * Excel export options of a report: the frozen column and row count (0 or less = none).
 */
public class ReportExportAttr implements Cloneable, Serializable {

	private int excelFrozenColumn = 0;
	private int excelFrozenRow = 0;

	public ReportExportAttr() {
	}

	public int getExcelFrozenColumn() {
		return excelFrozenColumn;
	}

	public void setExcelFrozenColumn(int excelFrozenColumn) {
		this.excelFrozenColumn = excelFrozenColumn;
	}

	public int getExcelFrozenRow() {
		return excelFrozenRow;
	}

	public void setExcelFrozenRow(int excelFrozenRow) {
		this.excelFrozenRow = excelFrozenRow;
	}

	/**
	 * Both fields are primitives, so the shallow copy from super.clone() gives a fully independent
	 * object.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
