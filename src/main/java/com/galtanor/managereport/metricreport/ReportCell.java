package com.galtanor.managereport.metricreport;

import bof.managereport.IReportCell;
import bof.util.JSONFields;

import java.io.Serializable;

/**
 * One output cell of a metric report (data, summary, snapshot ...): position, value (a Double for
 * data cells, NaN meaning empty), the formatted display text, the report-info text and the
 * formula of a calculated cell.
 */
@JSONFields(fields = {"row", "column", "value", "displayValue", "repInfoValue", "formulaContent"})
public class ReportCell implements IReportCell, Serializable {
	private static final long serialVersionUID = 1L;

	// The names in the JSONFields list above match these properties; renaming a field needs the
	// list changed as well.
	private int row;
	private int column;
	// Any object is accepted; for data cells NaN, not null, marks an empty value.
	private Object value;
	private String displayValue;
	private String repInfoValue;
	private String formulaContent;

	public ReportCell() {
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	public String getRepInfoValue() {
		return repInfoValue;
	}

	public void setRepInfoValue(String repInfoValue) {
		this.repInfoValue = repInfoValue;
	}

	public String getFormulaContent() {
		return formulaContent;
	}

	public void setFormulaContent(String formulaContent) {
		this.formulaContent = formulaContent;
	}

	public String toString() {
		// Debug form "(row,column)=value", e.g. "(2,1)=NaN" for an empty data cell.
		return "(" + row + "," + column + ")=" + value;
	}
}
