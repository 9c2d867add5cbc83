/*
 * Joins two parameter names into a "from,to" StringBuffer, for example "a,b", returned as the
 * script value; a wrong argument count or an empty name yields an empty ArrayList instead.
 */
package bof.complexreport.report.script.function;

import bof.complexreport.report.script.AbstractFunction;
import bof.util.StringUtil;

import java.util.ArrayList;
import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * 设置参数，从fromName到toName
 *
 */

public class SETPARAM extends AbstractFunction {
	private static final Logger log = Logger
			.getLogger(SETPARAM.class);
	@SuppressWarnings("unchecked")
	public Object run(Stack stack) {

		if (stack.size() != 2)
			return new ArrayList();

		// The top of the stack is the source name and the next item is the target.
		String fromParamName = stack.pop().toString();
		String toParamName = stack.pop().toString();
		if (!StringUtil.isNullOrEmpty(fromParamName) && !StringUtil.isNullOrEmpty(toParamName)) {
			
			StringBuffer sb = new StringBuffer();
			sb.append(fromParamName);
			sb.append(",");
			sb.append(toParamName);
			
			return sb;

		}
		
		else
			return new ArrayList();

	}

}
