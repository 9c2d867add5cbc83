/* Stand-in for the platform's SQLPart (com.galtanor.expression.SQLPart, not part of this product). */
package com.galtanor.expression;

/**
 * Stand-in for the platform's evaluated SQL fragment (not part of this product): the SQL text after
 * {@link Expression} replaced its parameter macros.
 */
public class SQLPart {

	private final String sqlStr;

	public SQLPart(String sqlStr) {
		this.sqlStr = sqlStr;
	}

	public String getSqlStr() {
		return sqlStr;
	}

	@Override
	public String toString() {
		return sqlStr;
	}
}
