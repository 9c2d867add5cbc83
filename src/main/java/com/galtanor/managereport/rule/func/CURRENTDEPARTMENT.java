/*
 * Rule function that returns the organization parameter of the current template's report; the call
 * node's arguments are not read.
 */
package com.galtanor.managereport.rule.func;

import com.galtanor.managereport.rule.RuleExecutor;
import com.galtanor.managereport.rule.antlr.Node;

/**
 * 获取当前部门函数
 *
 */
public class CURRENTDEPARTMENT extends StringFunc {

	@Override
	public String execute(RuleExecutor ruleExecutor, Node node,
			boolean useOriginalData) {
		
		return ruleExecutor.getTemplate().getReport().getOrganizationParam();

	}

}
