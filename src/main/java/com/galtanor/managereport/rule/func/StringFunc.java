/*
 * Redeclares execute as abstract with a String return type, so each subclass must return text.
 */
package com.galtanor.managereport.rule.func;

import com.galtanor.managereport.rule.RuleExecutor;
import com.galtanor.managereport.rule.antlr.Node;

public abstract class StringFunc extends Func {

	@Override
	public abstract String execute(RuleExecutor ruleExecutor, Node node, boolean useOriginalData);

}
