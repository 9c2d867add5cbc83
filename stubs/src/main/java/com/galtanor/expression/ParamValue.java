/* Stand-in for the platform's ParamValue (com.galtanor.expression.ParamValue, not part of this product). */
package com.galtanor.expression;

/**
 * Stand-in for the platform's typed parameter value (not part of this product): a value that
 * {@link Expression} writes into SQL text as a literal.
 */
public abstract class ParamValue {

	/** The SQL literal of this value; "NULL" when there is no value. */
	public abstract String toSQL();

	/** Quotes a string as a SQL character literal ('' for a quote). */
	protected static String quote(String s) {
		return "'" + s.replace("'", "''") + "'";
	}
}
