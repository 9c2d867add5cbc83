/*
 * Rule function that evaluates its first child as a condition, then evaluates and returns only one
 * of the next two children.
 */
package com.galtanor.managereport.rule.func;

import com.galtanor.managereport.rule.RuleExecutor;
import com.galtanor.managereport.rule.antlr.Node;

/**
 * 功能：如果条件表达式的值为大于0的数，则返回第一个值，反之，则返回第二个值。
 */
public class IF extends Func {
	
	
	/**
	 * @param useOriginalData 表示是否取指标池中原始数据对象
	 */
	@Override
	public Object execute(RuleExecutor ruleExecutor, Node node,
			boolean useOriginalData) {
		Object condition = ruleExecutor.executeNode(
				node.getFirstChild(), useOriginalData, null);
		
		// A non-number condition, and a zero, negative or NaN value, all select the third child,
		// because NaN > 0 is false.
		if (condition instanceof Number) {
			double value = ((Number)condition).doubleValue();
			if (value > 0) {
				return ruleExecutor.executeNode(node
						.getFirstChild().getNextSibling(), useOriginalData, null);
			} else {
				return ruleExecutor.executeNode(node
						.getFirstChild().getNextSibling().getNextSibling(), useOriginalData, null);
			}
		} else {
			return ruleExecutor.executeNode(node
					.getFirstChild().getNextSibling().getNextSibling(), useOriginalData, null);
		}
		
	}

}
