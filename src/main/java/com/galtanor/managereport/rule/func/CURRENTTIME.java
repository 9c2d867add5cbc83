/*
 * Rule function that returns the current report's time parameter as a java.sql.Date; it ignores
 * the call node and the data flag.
 */
package com.galtanor.managereport.rule.func;

import com.galtanor.managereport.rule.RuleExecutor;
import com.galtanor.managereport.rule.antlr.Node;

import java.sql.Date;

/**
 * 获取当前时间函数
 *
 */
public class CURRENTTIME extends DateFunc {

	
	@Override
	public Date execute(RuleExecutor ruleExecutor, Node node,
			boolean useOriginalData) {
		Date d = ruleExecutor.getTemplate().getReport().getTimeParam();
		return d;
	}

}
