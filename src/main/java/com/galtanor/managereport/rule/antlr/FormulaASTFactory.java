/*
 * Maps each formula token type to the Node subclass that represents it, so a parser using this
 * factory builds typed nodes such as ItemNode or DoubleNode instead of plain nodes. ANTLR's
 * ASTFactory consults getASTNodeType when it creates a node for a token type.
 */
package com.galtanor.managereport.rule.antlr;

import antlr.ASTFactory;

public class FormulaASTFactory extends ASTFactory {

	public Class<? extends Node> getASTNodeType(int tokenType) {
		switch (tokenType) {
		case FormulaParserTokenTypes.ASSIGN:
			return AssignNode.class;
		case FormulaParserTokenTypes.LOGIC_AND:
			return LogicAndNode.class;
		case FormulaParserTokenTypes.LOGIC_OR:
			return LogicOrNode.class;
		case FormulaParserTokenTypes.MULT_DIV:
		case FormulaParserTokenTypes.PLUS_MINUS:
			return OPNode.class;
		case FormulaParserTokenTypes.FUNC:
			return FunctionNode.class;
		case FormulaParserTokenTypes.ITEM:
			return ItemNode.class;
		case FormulaParserTokenTypes.REPORT_ID:
			return ReportNode.class;
		case FormulaParserTokenTypes.METRIC_ID:
			return MetricNode.class;
		case FormulaParserTokenTypes.ATTRIBUTE_ID:
			return AttributeNode.class;
		// extra commas in an argument list stand for empty function parameters
		case FormulaParserTokenTypes.COMMA:
			return EmptyFuncParamNode.class;
		case FormulaParserTokenTypes.DOUBLE:
			return DoubleNode.class;
		case FormulaParserTokenTypes.CHAR_LITERAL:
		case FormulaParserTokenTypes.STRING_LITERAL:
			return StringNode.class;
		// Every other token type, ITEM included, falls back to plain Node after its number is
		// printed.
		default:
			System.out.println("Unkwnown:" + tokenType);
			return Node.class;
		}
	}
}
