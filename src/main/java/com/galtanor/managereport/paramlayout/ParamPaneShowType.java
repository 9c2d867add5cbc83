package com.galtanor.managereport.paramlayout;

/**
 * How the parameter pane of a report page is shown: FLOAT as a floating panel over the report,
 * TOP as a fixed pane above it.
 */
public enum ParamPaneShowType {
	/**
	 * valueOf on these names is case-sensitive, so "top" does not match TOP.
	 */
	FLOAT, TOP
}
