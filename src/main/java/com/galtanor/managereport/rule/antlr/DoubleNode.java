/*
 * Numeric literal node that parses its text, such as "-3.5", into a double as the text is set;
 * null or empty text leaves 0.0.
 */
package com.galtanor.managereport.rule.antlr;

import bof.util.StringUtil;

public class DoubleNode extends Node {
	private double value;
	
	@Override
	public void setText(String t) {
		super.setText(t);
		
		if (!StringUtil.isNullOrEmpty(t)) {
			value = Double.parseDouble(t);
		}
	}
	
	public double getValue()
	{
		return value;
	}

}
