package com.galtanor.managereport;

import com.galtanor.managereport.metric.Attribute;

/**
 * A metric-library attribute together with the fact-table column (fieldName) that holds its
 * values.
 */
public class AttributeWithFieldName extends Attribute {
	private static final long serialVersionUID = 1L;

	/**
	 * Equality and hashing still go by the inherited id alone; this column is ignored.
	 */
	private String fieldName;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
}
