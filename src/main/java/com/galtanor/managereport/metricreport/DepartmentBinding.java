package com.galtanor.managereport.metricreport;

/**
 * Department header cell (FreeReportDepartment id name text): id is the department code.
 */
public class DepartmentBinding extends FreeReportBaseBinding {

	public String getTagName() {
		// Must equal the name createByTagName maps to this class, or department parts of a compo
		// are not recognised.
		return "FreeReportDepartment";
	}
}
