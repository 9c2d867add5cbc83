package com.galtanor.managereport.freereport;

/**
 * Field metadata of the query behind a free report: the data format and the data type (ValueType
 * name) of a field, by field id (its alias).
 */
public interface FreeReportResource {

	/**
	 * Both methods take the same key, the field alias of the query.
	 */
	public String getDataFormat(String fieldId);

	public String getDataType(String fieldId);
}
