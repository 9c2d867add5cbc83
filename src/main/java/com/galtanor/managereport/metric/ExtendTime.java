package com.galtanor.managereport.metric;

import java.io.Serializable;

/**
 * Fixed-period header cell (FreeReportExtendTime): the cells it governs read data for another
 * date of the report period. For DAY, value is the day of month (1-31); for MONTH the month
 * (1-12, last day of that month); for YEAR a year offset. getId() returns the value, which the
 * callers parse as an int.
 */
public class ExtendTime implements ICellObject, Serializable {
	private static final long serialVersionUID = 1L;

	private String value;
	private String text;
	private IntervalEnum extendTimeType;

	/**
	 * Callers parse this as an int, so it must hold digits only, for example "31" for day 31.
	 */
	public String getId() {
		return value;
	}

	public String getName() {
		return text;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setText(String text) {
		this.text = text;
	}

	public IntervalEnum getExtendTimeType() {
		return extendTimeType;
	}

	public void setExtendTimeType(IntervalEnum extendTimeType) {
		this.extendTimeType = extendTimeType;
	}

	public String toString() {
		// Without text, the caption is the type and value, for example MONTH[12]; a null type or
		// value prints as null.
		return text != null && text.length() > 0 ? text : extendTimeType + "[" + value + "]";
	}
}
