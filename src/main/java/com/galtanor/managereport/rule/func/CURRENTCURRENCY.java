/*
 * Rule function that returns the current report's currency parameter and ignores the call node's
 * arguments.
 */
package com.galtanor.managereport.rule.func;

import com.galtanor.managereport.rule.RuleExecutor;
import com.galtanor.managereport.rule.antlr.Node;

public class CURRENTCURRENCY extends StringFunc {

	@Override
	public String execute(RuleExecutor ruleExecutor, Node node,
			boolean useOriginalData) {
		
		return ruleExecutor.getTemplate().getReport().getCurrencyParam();
	}

}
