package com.galtanor.managereport.metricreport;

/**
 * Cell bound to a library attribute (FreeReportAttribute id name text): id is the attribute code.
 */
public class AttributeBinding extends FreeReportBaseBinding {

	public String getTagName() {
		// Must equal the name createByTagName maps to this class, or compo parts of this kind are
		// read back as generic parts.
		return "FreeReportAttribute";
	}
}
