/*
 * Holds the platform's fixed report parameter names as shared string constants, each with a
 * display alias.
 */
package com.galtanor.managereport;

/**
 * 平台固定的参数，暂定4个
 */
public class FixedParamName {
	public static final String ORGANIZATION = "Organization";
	public static final String CURRENCY = "Currency";
	public static final String TIME = "Time";
	public static final String INTERVAL = "Interval";
	/**
	 * Display aliases, paired in the same order with the four names above.
	 */
	public static final String ORGANIZATION_ALIAS = "机构";
	public static final String CURRENCY_ALIAS = "币种";
	public static final String TIME_ALIAS = "日期";
	public static final String INTERVAL_ALIAS = "频度";
}
