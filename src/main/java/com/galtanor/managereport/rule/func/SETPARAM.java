/*
 * Turns a two-argument rule call into a list of two strings: the parameter value as text, then the
 * parameter name with surrounding quotes and a leading $$ removed.
 */
package com.galtanor.managereport.rule.func;

import com.galtanor.managereport.rule.RuleExecutor;
import com.galtanor.managereport.rule.antlr.Node;
import com.galtanor.managereport.rule.antlr.StringNode;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SETPARAM extends Func {

	@Override
	public Object execute(RuleExecutor ruleExecutor, Node node, boolean useOriginalData) {
		List<String> result = new ArrayList<>();
		Node firstNode = node.getFirstChild();
		Object paramValue = null;
		// A string literal only has its quotes stripped, while any other first argument is
		// evaluated through the rule executor.
		if (firstNode instanceof StringNode) {
			String temp = firstNode.toString();
			if (temp.startsWith("\"") && temp.endsWith("\"")) {
				temp = temp.substring(1, temp.length() - 1);
			}
			paramValue = temp;
		} else {
			paramValue = ruleExecutor.executeNode(node.getFirstChild(), useOriginalData, null);
		}
		String stringValue = paramValue.toString();
		// NaN becomes an empty string, and both java.sql.Date and java.util.Date are written as
		// yyyy-MM-dd; any other value keeps its toString text.
		if (paramValue instanceof Double && ((Double) paramValue).isNaN()) {
			stringValue = "";
		} else if (paramValue instanceof Date) {
			Date sqlDate = (Date) paramValue;
			java.util.Date date = new java.util.Date(sqlDate.getTime());
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			stringValue = format.format(date);
		} else if (paramValue instanceof java.util.Date) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			stringValue = format.format((java.util.Date) paramValue);
		}
		result.add(stringValue);
		String paramName = node.getFirstChild().getNextSibling().toString();
		if (paramName.startsWith("\"") && paramName.endsWith("\"")) {
			paramName = paramName.substring(1, paramName.length() - 1);
		}
		// A name written "$$region" ends up as region.
		if (paramName.startsWith("$$")) {
			paramName = paramName.substring(2);
		}
		result.add(paramName);
		return result;
	}

}
