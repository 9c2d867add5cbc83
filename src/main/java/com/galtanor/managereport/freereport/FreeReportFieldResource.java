/*
 * Holds a report's field list and answers format and type lookups by field alias from two maps
 * filled when the list is set.
 */
package com.galtanor.managereport.freereport;

import com.galtanor.report.ReportField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FreeReportFieldResource implements FreeReportResource {

	private List<ReportField> fields;
	
	private Map<String,String> dataFormats = new HashMap<>();
	private Map<String,String> dataTypes = new HashMap<>();
	
	public List<ReportField> getFields(){
		return fields;
	}
	
	/**
	 * Later fields with the same alias overwrite earlier ones, and a new list adds to the maps
	 * without clearing old entries; types are stored as enum constant names.
	 */
	public void setFields(List<ReportField> fields){
		this.fields = fields;
		
		if(fields != null)
			for(ReportField rf : fields){
				dataFormats.put(rf.getAlias(),rf.getDataFormat());
				dataTypes.put(rf.getAlias(), rf.getDataType().name());
			}
	}

	@Override
	public String getDataFormat(String fieldId) {
		return dataFormats.get(fieldId);
	}

	@Override
	public String getDataType(String fieldId) {
		return dataTypes.get(fieldId);
	}
	
}
