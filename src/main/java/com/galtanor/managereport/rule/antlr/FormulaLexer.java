package com.galtanor.managereport.rule.antlr;

import antlr.CommonToken;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;
import antlr.TokenStreamRecognitionException;

import java.io.IOException;
import java.io.Reader;

/**
 * Hand-written lexer of rule formulas, the token source of FormulaParser. Tokens (types from
 * FormulaParserTokenTypes):
 * <ul>
 * <li>{@code #name.} REPORT_ID (the trailing dot belongs to the token), {@code $name} METRIC_ID,
 * {@code %name} or a lone {@code %} ATTRIBUTE_ID, {@code .} DOT; item names run up to the next
 * operator, delimiter, quote, white space or one of {@code #$%.}, so any letters (e.g. Chinese)
 * are allowed;</li>
 * <li>an identifier (letter or _ first) FUNC; an unsigned number {@code 12}, {@code 1.5} DOUBLE;</li>
 * <li>{@code "..."} STRING_LITERAL and {@code '...'} CHAR_LITERAL with their quotes, a backslash
 * escaping the next character (kept as written);</li>
 * <li>{@code + -} PLUS_MINUS, {@code * /} MULT_DIV, {@code > >= = == != <= <} ASSIGN,
 * {@code &&} LOGIC_AND, {@code ||} LOGIC_OR, {@code ( ) ,} LPAREN RPAREN COMMA;</li>
 * <li>white space is skipped; the end of input gives EOF (repeatedly).</li>
 * </ul>
 * An unexpected character raises a TokenStreamRecognitionException.
 */
public class FormulaLexer implements TokenStream, FormulaParserTokenTypes {

	private final Reader input;

	/** One character of look-ahead beyond the current one; -2 means not read yet. */
	private int c = -2;
	/**
	 * The second slot is used only by number, to tell "1.5" from "1" followed by DOT.
	 */
	private int next = -2;

	/**
	 * Positions are 1-based; the column restarts at 1 after each newline.
	 */
	private int line = 1;
	private int column = 1;

	public FormulaLexer(Reader input) {
		this.input = input;
	}

	public Token nextToken() throws TokenStreamException {
		try {
			// Done first, so the recorded line and column are those of the token's first
			// character.
			skipWhitespace();
			int startLine = line;
			int startColumn = column;
			int ch = la(1);
			if (ch == -1) {
				// Calls after the end keep returning EOF, because la keeps returning -1.
				return token(Token.EOF_TYPE, "", startLine, startColumn);
			}
			switch (ch) {
			case '(':
				consume();
				return token(LPAREN, "(", startLine, startColumn);
			case ')':
				consume();
				return token(RPAREN, ")", startLine, startColumn);
			case ',':
				consume();
				return token(COMMA, ",", startLine, startColumn);
			case '.':
				consume();
				return token(DOT, ".", startLine, startColumn);
			case '+':
			case '-':
				consume();
				// A sign never belongs to a number: "-3" lexes as PLUS_MINUS followed by DOUBLE
				// "3".
				return token(PLUS_MINUS, String.valueOf((char) ch), startLine, startColumn);
			case '*':
			case '/':
				consume();
				return token(MULT_DIV, String.valueOf((char) ch), startLine, startColumn);
			case '>':
			case '<':
				consume();
				if (la(1) == '=') {
					consume();
					// All comparison operators share the ASSIGN type, so only the token text tells
					// them apart.
					return token(ASSIGN, (char) ch + "=", startLine, startColumn);
				}
				return token(ASSIGN, String.valueOf((char) ch), startLine, startColumn);
			case '=':
				consume();
				if (la(1) == '=') {
					consume();
					return token(ASSIGN, "==", startLine, startColumn);
				}
				return token(ASSIGN, "=", startLine, startColumn);
			case '!':
				consume();
				if (la(1) == '=') {
					consume();
					return token(ASSIGN, "!=", startLine, startColumn);
				}
				// A lone ! is rejected; there is no negation operator.
				throw error("expecting '=' after '!'", startLine, startColumn);
			case '&':
				consume();
				if (la(1) == '&') {
					consume();
					return token(LOGIC_AND, "&&", startLine, startColumn);
				}
				// A single & is rejected, and the same holds for a single | below.
				throw error("expecting '&&'", startLine, startColumn);
			case '|':
				consume();
				if (la(1) == '|') {
					consume();
					return token(LOGIC_OR, "||", startLine, startColumn);
				}
				throw error("expecting '||'", startLine, startColumn);
			case '"':
			case '\'':
				// Not consumed here; literal consumes the opening quote so that it becomes part of
				// the text.
				return literal((char) ch, startLine, startColumn);
			case '#': {
				consume();
				String name = itemName();
				// The dot is required, and the error points just after the name; an empty name is
				// allowed, so "#." gives "#.".
				if (la(1) != '.') {
					throw error("expecting '.' after report name #" + name, line, column);
				}
				consume();
				return token(REPORT_ID, "#" + name + ".", startLine, startColumn);
			}
			case '$':
				consume();
				// The name may be empty, so a lone $ gives "$".
				return token(METRIC_ID, "$" + itemName(), startLine, startColumn);
			case '%':
				consume();
				// The name stops at a dot, so "%a.b" lexes as ATTRIBUTE_ID "%a", DOT and FUNC "b".
				return token(ATTRIBUTE_ID, "%" + itemName(), startLine, startColumn);
			default:
				// Only a digit starts a number, so ".5" lexes as DOT followed by DOUBLE "5".
				if (ch >= '0' && ch <= '9') {
					return number(startLine, startColumn);
				}
				if (Character.isLetter(ch) || ch == '_') {
					StringBuilder sb = new StringBuilder();
					// Character.isLetter accepts letters of any script, so function names are not
					// limited to ASCII.
					while (la(1) != -1 && (Character.isLetterOrDigit(la(1)) || la(1) == '_')) {
						sb.append((char) consume());
					}
					return token(FUNC, sb.toString(), startLine, startColumn);
				}
				throw error("unexpected char: '" + (char) ch + "'", startLine, startColumn);
			}
		} catch (IOException e) {
			// Reader failures are wrapped, so callers only ever see a TokenStreamException.
			throw new TokenStreamIOException(e);
		}
	}

