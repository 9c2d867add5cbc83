package com.galtanor.managereport.metricreport;

/**
 * Cell bound to a library metric (FreeReportMetric id name text): id is the metric code.
 */
public class MetricBinding extends FreeReportBaseBinding {

	public String getTagName() {
		// Must equal the name createByTagName maps to this class, or compo parts of this kind are
		// read back as generic parts.
		return "FreeReportMetric";
	}
}
