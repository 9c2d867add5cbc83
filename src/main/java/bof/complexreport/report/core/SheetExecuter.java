package bof.complexreport.report.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bof.complexreport.base.ColumnRow;
import bof.complexreport.base.FRContext;
import bof.complexreport.data.TableData;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.FloatElement;
import bof.complexreport.report.Report;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.WorkSheet;
import bof.complexreport.report.cellElement.CellExpandAttr;
import bof.complexreport.report.cellElement.Formula;
import bof.complexreport.report.painter.core.DSColumn;
import bof.complexreport.report.parameter.Parameter;
import bof.complexreport.report.script.Calculator;
import bof.complexreport.report.script.NameSpace;
import bof.complexreport.report.script.Primitive;
import bof.complexreport.report.script.core.ObjectArray;

import com.galtanor.managereport.metricreport.DynamicDimBinding;

/**
 * Execution engine of a WorkSheet. Expanding cells (a {@link DSColumn} value: one copy per record of
 * its TableData; a DynamicDimBinding with aliases: one copy per alias; a Collection/array value: one
 * copy per element) are repeated down (CellExpandAttr direction 0) or across (1). Cells whose parent
 * (CellExpandAttr left parent for down / up parent for across, by default the nearest expanding cell
 * to the left / above) expands are repeated with it, a DSColumn of a data set already bound by a parent
 * shows that parent's record, other cells shift (or stretch when they span an expanded band). The
 * result is a {@link Planar} of {@link FCellElement}s handed to the Observer, then formulas are
 * evaluated through {@link LinNameSpace}, and an {@link ExWorkSheet} is returned.
 */
public class SheetExecuter {

	private static final int DOWN = 0;
	private static final int ACROSS = 1;

	private final WorkSheet workSheet;
	private final Map params;
	private final Calculator calculator;
	private Observer observer;

	public SheetExecuter(WorkSheet workSheet, Map params, Calculator calculator) {
		this.workSheet = workSheet;
		this.params = params;
		this.calculator = calculator;
	}

	public void setObserver(Observer observer) {
		this.observer = observer;
	}

	/**
	 * Expands the sheet, notifies the observer with the result Planar, evaluates the formulas and
	 * returns the executed sheet.
	 */
	public Report execute() {
		Planar planar = new Planar();
		ExWorkSheet result = new ExWorkSheet(workSheet);

		// 1. template items
		List<Item> items = new ArrayList<Item>();
		int count = workSheet.getCellElementCount();
		for (int i = 0; i < count; i++) {
			CellElement ce = workSheet.getCellElement(i);
			if (ce != null) {
				items.add(new Item(ce));
			}
		}

		// 2. expansion passes: down, then across
		Map<Integer, Integer> rowSource = identitySource(workSheet.getLastRow());
		Map<Integer, Integer> columnSource = identitySource(workSheet.getLastColumn());
		if (hasExpander(items, DOWN)) {
			Pass pass = new Pass(DOWN);
			items = pass.run(items);
			rowSource = pass.source;
		}
		if (hasExpander(items, ACROSS)) {
			Pass pass = new Pass(ACROSS);
			items = pass.run(items);
			columnSource = pass.source;
		}

		// 3. planar of executed cells
		List<FCellElement> fces = new ArrayList<FCellElement>();
		for (Item item : items) {
			CellElement ce;
			try {
				ce = (CellElement) item.src.clone();
			} catch (CloneNotSupportedException e) {
				ce = new CellElement(item.col, item.row);
			}
			ce.setColumn(item.col);
			ce.setRow(item.row);
			ce.setColumnSpan(Math.max(1, item.colSpan));
			ce.setRowSpan(Math.max(1, item.rowSpan));
			Object value = copyValue(item.value);
			ce.setValue(value);
			FCellElement fce = new FCellElement(ce, value);
			fce.template = item.template;
			fce.pathCells = item.pathCells.toArray(new ColumnRow[item.pathCells.size()]);
			fce.path = toIntArray(item.path);
			planar.add(fce);
			fces.add(fce);
		}

		updateNewFormulas(planar);

		// 4. observer (e.g. DynamicDimObserver writes the metric data into the copies)
		if (observer != null) {
			observer.update(null, planar);
		}

		// 5. geometry and cells of the executed sheet
		copyGeometry(result, rowSource, columnSource);
		copyFloats(result, rowSource, columnSource);
		for (FCellElement fce : fces) {
			fce.ce.setValue(fce.value);
			result.addCellElement(fce.ce);
		}
		result.setPlanar(planar);

		// 6. formulas
		LinNameSpace ns = new LinNameSpace(planar, planar);
		putParameters(ns);
		evaluateFormulas(ns, result, fces);

		// 7. publish the planar on the LinNameSpace of the sheet / its WorkBook
		publish(planar);
		result.oWorkSheet = templateForRepeats(planar);
		return result;
	}

