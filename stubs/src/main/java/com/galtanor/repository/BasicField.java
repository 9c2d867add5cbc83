/* Stand-in for the platform's BasicField (com.galtanor.repository.BasicField, not part of this product). */
package com.galtanor.repository;

import bof.util.ValueType;

/**
 * Stand-in for the platform's column metadata (not part of this product): a column name and its
 * value type, as read from JDBC DatabaseMetaData by DataSourceService.getAllJDBCFields.
 */
public class BasicField {

	private String name;
	private ValueType dataType;

	public BasicField(String name, ValueType dataType) {
		this.name = name;
		this.dataType = dataType;
	}

	public String getName() {
		return name;
	}

	/** The value type, or null for a JDBC type that has no ValueType. */
	public ValueType getDataType() {
		return dataType;
	}
}
