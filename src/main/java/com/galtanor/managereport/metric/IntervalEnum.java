package com.galtanor.managereport.metric;

/**
 * Reporting intervals (frequencies). The names equal tr_interval.c_name, through which the
 * interval code is looked up (IntervalDAO.getByName).
 */
public enum IntervalEnum {
	/**
	 * Renaming a constant breaks the lookup of its interval code by name.
	 */
	DAY, WEEK, FIVEDAYS, TENDAYS, MONTH, QUARTER, HALFYEAR, YEAR
}
