/*
 * A plain mutable bean for one report-info cell: its grid position, the key it is stored under,
 * the caption shown for that key, and the stored text. The JSONFields annotation names the same
 * five properties, so renaming a field or accessor means keeping that list in step.
 */
package com.galtanor.managereport.metricreport;

import bof.managereport.ITabItem;
import bof.util.JSONFields;

import java.io.Serializable;

/**
 * A report-info ("tab item") cell of a report: position, key, caption (alias) and the stored text
 * value.
 */
@JSONFields(fields = {"row", "column", "key", "alias", "value"})
public class ReportInfoCell implements ITabItem, Serializable {
	private static final long serialVersionUID = 1L;

	private int row;
	private int column;
	private String key;
	private String alias;
	private String value;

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

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	// The stored text of the cell, separate from alias, which is only the caption.
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
