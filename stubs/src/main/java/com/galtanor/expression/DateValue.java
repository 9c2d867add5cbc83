/* Stand-in for the platform's DateValue (com.galtanor.expression.DateValue, not part of this product). */
package com.galtanor.expression;

import bof.util.DBType;
import bof.util.ValueType;

/**
 * Stand-in for the platform's date parameter value (not part of this product): a date text
 * (yyyy-MM-dd, or yyyy-MM-dd HH:mm:ss for DATETIME, HH:mm:ss for TIME) written as the date literal of
 * the database kind: to_date(..) on Oracle, DATE(..)/TIMESTAMP(..) on DB2, a quoted text elsewhere
 * (MySQL, SQL Server, H2). An empty text becomes NULL.
 */
public class DateValue extends ParamValue {

	private final String date;
	private final ValueType type;
	private final DBType dbType;

	public DateValue(String date, ValueType type, DBType dbType) {
		this.date = date;
		this.type = type == null ? ValueType.DATE : type;
		this.dbType = dbType == null ? DBType.MYSQL : dbType;
	}

	@Override
	public String toSQL() {
		if (date == null || date.trim().length() == 0) {
			return "NULL";
		}
		String text = quote(date.trim());
		boolean timestamp = type == ValueType.DATETIME;
		switch (dbType) {
		case ORACLE:
		case ORACLE_OCI:
			if (type == ValueType.TIME) {
				return text;
			}
			return "to_date(" + text + (timestamp ? ",'yyyy-mm-dd hh24:mi:ss')" : ",'yyyy-mm-dd')");
		case DB2:
		case DB2_V9:
		case DB2_400:
			if (type == ValueType.TIME) {
				return "TIME(" + text + ")";
			}
			return (timestamp ? "TIMESTAMP(" : "DATE(") + text + ")";
		default:
			return text;
		}
	}
}
