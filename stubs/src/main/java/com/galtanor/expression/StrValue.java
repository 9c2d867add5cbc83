/* Stand-in for the platform's StrValue (com.galtanor.expression.StrValue, not part of this product). */
package com.galtanor.expression;

/**
 * Stand-in for the platform's string parameter value (not part of this product): written as a quoted
 * SQL literal; null becomes NULL.
 */
public class StrValue extends ParamValue {

	private final String value;

	public StrValue(String value) {
		this.value = value;
	}

	@Override
	public String toSQL() {
		return value == null ? "NULL" : quote(value);
	}
}
