package com.galtanor.managereport.extendmetric;

/**
 * Report-defined (extended) metric as it appears inside a composite header cell. Same shape as
 * the stored entity; this subclass is never persisted and never placed directly in the grid.
 */
public class ExtendMetric extends bof.managereport.repository.ExtendMetric {
	private static final long serialVersionUID = 1L;

	public String toString() {
		// An empty alias falls back to the name; unlike Metric, there is no further fallback to
		// the id.
		return getAlias() != null && getAlias().length() > 0 ? getAlias() : getName();
	}
}
