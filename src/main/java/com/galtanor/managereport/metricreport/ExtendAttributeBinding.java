package com.galtanor.managereport.metricreport;

/**
 * Cell bound to a report-defined attribute (FreeReportExtendAttribute id name text type); type is
 * the ValueType name of the attribute.
 */
public class ExtendAttributeBinding extends FreeReportBaseBinding {

	public String getTagName() {
		// Must equal the name createByTagName maps to this class, or compo parts of this kind are
		// read back as generic parts.
		return "FreeReportExtendAttribute";
	}
}
