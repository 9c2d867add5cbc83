package com.galtanor.managereport.metricreport;

/**
 * Cell bound to a report-defined metric (FreeReportExtendMetric id name text).
 */
public class ExtendMetricBinding extends FreeReportBaseBinding {

	public String getTagName() {
		// Must equal the name createByTagName maps to this class, or compo parts of this kind are
		// read back as generic parts.
		return "FreeReportExtendMetric";
	}
}
