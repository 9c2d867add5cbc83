/* Stand-in for the platform's CellData (com.galtanor.querydata.CellData, not part of this product). */
package com.galtanor.querydata;

import bof.util.ValueType;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the platform's typed query value (not part of this product): one JDBC value with its
 * {@link ValueType}. The value is a String (STRING, ASCII), a Number (INTEGER, DOUBLE), a Date (DATE,
 * TIME, DATETIME) or null. Only STRING/ASCII cells have a string value; numeric cells are read with
 * getIntValue/getDoubleValue (a null number reads as 0 / NaN).
 */
public class CellData {

	private final ValueType type;
	private final Object value;
	private String displayValue;

	public CellData(ValueType type, Object value) {
		this.type = type == null ? ValueType.STRING : type;
		this.value = value;
	}

	public ValueType getType() {
		return type;
	}

	public boolean isNull() {
		return value == null;
	}

	/** The text of a STRING or ASCII cell; null for other types and for SQL NULL. */
	public String getStringValue() {
		if (value == null || !(type == ValueType.STRING || type == ValueType.ASCII)) {
			return null;
		}
		return value.toString();
	}

	public double getDoubleValue() {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof String) {
			try {
				return Double.parseDouble(((String) value).trim());
			} catch (NumberFormatException e) {
				return Double.NaN;
			}
		}
		return Double.NaN;
	}

	public int getIntValue() {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof String) {
			try {
				return new BigDecimal(((String) value).trim()).intValue();
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	public Date getDateValue() {
		return value instanceof Date ? (Date) value : null;
	}

	/**
	 * The text shown for the value: the display value set by a transform rule, else the value as text
	 * (dates as yyyy-MM-dd, HH:mm:ss or yyyy-MM-dd HH:mm:ss, whole doubles without ".0"); null for SQL NULL.
	 */
	public String getDisplayValue() {
		if (displayValue != null) {
			return displayValue;
		}
		return toText();
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	/** The value as text (see {@link #getDisplayValue()}), ignoring any display value. */
	public String toText() {
		if (value == null) {
			return null;
		}
		if (value instanceof Date) {
			String pattern = type == ValueType.TIME ? "HH:mm:ss"
					: type == ValueType.DATETIME ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
			return new SimpleDateFormat(pattern).format((Date) value);
		}
		if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
			double d = ((Number) value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				return String.valueOf(d);
			}
			String s = new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
			return s;
		}
		return value.toString();
	}

	@Override
	public String toString() {
		return String.valueOf(getDisplayValue());
	}
}