	/**
	 * The template kept by the executed sheet: SheetIterator paints the repeated rows/columns from its
	 * cells, so when a repeat area holds formulas this is a copy of the template whose formulas carry
	 * the result of their first executed copy (else the template itself).
	 */
	private WorkSheet templateForRepeats(Planar planar) {
		boolean repeatFormula = false;
		for (int i = 0; i < workSheet.getCellElementCount() && !repeatFormula; i++) {
			CellElement ce = workSheet.getCellElement(i);
			repeatFormula = ce.getValue() instanceof Formula
					&& (inRange(ce.getRow(), workSheet.getStartRepeatRow(), workSheet.getEndRepeatRow())
							|| inRange(ce.getColumn(), workSheet.getStartRepeatColumn(), workSheet.getEndRepeatColumn())
							|| inRange(ce.getRow(), workSheet.getStartRepeatFooterRow(), workSheet.getEndRepeatFooterRow()));
		}
		if (!repeatFormula) {
			return workSheet;
		}
		try {
			WorkSheet copy = (WorkSheet) workSheet.clone();
			for (int i = 0; i < copy.getCellElementCount(); i++) {
				CellElement ce = copy.getCellElement(i);
				FCellElement[] fces = planar.getFceArray(new ColumnRow(ce.getColumn(), ce.getRow()));
				if (ce.getValue() instanceof Formula && fces.length > 0 && fces[0].value instanceof Formula) {
					((Formula) ce.getValue()).setResult(((Formula) fces[0].value).getResult());
				}
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			return workSheet;
		}
	}

	/** Whether index lies in a repeat range start..end (SheetIterator: a start alone repeats one line). */
	private static boolean inRange(int index, int start, int end) {
		if (start < 0 && end < 0) {
			return false;
		}
		start = Math.max(0, start);
		return index >= start && index <= Math.max(start, end);
	}

	// ------------------------------------------------------------------ formulas

	private void evaluateFormulas(LinNameSpace ns, ExWorkSheet result, List<FCellElement> fces) {
		if (calculator == null) {
			return;
		}
		NameSpace oldNameSpace = calculator.getNameSpace();
		Report oldReport = calculator.getCurrentReport();
		WorkBook oldBook = calculator.getCurrentWorkBook();
		WorkBook book = workSheet.getWorkBook();
		try {
			evaluate(calculator, ns, result, book, params, fces);
		} finally {
			boolean inherited = oldNameSpace == null || oldNameSpace == workSheet.getNameSpace()
					|| (book != null && oldNameSpace == book.getNameSpace());
			calculator.setNameSpace(inherited ? null : oldNameSpace);
			calculator.setCurrentReport(oldReport);
			calculator.setCurrentWorkBook(oldBook);
		}
	}

	/**
	 * Evaluates every Formula value without result among fces (each in the context of its own
	 * expanded records), with the namespace, current report/book and parameters set on the calculator.
	 */
	static void evaluate(final Calculator calculator, final LinNameSpace ns, Report current, WorkBook book, Map params,
			Collection<FCellElement> fces) {
		calculator.setNameSpace(ns);
		calculator.setCurrentReport(current);
		if (book != null) {
			calculator.setCurrentWorkBook(book);
		}
		if (params != null) {
			for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				if (e.getKey() != null) {
					calculator.set(e.getKey().toString(), e.getValue());
				}
			}
		}
		final Set<FCellElement> evaluating = new HashSet<FCellElement>();
		ns.setFormulaEvaluator(new LinNameSpace.FormulaEvaluator() {
			public void evaluate(FCellElement fce) {
				evaluateOne(calculator, fce, ns, evaluating);
			}
		});
		try {
			for (FCellElement fce : fces) {
				if (fce.value instanceof Formula && ((Formula) fce.value).getResult() == null) {
					evaluateOne(calculator, fce, ns, evaluating);
				}
			}
		} finally {
			ns.setFormulaEvaluator(null);
			ns.setCurrent(null);
		}
	}

	private static void evaluateOne(Calculator calculator, FCellElement fce, LinNameSpace ns,
			Set<FCellElement> evaluating) {
		if (!(fce.value instanceof Formula) || evaluating.contains(fce)) {
			return;
		}
		Formula formula = (Formula) fce.value;
		if (formula.getResult() != null || formula.getContent() == null) {
			return;
		}
		evaluating.add(fce);
		FCellElement previous = ns.getCurrent();
		try {
			ns.setCurrent(fce);
			formula.setResult(calculator.eval(formula.getContent()));
		} catch (RuntimeException e) {
			FRContext.getFRContext().getLogger().log(Level.WARNING,
					"Formula failed: " + formula.getContent() + ": " + e.getMessage(), e);
			formula.setResult(Primitive.NULL);
		} finally {
			ns.setCurrent(previous);
			evaluating.remove(fce);
		}
	}

