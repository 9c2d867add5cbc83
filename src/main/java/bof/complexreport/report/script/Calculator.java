/*
 * Turns formula text into a small syntax tree, caches that tree per text, and walks it against the
 * current sheet, the parameters and a NameSpace. eval is the entry point: parse tokenizes the text
 * and builds Literal, Group, Word, Ref, Unary, Binary and Call nodes, then evalRoot and evalNode
 * dispatch on the node type, while elementWise and map spread operators over list values. Some
 * state lives across calls: the parse cache, the evaluating set that stops formula cells from
 * recursing into themselves, and format, which eval clears and the first referenced styled cell
 * sets. When the column-row and condition lists are set, they collect references and comparison
 * texts as a side effect.
 */
package bof.complexreport.report.script;

import bof.complexreport.base.ColumnRow;
import bof.complexreport.base.FRContext;
import bof.complexreport.base.Style;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.Report;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.WorkSheet;
import bof.complexreport.report.cellElement.Formula;
import bof.complexreport.report.parameter.Parameter;
import bof.complexreport.report.script.core.ObjectArray;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formula engine: parses one formula text (hand-written recursive descent) and evaluates it
 * against the current WorkBook and sheet.
 * <p>
 * Syntax: an optional leading "=", numbers, "strings", TRUE/FALSE, + - * / ^ &amp; (text join),
 * unary minus, parentheses, comparisons = == &lt;&gt; != &gt; &lt; &gt;= &lt;=, &amp;&amp; ||, cell references
 * A1, $A$1, A1:B3, Sheet1!A1, parameters $name, function calls NAME(arg, ...).
 * <p>
 * References are resolved first through the {@link NameSpace} (set in the constructor, or the
 * current WorkBook's), then from the current report's cells (a Formula gives its result).
 * "$$name" words evaluate to their own text (page number placeholders, parameter names handed to
 * functions). A function is looked up case-insensitively as
 * {@code bof.complexreport.report.script.function.<NAME>} and called with its evaluated arguments
 * pushed last to first (the first on top); POSITION gets a bare reference argument as text. Without
 * such a class a small built-in set applies: SUM COUNT AVERAGE MAX MIN ABS ROUND IF AND OR NOT LEN.
 * <p>
 * Verify mode ({@link #setVerify(boolean)}, {@link #setAllow(double)}): the top-level comparison
 * yields Boolean.TRUE when it passes within the tolerance, else the signed difference (rounded to
 * 2 decimals), element by element (a list) over expanded cells.
 */
public class Calculator {
	/**
	 * A function class must sit in this package and extend AbstractFunction. It is named exactly
	 * as the upper-cased formula name.
	 */
	private static final String FUNCTION_PACKAGE = "bof.complexreport.report.script.function.";
	/**
	 * Cache marker for names that have no usable class, so a failed lookup is not repeated with
	 * Class.forName on every call.
	 */
	private static final Object NO_CLASS = new Object();
	/**
	 * Static, so all instances share it, and it is a concurrent map for that reason. It maps an
	 * upper-cased name to a Class or to NO_CLASS.
	 */
	private static final Map<String, Object> FUNCTION_CLASSES = new ConcurrentHashMap<String, Object>();
	/**
	 * One to three letters, then a row of one to seven digits with no leading zero, each part
	 * optionally after a $. So A1, $B$12 and aa3 match, but A0 and ABCD1 do not.
	 */
	private static final Pattern CELL = Pattern.compile("\\$?([A-Za-z]{1,3})\\$?([1-9][0-9]{0,6})");
	/**
	 * Once the evaluating set holds more than this many formula cells, readCell returns NULL for
	 * any further formula without a result.
	 */
	private static final int MAX_DEPTH = 32;
	/**
	 * A range with more cells than this is rejected before any cell is read.
	 */
	private static final int MAX_RANGE_CELLS = 100000;

	private NameSpace nameSpace;
	private WorkBook currentWorkBook;
	private Report currentReport;
	/**
	 * Keys are normalized by paramKey, and insertion order is kept.
	 */
	private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

	/**
	 * Tolerance used by both compare and verifyCompare. NaN counts as 0.
	 */
	private double allow = 0;
	private boolean verify = false;
	private List columnRowList;
	private List conditionList;
	private Format format;
	private final DecimalFormat defaultFormat = new DecimalFormat("#0.00");

	/**
	 * Keyed by the raw formula text. The whole map is dropped once it holds more than 1000
	 * entries.
	 */
	private final Map<String, Node> parsed = new HashMap<String, Node>();
	/**
	 * Holds "identityHash:column:row" keys for the formula cells being evaluated right now, so a
	 * cell that refers back to itself reads NULL instead of recursing.
	 */
	private final Set<String> evaluating = new HashSet<String>();

	/**
	 * @param nameSpace resolves references first (may be null: the current WorkBook's is used)
	 * @param workBook the current WorkBook (may be null)
	 * @param report the current sheet (may be null)
	 * @param params initial parameters, name to value (may be null)
	 */
	public Calculator(NameSpace nameSpace, WorkBook workBook, Report report, Map params) {
		this.nameSpace = nameSpace;
		this.currentWorkBook = workBook;
		this.currentReport = report;
		// Initial parameters go through set, so their keys are normalized the same way. Null keys
		// are skipped.
		if (params != null) {
			for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				if (e.getKey() != null) {
					set(e.getKey().toString(), e.getValue());
				}
			}
		}
	}

	/** A calculator for one sheet of a WorkBook. */
	public Calculator(WorkSheet sheet, WorkBook workBook) {
		// The sheet becomes the current report. No NameSpace and no parameters are given.
		this(null, workBook, sheet, null);
	}

	// ------------------------------------------------------------------ context and settings

	public NameSpace getNameSpace() {
		// Lookup order: the NameSpace set here, then the current WorkBook's, then the current
		// report's.
		if (nameSpace != null) {
			return nameSpace;
		}
		WorkBook book = getCurrentWorkBook();
		if (book != null && book.getNameSpace() != null) {
			return book.getNameSpace();
		}
		return currentReport == null ? null : currentReport.getNameSpace();
	}

	public void setNameSpace(NameSpace nameSpace) {
		this.nameSpace = nameSpace;
	}

	/** The current WorkBook: the one set, else the current sheet's. */
	public WorkBook getCurrentWorkBook() {
		if (currentWorkBook != null) {
			return currentWorkBook;
		}
		// A WorkBook may itself be the current report.
		if (currentReport instanceof WorkBook) {
			return (WorkBook) currentReport;
		}
		if (currentReport instanceof WorkSheet) {
			return ((WorkSheet) currentReport).getWorkBook();
		}
		return null;
	}

	public void setCurrentWorkBook(WorkBook workBook) {
		this.currentWorkBook = workBook;
	}

	/** The current sheet: the one set, else the current WorkBook (which delegates to its first sheet). */
	public Report getCurrentReport() {
		return currentReport != null ? currentReport : currentWorkBook;
	}

	public void setCurrentReport(Report report) {
		this.currentReport = report;
	}

	/** Sets a parameter; "$name" and "name" are the same parameter (names are case-insensitive). */
	public void set(String name, Object value) {
		if (name == null) {
			return;
		}
		// set("$rate", x) and set(" Rate ", x) both store under the key RATE, so the later call
		// replaces the earlier value.
		parameters.put(paramKey(name), value);
	}

	private static String paramKey(String name) {
		// The text is trimmed, every leading $ is stripped, and it is upper-cased with an English
		// locale so the key does not depend on the default locale.
		String n = name.trim();
		while (n.startsWith("$")) {
			n = n.substring(1);
		}
		return n.toUpperCase(Locale.ENGLISH);
	}

	public void setAllow(double allow) {
		this.allow = allow;
	}

	public void setVerify(boolean verify) {
		this.verify = verify;
	}

	/** The list that collects the ColumnRows referenced while evaluating (null: not collected). */
	public void setColumnRowList(List columnRowList) {
		this.columnRowList = columnRowList;
	}

	public List getColumnRowList() {
		return columnRowList;
	}

	/** The list that collects the text of each comparison evaluated (null: not collected). */
	public void setConditionList(List conditionList) {
		this.conditionList = conditionList;
	}

	public List getConditionList() {
		return conditionList;
	}

	/** The format used for numeric results when no cell format applies: 2 decimals. */
	public Format getDefaultFormat() {
		return defaultFormat;
	}

	/** The style format of the first referenced cell that has one in the last evaluation, or null. */
	public Format getFormat() {
		return format;
	}

	// ------------------------------------------------------------------ evaluation

	/**
	 * Evaluates one formula text. A failed evaluation is logged and gives Primitive.NULL.
	 *
	 * @param formulaText the text, with or without the leading "="
	 * @return the value (Number, String, Boolean, Date, ObjectArray, Primitive.NULL, ...)
	 */
	public Object eval(String formulaText) {
		// Cleared first so that getFormat reports only on this call.
		format = null;
		if (formulaText == null) {
			return Primitive.NULL;
		}
		try {
			// Parse errors are thrown here too and caught below. Malformed text therefore also
			// yields NULL rather than an exception.
			Node node = parse(formulaText);
			Object value = evalRoot(node);
			return value == null ? Primitive.NULL : value;
		} catch (Throwable e) {
			log(Level.WARNING, "Formula evaluation failed: " + formulaText + ": " + e, null);
			log(Level.FINE, "Formula evaluation failed: " + formulaText, e);
			return Primitive.NULL;
		}
	}

	private Node parse(String formulaText) {
		// Keyed on the untrimmed text, so " =A1" and "A1" get separate entries that parse alike.
		Node node = parsed.get(formulaText);
		if (node == null) {
			String text = formulaText.trim();
			if (text.startsWith("=")) {
				text = text.substring(1);
			}
			node = new Parser(text).parseAll();
			if (parsed.size() > 1000) {
				parsed.clear();
			}
			parsed.put(formulaText, node);
		}
		return node;
	}

	private Object evalRoot(Node node) {
		// Parentheses are unwrapped so that "(A1>B1)" still counts as the top-level comparison in
		// verify mode.
		while (node instanceof Group) {
			node = ((Group) node).inner;
		}
		// Only the outermost comparison uses verify rules. Comparisons nested inside IF, && or
		// arithmetic always give plain Booleans through evalNode.
		if (verify && node instanceof Binary && ((Binary) node).isComparison()) {
			return evalComparison((Binary) node, true);
		}
		return evalNode(node);
	}

	private Object evalNode(Node node) {
		if (node instanceof Literal) {
			return ((Literal) node).value;
		}
		if (node instanceof Group) {
			return evalNode(((Group) node).inner);
		}
		if (node instanceof Ref) {
			return evalRef((Ref) node);
		}
		if (node instanceof Word) {
			return evalWord((Word) node);
		}
		if (node instanceof Unary) {
			Unary u = (Unary) node;
			Object v = evalNode(u.operand);
			// Unary plus returns its operand untouched, even when the operand is text.
			if (u.op == '+') {
				return v;
			}
			return map(v, new Op1() {
				public Object apply(Object a) {
					return negate(a);
				}
			});
		}
		if (node instanceof Binary) {
			Binary b = (Binary) node;
			if (b.isComparison()) {
				return evalComparison(b, false);
			}
			// Each side is reduced to the truth of its first element. The right side is not
			// evaluated when the left already decides the result.
			if ("&&".equals(b.op)) {
				return Boolean.valueOf(truth(evalNode(b.left)) && truth(evalNode(b.right)));
			}
			if ("||".equals(b.op)) {
				return Boolean.valueOf(truth(evalNode(b.left)) || truth(evalNode(b.right)));
			}
			final String op = b.op;
			// Every other binary operator works element by element, so A1:A3*2 gives a
			// three-element list.
			return elementWise(evalNode(b.left), evalNode(b.right), new Op2() {
				public Object apply(Object l, Object r) {
					return arithmetic(op, l, r);
				}
			});
		}
		if (node instanceof Call) {
			return evalCall((Call) node);
		}
		throw new IllegalStateException("Unknown node " + node);
	}

	// ------------------------------------------------------------------ names and references

	private Object evalWord(Word w) {
		String text = w.text;
		// A $$ word returns its own text before any lookup, so a NameSpace or parameter of the
		// same name never replaces it.
		if (text.startsWith("$$")) {
			return text;
		}
		// Lookup order: the NameSpace, then this calculator's parameters, then the current
		// report's Parameter array matched by paramKey, then the fallbacks below.
		NameSpace ns = getNameSpace();
		if (ns != null) {
			Object v = ns.getVariable(text, this);
			if (v != null) {
				return cellValue(v);
			}
		}
		String key = paramKey(text);
		if (parameters.containsKey(key)) {
			Object v = parameters.get(key);
			return v == null ? Primitive.NULL : v;
		}
		Report report = getCurrentReport();
		if (report != null) {
			Parameter[] ps = null;
			try {
				// A report that fails to list its parameters is treated as having none.
				ps = report.getParameters();
			} catch (RuntimeException e) {
				ps = null;
			}
			if (ps != null) {
				for (int i = 0; i < ps.length; i++) {
					if (ps[i] != null && ps[i].getName() != null && paramKey(ps[i].getName()).equals(key)) {
						return ps[i].getValue() == null ? Primitive.NULL : ps[i].getValue();
					}
				}
			}
		}
		// An unresolved name with a leading $ is a missing parameter and reads as NULL.
		if (text.startsWith("$")) {
			return Primitive.NULL;
		}
		// an unknown bare name (e.g. another report's name) stands for its own text
		return text;
	}

	private Object evalRef(Ref ref) {
		// Runs only while columnRowList is set. Each column adds rows only while columns-so-far
		// times rows-so-far stays at or under 1000. For A1:B1000 that records 1000 cells of column
		// A and 500 of column B.
		for (int c = ref.c1; c <= ref.c2 && columnRowList != null; c++) {
			for (int r = ref.r1; r <= ref.r2; r++) {
				if ((long) (c - ref.c1 + 1) * (r - ref.r1 + 1) > 1000) {
					break;
				}
				columnRowList.add(new ColumnRow(c, r));
			}
		}
		Report report = getCurrentReport();
		// A sheet prefix is matched against the book's sheet names, ignoring case. An unknown name
		// leaves report null.
		if (ref.sheet != null) {
			report = findSheet(ref.sheet);
		}
		// Only the top-left cell's format is considered, and only if no earlier reference in this
		// evaluation supplied one.
		rememberFormat(report, ref.c1, ref.r1);

		NameSpace ns = getNameSpace();
		if (ns != null) {
			// The NameSpace is asked first with the normalized reference text, such as "Sheet1!A1"
			// or "A1:B3". A non-null answer stands for the whole reference, even a range.
			Object v = ns.getVariable(ref.text, this);
			if (v != null) {
				return cellValue(v);
			}
		}
		if (ref.sheet != null && report == null) {
			// not a sheet of this book: a cross-report address such as "Report1!B3", kept as text
			return ref.text;
		}
		// A1:A1 still counts as a range because of its colon, so it gives a one-element list.
		if (!ref.isRange()) {
			return readCell(report, ref.c1, ref.r1);
		}
		ObjectArray values = new ObjectArray();
		// Checked before the loop. A 1000-row by 101-column range is 101000 cells, so it throws,
		// and eval turns that into NULL.
		if ((long) (ref.c2 - ref.c1 + 1) * (ref.r2 - ref.r1 + 1) > MAX_RANGE_CELLS) {
			throw new IllegalArgumentException("Range too large: " + ref.text);
		}
		// Cells are read row by row, so A1:B2 gives A1, B1, A2, B2. Each cell is first offered to
		// the NameSpace under the same text form used for Ref.text.
		String prefix = ref.sheet == null ? "" : ref.sheet + "!";
		for (int r = ref.r1; r <= ref.r2; r++) {
			for (int c = ref.c1; c <= ref.c2; c++) {
				Object v = null;
				if (ns != null) {
					v = ns.getVariable(prefix + new ColumnRow(c, r).toString(), this);
				}
				if (v == null) {
					v = readCell(report, c, r);
				} else {
					v = cellValue(v);
				}
				// A list value is spliced into the result one level deep rather than nested.
				if (v instanceof List) {
					values.addAll((List) v);
				} else {
					values.addValue(v);
				}
			}
		}
		return values;
	}

	private Report findSheet(String sheetName) {
		WorkBook book = getCurrentWorkBook();
		if (book == null) {
			return null;
		}
		// The first sheet whose name matches, ignoring case, wins.
		for (int i = 0; i < book.getReportCount(); i++) {
			String name = book.getSheetName(i);
			if (name != null && name.equalsIgnoreCase(sheetName)) {
				return book.getReport(i);
			}
		}
		return null;
	}

	private void rememberFormat(Report report, int column, int row) {
		// The first format found stays for the rest of the evaluation.
		if (format != null || report == null) {
			return;
		}
		// A failure while reading the style leaves format as it was.
		try {
			CellElement cell = report.getCellElement(column, row);
			if (cell != null) {
				Style style = cell._getStyleWithoutClone();
				if (style != null && style.getFormat() != null) {
					format = style.getFormat();
				}
			}
		} catch (RuntimeException e) {
			// no format then
		}
	}

	private Object readCell(Report report, int column, int row) {
		if (report == null) {
			return Primitive.NULL;
		}
		CellElement cell = report.getCellElement(column, row);
		if (cell == null) {
			return Primitive.NULL;
		}
		Object value = cell.getValue();
		if (value instanceof Formula) {
			Formula f = (Formula) value;
			// A stored result is preferred. Only a formula without one is evaluated again from its
			// content.
			if (f.getResult() != null) {
				return cellValue(f.getResult());
			}
			// The report's identity hash separates the same address on different sheets.
			String key = System.identityHashCode(report) + ":" + column + ":" + row;
			// A cell already under evaluation reads NULL. With A1 =B1 and B1 =A1, neither having a
			// result, A1 reaches B1, which sees A1 in the set and gives NULL.
			if (f.getContent() == null || evaluating.contains(key) || evaluating.size() > MAX_DEPTH) {
				return Primitive.NULL;
			}
			evaluating.add(key);
			// The outer format is saved and restored, so cells referenced only inside the nested
			// formula do not set getFormat.
			Format keep = format;
			try {
				// Uses evalNode rather than evalRoot, so verify mode never applies to the nested
				// formula.
				return evalNode(parse(f.getContent()));
			} finally {
				evaluating.remove(key);
				format = keep;
			}
		}
		return cellValue(value);
	}

	private static Object cellValue(Object v) {
		// A Formula is unwrapped to its stored result without evaluating it, and a missing result
		// becomes NULL.
		if (v instanceof Formula) {
			v = ((Formula) v).getResult();
		}
		return v == null ? Primitive.NULL : v;
	}

	// ------------------------------------------------------------------ functions

	private Object evalCall(Call call) {
		// Upper-cased, so sum(...) and SUM(...) find the same class or built-in.
		String name = call.name.toUpperCase(Locale.ENGLISH);
		Class<?> cls = functionClass(name);
		if (cls != null) {
			List<Object> values = new ArrayList<Object>();
			for (int i = 0; i < call.args.size(); i++) {
				Node arg = call.args.get(i);
				Object v;
				// POSITION receives a bare reference as its text, such as "B3", not the cell's
				// value. Every other argument is evaluated before the function object exists.
				if ("POSITION".equals(name) && arg instanceof Ref) {
					v = ((Ref) arg).text;
				} else {
					v = evalNode(arg);
				}
				values.add(v == null ? Primitive.NULL : v);
			}
			Stack<Object> stack = new Stack<Object>();
			// Pushed last to first, so for F(1,2,3) the stack top is 1 and successive pops give 1,
			// 2, 3.
			for (int i = values.size() - 1; i >= 0; i--) {
				stack.push(values.get(i));
			}
			AbstractFunction function;
			try {
				// A new instance is made on each call, which needs an accessible no-argument
				// constructor. A creation failure is rethrown, and eval turns it into NULL.
				function = (AbstractFunction) cls.newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("Cannot create function " + name, e);
			}
			function.setWorkBook(getCurrentWorkBook());
			function.setReport(getCurrentReport());
			Object result = function.run(stack);
			return result == null ? Primitive.NULL : result;
		}
		return builtin(name, call.args);
	}

	private static Class<?> functionClass(String upperName) {
		Object c = FUNCTION_CLASSES.get(upperName);
		if (c == null) {
			c = NO_CLASS;
			// Only upper-case identifier-like names are tried. A name holding '.' or '$' is cached
			// as NO_CLASS without a class lookup.
			if (upperName.matches("[A-Z_][A-Z0-9_]*")) {
				try {
					Class<?> cls = Class.forName(FUNCTION_PACKAGE + upperName);
					// A found class that does not extend AbstractFunction is cached as absent, so
					// the built-ins handle that name.
					if (AbstractFunction.class.isAssignableFrom(cls)) {
						c = cls;
					}
				} catch (ClassNotFoundException e) {
					c = NO_CLASS;
				} catch (LinkageError e) {
					c = NO_CLASS;
				}
			}
			FUNCTION_CLASSES.put(upperName, c);
		}
		return c == NO_CLASS ? null : (Class<?>) c;
	}

	private Object builtin(String name, List<Node> args) {
		// IF evaluates only the branch it picks. A missing branch gives TRUE or FALSE in its
		// place.
		if ("IF".equals(name)) {
			if (args.isEmpty()) {
				throw new IllegalArgumentException("IF needs a condition");
			}
			boolean cond = truth(evalNode(args.get(0)));
			if (cond) {
				return args.size() > 1 ? evalNode(args.get(1)) : Boolean.TRUE;
			}
			return args.size() > 2 ? evalNode(args.get(2)) : Boolean.FALSE;
		}
		// Every other built-in evaluates all of its arguments first.
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; i < args.size(); i++) {
			values.add(evalNode(args.get(i)));
		}
		if ("SUM".equals(name) || "COUNT".equals(name) || "AVERAGE".equals(name) || "MAX".equals(name)
				|| "MIN".equals(name)) {
			// Lists are flattened, values that are not numeric are skipped, and numeric text
			// counts. So SUM(1,"2","x") is 3.0 and COUNT of the same arguments is 2.
			List<Object> flat = flatten(values);
			double sum = 0;
			int count = 0;
			double max = Double.NEGATIVE_INFINITY;
			double min = Double.POSITIVE_INFINITY;
			for (int i = 0; i < flat.size(); i++) {
				Object v = flat.get(i);
				if (!isNumeric(v)) {
					continue;
				}
				double d = toDouble(v);
				// Numeric values that are NaN, including the text "NaN", are skipped as well.
				if (Double.isNaN(d)) {
					continue;
				}
				sum += d;
				count++;
				max = Math.max(max, d);
				min = Math.min(min, d);
			}
			if ("SUM".equals(name)) {
				return Double.valueOf(sum);
			}
			if ("COUNT".equals(name)) {
				return Integer.valueOf(count);
			}
			if ("AVERAGE".equals(name)) {
				// AVERAGE of no numbers is NaN, while MAX and MIN of no numbers are 0.
				return Double.valueOf(count == 0 ? Double.NaN : sum / count);
			}
			if (count == 0) {
				return Double.valueOf(0);
			}
			return Double.valueOf("MAX".equals(name) ? max : min);
		}
		if ("ABS".equals(name)) {
			need(name, values, 1);
			return map(values.get(0), new Op1() {
				public Object apply(Object a) {
					return Double.valueOf(Math.abs(toDouble(a)));
				}
			});
		}
		if ("ROUND".equals(name)) {
			need(name, values, 1);
			// The digit count is the second argument's first element, truncated to an int. It
			// defaults to 0.
			final int digits = values.size() > 1 ? (int) toDouble(scalar(values.get(1))) : 0;
			return map(values.get(0), new Op1() {
				public Object apply(Object a) {
					double d = toDouble(a);
					if (Double.isNaN(d) || Double.isInfinite(d)) {
						return Double.valueOf(d);
					}
					// Rounds the decimal text of the double, so ROUND(2.675, 2) gives 2.68.
					// Negative digits round left of the point: ROUND(125, -1) gives 130.0.
					return Double.valueOf(new BigDecimal(Double.toString(d)).setScale(digits, BigDecimal.ROUND_HALF_UP)
							.doubleValue());
				}
			});
		}
		// Arguments are flattened and the loop stops at the first deciding value. With no values,
		// AND gives TRUE and OR gives FALSE.
		if ("AND".equals(name) || "OR".equals(name)) {
			List<Object> flat = flatten(values);
			boolean and = "AND".equals(name);
			for (int i = 0; i < flat.size(); i++) {
				boolean t = truth(flat.get(i));
				if (and && !t) {
					return Boolean.FALSE;
				}
				if (!and && t) {
					return Boolean.TRUE;
				}
			}
			return Boolean.valueOf(and);
		}
		if ("NOT".equals(name)) {
			need(name, values, 1);
			return Boolean.valueOf(!truth(values.get(0)));
		}
		if ("LEN".equals(name)) {
			need(name, values, 1);
			return map(values.get(0), new Op1() {
				public Object apply(Object a) {
					// The length is taken of toText's form, so LEN(4/2) is 1 ("2") and LEN(10/4)
					// is 3 ("2.5").
					return Integer.valueOf(toText(a).length());
				}
			});
		}
		throw new IllegalArgumentException("Unknown function " + name);
	}

	/**
	 * Checks only a minimum count. Extra arguments are ignored.
	 */
	private static void need(String name, List<Object> values, int n) {
		if (values.size() < n) {
			throw new IllegalArgumentException(name + " needs " + n + " argument(s)");
		}
	}

	/**
	 * Recurses through any depth of nested lists.
	 */
	private static List<Object> flatten(List<Object> values) {
		List<Object> out = new ArrayList<Object>();
		for (int i = 0; i < values.size(); i++) {
			Object v = values.get(i);
			if (v instanceof List) {
				out.addAll(flatten(new ArrayList<Object>((List) v)));
			} else {
				out.add(v);
			}
		}
		return out;
	}

	// ------------------------------------------------------------------ operators

	private interface Op1 {
		Object apply(Object a);
	}

	private interface Op2 {
		Object apply(Object l, Object r);
	}

	/**
	 * A List input always gives an ObjectArray of results, whatever List type came in.
	 */
	private static Object map(Object v, Op1 op) {
		if (v instanceof List) {
			List list = (List) v;
			ObjectArray out = new ObjectArray();
			for (int i = 0; i < list.size(); i++) {
				out.addValue(op.apply(list.get(i)));
			}
			return out;
		}
		return op.apply(v);
	}

	/**
	 * The result is as long as the longer list. A one-element list repeats, and a shorter list is
	 * padded with NULL. {1,2,3}+{10} gives {11,12,13}, while {1,2,3}+{10,20} gives {11,22,3.0},
	 * since 3+NULL takes the double path.
	 */
	private static Object elementWise(Object l, Object r, Op2 op) {
		boolean la = l instanceof List;
		boolean ra = r instanceof List;
		if (!la && !ra) {
			return op.apply(l, r);
		}
		List ll = la ? (List) l : null;
		List rl = ra ? (List) r : null;
		int n = Math.max(la ? ll.size() : 1, ra ? rl.size() : 1);
		ObjectArray out = new ObjectArray();
		for (int i = 0; i < n; i++) {
			out.addValue(op.apply(la ? item(ll, i) : l, ra ? item(rl, i) : r));
		}
		return out;
	}

	private static Object item(List list, int i) {
		if (list.size() == 1) {
			return list.get(0);
		}
		return i < list.size() ? list.get(i) : Primitive.NULL;
	}

	private static Object negate(Object a) {
		if (a instanceof Integer) {
			return Integer.valueOf(-((Integer) a).intValue());
		}
		if (a instanceof Long) {
			return Long.valueOf(-((Long) a).longValue());
		}
		return Double.valueOf(-toDouble(a));
	}

	private static Object arithmetic(String op, Object l, Object r) {
		// & always joins text. + joins only when a side is text that does not parse as a number,
		// so "a"+1 is "a1" but "1"+2 is 3.0.
		if ("&".equals(op)) {
			return toText(l) + toText(r);
		}
		if ("+".equals(op) && (isText(l) || isText(r))) {
			return toText(l) + toText(r);
		}
		// Integer arithmetic is used only for + - * on integral operands. / and ^ always give
		// doubles, so 7/2 is 3.5 and 2^3 is 8.0.
		if (isIntegral(l) && isIntegral(r) && !"/".equals(op) && !"^".equals(op)) {
			long a = toLong(l);
			long b = toLong(r);
			long res;
			if ("+".equals(op)) {
				res = a + b;
			} else if ("-".equals(op)) {
				res = a - b;
			} else {
				res = a * b;
			}
			// The result stays an Integer only when it fits an int and both operands are below 1e9
			// in magnitude. 50000*50000 is 2.5E9, so it falls through to a Double.
			if (res >= Integer.MIN_VALUE && res <= Integer.MAX_VALUE && Math.abs((double) a) < 1e9
					&& Math.abs((double) b) < 1e9) {
				return Integer.valueOf((int) res);
			}
		}
		double a = toDouble(l);
		double b = toDouble(r);
		if ("+".equals(op)) {
			return Double.valueOf(a + b);
		} else if ("-".equals(op)) {
			return Double.valueOf(a - b);
		} else if ("*".equals(op)) {
			return Double.valueOf(a * b);
		} else if ("/".equals(op)) {
			// Double division, so dividing by zero gives Infinity or NaN rather than an exception.
			return Double.valueOf(a / b);
		} else if ("^".equals(op)) {
			return Double.valueOf(Math.pow(a, b));
		}
		throw new IllegalArgumentException("Unknown operator " + op);
	}

	private Object evalComparison(final Binary b, final boolean verifyMode) {
		// The trimmed source text is recorded each time the comparison is evaluated, before its
		// operands are evaluated.
		if (conditionList != null) {
			conditionList.add(b.source);
		}
		return elementWise(evalNode(b.left), evalNode(b.right), new Op2() {
			public Object apply(Object l, Object r) {
				return verifyMode ? verifyCompare(b.op, l, r) : compare(b.op, l, r);
			}
		});
	}

	/** Plain comparison: a Boolean. */
	private Object compare(String op, Object l, Object r) {
		int c;
		// Numbers within the tolerance count as equal. With allow 0.01, 1.005 = 1.0 is true.
		if (bothNumeric(l, r)) {
			double a = zeroIfNaN(toDouble(l));
			double d = zeroIfNaN(toDouble(r));
			double tol = Double.isNaN(allow) ? 0 : allow;
			if (Math.abs(a - d) <= tol) {
				c = 0;
			} else {
				c = a < d ? -1 : 1;
			}
		} else if (l instanceof Date && r instanceof Date) {
			c = ((Date) l).compareTo((Date) r);
		} else {
			// Mixed or text operands compare by their text, case-sensitively.
			c = toText(l).compareTo(toText(r));
		}
		return Boolean.valueOf(test(op, c));
	}

	/** Verify comparison: Boolean.TRUE when it passes, else the signed difference (see RuleExecutor). */
	private Object verifyCompare(String op, Object l, Object r) {
		// A pair that is not both numeric gets a plain Boolean, even in verify mode.
		if (!bothNumeric(l, r)) {
			return compare(op, l, r);
		}
		double left = zeroIfNaN(toDouble(l));
		double right = zeroIfNaN(toDouble(r));
		double tol = Double.isNaN(allow) ? 0 : allow;
		// The difference is rounded to 2 decimals through its decimal text. For 10.5 against 12 it
		// is -1.5.
		double diff = new BigDecimal(Double.toString(left - right)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		boolean ok;
		double fail;
		// With a non-negative tolerance every failing value is zero or negative. 3 > 5 gives -2.0,
		// 5 < 3 gives -2.0, 4 = 7 gives -3.0, and a failing <> or != gives 0.0.
		if (">".equals(op)) {
			ok = left + tol > right;
			fail = diff;
		} else if ("<".equals(op)) {
			ok = left < right + tol;
			fail = -diff;
		} else if ("=".equals(op) || "==".equals(op)) {
			ok = Math.abs(left - right) <= tol;
			fail = -Math.abs(diff);
		} else if (">=".equals(op)) {
			ok = left + tol >= right;
			fail = diff;
		} else if ("<=".equals(op)) {
			ok = left <= right + tol;
			fail = -diff;
		} else {
			ok = Math.abs(left - right) > tol;
			fail = 0;
		}
		return ok ? (Object) Boolean.TRUE : (Object) Double.valueOf(fail);
	}

	/**
	 * Only comparison operators reach this method. Any operator not listed earlier falls to <=.
	 */
	private static boolean test(String op, int c) {
		if ("=".equals(op) || "==".equals(op)) {
			return c == 0;
		} else if ("<>".equals(op) || "!=".equals(op)) {
			return c != 0;
		} else if (">".equals(op)) {
			return c > 0;
		} else if ("<".equals(op)) {
			return c < 0;
		} else if (">=".equals(op)) {
			return c >= 0;
		}
		return c <= 0;
	}

	// ------------------------------------------------------------------ conversions

	private static double zeroIfNaN(double d) {
		// A NaN operand compares as 0.
		return Double.isNaN(d) ? 0 : d;
	}

	/**
	 * A list acts as its first element, and an empty list acts as NULL.
	 */
	private static Object scalar(Object v) {
		if (v instanceof List) {
			List list = (List) v;
			return list.isEmpty() ? Primitive.NULL : list.get(0);
		}
		return v;
	}

	/**
	 * Numeric strings are not text here, so "5"+1 adds instead of joining.
	 */
	private static boolean isText(Object v) {
		if (v instanceof String || v instanceof StringBuffer) {
			return parseNumber(v.toString()) == null;
		}
		return false;
	}

	private static boolean isNumeric(Object v) {
		if (v instanceof Number) {
			return true;
		}
		if (v instanceof String) {
			return parseNumber((String) v) != null;
		}
		return false;
	}

	private static boolean bothNumeric(Object l, Object r) {
		// Booleans and NULL count as numbers when the other side is one. So TRUE = 1 and 5 = "5.0"
		// are true, two NULLs compare as empty text, and "5" = "5.0" compares as text and is
		// false.
		boolean ln = l instanceof Number || l instanceof Boolean || l == Primitive.NULL || l == null;
		boolean rn = r instanceof Number || r instanceof Boolean || r == Primitive.NULL || r == null;
		if (l instanceof Number && isNumeric(r) || r instanceof Number && isNumeric(l)) {
			return true;
		}
		if ((l == Primitive.NULL || l == null) && (r == Primitive.NULL || r == null)) {
			return false;
		}
		return ln && rn;
	}

	private static boolean isIntegral(Object v) {
		return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte;
	}

	private static long toLong(Object v) {
		return ((Number) v).longValue();
	}

	/**
	 * Double.valueOf also accepts forms such as "1e3" and "Infinity".
	 */
	private static Double parseNumber(String s) {
		String t = s.trim();
		if (t.length() == 0) {
			return null;
		}
		try {
			return Double.valueOf(t);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Number value of a script value: NULL/empty = 0, true = 1, text that is no number = NaN. */
	public static double toDouble(Object v) {
		// A list is reduced to its first element first. A Date or other object whose text is not a
		// number gives NaN.
		v = scalar(v);
		if (v == null || v == Primitive.NULL) {
			return 0;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue();
		}
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue() ? 1 : 0;
		}
		String s = v.toString().trim();
		if (s.length() == 0) {
			return 0;
		}
		Double d = parseNumber(s);
		return d == null ? Double.NaN : d.doubleValue();
	}

	private static String toText(Object v) {
		v = scalar(v);
		if (v == null || v == Primitive.NULL) {
			return "";
		}
		if (v instanceof Double) {
			double d = ((Double) v).doubleValue();
			// Whole doubles below 1e15 print without ".0", so 4/2 & "x" gives "2x", while 2.5
			// stays "2.5".
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
				return Long.toString((long) d);
			}
		}
		return v.toString();
	}

	/**
	 * A list is judged by its first element.
	 */
	private static boolean truth(Object v) {
		v = scalar(v);
		if (v == null || v == Primitive.NULL) {
			return false;
		}
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		if (v instanceof Number) {
			double d = ((Number) v).doubleValue();
			return d != 0 && !Double.isNaN(d);
		}
		String s = v.toString().trim();
		if ("true".equalsIgnoreCase(s)) {
			return true;
		}
		if ("false".equalsIgnoreCase(s) || s.length() == 0) {
			return false;
		}
		Double d = parseNumber(s);
		// Text that is neither true, false, empty nor a number counts as true. So "abc" is true
		// and "0" is false.
		return d == null || (d.doubleValue() != 0 && !d.isNaN());
	}

	private static void log(Level level, String msg, Throwable t) {
		FRContext.getFRContext().getLogger().log(level, msg, t);
	}

	// ------------------------------------------------------------------ syntax tree

	private abstract static class Node {
	}

	private static final class Literal extends Node {
		final Object value;

		Literal(Object value) {
			this.value = value;
		}
	}

	private static final class Group extends Node {
		final Node inner;

		Group(Node inner) {
			this.inner = inner;
		}
	}

	/** A bare name: parameter ($x), placeholder ($$x), or a name for the NameSpace. */
	private static final class Word extends Node {
		final String text;

		Word(String text) {
			this.text = text;
		}
	}

	/**
	 * Bounds are zero-based and sorted, so B3:A1 covers the same cells as A1:B3.
	 */
	private static final class Ref extends Node {
		final String text;
		final String sheet;
		final int c1, r1, c2, r2;

		Ref(String text, String sheet, int c1, int r1, int c2, int r2) {
			this.text = text;
			this.sheet = sheet;
			this.c1 = Math.min(c1, c2);
			this.r1 = Math.min(r1, r2);
			this.c2 = Math.max(c1, c2);
			this.r2 = Math.max(r1, r2);
		}

		boolean isRange() {
			// The colon test keeps A1:A1 a range even though its bounds are equal.
			return c1 != c2 || r1 != r2 || text.indexOf(':') >= 0;
		}
	}

	private static final class Unary extends Node {
		final char op;
		final Node operand;

		Unary(char op, Node operand) {
			this.op = op;
			this.operand = operand;
		}
	}

	private static final class Binary extends Node {
		final String op;
		final Node left, right;
		/**
		 * Set only for comparisons, where it feeds conditionList. It is null for every other
		 * operator.
		 */
		final String source;

		Binary(String op, Node left, Node right, String source) {
			this.op = op;
			this.left = left;
			this.right = right;
			this.source = source;
		}

		boolean isComparison() {
			return "=".equals(op) || "==".equals(op) || "<>".equals(op) || "!=".equals(op) || ">".equals(op)
					|| "<".equals(op) || ">=".equals(op) || "<=".equals(op);
		}
	}

	private static final class Call extends Node {
		final String name;
		final List<Node> args;

		Call(String name, List<Node> args) {
			this.name = name;
			this.args = args;
		}
	}

	// ------------------------------------------------------------------ tokenizer and parser

	private static final int NUM = 1, STR = 2, WORD = 3, OP = 4, LP = 5, RP = 6, COMMA = 7, EOF = 8;

	/**
	 * start and end are character offsets into the source text, used to slice comparison sources
	 * and raw literals.
	 */
	private static final class Token {
		final int kind;
		final String text;
		final int start, end;

		Token(int kind, String text, int start, int end) {
			this.kind = kind;
			this.text = text;
			this.start = start;
			this.end = end;
		}
	}

	private static boolean wordStart(char ch) {
		// $ starts a word, so $A$1 and $name tokenize as single words.
		return Character.isLetter(ch) || ch == '_' || ch == '$';
	}

	private static boolean wordPart(char ch) {
		// '.' continues a word, so a name like a.b stays one token.
		return Character.isLetterOrDigit(ch) || ch == '_' || ch == '$' || ch == '.';
	}

	/** Recursive-descent parser over one formula text. */
	private static final class Parser {
		private final String src;
		private final List<Token> tokens = new ArrayList<Token>();
		private int pos = 0;

		Parser(String src) {
			this.src = src;
			tokenize();
		}

		private void tokenize() {
			int i = 0;
			int n = src.length();
			while (i < n) {
				char ch = src.charAt(i);
				if (Character.isWhitespace(ch)) {
					i++;
				} else if (Character.isDigit(ch) || (ch == '.' && i + 1 < n && Character.isDigit(src.charAt(i + 1)))) {
					int s = i;
					while (i < n && (Character.isDigit(src.charAt(i)) || src.charAt(i) == '.')) {
						i++;
					}
					// An exponent is taken only when a digit follows, so in "2e" the e is left to
					// start a word.
					if (i < n && (src.charAt(i) == 'e' || src.charAt(i) == 'E')) {
						int j = i + 1;
						if (j < n && (src.charAt(j) == '+' || src.charAt(j) == '-')) {
							j++;
						}
						if (j < n && Character.isDigit(src.charAt(j))) {
							i = j;
							while (i < n && Character.isDigit(src.charAt(i))) {
								i++;
							}
						}
					}
					tokens.add(new Token(NUM, src.substring(s, i), s, i));
				} else if (ch == '"') {
					int s = i;
					StringBuffer sb = new StringBuffer();
					i++;
					boolean closed = false;
					while (i < n) {
						char c = src.charAt(i);
						// Both \" and a doubled "" put one quote inside a string.
						if (c == '\\' && i + 1 < n && src.charAt(i + 1) == '"') {
							sb.append('"');
							i += 2;
						} else if (c == '"') {
							if (i + 1 < n && src.charAt(i + 1) == '"') {
								sb.append('"');
								i += 2;
							} else {
								i++;
								closed = true;
								break;
							}
						} else {
							sb.append(c);
							i++;
						}
					}
					if (!closed) {
						throw new IllegalArgumentException("Unclosed string in: " + src);
					}
					tokens.add(new Token(STR, sb.toString(), s, i));
				} else if (ch == '\'') {
					int s = i;
					int close = src.indexOf('\'', i + 1);
					if (close < 0) {
						throw new IllegalArgumentException("Unclosed quote in: " + src);
					}
					String inner = src.substring(i + 1, close);
					i = close + 1;
					if (i < n && src.charAt(i) == '!' && !(i + 1 < n && src.charAt(i + 1) == '=')) {
						i++;
						int rs = i;
						i = readRefTail(i);
						tokens.add(new Token(WORD, inner + "!" + src.substring(rs, i), s, i));
					} else {
						tokens.add(new Token(STR, inner, s, i));
					}
				} else if (wordStart(ch)) {
					int s = i;
					while (i < n && wordPart(src.charAt(i))) {
						i++;
					}
					// Sheet1!A1 is kept as one word. "!=" is excluded so x!=1 still tokenizes as a
					// comparison.
					if (i < n && src.charAt(i) == '!' && !(i + 1 < n && src.charAt(i + 1) == '=') && i + 1 < n
							&& wordStart(src.charAt(i + 1))) {
						i = readRefTail(i + 1);
					} else if (i < n && src.charAt(i) == ':' && i + 1 < n && wordStart(src.charAt(i + 1))) {
						i++;
						while (i < n && wordPart(src.charAt(i))) {
							i++;
						}
					}
					tokens.add(new Token(WORD, src.substring(s, i), s, i));
				} else if (ch == '(') {
					tokens.add(new Token(LP, "(", i, i + 1));
					i++;
				} else if (ch == ')') {
					tokens.add(new Token(RP, ")", i, i + 1));
					i++;
				} else if (ch == ',' || ch == ';') {
					tokens.add(new Token(COMMA, ",", i, i + 1));
					i++;
				} else {
					// Two-character operators are tried first, so ">=" is not split into ">" and
					// "=".
					String two = i + 1 < n ? src.substring(i, i + 2) : "";
					if ("==".equals(two) || "<>".equals(two) || "!=".equals(two) || ">=".equals(two) || "<=".equals(two)
							|| "&&".equals(two) || "||".equals(two)) {
						tokens.add(new Token(OP, two, i, i + 2));
						i += 2;
					} else if ("+-*/^&=<>".indexOf(ch) >= 0) {
						tokens.add(new Token(OP, String.valueOf(ch), i, i + 1));
						i++;
					} else {
						// A lone "!" or "|" has no meaning and ends parsing here.
						throw new IllegalArgumentException("Unexpected '" + ch + "' in: " + src);
					}
				}
			}
			// The EOF sentinel lets peek and next stop at the end without running past the list.
			tokens.add(new Token(EOF, "", n, n));
		}

		/** Reads the reference part after "Sheet!": a word, optionally ":" and another word. */
		private int readRefTail(int i) {
			int n = src.length();
			while (i < n && wordPart(src.charAt(i))) {
				i++;
			}
			if (i < n && src.charAt(i) == ':' && i + 1 < n && wordStart(src.charAt(i + 1))) {
				i++;
				while (i < n && wordPart(src.charAt(i))) {
					i++;
				}
			}
			return i;
		}

		private Token peek() {
			return tokens.get(pos);
		}

		private Token next() {
			return tokens.get(pos++);
		}

		private boolean isOp(String... ops) {
			Token t = peek();
			if (t.kind != OP) {
				return false;
			}
			for (int i = 0; i < ops.length; i++) {
				if (ops[i].equals(t.text)) {
					return true;
				}
			}
			return false;
		}

		Node parseAll() {
			if (peek().kind == EOF) {
				// An empty formula, or just "=", evaluates to NULL.
				return new Literal(Primitive.NULL);
			}
			Node node = logical();
			if (peek().kind != EOF) {
				// Leftover tokens are rejected, so "1 2" fails instead of giving 1.
				throw new IllegalArgumentException("Unexpected '" + peek().text + "' in: " + src);
			}
			return node;
		}

		/**
		 * Precedence from loosest to tightest: && and || (one shared level, left to right),
		 * comparisons, + - &, * /, unary sign, ^. So 1+2=3 && 4>2 parses as ((1+2)=3) && (4>2).
		 */
		private Node logical() {
			Node left = comparison();
			while (isOp("&&", "||")) {
				String op = next().text;
				left = new Binary(op, left, comparison(), null);
			}
			return left;
		}

		private Node comparison() {
			// The start is fixed before the left operand, so a source covers the whole text from
			// there to the right operand's last token.
			int start = peek().start;
			Node left = additive();
			while (isOp("=", "==", "<>", "!=", ">", "<", ">=", "<=")) {
				String op = next().text;
				Node right = additive();
				int end = tokens.get(pos - 1).end;
				left = new Binary(op, left, right, src.substring(start, end).trim());
			}
			return left;
		}

		private Node additive() {
			Node left = term();
			while (isOp("+", "-", "&")) {
				String op = next().text;
				left = new Binary(op, left, term(), null);
			}
			return left;
		}

		private Node term() {
			Node left = unary();
			while (isOp("*", "/")) {
				String op = next().text;
				left = new Binary(op, left, unary(), null);
			}
			return left;
		}

		private Node unary() {
			// The sign binds looser than ^, so -2^2 is -(2^2), which gives -4.0.
			if (isOp("-", "+")) {
				char op = next().text.charAt(0);
				return new Unary(op, unary());
			}
			return power();
		}

		private Node power() {
			Node base = primary();
			if (isOp("^")) {
				next();
				// The exponent is parsed by unary, which makes ^ right-associative: 2^3^2 is
				// 2^(3^2), which gives 512.0.
				return new Binary("^", base, unary(), null);
			}
			return base;
		}

		private Node primary() {
			Token t = next();
			switch (t.kind) {
			case NUM:
				return new Literal(number(t.text));
			case STR:
				return new Literal(t.text);
			case LP: {
				Node inner = logical();
				expect(RP);
				// The Group node is kept so that evalRoot can see through parentheses.
				return new Group(inner);
			}
			case WORD:
				return word(t);
			default:
				throw new IllegalArgumentException("Unexpected '" + t.text + "' in: " + src);
			}
		}

		private void expect(int kind) {
			Token t = next();
			if (t.kind != kind) {
				throw new IllegalArgumentException("Unexpected '" + t.text + "' in: " + src);
			}
		}

		private Node word(Token t) {
			String text = t.text;
			if (peek().kind == LP) {
				// When a sheet-qualified word is followed by "(", every token up to the matching
				// ")" is consumed. The raw text becomes a string literal with no call.
				if (text.indexOf('!') >= 0) {
					// "Report!POSITION(B3)": an address handed to a cross-report function, kept as text
					int depth = 0;
					int end = t.end;
					while (peek().kind != EOF) {
						Token x = next();
						if (x.kind == LP) {
							depth++;
						} else if (x.kind == RP) {
							depth--;
							if (depth == 0) {
								end = x.end;
								break;
							}
						}
					}
					return new Literal(src.substring(t.start, end));
				}
				next();
				List<Node> args = new ArrayList<Node>();
				// An empty argument list is allowed, as in F().
				if (peek().kind != RP) {
					args.add(logical());
					while (peek().kind == COMMA) {
						next();
						args.add(logical());
					}
				}
				expect(RP);
				return new Call(text, args);
			}
			// TRUE and FALSE are recognized in any case, but only when not followed by "(".
			if ("TRUE".equalsIgnoreCase(text)) {
				return new Literal(Boolean.TRUE);
			}
			if ("FALSE".equalsIgnoreCase(text)) {
				return new Literal(Boolean.FALSE);
			}
			// $$ words skip reference parsing so they reach evalWord as text.
			if (text.startsWith("$$")) {
				return new Word(text);
			}
			String sheet = null;
			String address = text;
			// The text is split at the last '!', so a quoted sheet name containing '!' keeps it.
			int bang = text.lastIndexOf('!');
			if (bang >= 0) {
				sheet = text.substring(0, bang);
				address = text.substring(bang + 1);
			}
			Ref ref = reference(sheet, address);
			if (ref != null) {
				return ref;
			}
			// A sheet-qualified name that is not a cell address stays a text literal. An
			// unqualified one becomes a Word to look up.
			if (sheet != null) {
				return new Literal(text);
			}
			return new Word(text);
		}

		private Ref reference(String sheet, String address) {
			String first = address;
			String second = null;
			int colon = address.indexOf(':');
			if (colon >= 0) {
				first = address.substring(0, colon);
				second = address.substring(colon + 1);
			}
			// Both ends must match CELL, so "A1:total" is not a reference.
			int[] a = cell(first);
			if (a == null) {
				return null;
			}
			int[] b = a;
			if (second != null) {
				b = cell(second);
				if (b == null) {
					return null;
				}
			}
			// The normalized text is rebuilt from the parsed cells, so $A$1 and a1 give the same
			// Ref text and share NameSpace lookups.
			String norm = new ColumnRow(a[0], a[1]).toString();
			if (second != null) {
				norm = norm + ":" + new ColumnRow(b[0], b[1]).toString();
			}
			if (sheet != null) {
				norm = sheet + "!" + norm;
			}
			return new Ref(norm, sheet, a[0], a[1], b[0], b[1]);
		}

		private static int[] cell(String text) {
			Matcher m = CELL.matcher(text);
			if (!m.matches()) {
				return null;
			}
			String letters = m.group(1).toUpperCase(Locale.ENGLISH);
			int col = 0;
			// Letters count in base 26 with A=1 through Z=26, then one is subtracted. "AB12" gives
			// column 27 and row 11, both zero-based.
			for (int i = 0; i < letters.length(); i++) {
				col = col * 26 + (letters.charAt(i) - 'A' + 1);
			}
			return new int[] { col - 1, Integer.parseInt(m.group(2)) - 1 };
		}

		private static Object number(String text) {
			// Up to nine digits with no dot or exponent gives an Integer. "123456789" is an
			// Integer and "1234567890" a Double.
			if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0 && text.length() < 10) {
				return Integer.valueOf(text);
			}
			return Double.valueOf(text);
		}
	}
}
