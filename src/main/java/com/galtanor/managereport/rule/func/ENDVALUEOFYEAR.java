/*
 * Reads the current metric and attribute at December 31 of the year before the date resolved by
 * BusinessFunc, and returns NaN for any non-Double value.
 */
package com.galtanor.managereport.rule.func;

import com.galtanor.managereport.rule.RuleExecutor;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 获取基准期上年年末指标数据函数
 */
public class ENDVALUEOFYEAR extends BusinessFunc {
	@Override
	public double dowork(Date time, RuleExecutor ruleExecutor) {
		GregorianCalendar cal = new GregorianCalendar();
		long originalTime = time.getTime();
		cal.setTimeInMillis(originalTime);
		// 2024-06-15 becomes 2023-12-31; the month is set before the day, so the maximum is taken
		// from December.
		cal.add(Calendar.YEAR, -1);
		cal.set(Calendar.MONTH, 11);
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		try {
			
			Object returnValue = ruleExecutor.getTemplate().getMetricLibraryData()
				.getDataInBinding(useOriginalData, currentMetric, currentAttribute, null, null, null,
						new java.sql.Date(cal.getTimeInMillis()));
			if (!(returnValue instanceof Double)) {
				return Double.NaN;
			} else {
				return (Double)returnValue;
			}
		} finally {
			// Runs even when the lookup throws, restoring the parameters that execute changed.
			reset();
		}
	}
}