	/**
	 * Sets CellElement.newFormula of every formula cell of the planar: its formula with the template
	 * references rewritten to the executed positions (null when unchanged).
	 */
	static void updateNewFormulas(Planar planar) {
		for (FCellElement fce : planar.getAllFce()) {
			if (fce.ce != null && fce.ce.getValue() instanceof Formula) {
				String rewritten = rewriteFormula(((Formula) fce.ce.getValue()).getContent(), fce, planar);
				fce.ce.setNewFormula(rewritten == null ? null : new Formula(rewritten));
			}
		}
	}

	private static final Pattern REF = Pattern.compile("(?<![A-Za-z0-9_.!$])\\$?([A-Za-z]{1,3})\\$?([1-9][0-9]{0,6})(?![A-Za-z0-9_(])");

	/**
	 * The formula text of an expanded cell with every template reference replaced by the position of
	 * the copy of the same records (or the range of the copies when several and contiguous); null when
	 * nothing changes.
	 */
	static String rewriteFormula(String content, FCellElement fce, Planar planar) {
		if (content == null || fce.ce == null) {
			return null;
		}
		StringBuilder out = new StringBuilder();
		boolean changed = false;
		int i = 0;
		while (i < content.length()) {
			char c = content.charAt(i);
			if (c == '"') {
				int j = content.indexOf('"', i + 1);
				j = j < 0 ? content.length() : j + 1;
				out.append(content, i, j);
				i = j;
				continue;
			}
			int j = content.indexOf('"', i);
			j = j < 0 ? content.length() : j;
			String part = content.substring(i, j);
			Matcher m = REF.matcher(part);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				boolean inRange = (m.start() > 0 && part.charAt(m.start() - 1) == ':')
						|| (m.end() < part.length() && part.charAt(m.end()) == ':');
				String replacement = m.group();
				ColumnRow template = new ColumnRow(LinNameSpace.columnIndex(m.group(1)),
						Integer.parseInt(m.group(2)) - 1);
				List<FCellElement> related = new ArrayList<FCellElement>();
				for (FCellElement f : planar.getRelatedFceArray(template, fce)) {
					if (f.ce != null) {
						related.add(f);
					}
				}
				if (related.size() == 1) {
					replacement = new ColumnRow(related.get(0).ce.getColumn(), related.get(0).ce.getRow()).toString();
				} else if (related.size() > 1 && !inRange) {
					replacement = contiguousRange(related, replacement);
				}
				if (!replacement.equals(m.group())) {
					changed = true;
				}
				m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
			}
			m.appendTail(sb);
			out.append(sb);
			i = j;
		}
		return changed ? out.toString() : null;
	}

	private static String contiguousRange(List<FCellElement> cells, String fallback) {
		int minC = Integer.MAX_VALUE, maxC = -1, minR = Integer.MAX_VALUE, maxR = -1;
		int sumR = 0, sumC = 0, endR = -1, endC = -1;
		for (FCellElement f : cells) {
			sumR += f.ce.getRowSpan();
			sumC += f.ce.getColumnSpan();
			endR = Math.max(endR, f.ce.getRow() + f.ce.getRowSpan());
			endC = Math.max(endC, f.ce.getColumn() + f.ce.getColumnSpan());
			minC = Math.min(minC, f.ce.getColumn());
			maxC = Math.max(maxC, f.ce.getColumn());
			minR = Math.min(minR, f.ce.getRow());
			maxR = Math.max(maxR, f.ce.getRow());
		}
		if ((minC != maxC && minR != maxR) || (minC == maxC && sumR != endR - minR)
				|| (minR == maxR && sumC != endC - minC)) {
			return fallback;
		}
		return new ColumnRow(minC, minR).toString() + ":" + new ColumnRow(maxC, maxR).toString();
	}

	private void putParameters(LinNameSpace ns) {
		Parameter[] ps = null;
		try {
			ps = workSheet.getParameters();
		} catch (RuntimeException e) {
			ps = null;
		}
		if (ps != null) {
			for (int i = 0; i < ps.length; i++) {
				if (ps[i] != null && ps[i].getName() != null) {
					ns.putParameter(ps[i].getName(), ps[i].getValue());
				}
			}
		}
		if (params != null) {
			for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				if (e.getKey() != null) {
					ns.putParameter(e.getKey().toString(), e.getValue());
				}
			}
		}
	}

	private void publish(Planar planar) {
		NameSpace ns = workSheet.getNameSpace();
		WorkBook book = workSheet.getWorkBook();
		if (!(ns instanceof LinNameSpace) && book != null) {
			// only the first sheet of a book fills the book's namespace
			if (book.getReportCount() == 0 || book.getReport(0) == workSheet) {
				ns = book.getNameSpace();
			}
		}
		if (ns instanceof LinNameSpace) {
			((LinNameSpace) ns).setPlanars(planar, planar);
		}
	}

	// ------------------------------------------------------------------ geometry

	private static Map<Integer, Integer> identitySource(int last) {
		Map<Integer, Integer> map = new TreeMap<Integer, Integer>();
		for (int i = 0; i <= last; i++) {
			map.put(Integer.valueOf(i), Integer.valueOf(i));
		}
		return map;
	}

	private void copyGeometry(ExWorkSheet result, Map<Integer, Integer> rowSource, Map<Integer, Integer> columnSource) {
		for (Map.Entry<Integer, Integer> e : rowSource.entrySet()) {
			result.setRowHeight(e.getKey().intValue(), workSheet.getRowHeight(e.getValue().intValue()));
		}
		for (Map.Entry<Integer, Integer> e : columnSource.entrySet()) {
			result.setColumnWidth(e.getKey().intValue(), workSheet.getColumnWidth(e.getValue().intValue()));
		}
	}

	private void copyFloats(ExWorkSheet result, Map<Integer, Integer> rowSource, Map<Integer, Integer> columnSource) {
		int n = workSheet.getFloatElementCount();
		for (int i = 0; i < n; i++) {
			FloatElement fe = workSheet.getFloatElement(i);
			try {
				FloatElement copy = (FloatElement) fe.clone();
				copy.setRow(firstTarget(rowSource, fe.getRow()));
				copy.setColumn(firstTarget(columnSource, fe.getColumn()));
				result.addFloatElement(copy);
			} catch (CloneNotSupportedException e) {
				FRContext.getFRContext().getLogger().log(Level.WARNING, e.getMessage(), e);
			}
		}
	}

	/** The first output position whose source is the template position (the position itself when none). */
	private static int firstTarget(Map<Integer, Integer> source, int templatePosition) {
		for (Map.Entry<Integer, Integer> e : source.entrySet()) {
			if (e.getValue().intValue() == templatePosition) {
				return e.getKey().intValue();
			}
		}
		int shift = 0;
		for (Map.Entry<Integer, Integer> e : source.entrySet()) {
			shift = e.getKey().intValue() - e.getValue().intValue();
		}
		return templatePosition + Math.max(0, shift);
	}

	// ------------------------------------------------------------------ values

	static Object copyValue(Object value) {
		if (value instanceof Formula) {
			Formula f = (Formula) value;
			Formula copy = new Formula(f.getContent());
			copy.setReserveExecute(f.isReserveExecute());
			return copy;
		}
		return value;
	}

	private static int[] toIntArray(List<Integer> list) {
		int[] a = new int[list.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = list.get(i).intValue();
		}
		return a;
	}

	private static int directionOf(CellElement ce) {
		CellExpandAttr attr = ce.getCellExpandAttr();
		return attr == null ? DOWN : (attr.getDirection() == ACROSS ? ACROSS : DOWN);
	}

	private static boolean isMultiValue(Object value) {
		if (value instanceof DSColumn) {
			return true;
		}
		if (value instanceof DynamicDimBinding) {
			List<String> aliases = ((DynamicDimBinding) value).getAliasList();
			return aliases != null && !aliases.isEmpty();
		}
		return value instanceof Collection || value instanceof Object[];
	}

	private static boolean hasExpander(List<Item> items, int axis) {
		for (Item item : items) {
			if (item.dir == axis && isMultiValue(item.value)) {
				return true;
			}
		}
		return false;
	}

	private TableData findTableData(String name) {
		if (name == null) {
			return null;
		}
		TableData data = null;
		try {
			data = workSheet.getTableData(name);
			if (data == null && workSheet.getWorkBook() != null) {
				data = workSheet.getWorkBook().getTableData(name);
			}
		} catch (RuntimeException e) {
			FRContext.getFRContext().getLogger().log(Level.WARNING, e.getMessage(), e);
		}
		return data;
	}

	private static int columnIndex(TableData data, String columnName) {
		if (columnName == null) {
			return -1;
		}
		int n = data.getColumnCount();
		for (int i = 0; i < n; i++) {
			if (columnName.equalsIgnoreCase(data.getColumnName(i))) {
				return i;
			}
		}
		String s = columnName.startsWith("#") ? columnName.substring(1) : columnName;
		try {
			int i = Integer.parseInt(s.trim());
			// "#1" is the first column
			i = columnName.startsWith("#") ? i - 1 : i;
			return i >= 0 && i < n ? i : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static Object valueAt(TableData data, int row, int column) {
		if (data == null || column < 0 || row < 0) {
			return null;
		}
		try {
			return data.getValueAt(row, column);
		} catch (RuntimeException e) {
			FRContext.getFRContext().getLogger().log(Level.WARNING, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * A value of a non-expanding cell in a record context: a DSColumn of a bound data set shows that record.
	 */
	private Object resolveStatic(Object value, Map<String, Integer> ctx) {
		if (value instanceof DSColumn) {
			DSColumn ds = (DSColumn) value;
			Integer record = ctx.get(ds.getDSName());
			if (record != null) {
				TableData data = findTableData(ds.getDSName());
				return data == null ? null : valueAt(data, record.intValue(), columnIndex(data, ds.getColumnName()));
			}
		}
		return value;
	}

	/**
	 * The copies an expanding cell produces in a record context.
	 */
	private List<Copy> expansion(Item e, Map<String, Integer> ctx) {
		List<Copy> copies = new ArrayList<Copy>();
		Object value = e.value;
		if (value instanceof DSColumn) {
			DSColumn ds = (DSColumn) value;
			Integer record = ctx.get(ds.getDSName());
			TableData data = findTableData(ds.getDSName());
			if (data == null) {
				FRContext.getFRContext().getLogger().log(Level.WARNING, "No TableData named " + ds.getDSName());
				copies.add(new Copy(null, null, -1, false));
				return copies;
			}
			int col = columnIndex(data, ds.getColumnName());
			if (record != null) {
				copies.add(new Copy(valueAt(data, record.intValue(), col), null, -1, false));
				return copies;
			}
			int rows = 0;
			try {
				rows = data.getRowCount();
			} catch (RuntimeException ex) {
				FRContext.getFRContext().getLogger().log(Level.WARNING, ex.getMessage(), ex);
			}
			for (int i = 0; i < rows; i++) {
				copies.add(new Copy(valueAt(data, i, col), ds.getDSName(), i, true));
			}
		} else if (value instanceof DynamicDimBinding) {
			List<String> aliases = ((DynamicDimBinding) value).getAliasList();
			if (aliases != null) {
				for (int i = 0; i < aliases.size(); i++) {
					copies.add(new Copy(aliases.get(i), null, i, true));
				}
			}
		} else if (value instanceof Collection) {
			int i = 0;
			for (Object o : (Collection) value) {
				copies.add(new Copy(o, null, i++, true));
			}
		} else if (value instanceof Object[]) {
			Object[] a = (Object[]) value;
			for (int i = 0; i < a.length; i++) {
				copies.add(new Copy(a[i], null, i, true));
			}
		}
		if (copies.isEmpty()) {
			copies.add(new Copy(null, null, 0, true));
		}
		return copies;
	}

	// ------------------------------------------------------------------ structures

	/** One cell while expanding: template, current position/span, value and record context. */
	static final class Item {
		final ColumnRow template;
		final CellElement src;
		final int dir;
		int col;
		int row;
		int colSpan;
		int rowSpan;
		Object value;
		Map<String, Integer> ctx = new HashMap<String, Integer>();
		List<ColumnRow> pathCells = new ArrayList<ColumnRow>();
		List<Integer> path = new ArrayList<Integer>();

		// per pass
		Item parent;
		boolean expander;

		Item(CellElement ce) {
			this.src = ce;
			this.template = new ColumnRow(ce.getColumn(), ce.getRow());
			this.dir = directionOf(ce);
			this.col = ce.getColumn();
			this.row = ce.getRow();
			this.colSpan = Math.max(1, ce.getColumnSpan());
			this.rowSpan = Math.max(1, ce.getRowSpan());
			this.value = ce.getValue();
		}

		Item(Item other) {
			this.src = other.src;
			this.template = other.template;
			this.dir = other.dir;
			this.col = other.col;
			this.row = other.row;
			this.colSpan = other.colSpan;
			this.rowSpan = other.rowSpan;
			this.value = other.value;
			this.ctx = new HashMap<String, Integer>(other.ctx);
			this.pathCells = new ArrayList<ColumnRow>(other.pathCells);
			this.path = new ArrayList<Integer>(other.path);
		}

		int pos(int axis) {
			return axis == DOWN ? row : col;
		}

		int span(int axis) {
			return axis == DOWN ? rowSpan : colSpan;
		}

		int cross(int axis) {
			return axis == DOWN ? col : row;
		}

		void setPos(int axis, int p, int s) {
			if (axis == DOWN) {
				row = p;
				rowSpan = Math.max(1, s);
			} else {
				col = p;
				colSpan = Math.max(1, s);
			}
		}

		boolean related(Item other) {
			for (int i = 0; i < path.size(); i++) {
				for (int j = 0; j < other.path.size(); j++) {
					if (pathCells.get(i).equals(other.pathCells.get(j)) && !path.get(i).equals(other.path.get(j))) {
						return false;
					}
				}
			}
			return true;
		}
	}

	/** One copy of an expanding cell: its value and the record it binds (ds == null: none). */
	static final class Copy {
		final Object value;
		final String ds;
		final int index;
		final boolean newLevel;

		Copy(Object value, String ds, int index, boolean newLevel) {
			this.value = value;
			this.ds = ds;
			this.index = index;
			this.newLevel = newLevel;
		}
	}

	/** Band of one top-level expanding cell inside a region. */
	static final class Band {
		Item expander;
		List<Item> members = new ArrayList<Item>();
		int start;
		int end;
		int extra;
	}

	/** Overlapping bands. */
	static final class Group {
		List<Band> bands = new ArrayList<Band>();
		int start;
		int end;

		int extra() {
			int e = 0;
			for (Band b : bands) {
				e = Math.max(e, b.extra);
			}
			return e;
		}
	}

	/**
	 * One expansion pass along an axis (rows for DOWN, columns for ACROSS).
	 */
	final class Pass {
		final int axis;
		final List<Item> out = new ArrayList<Item>();
		final Map<Integer, Integer> source = new TreeMap<Integer, Integer>();

		Pass(int axis) {
			this.axis = axis;
		}

		List<Item> run(List<Item> items) {
			for (Item item : items) {
				item.expander = item.dir == axis && isMultiValue(item.value);
				item.parent = null;
			}
			assignParents(items);
			int end = 0;
			for (Item item : items) {
				end = Math.max(end, item.pos(axis) + item.span(axis));
			}
			int last = axis == DOWN ? workSheet.getLastRow() : workSheet.getLastColumn();
			end = Math.max(end, last + 1);
			int size = region(items, 0, end, 0, new HashMap<String, Integer>(), new ArrayList<ColumnRow>(),
					new ArrayList<Integer>());
			fillSourceHoles(size);
			return out;
		}

		private void fillSourceHoles(int size) {
			Integer previous = null;
			for (int i = 0; i < size; i++) {
				Integer s = source.get(Integer.valueOf(i));
				if (s == null) {
					source.put(Integer.valueOf(i), previous == null ? Integer.valueOf(i) : previous);
				} else {
					previous = s;
				}
			}
		}

		private void assignParents(List<Item> items) {
			Map<ColumnRow, List<Item>> byTemplate = new HashMap<ColumnRow, List<Item>>();
			for (Item item : items) {
				List<Item> l = byTemplate.get(item.template);
				if (l == null) {
					l = new ArrayList<Item>();
					byTemplate.put(item.template, l);
				}
				l.add(item);
			}
			for (Item item : items) {
				Item parent = null;
				CellExpandAttr attr = item.src.getCellExpandAttr();
				ColumnRow explicit = attr == null ? null : (axis == DOWN ? attr.getLeftParentColumnRow() : attr
						.getUpParentColumnRow());
				if (explicit != null && !explicit.equals(item.template)) {
					List<Item> candidates = byTemplate.get(explicit);
					if (candidates != null) {
						for (Item c : candidates) {
							if (c != item && c.related(item)) {
								parent = c;
								if (c.cross(axis) == item.cross(axis) || c.pos(axis) <= item.pos(axis)) {
									break;
								}
							}
						}
					}
				}
				if (parent == null && (explicit == null || byTemplate.get(explicit) == null)) {
					parent = nearestExpander(item, items);
				}
				item.parent = parent;
			}
			// break cycles
			for (Item item : items) {
				Set<Item> seen = new HashSet<Item>();
				Item p = item;
				while (p != null) {
					if (!seen.add(p)) {
						item.parent = null;
						break;
					}
					p = p.parent;
				}
			}
		}

		/** The nearest expanding cell before the item along the cross axis, covering the item's line. */
		private Item nearestExpander(Item item, List<Item> items) {
			Item best = null;
			for (Item c : items) {
				if (c == item || !c.expander) {
					continue;
				}
				// c must lie before item across the axis (left for DOWN, above for ACROSS) on the same line
				if (c.cross(axis) >= item.cross(axis)) {
					continue;
				}
				int p = item.pos(axis);
				if (p < c.pos(axis) || p >= c.pos(axis) + c.span(axis)) {
					continue;
				}
				if (best == null || c.cross(axis) > best.cross(axis)) {
					best = c;
				}
			}
			return best;
		}

		private Item expandingAncestor(Item item) {
			Item p = item.parent;
			while (p != null && !p.expander) {
				p = p.parent;
			}
			return p;
		}

		private boolean isDescendant(Item item, Item ancestor) {
			Item p = item.parent;
			while (p != null) {
				if (p == ancestor) {
					return true;
				}
				p = p.parent;
			}
			return false;
		}

		/**
		 * Places the members (template positions [start, end) along the axis) from output position
		 * outStart on; returns the size of the region in the output.
		 */
		int region(List<Item> members, int start, int end, int outStart, Map<String, Integer> ctx,
				List<ColumnRow> pathCells, List<Integer> path) {
			Set<Item> memberSet = java.util.Collections.newSetFromMap(new IdentityHashMap<Item, Boolean>());
			memberSet.addAll(members);

			// bands of the top-level expanding cells
			List<Band> bands = new ArrayList<Band>();
			Map<Item, Band> bandOf = new IdentityHashMap<Item, Band>();
			for (Item m : members) {
				if (m.expander && !memberSet.contains(expandingAncestor(m))) {
					Band b = new Band();
					b.expander = m;
					b.start = m.pos(axis);
					b.end = m.pos(axis) + m.span(axis);
					bands.add(b);
					bandOf.put(m, b);
				}
			}
			List<Item> statics = new ArrayList<Item>();
			for (Item m : members) {
				if (bandOf.containsKey(m)) {
					continue;
				}
				Band owner = null;
				for (Band b : bands) {
					if (isDescendant(m, b.expander)) {
						owner = b;
						break;
					}
				}
				if (owner == null) {
					statics.add(m);
				} else {
					owner.members.add(m);
					owner.start = Math.min(owner.start, m.pos(axis));
					owner.end = Math.max(owner.end, m.pos(axis) + m.span(axis));
				}
			}
			for (Band b : bands) {
				b.start = Math.max(start, b.start);
				b.end = Math.max(b.start + 1, Math.min(end, b.end));
			}

			// groups of overlapping bands, in order
			java.util.Collections.sort(bands, new java.util.Comparator<Band>() {
				public int compare(Band a, Band b) {
					return a.start != b.start ? (a.start < b.start ? -1 : 1) : (a.end < b.end ? -1 : (a.end == b.end ? 0 : 1));
				}
			});
			List<Group> groups = new ArrayList<Group>();
			Group current = null;
			for (Band b : bands) {
				if (current == null || b.start >= current.end) {
					current = new Group();
					current.start = b.start;
					current.end = b.end;
					groups.add(current);
				}
				current.bands.add(b);
				current.end = Math.max(current.end, b.end);
			}

			// expand the bands, group by group
			for (Group g : groups) {
				for (Band b : g.bands) {
					int base = map(b.start, start, outStart, groups);
					int bandLength = b.end - b.start;
					Item e = b.expander;
					Map<String, Integer> ectx = merge(ctx, e.ctx);
					List<Copy> copies = expansion(e, ectx);
					int pos = base;
					for (int k = 0; k < copies.size(); k++) {
						Copy copy = copies.get(k);
						Map<String, Integer> subCtx = ectx;
						if (copy.ds != null) {
							subCtx = new HashMap<String, Integer>(ectx);
							subCtx.put(copy.ds, Integer.valueOf(copy.index));
						}
						List<ColumnRow> subPathCells = pathCells;
						List<Integer> subPath = path;
						if (copy.newLevel) {
							subPathCells = new ArrayList<ColumnRow>(pathCells);
							subPathCells.add(e.template);
							subPath = new ArrayList<Integer>(path);
							subPath.add(Integer.valueOf(k));
						}
						int size = region(b.members, b.start, b.end, pos, subCtx, subPathCells, subPath);
						size = Math.max(bandLength, size);
						Item placed = new Item(e);
						placed.value = copy.value;
						placed.ctx = merge(e.ctx, subCtx);
						placed.pathCells.addAll(subPathCells);
						placed.path.addAll(subPath);
						int span = e.span(axis);
						if (e.pos(axis) + e.span(axis) >= b.end) {
							span += size - bandLength;
						}
						placed.setPos(axis, pos + (e.pos(axis) - b.start), span);
						out.add(placed);
						for (int j = 0; j < bandLength; j++) {
							Integer key = Integer.valueOf(pos + j);
							if (!source.containsKey(key)) {
								source.put(key, Integer.valueOf(b.start + j));
							}
						}
						pos += size;
					}
					b.extra = (pos - base) - bandLength;
				}
			}

			// static cells: shifted, stretched over expanded bands they span
			for (Item m : statics) {
				int s = map(m.pos(axis), start, outStart, groups);
				int e = map(m.pos(axis) + m.span(axis), start, outStart, groups);
				Item placed = new Item(m);
				placed.value = resolveStatic(m.value, merge(ctx, m.ctx));
				placed.ctx = merge(m.ctx, ctx);
				placed.pathCells.addAll(pathCells);
				placed.path.addAll(path);
				placed.setPos(axis, s, Math.max(1, e - s));
				out.add(placed);
			}

			// source of positions outside the bands
			for (int p = start; p < end; p++) {
				boolean inGroup = false;
				for (Group g : groups) {
					if (p >= g.start && p < g.end) {
						inGroup = true;
						break;
					}
				}
				if (!inGroup) {
					source.put(Integer.valueOf(map(p, start, outStart, groups)), Integer.valueOf(p));
				}
			}
			return map(end, start, outStart, groups) - outStart;
		}

		/**
		 * Output position of the template boundary x of a region.
		 */
		private int map(int x, int start, int outStart, List<Group> groups) {
			int shift = 0;
			for (Group g : groups) {
				if (g.end <= x) {
					shift += g.extra();
				} else if (g.start < x) {
					int inner = 0;
					for (Band b : g.bands) {
						if (b.end <= x) {
							inner = Math.max(inner, b.extra);
						}
					}
					shift += inner;
				}
			}
			return outStart + (x - start) + shift;
		}

		private Map<String, Integer> merge(Map<String, Integer> a, Map<String, Integer> b) {
			if (b == null || b.isEmpty()) {
				return a;
			}
			if (a == null || a.isEmpty()) {
				return b;
			}
			Map<String, Integer> m = new HashMap<String, Integer>(a);
			m.putAll(b);
			return m;
		}
	}

	// ------------------------------------------------------------------ namespace

	/**
	 * Formula namespace over an execution result: a template cell reference ("B3") resolves to the
	 * values of all cells expanded from template cell B3 (an ObjectArray when several, the value when
	 * one); while a formula of an expanded cell is evaluated ({@link #setCurrent}), only the copies of
	 * the same parent records are taken. {@code oPlanar} is keyed by template positions, {@code planar}
	 * is the current result.
	 */
	public static class LinNameSpace implements NameSpace {

		/** Evaluates the formula of a referenced cell that has no result yet. */
		public interface FormulaEvaluator {
			void evaluate(FCellElement fce);
		}

		private static final Pattern CELL = Pattern.compile("\\$?([A-Za-z]{1,3})\\$?([0-9]{1,7})");

		private Planar oPlanar;
		private Planar planar;
		private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		private FCellElement current;
		private FormulaEvaluator formulaEvaluator;

		public LinNameSpace(Planar oPlanar, Planar planar) {
			this.oPlanar = oPlanar == null ? new Planar() : oPlanar;
			this.planar = planar == null ? this.oPlanar : planar;
		}

		public Planar getOPlanar() {
			return oPlanar;
		}

		/**
		 * Replaces the content of both planars with the result of an execution.
		 */
		public void setPlanars(Planar oResult, Planar result) {
			oPlanar.copyFrom(oResult);
			if (planar != oPlanar) {
				planar.copyFrom(result);
			}
		}

		public FCellElement getCurrent() {
			return current;
		}

		public void setCurrent(FCellElement current) {
			this.current = current;
		}

		public void setFormulaEvaluator(FormulaEvaluator formulaEvaluator) {
			this.formulaEvaluator = formulaEvaluator;
		}

		public void putParameter(String name, Object value) {
			if (name != null) {
				parameters.put(paramKey(name), value);
			}
		}

		private static String paramKey(String name) {
			String n = name.startsWith("$") ? name.substring(1) : name;
			return n.toUpperCase();
		}

		public Object getVariable(String name, Calculator calculator) {
			if (name == null) {
				return null;
			}
			String text = name.trim();
			if (text.startsWith("$$")) {
				return null;
			}
			Matcher m = CELL.matcher(text);
			if (!m.matches()) {
				if (text.startsWith("$")) {
					String key = paramKey(text);
					if (parameters.containsKey(key)) {
						Object v = parameters.get(key);
						return v == null ? Primitive.NULL : v;
					}
				}
				// ranges, sheet-qualified references, unknown names: the calculator resolves them
				return null;
			}
			if (oPlanar.isEmpty()) {
				return null;
			}
			ColumnRow cr = new ColumnRow(columnIndex(m.group(1)), Integer.parseInt(m.group(2)) - 1);
			FCellElement[] related = oPlanar.getRelatedFceArray(cr, current);
			List<FCellElement> chosen = new ArrayList<FCellElement>(java.util.Arrays.asList(related));
			if (chosen.isEmpty()) {
				FCellElement[] all = oPlanar.getFceArray(cr);
				if (all.length == 0) {
					return Primitive.NULL;
				}
				chosen.add(all[0]);
			}
			if (chosen.size() == 1) {
				return valueOf(chosen.get(0));
			}
			ObjectArray values = new ObjectArray();
			for (FCellElement fce : chosen) {
				values.addValue(valueOf(fce));
			}
			return values;
		}

		private Object valueOf(FCellElement fce) {
			Object v = fce.value;
			if (v instanceof Formula) {
				Formula f = (Formula) v;
				if (f.getResult() == null && formulaEvaluator != null && fce != current) {
					formulaEvaluator.evaluate(fce);
				}
				v = f.getResult();
			}
			return v == null ? Primitive.NULL : v;
		}

		static int columnIndex(String letters) {
			int c = 0;
			String s = letters.toUpperCase();
			for (int i = 0; i < s.length(); i++) {
				c = c * 26 + (s.charAt(i) - 'A' + 1);
			}
			return c - 1;
		}
	}
}
