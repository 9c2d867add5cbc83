/* Stand-in for the platform's SysParams (com.galtanor.util.SysParams, not part of this product). */
package com.galtanor.util;

/**
 * Stand-in for the platform's system configuration keys (not part of this product); the key of a
 * setting is the constant's name().
 */
public enum SysParams {
	/** How the parameter pane is shown (a ParamPaneShowType name, default FLOAT). */
	PARAM_PANE_SHOW_TYPE,
	/** "true" (default) when scaled data is used. */
	USE_SCALE_DATA,
	/** The last day of a week interval (a WeekEnum name). */
	WEEK_INTERVAL_LAST_DAY,
	/** The text shown for a zero value ("0" or unset: the number itself). */
	ZERO_SHOW
}
