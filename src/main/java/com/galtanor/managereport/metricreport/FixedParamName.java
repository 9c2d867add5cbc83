package com.galtanor.managereport.metricreport;

/**
 * The four parameters every metric report has, with their fixed names and captions (the String
 * constants of com.galtanor.managereport.FixedParamName).
 */
public enum FixedParamName {
	ORGANIZATION(com.galtanor.managereport.FixedParamName.ORGANIZATION, com.galtanor.managereport.FixedParamName.ORGANIZATION_ALIAS),
	CURRENCY(com.galtanor.managereport.FixedParamName.CURRENCY, com.galtanor.managereport.FixedParamName.CURRENCY_ALIAS),
	TIME(com.galtanor.managereport.FixedParamName.TIME, com.galtanor.managereport.FixedParamName.TIME_ALIAS),
	INTERVAL(com.galtanor.managereport.FixedParamName.INTERVAL, com.galtanor.managereport.FixedParamName.INTERVAL_ALIAS);

	private final String paramName;
	private final String alias;

	private FixedParamName(String paramName, String alias) {
		this.paramName = paramName;
		this.alias = alias;
	}

	/** The parameter name, e.g. "Organization". */
	public String getParamName() {
		return paramName;
	}

	/** The caption, e.g. "机构". */
	public String getAlias() {
		return alias;
	}
}
