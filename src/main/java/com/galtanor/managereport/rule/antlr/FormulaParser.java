/*
 * Recursive-descent parser that turns a token stream into an ANTLR tree for report formulas,
 * binding loosest to tightest: logical OR, logical AND, one assignment, addition and subtraction,
 * multiplication and division, then function calls and atoms. formula() is the entry point; each
 * rule clears returnAST, builds its subtree in a local ASTPair and leaves the result in returnAST,
 * and the caller appends it with addASTChild before its next rule call overwrites it. Binary
 * operators become roots over their operands, parentheses leave no nodes, item references are
 * wrapped under an ITEM node, and a sign before a number folds into one DOUBLE node. Syntactic
 * predicates peek ahead with mark and rewind while inputState.guessing is raised.
 */
package com.galtanor.managereport.rule.antlr;

import antlr.ASTFactory;
import antlr.ASTPair;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.AST;
import antlr.collections.impl.ASTArray;
import antlr.collections.impl.BitSet;

import bof.BOFException;
import bof.util.CommonErrorCode;

public class FormulaParser extends LLkParser implements FormulaParserTokenTypes {
	
	/**
	 * Every rule calls this before recover, so any syntax error found outside a predicate ends the
	 * parse here with a BOFException wrapping the RecognitionException.
	 */
	public void reportError(RecognitionException ex) {
		throw new BOFException(CommonErrorCode.UNKOWN_ERROR, ex);
	}
			
/**
 * Each constructor sets the token names used in error messages and an ASTFactory built from the
 * map that buildTokenTypeASTClassMap leaves null; k is the lookahead depth, which the public
 * constructors fix at 1.
 */
protected FormulaParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

public FormulaParser(TokenBuffer tokenBuf) {
  this(tokenBuf,1);
}

protected FormulaParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

public FormulaParser(TokenStream lexer) {
  this(lexer,1);
}

public FormulaParser(ParserSharedInputState state) {
  super(state,1);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

	/**
	 * Parses one whole formula and then requires end of input, so leftover tokens such as an
	 * unmatched RPAREN are errors; getAST() afterwards returns the tree.
	 */
	public final void formula() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST formula_AST = null;
		
		try {      // for error handling
			logicFormula();
			astFactory.addASTChild(currentAST, returnAST);
			match(Token.EOF_TYPE);
			formula_AST = currentAST.root;
		}
		catch (RecognitionException ex) {
			// guessing is nonzero only inside a syntactic predicate; there the exception is
			// rethrown, so the predicate just fails and its input is rewound.
			if (inputState.guessing==0) {
				reportError(ex);
				recover(ex,_tokenSet_0);
			} else {
			  throw ex;
			}
		}
		returnAST = formula_AST;
	}
	
	/**
	 * OR chains recurse to the right, so a LOGIC_OR b LOGIC_OR c becomes OR(a, OR(b, c)).
	 */
	public final void logicFormula() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST logicFormula_AST = null;
		
		try {      // for error handling
			logicAndFormula();
			astFactory.addASTChild(currentAST, returnAST);
			switch ( LA(1)) {
			case LOGIC_OR:
			{
				AST tmp2_AST = null;
				tmp2_AST = astFactory.create(LT(1));
				// makeASTRoot lifts the OR node above the left operand already held in currentAST;
				// the right operand then becomes its second child.
				astFactory.makeASTRoot(currentAST, tmp2_AST);
				match(LOGIC_OR);
				logicFormula();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			// Only these tokens may follow a finished expression at this level: end of input, or
			// the RPAREN or COMMA of an enclosing group or argument list; anything else raises
			// NoViableAltException.
			case EOF:
			case RPAREN:
			case COMMA:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			logicFormula_AST = currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				recover(ex,_tokenSet_1);
			} else {
			  throw ex;
			}
		}
		returnAST = logicFormula_AST;
	}
	
	/**
	 * At most one LOGIC_AND is taken at this level: after a AND b, a further LOGIC_AND reaches the
	 * switch in logicFormula and fails, so three operands need parentheses.
	 */
	public final void logicAndFormula() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST logicAndFormula_AST = null;
		
