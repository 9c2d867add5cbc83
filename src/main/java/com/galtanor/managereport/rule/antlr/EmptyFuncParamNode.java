/*
 * Empty argument node whose text is always blank and whose type is always EMPTY_FUNC_PARAM,
 * whatever token built it.
 */
package com.galtanor.managereport.rule.antlr;

public class EmptyFuncParamNode extends Node {

	@Override
	public void setText(String t) {
		super.setText("");
	}

	@Override
	public int getType() {
		return FormulaParserTokenTypes.EMPTY_FUNC_PARAM;
	}
}
