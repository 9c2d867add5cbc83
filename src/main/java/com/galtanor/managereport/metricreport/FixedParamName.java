package com.galtanor.managereport.metricreport;

/**
 * The four parameters every metric report has, with their fixed names (the String constants of
 * com.galtanor.managereport.FixedParamName).
 */
public enum FixedParamName {
	/**
	 * Each constant takes the String constant of the same name, so the two sets of names stay in
	 * step.
	 */
	ORGANIZATION(com.galtanor.managereport.FixedParamName.ORGANIZATION),
	CURRENCY(com.galtanor.managereport.FixedParamName.CURRENCY),
	TIME(com.galtanor.managereport.FixedParamName.TIME),
	INTERVAL(com.galtanor.managereport.FixedParamName.INTERVAL);

	private final String paramName;

	private FixedParamName(String paramName) {
		this.paramName = paramName;
	}

	/** The parameter name, e.g. "Organization". */
	public String getParamName() {
		return paramName;
	}
}
