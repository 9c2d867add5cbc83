package com.galtanor.managereport.metricreport;

/**
 * Cell showing a report parameter (FreeReportParam id text value): id is the parameter name
 * (matched against Param.getName()), value the default value written by the designer.
 */
public class ParamBinding extends FreeReportBaseBinding {

	public String getTagName() {
		// Must equal the name createByTagName maps to this class; the value attribute is read
		// through getAttribute("value").
		return "FreeReportParam";
	}
}
