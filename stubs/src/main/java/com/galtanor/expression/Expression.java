/* Stand-in for the platform's Expression (com.galtanor.expression.Expression, not part of this product). */
package com.galtanor.expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform's SQL expression (not part of this product): SQL text with parameter
 * macros {@code ^P_<key>^}, where key is a parameter id or name. {@link #getSQLPart()} replaces each
 * macro by the SQL literal of the value set for that key (StrValue quoted, DateValue as the database's
 * date literal); a key with no value becomes NULL.
 */
public class Expression {

	/** The macro syntax: ^P_key^ (key without '^'). */
	public static final Pattern MACRO = Pattern.compile("\\^P_([^\\^]+)\\^");

	private final String sql;
	private Map<String, ParamValue> values = new HashMap<String, ParamValue>();

	public Expression(String sql) {
		this.sql = sql == null ? "" : sql;
	}

	public void setParametersValue(Map<String, ParamValue> values) {
		this.values = values == null ? new HashMap<String, ParamValue>() : values;
	}

	public static List<String> getParameterKeys(String sql) {
		List<String> keys = new ArrayList<String>();
		if (sql == null) {
			return keys;
		}
		Matcher m = MACRO.matcher(sql);
		while (m.find()) {
			String key = m.group(1).trim();
			if (!keys.contains(key)) {
				keys.add(key);
			}
		}
		return keys;
	}

	public SQLPart getSQLPart() {
		Matcher m = MACRO.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			ParamValue v = values.get(m.group(1).trim());
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "NULL" : v.toSQL()));
		}
		m.appendTail(sb);
		return new SQLPart(sb.toString());
	}
}
