/*
 * Parse node for report references whose text loses a leading '#' and a trailing '.' when it is
 * stored.
 */
package com.galtanor.managereport.rule.antlr;

public class ReportNode extends Node {

	@Override
	public void setText(String text) {
		// The text must be longer than 2, so '#Sales.' becomes 'Sales' but '#.' is stored as is.
		if (text.length() > 2 && text.charAt(0) == '#'
				&& text.charAt(text.length()-1) == '.') { 
			text = text.substring(1, text.length()-1);
		}
		super.setText(text);
	}
	
}
