/*
 * Attribute identifier node whose text drops one leading '%' when longer than one character, so
 * "%x" is stored as "x".
 */
package com.galtanor.managereport.rule.antlr;

public class AttributeNode extends Node {

	@Override
	public void setText(String t) {
		if (t.length() > 1 && t.charAt(0) == '%') {
			t = t.substring(1);
		}
		
		super.setText(t);
	}

}
