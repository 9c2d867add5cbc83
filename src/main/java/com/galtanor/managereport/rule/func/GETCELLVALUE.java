/*
 * Reads the current metric and attribute at exactly the date resolved by BusinessFunc, and maps
 * any non-Double result to NaN.
 */
package com.galtanor.managereport.rule.func;

import com.galtanor.managereport.rule.RuleExecutor;

import java.util.Date;

/**
 * 当前列当前指标其它期间数据获取函数
 *
 */
public class GETCELLVALUE extends BusinessFunc {
	@Override
	public double dowork(Date time, RuleExecutor ruleExecutor) {
		try {
			Object returnValue = ruleExecutor.getTemplate().getMetricLibraryData()
				.getDataInBinding(useOriginalData, currentMetric, currentAttribute, null, null, null, 
						new java.sql.Date(time.getTime()));
			if (!(returnValue instanceof Double)) {
				return Double.NaN;
			} else {
				return (Double)returnValue;
			}
		} finally {
			// Runs even on exceptions, putting back the report parameters that execute changed.
			reset();
		}
	}
}
