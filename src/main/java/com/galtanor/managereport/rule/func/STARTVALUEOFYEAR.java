/*
 * Reads the current metric and attribute for 1 January of the given date's year, keeping its time
 * of day, and returns NaN unless the lookup gives a Double.
 */
package com.galtanor.managereport.rule.func;

import com.galtanor.managereport.rule.RuleExecutor;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class STARTVALUEOFYEAR extends BusinessFunc {

	@Override
	public double dowork(Date time, RuleExecutor ruleExecutor) {
		GregorianCalendar cal = new GregorianCalendar();
		long originalTime = time.getTime();
		cal.setTimeInMillis(originalTime);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.MONTH, 0);
		try {
			Object returnValue = ruleExecutor.getTemplate().getMetricLibraryData().getDataInBinding(useOriginalData, this.currentMetric, this.currentAttribute,
					null, null, null, new java.sql.Date((cal.getTimeInMillis())));
			// reset runs in finally, after the result is read or when the lookup throws.
			if (!(returnValue instanceof Double)) {
				return Double.NaN;
			}
			return (Double) returnValue;
		} finally {
			this.reset();
		}
	}

}
