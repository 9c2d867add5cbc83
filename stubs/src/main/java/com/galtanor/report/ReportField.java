/* Stand-in for the platform's ReportField (com.galtanor.report.ReportField, not part of this product). */
package com.galtanor.report;

import bof.util.ValueType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform's query-report output field (not part of this product): one result column
 * of a query report. name = the JDBC column label, alias = the name templates use (default: the
 * label), data type from the JDBC type unless t_queryfield overrides it, data format (a DataFormatBO
 * pattern) and transform rule. A transform rule maps values to display texts:
 * "value1:text1;value2:text2" (see {@link #transform(String)}).
 */
public class ReportField {

	private String name;
	private String alias;
	private ValueType dataType = ValueType.STRING;
	private String dataFormat;
	private String transformRule;

	public ReportField(String name, ValueType dataType) {
		this.name = name;
		this.alias = name;
		this.dataType = dataType;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public ValueType getDataType() {
		return dataType;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}

	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	public String getTransformRule() {
		return transformRule;
	}

	public void setTransformRule(String transformRule) {
		this.transformRule = transformRule;
	}

	/** The display text the transform rule gives a value text; the text itself when no pair matches. */
	public String transform(String value) {
		if (transformRule == null || value == null) {
			return value;
		}
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String pair : transformRule.split(";")) {
			int i = pair.indexOf(':');
			if (i > 0) {
				map.put(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
			}
		}
		String text = map.get(value.trim());
		return text == null ? value : text;
	}
}
