package com.galtanor.managereport.metric;

/**
 * Designer-side resource tree of the metric library. The server only needs the kinds of
 * resources it offers (ResourceType), which the designer writes into FreeReportDynamicDim@type.
 */
public class MetricTreePane {

	/** Kinds of resources of the metric tree; a dynamic dimension is expanded over one of them. */
	public enum ResourceType {
		/**
		 * The constant names are written into templates, so renaming one breaks existing
		 * FreeReportDynamicDim@type values.
		 */
		METRIC, ATTRIBUTE, EXTENDMETRIC, EXTENDATTRIBUTE, DEPARTMENT, CURRENCY, PARAM, EXTENDTIME,
		USERDEFINEDDEPARTMENT, USERDEFINEDTIME
	}

	/**
	 * Never instantiated; only the nested enum is used.
	 */
	private MetricTreePane() {
	}
}
