/*
 * Mutable, serializable holder for one cell handed to a user-defined format: its row, its column
 * and an untyped value.
 */
package com.galtanor.managereport;

import java.io.Serializable;

/**
 * A cell handed to a user-defined format (AbstractDefinedFormat): its position and raw value.
 */
public class ReportCellData implements Serializable {
	private static final long serialVersionUID = 1L;

	private int row;
	private int column;
	private Object value;

	/**
	 * The no-arg form leaves row and column at 0 and value null until the setters fill them.
	 */
	public ReportCellData() {
	}

	public ReportCellData(int row, int column, Object value) {
		this.row = row;
		this.column = column;
		this.value = value;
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
}
