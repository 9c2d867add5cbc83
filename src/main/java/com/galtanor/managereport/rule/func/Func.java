/*
 * Root of all rule functions; each receives the executor, its call node and the original-data
 * flag.
 */
package com.galtanor.managereport.rule.func;

import com.galtanor.managereport.rule.RuleExecutor;
import com.galtanor.managereport.rule.antlr.Node;

public abstract class Func {

	public abstract Object execute(RuleExecutor ruleExecutor, Node node, boolean useOriginalData);
	
}
