/*
 * Token type numbers shared by the parser, the AST factory and the node classes; each value is
 * also the index of its name in FormulaParser._tokenNames, so the two must change together.
 */
package com.galtanor.managereport.rule.antlr;

public interface FormulaParserTokenTypes {
	public final static int EOF = 1;
	public final static int NULL_TREE_LOOKAHEAD = 3;
	/**
	 * The parser creates ITEM nodes itself to wrap item references, and EmptyFuncParamNode reports
	 * EMPTY_FUNC_PARAM as its own type.
	 */
	public final static int ITEM = 4;
	public final static int EMPTY_FUNC_PARAM = 5;
	public final static int LOGIC_OR = 6;
	public final static int LOGIC_AND = 7;
	public final static int ASSIGN = 8;
	public final static int PLUS_MINUS = 9;
	public final static int MULT_DIV = 10;
	public final static int FUNC = 11;
	public final static int LPAREN = 12;
	public final static int RPAREN = 13;
	public final static int COMMA = 14;
	public final static int REPORT_ID = 15;
	public final static int METRIC_ID = 16;
	public final static int DOT = 17;
	public final static int ATTRIBUTE_ID = 18;
	public final static int DOUBLE = 19;
	public final static int CHAR_LITERAL = 20;
	public final static int STRING_LITERAL = 21;
	public final static int WS = 22;
	public final static int ESC = 23;
	public final static int DIGIT = 24;
	public final static int NOT_ITEM_ESC = 25;
}