	private Token number(int startLine, int startColumn) throws IOException {
		StringBuilder sb = new StringBuilder();
		while (isDigit(la(1))) {
			sb.append((char) consume());
		}
		// The dot is taken only when a digit follows it, so "2." gives DOUBLE "2" and then DOT; no
		// exponent form is read.
		if (la(1) == '.' && isDigit(la(2))) {
			sb.append((char) consume());
			while (isDigit(la(1))) {
				sb.append((char) consume());
			}
		}
		return token(DOUBLE, sb.toString(), startLine, startColumn);
	}

	private Token literal(char quote, int startLine, int startColumn) throws IOException, TokenStreamException {
		StringBuilder sb = new StringBuilder();
		// The opening quote stays in the token text, and so does the closing one.
		sb.append((char) consume());
		while (true) {
			int ch = la(1);
			if (ch == -1) {
				throw error("unterminated literal " + sb, startLine, startColumn);
			}
			sb.append((char) consume());
			// The escaped character is appended unchanged, so an escaped quote does not end the
			// literal; "a\"b" keeps all six characters.
			if (ch == '\\') {
				// Input ending right after a backslash counts as an unterminated literal.
				if (la(1) == -1) {
					throw error("unterminated literal " + sb, startLine, startColumn);
				}
				sb.append((char) consume());
			} else if (ch == quote) {
				break;
			}
		}
		// Single quotes give CHAR_LITERAL whatever the length, e.g. 'abc'.
		return token(quote == '"' ? STRING_LITERAL : CHAR_LITERAL, sb.toString(), startLine, startColumn);
	}

	/** Reads the characters of a #/$/% item name (possibly none). */
	private String itemName() throws IOException {
		StringBuilder sb = new StringBuilder();
		// The -1 test has to come first: isItemChar(-1) returns true, and the loop would then
		// never end.
		while (la(1) != -1 && isItemChar(la(1))) {
			sb.append((char) consume());
		}
		return sb.toString();
	}

	private static boolean isItemChar(int ch) {
		if (Character.isWhitespace(ch))
			return false;
		switch (ch) {
		case '#':
		case '$':
		case '%':
		case '.':
		case '(':
		case ')':
		case ',':
		case '+':
		case '-':
		case '*':
		case '/':
		case '<':
		case '>':
		case '=':
		case '!':
		case '&':
		case '|':
		case '"':
		case '\'':
		case '\\':
			return false;
		default:
			return true;
		}
	}

	private static boolean isDigit(int ch) {
		return ch >= '0' && ch <= '9';
	}

	private void skipWhitespace() throws IOException {
		while (la(1) != -1 && Character.isWhitespace(la(1))) {
			consume();
		}
	}

	/** Look-ahead of 1 or 2 characters; -1 at end of input. */
	private int la(int i) throws IOException {
		// -2 marks an empty slot, while -1 is a real end-of-input result and is kept.
		if (c == -2)
			c = input.read();
		if (i == 1)
			return c;
		if (next == -2)
			next = c == -1 ? -1 : input.read();
		return next;
	}

	private int consume() throws IOException {
		int ch = la(1);
		if (ch == '\n') {
			line++;
			column = 1;
		} else if (ch != -1) {
			// The column counts UTF-16 chars, so a surrogate pair takes two columns and '\r' takes
			// one.
			column++;
		}
		// The second slot moves into the first; -2 makes the next la read from the reader.
		c = next;
		next = -2;
		return ch;
	}

	private static Token token(int type, String text, int line, int column) {
		CommonToken t = new CommonToken(type, text);
		t.setLine(line);
		t.setColumn(column);
		return t;
	}

	private static TokenStreamRecognitionException error(String message, int line, int column) {
		// The position is the token start, except for a report name missing its dot, which reports
		// the position after the name.
		return new TokenStreamRecognitionException(new RecognitionException(message, null, line, column));
	}
}
