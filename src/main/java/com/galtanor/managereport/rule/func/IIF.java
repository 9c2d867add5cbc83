package com.galtanor.managereport.rule.func;

/**
 * 功能：如果条件表达式的值为大于0的数，则返回第一个值，反之，则返回第二个值。
 */
public class IIF extends IF {
	
	
	
}
