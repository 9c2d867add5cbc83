/*
 * Base for rule functions whose execute result is narrowed covariantly to java.sql.Date.
 */
package com.galtanor.managereport.rule.func;

import com.galtanor.managereport.rule.RuleExecutor;
import com.galtanor.managereport.rule.antlr.Node;

import java.sql.Date;

public abstract class DateFunc extends Func {

	@Override
	public abstract Date execute(RuleExecutor ruleExecutor, Node node, boolean useOriginalData);

}
