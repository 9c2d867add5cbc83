package com.galtanor.managereport.metric;

import bof.managereport.IParam;
import bof.util.JSONFields;
import bof.util.ValueType;

import java.io.Serializable;

/**
 * A parameter of a metric report. name is the parameter name used in templates and rules (the
 * fixed names Organization/Currency/Time/Interval or a custom name), id the global parameter
 * definition it refers to. value is typed by type: a java.sql.Date for DATE, a String otherwise
 * (the interval parameter keeps the interval code). type is null until the report's parameter
 * panel is initialised from the global definition; a report opened without that (by name, for
 * validateReport or a rule that reads another report) sets java.sql.Date time values, which
 * ManageReportBO.getTimeParam takes as they are for an untyped parameter. row/col locate a
 * FreeReportParam cell.
 */
@JSONFields(fields = {"id", "name", "alias", "value", "displayValue", "type", "path"})
public class Param implements ICellObject, IParam, Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String alias;
	// Check the type before casting: a DATE value is a java.sql.Date, and an untyped time
	// parameter may be one too.
	private Object value;
	private String displayValue;
	private ValueType type;
	private String path;
	// -1 means the parameter is not placed in a FreeReportParam cell; both stay -1 until set.
	private int row = -1;
	private int col = -1;

	public Param() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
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

	public ValueType getType() {
		return type;
	}

	public void setType(ValueType type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public String toString() {
		// Both parts are printed even when null, for example "null=null".
		return name + "=" + value;
	}
}