		try {      // for error handling
			assignFormula();
			astFactory.addASTChild(currentAST, returnAST);
			switch ( LA(1)) {
			case LOGIC_AND:
			{
				AST tmp3_AST = null;
				tmp3_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp3_AST);
				match(LOGIC_AND);
				assignFormula();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case EOF:
			case LOGIC_OR:
			case RPAREN:
			case COMMA:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			logicAndFormula_AST = currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				recover(ex,_tokenSet_2);
			} else {
			  throw ex;
			}
		}
		returnAST = logicAndFormula_AST;
	}
	
	/**
	 * Takes one optional ASSIGN between two additive expressions, with ASSIGN as root over both
	 * sides; a second ASSIGN at the same level is not in the caller's allowed set and fails.
	 */
	public final void assignFormula() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST assignFormula_AST = null;
		
		try {      // for error handling
			addFormula();
			astFactory.addASTChild(currentAST, returnAST);
			switch ( LA(1)) {
			case ASSIGN:
			{
				AST tmp4_AST = null;
				tmp4_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp4_AST);
				match(ASSIGN);
				addFormula();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case EOF:
			case LOGIC_OR:
			case LOGIC_AND:
			case RPAREN:
			case COMMA:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			assignFormula_AST = currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				recover(ex,_tokenSet_3);
			} else {
			  throw ex;
			}
		}
		returnAST = assignFormula_AST;
	}
	
	/** 加减表达式 */
	public final void addFormula() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST addFormula_AST = null;
		Token  pm = null;
		AST pm_AST = null;
		AST me_AST = null;
		
		try {      // for error handling
			multFormula();
			astFactory.addASTChild(currentAST, returnAST);
			{
				_loop11:
				do {
					// The loop runs while the next token is PLUS_MINUS; any other token ends the
					// sum and is left for the calling rule to check.
					if ((LA(1)==PLUS_MINUS)) {
						pm = LT(1);
						pm_AST = astFactory.create(pm);
						// Each operator becomes the new root over the tree built so far, so
						// operators associate left: a - b + c gives the plus node with children (a
						// - b) and c.
						astFactory.makeASTRoot(currentAST, pm_AST);
						match(PLUS_MINUS);
						multFormula();
						me_AST = returnAST;
						astFactory.addASTChild(currentAST, returnAST);
					}
					else {
						break _loop11;
					}
					
				} while (true);
			}
			addFormula_AST = currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				recover(ex,_tokenSet_4);
			} else {
			  throw ex;
			}
		}
		returnAST = addFormula_AST;
	}
	
	/** 乘除表达式 */
	public final void multFormula() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST multFormula_AST = null;
		
		try {      // for error handling
			postfixFormula();
			astFactory.addASTChild(currentAST, returnAST);
			{
				_loop14:
				do {
					// Same left-associative loop one level tighter, so for a plus b times c the
					// MULT_DIV node ends up as the second child of PLUS_MINUS.
					if ((LA(1)==MULT_DIV)) {
						AST tmp5_AST = null;
						tmp5_AST = astFactory.create(LT(1));
						astFactory.makeASTRoot(currentAST, tmp5_AST);
						match(MULT_DIV);
						postfixFormula();
						astFactory.addASTChild(currentAST, returnAST);
					}
					else {
						break _loop14;
					}
					
				} while (true);
			}
			multFormula_AST = currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				recover(ex,_tokenSet_5);
			} else {
			  throw ex;
			}
		}
		returnAST = multFormula_AST;
	}
	
	/**
	 * A FUNC directly followed by LPAREN is a call; other input goes to atom(), which has no FUNC
	 * case, so a bare FUNC token fails.
	 */
	public final void postfixFormula() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST postfixFormula_AST = null;
		Token  id = null;
		AST id_AST = null;
		
		try {      // for error handling
			boolean synPredMatched16 = false;
			if (((LA(1)==FUNC))) {
				// The position is marked and guessing raised so errors are rethrown rather than
				// reported; FUNC LPAREN is then tried and the input rewound, consuming nothing
				// either way.
				int _m16 = mark();
				synPredMatched16 = true;
				inputState.guessing++;
				try {
					{
						match(FUNC);
						match(LPAREN);
					}
				}
				catch (RecognitionException pe) {
					synPredMatched16 = false;
				}
				rewind(_m16);
				inputState.guessing--;
			}
			if ( synPredMatched16 ) {
				AST tmp6_AST = null;
				tmp6_AST = astFactory.create(LT(1));
				// FUNC becomes the root and the argument list from parenArgs becomes its children,
				// so a call with arguments a and b gives FUNC(a, b).
				astFactory.makeASTRoot(currentAST, tmp6_AST);
				match(FUNC);
				parenArgs();
				astFactory.addASTChild(currentAST, returnAST);
				postfixFormula_AST = currentAST.root;
			}
			else if ((_tokenSet_6.member(LA(1)))) {
				// Membership of the lookahead token in _tokenSet_6 gates this branch; atom() then
				// picks among its own cases.
				atom();
				astFactory.addASTChild(currentAST, returnAST);
				postfixFormula_AST = currentAST.root;
			}
			else {
				throw new NoViableAltException(LT(1), getFilename());
			}
			
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				recover(ex,_tokenSet_7);
			} else {
			  throw ex;
			}
		}
		returnAST = postfixFormula_AST;
	}
	
	/**
	 * Matches LPAREN and the argument list; RPAREN is matched here only for an empty list, and
	 * otherwise inside logic() or comma() after the last argument.
	 */
	public final void parenArgs() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST parenArgs_AST = null;
		
		try {      // for error handling
			match(LPAREN);
			{
				switch ( LA(1)) {
				case RPAREN:
				{
					match(RPAREN);
					break;
				}
				case COMMA:
				{
					comma();
					astFactory.addASTChild(currentAST, returnAST);
					break;
				}
				case PLUS_MINUS:
				case FUNC:
				case LPAREN:
				case REPORT_ID:
				case METRIC_ID:
				case ATTRIBUTE_ID:
				case DOUBLE:
				case CHAR_LITERAL:
				case STRING_LITERAL:
				{
					logic();
					astFactory.addASTChild(currentAST, returnAST);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
			}
			parenArgs_AST = currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				recover(ex,_tokenSet_7);
			} else {
			  throw ex;
			}
		}
		returnAST = parenArgs_AST;
	}
	
	/** 原子表达式 */
	public final void atom() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST atom_AST = null;
		Token  p = null;
		AST p_AST = null;
		Token  d = null;
		AST d_AST = null;
		
		try {      // for error handling
			switch ( LA(1)) {
			// A parenthesized expression contributes only its inner tree.
			case LPAREN:
			{
				match(LPAREN);
				logicFormula();
				astFactory.addASTChild(currentAST, returnAST);
				match(RPAREN);
				atom_AST = currentAST.root;
				break;
			}
			// Item reference: an optional REPORT_ID, then either METRIC_ID with an optional DOT
			// ATTRIBUTE_ID, or ATTRIBUTE_ID alone; a REPORT_ID followed by neither fails.
			case REPORT_ID:
			case METRIC_ID:
			case ATTRIBUTE_ID:
			{
				{
					switch ( LA(1)) {
					case REPORT_ID:
					{
						{
							AST tmp9_AST = null;
							tmp9_AST = astFactory.create(LT(1));
							astFactory.addASTChild(currentAST, tmp9_AST);
							match(REPORT_ID);
						}
						break;
					}
					case METRIC_ID:
					case ATTRIBUTE_ID:
					{
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
				}
				{
					if ((LA(1)==METRIC_ID)) {
						// a metric followed by a dot carries an attribute
						boolean synPredMatched40 = false;
						// With one token of lookahead the two metric forms look the same, so the
						// predicate checks for METRIC_ID DOT and rewinds before either branch
						// consumes anything.
						if (((LA(1)==METRIC_ID))) {
							int _m40 = mark();
							synPredMatched40 = true;
							inputState.guessing++;
							try {
								{
									match(METRIC_ID);
									match(DOT);
								}
							}
							catch (RecognitionException pe) {
								synPredMatched40 = false;
							}
							rewind(_m40);
							inputState.guessing--;
						}
						if ( synPredMatched40 ) {
							{
								AST tmp10_AST = null;
								tmp10_AST = astFactory.create(LT(1));
								astFactory.addASTChild(currentAST, tmp10_AST);
								match(METRIC_ID);
							}
							// DOT is matched without a node, so the item's children are only
							// identifiers.
							match(DOT);
							{
								AST tmp12_AST = null;
								tmp12_AST = astFactory.create(LT(1));
								astFactory.addASTChild(currentAST, tmp12_AST);
								match(ATTRIBUTE_ID);
							}
						}
						else if ((LA(1)==METRIC_ID)) {
							{
								AST tmp13_AST = null;
								tmp13_AST = astFactory.create(LT(1));
								astFactory.addASTChild(currentAST, tmp13_AST);
								match(METRIC_ID);
							}
						}
						else {
							throw new NoViableAltException(LT(1), getFilename());
						}
					}
					else if ((LA(1)==ATTRIBUTE_ID)) {
						{
							AST tmp14_AST = null;
							tmp14_AST = astFactory.create(LT(1));
							astFactory.addASTChild(currentAST, tmp14_AST);
							match(ATTRIBUTE_ID);
						}
					}
					else {
						throw new NoViableAltException(LT(1), getFilename());
					}
					
				}
				// Only outside a guess, the identifiers are placed under a new ITEM node with
				// empty text: REPORT_ID METRIC_ID DOT ATTRIBUTE_ID gives ITEM(REPORT_ID,
				// METRIC_ID, ATTRIBUTE_ID), which ItemNode.init reads back.
				if ( inputState.guessing==0 ) {
					atom_AST = currentAST.root;
					
					atom_AST = (AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(ITEM,"")).add(atom_AST));
					
					// Resetting root and child, then advancing child to the last sibling, makes
					// currentAST describe the new tree so any later addition appends after it.
					currentAST.root = atom_AST;
					currentAST.child = (atom_AST!=null &&atom_AST.getFirstChild()!=null) ?
						atom_AST.getFirstChild() : atom_AST;
						currentAST.advanceChildToEnd();
				}
				atom_AST = currentAST.root;
				break;
			}
			// In a - 2 the minus is already taken by the loop in addFormula, so a sign reaches
			// this branch only where an operand is expected: at the start, after LPAREN, or after
			// an operator such as MULT_DIV.
			case PLUS_MINUS:
			case DOUBLE:
			{
				{
					switch ( LA(1)) {
					case PLUS_MINUS:
					{
						p = LT(1);
						p_AST = astFactory.create(p);
						astFactory.addASTChild(currentAST, p_AST);
						match(PLUS_MINUS);
						break;
					}
					case DOUBLE:
					{
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
				}
				d = LT(1);
				d_AST = astFactory.create(d);
				astFactory.addASTChild(currentAST, d_AST);
				match(DOUBLE);
				if ( inputState.guessing==0 ) {
					atom_AST = currentAST.root;
					// fold an optional sign into a single DOUBLE node
					if (p == null) {
						// Without a sign the DOUBLE text is copied into a fresh node.
						atom_AST=(AST)astFactory.make( (new ASTArray(1)).add(astFactory.create(DOUBLE,d.getText())));
					}
					else if ("-".equals(p.getText())) {
						// After a minus, DOUBLE 3.5 becomes one DOUBLE node with text -3.5, so a
						// times minus 2 parses as MULT_DIV(a, -2).
						String value = "-" + d.getText();
						atom_AST=(AST)astFactory.make( (new ASTArray(1)).add(astFactory.create(DOUBLE,value)));
					}
					else {
						// A plus sign is dropped and the number keeps its text.
						atom_AST=(AST)astFactory.make( (new ASTArray(1)).add(astFactory.create(DOUBLE,d.getText())));
					}
					currentAST.root = atom_AST;
					currentAST.child = (atom_AST!=null &&atom_AST.getFirstChild()!=null) ?
						atom_AST.getFirstChild() : atom_AST;
						currentAST.advanceChildToEnd();
				}
				atom_AST = currentAST.root;
				break;
			}
			// Character and string literals each become a single node with the token text.
			case CHAR_LITERAL:
			{
				{
					AST tmp18_AST = null;
					tmp18_AST = astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp18_AST);
					match(CHAR_LITERAL);
				}
				atom_AST = currentAST.root;
				break;
			}
			case STRING_LITERAL:
			{
				{
					AST tmp19_AST = null;
					tmp19_AST = astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp19_AST);
					match(STRING_LITERAL);
				}
				atom_AST = currentAST.root;
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				recover(ex,_tokenSet_7);
			} else {
			  throw ex;
			}
		}
		returnAST = atom_AST;
	}
	
	/**
	 * Parses what follows a comma in an argument list, through the closing RPAREN. Extra commas
	 * become COMMA nodes, while a single comma that separates two arguments adds no node.
	 */
	public final void comma() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST comma_AST = null;
		
		try {      // for error handling
			boolean synPredMatched24 = false;
			if (((LA(1)==COMMA))) {
				// Predicate: one or more commas followed directly by RPAREN, tested and then
				// rewound.
				int _m24 = mark();
				synPredMatched24 = true;
				inputState.guessing++;
				try {
					{
						int _cnt23=0;
						_loop23:
						do {
							if ((LA(1)==COMMA)) {
								match(COMMA);
							}
							else {
								if ( _cnt23>=1 ) { break _loop23; } else {throw new NoViableAltException(LT(1), getFilename());}
							}
							
							_cnt23++;
						} while (true);
					}
					match(RPAREN);
				}
				catch (RecognitionException pe) {
					synPredMatched24 = false;
				}
				rewind(_m24);
				inputState.guessing--;
			}
			if ( synPredMatched24 ) {
				{
					// Trailing commas: each one here becomes a node, so a followed by two commas
					// and RPAREN gives children a, COMMA, COMMA.
					int _cnt27=0;
					_loop27:
					do {
						if ((LA(1)==COMMA)) {
							AST tmp19_AST = null;
							tmp19_AST = astFactory.create(LT(1));
							astFactory.addASTChild(currentAST, tmp19_AST);
							match(COMMA);
						}
						else {
							if ( _cnt27>=1 ) { break _loop27; } else {throw new NoViableAltException(LT(1), getFilename());}
						}
						
						_cnt27++;
					} while (true);
				}
				match(RPAREN);
				comma_AST = currentAST.root;
			}
			else if ((LA(1)==COMMA)) {
				{
					// Separator case: the first comma adds no node and each further comma before
					// the next argument adds one, so a, two commas, b gives a, COMMA, b.
					match(COMMA);
					{
						while ((LA(1)==COMMA)) {
							{
								AST tmp22_AST = null;
								tmp22_AST = astFactory.create(LT(1));
								astFactory.addASTChild(currentAST, tmp22_AST);
								match(COMMA);
							}
						}
					}
					// logic() parses the next argument and recurses through comma() for any that
					// follow, so all arguments end up as siblings under the caller's FUNC node.
					logic();
					astFactory.addASTChild(currentAST, returnAST);
				}
				comma_AST = currentAST.root;
			}
			else {
				throw new NoViableAltException(LT(1), getFilename());
			}
			
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				recover(ex,_tokenSet_7);
			} else {
			  throw ex;
			}
		}
		returnAST = comma_AST;
	}
	
	/**
	 * Parses one argument, then either hands the rest of the list to comma() or matches the
	 * closing RPAREN; this mutual recursion with comma() handles lists of any length.
	 */
	public final void logic() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST logic_AST = null;
		
		try {      // for error handling
			logicFormula();
			astFactory.addASTChild(currentAST, returnAST);
			switch ( LA(1)) {
			case COMMA:
			{
				comma();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case RPAREN:
			{
				{
					match(RPAREN);
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			logic_AST = currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				recover(ex,_tokenSet_7);
			} else {
			  throw ex;
			}
		}
		returnAST = logic_AST;
	}
	
	
	/**
	 * Names indexed by token type for error messages; each index equals the constant of the same
	 * name in FormulaParserTokenTypes, with placeholders at 0 and 2.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"ITEM",
		"EMPTY_FUNC_PARAM",
		"LOGIC_OR",
		"LOGIC_AND",
		"ASSIGN",
		"PLUS_MINUS",
		"MULT_DIV",
		"FUNC",
		"LPAREN",
		"RPAREN",
		"COMMA",
		"REPORT_ID",
		"METRIC_ID",
		"DOT",
		"ATTRIBUTE_ID",
		"DOUBLE",
		"CHAR_LITERAL",
		"STRING_LITERAL",
		"WS",
		"ESC",
		"DIGIT",
		"NOT_ITEM_ESC"
	};
	
	/**
	 * Leaves the token-to-class map null; the constructors pass this map to each new ASTFactory.
	 */
	protected void buildTokenTypeASTClassMap() {
  tokenTypeToASTClassMap=null;
};

	/**
	 * Bit sets of token types packed into longs; each rule passes one to recover as the tokens to
	 * skip ahead to, and _tokenSet_6 decides whether postfixFormula enters atom().
	 */
	private static final long[] mk_tokenSet_0() {
		long[] data = { 2L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	private static final long[] mk_tokenSet_1() {
		long[] data = { 24578L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());
	private static final long[] mk_tokenSet_2() {
		long[] data = { 24642L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());
	private static final long[] mk_tokenSet_3() {
		long[] data = { 24770L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());
	private static final long[] mk_tokenSet_4() {
		long[] data = { 25026L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_4 = new BitSet(mk_tokenSet_4());
	private static final long[] mk_tokenSet_5() {
		long[] data = { 25538L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_5 = new BitSet(mk_tokenSet_5());
	private static final long[] mk_tokenSet_6() {
		long[] data = { 4035072L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_6 = new BitSet(mk_tokenSet_6());
	private static final long[] mk_tokenSet_7() {
		long[] data = { 26562L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_7 = new BitSet(mk_tokenSet_7());
	
}
