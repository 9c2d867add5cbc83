package bof.complexreport.report;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.ColumnRow;
import bof.complexreport.base.FRContext;
import bof.complexreport.base.XMLable;
import bof.complexreport.base.core.BaseXMLUtils;
import bof.complexreport.data.TableData;
import bof.complexreport.data.UpdateInsertRow;
import bof.complexreport.report.cellElement.Formula;
import bof.complexreport.report.core.SheetIterator;
import bof.complexreport.report.io.xml.ReportXMLUtils;
import bof.complexreport.report.parameter.Parameter;
import bof.complexreport.report.script.Calculator;
import bof.complexreport.report.script.NameSpace;
import bof.complexreport.report.script.Primitive;
import bof.complexreport.report.write.ValueVerifier;
import bof.complexreport.report.write.WriteSQLAttr;
import bof.connectionpool.ConnectionPool;

import com.galtanor.managereport.freereport.FreeReportResource;
import com.galtanor.managereport.frozen.FrozenTableHeadPosition;
import com.galtanor.managereport.metricreport.reportinfo.ReportInfo;

/**
 * A sheet-like report: cells addressed by index and by (column,row), column widths and row
 * heights in px, float elements, settings and web/write/GUI/export attributes, headers and
 * footers by type (ReportHF.HF_*), parameters, named TableData, a formula NameSpace and the
 * metric/free-report extras. A WorkBook holds sheets and hands the cell and settings calls to its
 * first sheet (see {@link #cellHolder()}); a sheet asks its WorkBook for table data, name space,
 * report type and free report id it does not have itself.
 * <p>
 * execute() returns an executed copy, recalculate() re-evaluates the Formula cells,
 * generateReportPageIterator() paginates (SheetIterator), writeData() writes fill-in values to
 * the database through the ReportWriteAttr WriteSQLAttrs. readXML/writeXML use the template XML
 * ({@code <WorkSheet>} root; the content also sits inside {@code <Report>} elements of a WorkBook).
 */
public abstract class Report implements XMLable, Cloneable, Serializable {

	public static final double DEFAULT_COLUMN_WIDTH = 72;
	public static final double DEFAULT_ROW_HEIGHT = 19;

	/**
	 * Cells in insertion order. writeContent saves them in this order, and rebuildIndex lets the
	 * first cell at a position win.
	 */
	private List<CellElement> cellList = new ArrayList<CellElement>();
	/**
	 * Maps a position key (see key) to its cell. It is transient and rebuilt lazily, so it is null
	 * after deserialization, after clone and after cellMoved.
	 */
	private transient Map<Long, CellElement> cellIndex;

	/**
	 * Unset slots hold NaN. columnWidthCount is one past the highest column ever set, and the
	 * array may be longer than that.
	 */
	private double[] columnWidths = new double[0];
	private int columnWidthCount = 0;
	private double[] rowHeights = new double[0];
	private int rowHeightCount = 0;
	private double defaultColumnWidth = DEFAULT_COLUMN_WIDTH;
	private double defaultRowHeight = DEFAULT_ROW_HEIGHT;

	private List<FloatElement> floatElementList = new ArrayList<FloatElement>();

	private ReportSettings reportSettings = new ReportSettings();
	private ReportWebAttr reportWebAttr;
	private ReportWriteAttr reportWriteAttr = new ReportWriteAttr();
	private ReportGUIAttr reportGUIAttr;
	private ReportExportAttr reportExportAttr;
	private ReportHF[] headers = new ReportHF[ReportHF.HF_TYPE_COUNT];
	private ReportHF[] footers = new ReportHF[ReportHF.HF_TYPE_COUNT];
	private FrozenTableHeadPosition frozenTableHeadPosition;

	private List<Parameter> parameterList = new ArrayList<Parameter>();
	private Map<String, TableData> tableDataMap = new LinkedHashMap<String, TableData>();
	private transient NameSpace nameSpace;

	private String reportType;
	private String freeReportId;
	private FreeReportResource freeReportResource;
	private List writeTableFields;

	private WorkBook workBook;

	protected Report() {
	}

	// ------------------------------------------------------------------ containment

	/** The WorkBook holding this report (set by WorkBook.addReport/setReport), or null. */
	public WorkBook getWorkBook() {
		return workBook;
	}

	public void setWorkBook(WorkBook workBook) {
		this.workBook = workBook;
	}

	/**
	 * The report that really stores cells, sizes, floats, settings and attributes: this report;
	 * a WorkBook answers its first sheet.
	 */
	protected Report cellHolder() {
		return this;
	}

	// ------------------------------------------------------------------ cells

	public int getCellElementCount() {
		Report h = cellHolder();
		if (h != this) {
			return h.getCellElementCount();
		}
		return cellList.size();
	}

	public CellElement getCellElement(int index) {
		Report h = cellHolder();
		if (h != this) {
			return h.getCellElement(index);
		}
		return cellList.get(index);
	}

	/** The cell whose top-left corner is at (column,row), or null. */
	public CellElement getCellElement(int column, int row) {
		Report h = cellHolder();
		if (h != this) {
			return h.getCellElement(column, row);
		}
		if (cellIndex == null) {
			rebuildIndex();
		}
		CellElement ce = cellIndex.get(key(column, row));
		// An index entry whose cell has moved since indexing is stale, so the index is rebuilt
		// once and the lookup repeated.
		if (ce != null && (ce.getColumn() != column || ce.getRow() != row)) {
			rebuildIndex();
			ce = cellIndex.get(key(column, row));
		}
		return ce;
	}

	/** The value of the cell at (column,row), or null when there is no cell. */
	public Object getCellValue(int column, int row) {
		CellElement ce = getCellElement(column, row);
		return ce == null ? null : ce.getValue();
	}

	/** Adds a cell, replacing a cell at the same position. */
	public void addCellElement(CellElement cellElement) {
		addCellElement(cellElement, true);
	}

	/**
	 * Adds a cell. When a cell already sits at that position it is replaced if override is true,
	 * otherwise the new cell is not added.
	 */
	public void addCellElement(CellElement cellElement, boolean override) {
		if (cellElement == null) {
			return;
		}
		Report h = cellHolder();
		if (h != this) {
			h.addCellElement(cellElement, override);
			return;
		}
		// This lookup also builds cellIndex when it is null, so the put at the end never hits a
		// null map. Keep it before the put.
		CellElement old = getCellElement(cellElement.getColumn(), cellElement.getRow());
		if (old == cellElement) {
			return;
		}
		if (old != null) {
			if (!override) {
				return;
			}
			// Compared by identity. The old cell is replaced in place, so the list order stays the
			// same.
			int idx = indexOfCell(old);
			if (idx >= 0) {
				cellList.set(idx, cellElement);
			} else {
				cellList.add(cellElement);
			}
			// The replaced cell no longer belongs to this report.
			old.owner = null;
		} else {
			cellList.add(cellElement);
		}
		cellElement.owner = this;
		cellIndex.put(key(cellElement.getColumn(), cellElement.getRow()), cellElement);
	}

	private int indexOfCell(CellElement ce) {
		for (int i = 0; i < cellList.size(); i++) {
			if (cellList.get(i) == ce) {
				return i;
			}
		}
		return -1;
	}

	/** Called by a cell of this report when its position changes. */
	void cellMoved() {
		cellIndex = null;
	}

	private void rebuildIndex() {
		Map<Long, CellElement> index = new HashMap<Long, CellElement>(cellList.size() * 2 + 16);
		for (int i = 0; i < cellList.size(); i++) {
			CellElement ce = cellList.get(i);
			Long k = key(ce.getColumn(), ce.getRow());
			// When two cells share a position, the one earlier in the list is the one found.
			if (!index.containsKey(k)) {
				index.put(k, ce);
			}
		}
		cellIndex = index;
	}

	private static Long key(int column, int row) {
		// The column goes to the high 32 bits. The row is masked so a negative row does not
		// sign-extend over them. Column 2, row 5 gives 0x0000000200000005.
		return Long.valueOf(((long) column << 32) | (row & 0xffffffffL));
	}

	/** Last used column index (inclusive, spans counted), -1 for an empty report. */
	public int getLastColumn() {
		Report h = cellHolder();
		if (h != this) {
			return h.getLastColumn();
		}
		int last = -1;
		for (int i = 0; i < cellList.size(); i++) {
			CellElement ce = cellList.get(i);
			// A cell at column 3 that spans 2 columns ends at column 4.
			last = Math.max(last, ce.getColumn() + ce.getColumnSpan() - 1);
		}
		return last;
	}

	/** Last used row index (inclusive, spans counted), -1 for an empty report. */
	public int getLastRow() {
		Report h = cellHolder();
		if (h != this) {
			return h.getLastRow();
		}
		int last = -1;
		for (int i = 0; i < cellList.size(); i++) {
			CellElement ce = cellList.get(i);
			last = Math.max(last, ce.getRow() + ce.getRowSpan() - 1);
		}
		return last;
	}

	// ------------------------------------------------------------------ sizes

	/** Width of a column in px (the default width when not set, 0 = hidden). */
	public double getColumnWidth(int column) {
		Report h = cellHolder();
		if (h != this) {
			return h.getColumnWidth(column);
		}
		if (column < 0) {
			return 0;
		}
		// NaN marks a slot that ensure grew but nothing ever set.
		if (column >= columnWidthCount || Double.isNaN(columnWidths[column])) {
			return defaultColumnWidth;
		}
		return columnWidths[column];
	}

	public void setColumnWidth(int column, double width) {
		Report h = cellHolder();
		if (h != this) {
			h.setColumnWidth(column, width);
			return;
		}
		if (column < 0) {
			return;
		}
		columnWidths = ensure(columnWidths, column);
		columnWidths[column] = width;
		// max keeps the count when a lower column is set later.
		columnWidthCount = Math.max(columnWidthCount, column + 1);
	}

	/** Height of a row in px (the default height when not set, 0 = hidden). */
	public double getRowHeight(int row) {
		Report h = cellHolder();
		if (h != this) {
			return h.getRowHeight(row);
		}
		if (row < 0) {
			return 0;
		}
		if (row >= rowHeightCount || Double.isNaN(rowHeights[row])) {
			return defaultRowHeight;
		}
		return rowHeights[row];
	}

	public void setRowHeight(int row, double height) {
		Report h = cellHolder();
		if (h != this) {
			h.setRowHeight(row, height);
			return;
		}
		if (row < 0) {
			return;
		}
		rowHeights = ensure(rowHeights, row);
		rowHeights[row] = height;
		rowHeightCount = Math.max(rowHeightCount, row + 1);
	}

	private static double[] ensure(double[] array, int index) {
		if (index < array.length) {
			return array;
		}
		// Grows to at least the index, otherwise to twice the length plus 16. An empty array asked
		// for index 3 becomes 16 slots. New slots are NaN, so they read as unset.
		double[] bigger = new double[Math.max(index + 1, array.length * 2 + 16)];
		System.arraycopy(array, 0, bigger, 0, array.length);
		for (int i = array.length; i < bigger.length; i++) {
			bigger[i] = Double.NaN;
		}
		return bigger;
	}

	/** Number of columns with an explicitly stored width (last set index + 1). */
	public int getColumnWidthCount() {
		Report h = cellHolder();
		return h != this ? h.getColumnWidthCount() : columnWidthCount;
	}

	/** Number of rows with an explicitly stored height (last set index + 1). */
	public int getRowHeightCount() {
		Report h = cellHolder();
		return h != this ? h.getRowHeightCount() : rowHeightCount;
	}

	public double getDefaultColumnWidth() {
		Report h = cellHolder();
		return h != this ? h.getDefaultColumnWidth() : defaultColumnWidth;
	}

	public void setDefaultColumnWidth(double width) {
		Report h = cellHolder();
		if (h != this) {
			h.setDefaultColumnWidth(width);
		} else {
			defaultColumnWidth = width;
		}
	}

	public double getDefaultRowHeight() {
		Report h = cellHolder();
		return h != this ? h.getDefaultRowHeight() : defaultRowHeight;
	}

	public void setDefaultRowHeight(double height) {
		Report h = cellHolder();
		if (h != this) {
			h.setDefaultRowHeight(height);
		} else {
			defaultRowHeight = height;
		}
	}

	// ------------------------------------------------------------------ floats

	public int getFloatElementCount() {
		Report h = cellHolder();
		return h != this ? h.getFloatElementCount() : floatElementList.size();
	}

	public FloatElement getFloatElement(int index) {
		Report h = cellHolder();
		return h != this ? h.getFloatElement(index) : floatElementList.get(index);
	}

	public void addFloatElement(FloatElement floatElement) {
		Report h = cellHolder();
		if (h != this) {
			h.addFloatElement(floatElement);
		} else if (floatElement != null) {
			floatElementList.add(floatElement);
		}
	}

	// ------------------------------------------------------------------ settings and attributes

	public ReportSettings getReportSettings() {
		Report h = cellHolder();
		return h != this ? h.getReportSettings() : reportSettings;
	}

	public void setReportSettings(ReportSettings reportSettings) {
		Report h = cellHolder();
		if (h != this) {
			h.setReportSettings(reportSettings);
		} else {
			this.reportSettings = reportSettings;
		}
	}

	public ReportWebAttr getReportWebAttr() {
		Report h = cellHolder();
		return h != this ? h.getReportWebAttr() : reportWebAttr;
	}

	public void setReportWebAttr(ReportWebAttr reportWebAttr) {
		Report h = cellHolder();
		if (h != this) {
			h.setReportWebAttr(reportWebAttr);
		} else {
			this.reportWebAttr = reportWebAttr;
		}
	}

	public ReportWriteAttr getReportWriteAttr() {
		Report h = cellHolder();
		return h != this ? h.getReportWriteAttr() : reportWriteAttr;
	}

	public void setReportWriteAttr(ReportWriteAttr reportWriteAttr) {
		Report h = cellHolder();
		if (h != this) {
			h.setReportWriteAttr(reportWriteAttr);
		} else {
			this.reportWriteAttr = reportWriteAttr;
		}
	}

	/** Report-level GUI attributes, or null (callers then use the defaults). */
	public ReportGUIAttr getReportGUIAttr() {
		Report h = cellHolder();
		return h != this ? h.getReportGUIAttr() : reportGUIAttr;
	}

	public void setReportGUIAttr(ReportGUIAttr reportGUIAttr) {
		Report h = cellHolder();
		if (h != this) {
			h.setReportGUIAttr(reportGUIAttr);
		} else {
			this.reportGUIAttr = reportGUIAttr;
		}
	}

	/** Excel export options, or null. */
	public ReportExportAttr getReportExportAttr() {
		Report h = cellHolder();
		return h != this ? h.getReportExportAttr() : reportExportAttr;
	}

	public void setReportExportAttr(ReportExportAttr reportExportAttr) {
		Report h = cellHolder();
		if (h != this) {
			h.setReportExportAttr(reportExportAttr);
		} else {
			this.reportExportAttr = reportExportAttr;
		}
	}

	/** Header of a type (ReportHF.HF_DEFAULT .. HF_EVEN), or null. */
	public ReportHF getHeader(int type) {
		Report h = cellHolder();
		if (h != this) {
			return h.getHeader(type);
		}
		return type < 0 || type >= headers.length ? null : orEmpty(headers[type], type);
	}

	/** The default header/footer is never null (the exporters read it unchecked): an empty one stands for none. */
	private static ReportHF orEmpty(ReportHF hf, int type) {
		// Each call makes a fresh empty ReportHF that is not stored. Changes to it are lost unless
		// it is passed to setHeader or setFooter.
		return hf == null && type == ReportHF.HF_DEFAULT ? new ReportHF() : hf;
	}

	public void setHeader(int type, ReportHF header) {
		Report h = cellHolder();
		if (h != this) {
			h.setHeader(type, header);
		} else if (type >= 0 && type < headers.length) {
			headers[type] = header;
		}
	}

	/** Footer of a type (ReportHF.HF_DEFAULT .. HF_EVEN), or null. */
	public ReportHF getFooter(int type) {
		Report h = cellHolder();
		if (h != this) {
			return h.getFooter(type);
		}
		return type < 0 || type >= footers.length ? null : orEmpty(footers[type], type);
	}

	public void setFooter(int type, ReportHF footer) {
		Report h = cellHolder();
		if (h != this) {
			h.setFooter(type, footer);
		} else if (type >= 0 && type < footers.length) {
			footers[type] = footer;
		}
	}

	/** Frozen header rows/columns of the web view, or null. */
	public FrozenTableHeadPosition getFrozenTableHeadPosition() {
		Report h = cellHolder();
		return h != this ? h.getFrozenTableHeadPosition() : frozenTableHeadPosition;
	}

	public void setFrozenTableHeadPosition(FrozenTableHeadPosition frozenTableHeadPosition) {
		Report h = cellHolder();
		if (h != this) {
			h.setFrozenTableHeadPosition(frozenTableHeadPosition);
		} else {
			this.frozenTableHeadPosition = frozenTableHeadPosition;
		}
	}

	// ------------------------------------------------------------------ parameters

	/** The parameters declared by this report (never null). */
	public Parameter[] getParameters() {
		// Returns a copy, so changing the array does not change the report.
		return parameterList.toArray(new Parameter[parameterList.size()]);
	}

	public void setParameters(Parameter[] parameters) {
		parameterList.clear();
		if (parameters != null) {
			for (int i = 0; i < parameters.length; i++) {
				addParameter(parameters[i]);
			}
		}
	}

	public void addParameter(Parameter parameter) {
		if (parameter != null) {
			parameterList.add(parameter);
		}
	}

	/**
	 * The parameters formulas can use as "$name": the declared parameters of this report (for a
	 * WorkBook, of the book and its sheets).
	 */
	public Parameter[] getFormulaParameters() {
		return getParameters();
	}

	/**
	 * Name to value map of the parameters seen by this report when it executes: those of the
	 * enclosing WorkBook first, then its own.
	 */
	public Map<String, Object> getParameterMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		if (workBook != null) {
			map.putAll(workBook.getParameterMap());
		}
		Parameter[] params = getParameters();
		for (int i = 0; i < params.length; i++) {
			if (params[i].getName() != null) {
				// Own parameters are put after the WorkBook's, so a sheet parameter overrides a
				// book parameter of the same name.
				map.put(params[i].getName(), params[i].getValue());
			}
		}
		return map;
	}

	// ------------------------------------------------------------------ table data and name space

	public void putTableData(String name, TableData tableData) {
		if (name != null) {
			tableDataMap.put(name, tableData);
		}
	}

	/**
	 * The named table data: this report's own, then (for a WorkBook) its sheets', then the
	 * enclosing WorkBooks'.
	 */
	public TableData getTableData(String name) {
		TableData td = findTableDataDown(name);
		// Walks up through nested WorkBooks, and the first match wins.
		for (Report p = workBook; td == null && p != null; p = p.workBook) {
			td = p.tableDataMap.get(name);
		}
		return td;
	}

	/** This report's own table data and (for a WorkBook) its sheets'. */
	protected TableData findTableDataDown(String name) {
		return tableDataMap.get(name);
	}

	/** Names of all table data visible from this report (see getTableData). */
	public Iterator<String> getTableDataNameIterator() {
		// The LinkedHashSet keeps first-seen order and drops names repeated at outer levels.
		Set<String> names = new LinkedHashSet<String>();
		collectTableDataNamesDown(names);
		for (Report p = workBook; p != null; p = p.workBook) {
			names.addAll(p.tableDataMap.keySet());
		}
		return names.iterator();
	}

	protected void collectTableDataNamesDown(Set<String> names) {
		names.addAll(tableDataMap.keySet());
	}

	/** The formula name space: this report's own, else the enclosing WorkBook's. */
	public NameSpace getNameSpace() {
		if (nameSpace != null) {
			return nameSpace;
		}
		return workBook == null ? null : workBook.getNameSpace();
	}

	public void setNameSpace(NameSpace nameSpace) {
		this.nameSpace = nameSpace;
	}

	// ------------------------------------------------------------------ galtanor extras

	/** "FREE", "METRIC" or "" (own value, else the enclosing WorkBook's). */
	public String getReportType() {
		if (reportType != null) {
			return reportType;
		}
		// Returns an empty string, not null, when nothing is set anywhere.
		return workBook == null ? "" : workBook.getReportType();
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	/** Free report id (own value, else the enclosing WorkBook's), or null. */
	public String getFreeReportId() {
		if (freeReportId != null) {
			return freeReportId;
		}
		return workBook == null ? null : workBook.getFreeReportId();
	}

	public void setFreeReportId(String freeReportId) {
		this.freeReportId = freeReportId;
	}

	public FreeReportResource getFreeReportResource() {
		if (freeReportResource != null) {
			return freeReportResource;
		}
		return workBook == null ? null : workBook.getFreeReportResource();
	}

	public void setFreeReportResource(FreeReportResource freeReportResource) {
		this.freeReportResource = freeReportResource;
	}

	/** Column types (field name to ValueType name) per WriteSQLAttr, in the same order. */
	public List getWriteTableFields() {
		Report h = cellHolder();
		return h != this ? h.getWriteTableFields() : writeTableFields;
	}

	public void setWriteTableFields(List writeTableFields) {
		Report h = cellHolder();
		if (h != this) {
			h.setWriteTableFields(writeTableFields);
		} else {
			this.writeTableFields = writeTableFields;
		}
	}

	// ------------------------------------------------------------------ execution

	/**
	 * The executed copy of this report. This default (for reports that are already executed)
	 * returns a copy; WorkSheet runs the SheetExecuter, WorkBook executes every sheet.
	 */
	public Report execute() {
		try {
			return (Report) clone();
		} catch (CloneNotSupportedException exp) {
			// Rethrown unchecked, with only the message kept.
			throw new IllegalStateException(exp.getMessage());
		}
	}

	/** Pages of this report: a SheetIterator over it. */
	public Iterator generateReportPageIterator() {
		return new SheetIterator(this);
	}

	/** A Calculator for formulas of this report (its name space, WorkBook and parameters). */
	protected Calculator createCalculator() {
		// A WorkBook passes itself as the book. A sheet passes its enclosing book, which may be
		// null.
		WorkBook book = this instanceof WorkBook ? (WorkBook) this : workBook;
		Map<String, Object> params = getParameterMap();
		Calculator calculator = new Calculator(getNameSpace(), book, this, params);
		calculator.setCurrentWorkBook(book);
		calculator.setCurrentReport(this);
		for (Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Object> entry = it.next();
			// Each parameter is also bound as a "$name" variable, the form formulas use.
			calculator.set("$" + entry.getKey(), entry.getValue());
		}
		return calculator;
	}

	/**
	 * One or two references (a range): 1–3 letters and 1–7 digits, each part optionally preceded
	 * by "$".
	 */
	private static final Pattern CELL_REF = Pattern.compile("\\$?([A-Za-z]{1,3})\\$?([0-9]{1,7})(?::\\$?([A-Za-z]{1,3})\\$?([0-9]{1,7}))?");

	/**
	 * Evaluates every Formula cell again and stores the results. A formula that refers to other
	 * formula cells (A1, A1:B3) is evaluated after them.
	 */
	public void recalculate() {
		Report h = cellHolder();
		if (h != this) {
			h.recalculate();
			return;
		}
		final List<CellElement> formulaCells = new ArrayList<CellElement>();
		for (int i = 0; i < cellList.size(); i++) {
			if (cellList.get(i).getValue() instanceof Formula) {
				formulaCells.add(cellList.get(i));
			}
		}
		if (formulaCells.isEmpty()) {
			return;
		}
		// Row-major order, so formulas with no dependencies between them are evaluated in reading
		// order.
		Collections.sort(formulaCells, new Comparator<CellElement>() {
			public int compare(CellElement a, CellElement b) {
				return a.getRow() != b.getRow() ? a.getRow() - b.getRow() : a.getColumn() - b.getColumn();
			}
		});
		// Only formula cells are indexed. A reference to a plain cell is no dependency, because
		// its value is already there.
		Map<Long, CellElement> byPosition = new HashMap<Long, CellElement>();
		for (CellElement ce : formulaCells) {
			byPosition.put(key(ce.getColumn(), ce.getRow()), ce);
		}
		Calculator calculator = createCalculator();
		Set<CellElement> done = new HashSet<CellElement>();
		Set<CellElement> started = new HashSet<CellElement>();
		for (CellElement start : formulaCells) {
			if (done.contains(start)) {
				continue;
			}
			// depth-first over formula dependencies, with an explicit stack
			List<CellElement> stack = new ArrayList<CellElement>();
			stack.add(start);
			while (!stack.isEmpty()) {
				CellElement ce = stack.get(stack.size() - 1);
				// A cell may be pushed by two dependents before it runs, so the later copy is
				// simply dropped.
				if (done.contains(ce)) {
					stack.remove(stack.size() - 1);
					continue;
				}
				if (!started.contains(ce)) {
					started.add(ce);
					boolean pushed = false;
					for (CellElement dep : formulaDependencies((Formula) ce.getValue(), byPosition, formulaCells)) {
						// A dependency that has already started sits lower on the stack, so a
						// cycle is not followed again. The cell that closes the cycle is evaluated
						// with the other cells' previous results, and the loop always ends.
						if (!done.contains(dep) && !started.contains(dep)) {
							stack.add(dep);
							pushed = true;
						}
					}
					// The cell stays on the stack under its dependencies and is evaluated when it
					// comes back to the top.
					if (pushed) {
						continue;
					}
				}
				evaluate(calculator, ce);
				done.add(ce);
				stack.remove(stack.size() - 1);
			}
		}
	}

	private static void evaluate(Calculator calculator, CellElement ce) {
		Formula formula = (Formula) ce.getValue();
		try {
			formula.setResult(calculator.eval(formula.getContent()));
		} catch (RuntimeException exp) {
			FRContext.getFRContext().getLogger().log(Level.WARNING,
					"Cannot evaluate " + formula.getContent() + " in " + ce + ": " + exp.getMessage());
			formula.setResult(null);
		}
	}

	private static List<CellElement> formulaDependencies(Formula formula, Map<Long, CellElement> byPosition,
			List<CellElement> formulaCells) {
		List<CellElement> deps = new ArrayList<CellElement>();
		String content = formula.getContent();
		if (content == null) {
			return deps;
		}
		// String literals are emptied first, so text like "A1" inside quotes is not taken as a
		// reference.
		content = content.replaceAll("\"[^\"]*\"", "\"\"");
		Matcher m = CELL_REF.matcher(content);
		while (m.find()) {
			if (m.start() > 0 && Character.isLetterOrDigit(content.charAt(m.start() - 1))) {
				continue; // part of a longer name, e.g. a function like LOG10
			}
			int end = m.end();
			// A match followed by "(" or a letter is a function or a longer name, not a cell.
			if (end < content.length() && (content.charAt(end) == '(' || Character.isLetter(content.charAt(end)))) {
				continue;
			}
			int c1 = columnIndex(m.group(1));
			// References are 1-based and indexes 0-based, so A1 is column 0, row 0.
			int r1 = Integer.parseInt(m.group(2)) - 1;
			if (m.group(3) == null) {
				CellElement dep = byPosition.get(key(c1, r1));
				if (dep != null) {
					deps.add(dep);
				}
			} else {
				int c2 = columnIndex(m.group(3));
				int r2 = Integer.parseInt(m.group(4)) - 1;
				int minC = Math.min(c1, c2), maxC = Math.max(c1, c2);
				int minR = Math.min(r1, r2), maxR = Math.max(r1, r2);
				// A range depends on every formula cell inside its rectangle, whichever way round
				// the corners are given.
				for (CellElement ce : formulaCells) {
					if (ce.getColumn() >= minC && ce.getColumn() <= maxC && ce.getRow() >= minR && ce.getRow() <= maxR) {
						deps.add(ce);
					}
				}
			}
		}
		return deps;
	}

	private static int columnIndex(String letters) {
		int col = 0;
		String s = letters.toUpperCase();
		for (int i = 0; i < s.length(); i++) {
			// Letters count in base 26 with no zero digit: "A" gives 0, "Z" 25, "AA" 26, "AB" 27.
			col = col * 26 + (s.charAt(i) - 'A' + 1);
		}
		return col - 1;
	}

	/**
	 * The ValueVerifiers of the ReportWriteAttr that fail on this report (empty array when all
	 * pass).
	 */
	public ValueVerifier[] checkFailedValueVerifiers() {
		List<ValueVerifier> failed = new ArrayList<ValueVerifier>();
		ReportWriteAttr attr = getReportWriteAttr();
		if (attr != null) {
			for (int i = 0; i < attr.getValueVerifierCount(); i++) {
				ValueVerifier verifier = attr.getValueVerifier(i);
				if (!verifier.verify(this)) {
					failed.add(verifier);
				}
			}
		}
		return failed.toArray(new ValueVerifier[failed.size()]);
	}

	/**
	 * Writes the report's values to the database through each WriteSQLAttr of the
	 * ReportWriteAttr: the column values of its UpdateInsertRow are resolved (a cell reference
	 * ColumnRow or a Formula is evaluated on this report and may give one value per expanded
	 * row; a Parameter takes the value of the parameter of that name in params, else of the
	 * report; Primitive.NULL is SQL NULL), then every row is updated by its key columns and
	 * inserted when no row was updated. The column types set by setWriteTableFields (field name
	 * to ValueType name) decide the JDBC types. One transaction per WriteSQLAttr.
	 */
	public void writeData(List<Parameter> params) throws Exception {
		ReportWriteAttr attr = getReportWriteAttr();
		if (attr == null || attr.getWriteSQLAttrCount() == 0) {
			return;
		}
		Report h = cellHolder();
		// Built on cellHolder, so for a WorkBook the first sheet is the calculator's current
		// report.
		Calculator calculator = h.createCalculator();
		List fieldTypes = getWriteTableFields();
		for (int i = 0; i < attr.getWriteSQLAttrCount(); i++) {
			Map types = null;
			// The i-th entry belongs to the i-th WriteSQLAttr. A missing or non-Map entry leaves
			// the types unknown, and setParameter then goes by the values' classes.
			if (fieldTypes != null && i < fieldTypes.size() && fieldTypes.get(i) instanceof Map) {
				types = (Map) fieldTypes.get(i);
			}
			writeTable(attr.getWriteSQLAttr(i), types, calculator, params);
		}
	}

	private void writeTable(WriteSQLAttr sqlAttr, Map types, Calculator calculator, List<Parameter> params)
			throws Exception {
		UpdateInsertRow row = sqlAttr.getUpdateInsertRow();
		if (row == null || row.getColumnNameValueCount() == 0) {
			return;
		}
		List<String> columns = new ArrayList<String>();
		List<Object> resolved = new ArrayList<Object>();
		int rowCount = 1;
		for (int i = 0; i < row.getColumnNameValueCount(); i++) {
			columns.add(row.getColumnName(i));
			Object value = resolveWriteValue(row.getColumnValue(i), calculator, params);
			if (value instanceof List) {
				// The row count is the length of the longest list. Scalar values repeat in every
				// row, and shorter lists give null past their end.
				rowCount = Math.max(rowCount, ((List) value).size());
			}
			resolved.add(value);
		}
		List<String> keys = row.getKeyColumnNameList() == null ? new ArrayList<String>() : row.getKeyColumnNameList();
		List<String> setColumns = new ArrayList<String>();
		for (String column : columns) {
			if (!keys.contains(column)) {
				setColumns.add(column);
			}
		}
		String table = qualifiedTableName(sqlAttr.getTableName());

		Connection conn = ConnectionPool.getInstance().getConnection(sqlAttr.getDSName());
		// The connection's auto-commit state is restored in the finally block before it is closed.
		boolean autoCommit = conn.getAutoCommit();
		try {
			conn.setAutoCommit(false);
			for (int r = 0; r < rowCount; r++) {
				Map<String, Object> values = new LinkedHashMap<String, Object>();
				boolean any = false;
				for (int i = 0; i < columns.size(); i++) {
					Object v = resolved.get(i);
					if (v instanceof List) {
						List list = (List) v;
						v = r < list.size() ? list.get(r) : null;
					}
					v = plainValue(v);
					any |= v != null && !"".equals(v);
					values.put(columns.get(i), v);
				}
				// Rows where every value is null or "" are skipped entirely.
				if (!any) {
					continue;
				}
				int updated = 0;
				if (!keys.isEmpty()) {
					// With only key columns there is nothing to update, so matching rows are
					// counted instead. An existing row is then not inserted again.
					StringBuilder sql = new StringBuilder(setColumns.isEmpty() ? "select count(*) from " : "update ")
							.append(table).append(setColumns.isEmpty() ? "" : " set ");
					for (int i = 0; i < setColumns.size(); i++) {
						sql.append(i == 0 ? "" : ", ").append(setColumns.get(i)).append("=?");
					}
					sql.append(" where ");
					for (int i = 0; i < keys.size(); i++) {
						sql.append(i == 0 ? "" : " and ").append(keys.get(i)).append("=?");
					}
					PreparedStatement ps = conn.prepareStatement(sql.toString());
					try {
						// Parameter order must match the SQL: set columns first, then the key
						// columns of the where clause.
						int p = 1;
						for (String column : setColumns) {
							setParameter(ps, p++, values.get(column), typeOf(types, column));
						}
						for (String column : keys) {
							setParameter(ps, p++, values.get(column), typeOf(types, column));
						}
						if (setColumns.isEmpty()) {
							ResultSet rs = ps.executeQuery();
							updated = rs.next() ? rs.getInt(1) : 0;
							rs.close();
						} else {
							updated = ps.executeUpdate();
						}
					} finally {
						ps.close();
					}
				}
				// With no keys, or no matching row, every column is inserted, keys included.
				if (updated == 0) {
					StringBuilder sql = new StringBuilder("insert into ").append(table).append(" (");
					StringBuilder marks = new StringBuilder();
					int i = 0;
					for (String column : values.keySet()) {
						sql.append(i == 0 ? "" : ", ").append(column);
						marks.append(i == 0 ? "?" : ", ?");
						i++;
					}
					sql.append(") values (").append(marks).append(")");
					PreparedStatement ps = conn.prepareStatement(sql.toString());
					try {
						int p = 1;
						for (Map.Entry<String, Object> entry : values.entrySet()) {
							setParameter(ps, p++, entry.getValue(), typeOf(types, entry.getKey()));
						}
						ps.executeUpdate();
					} finally {
						ps.close();
					}
				}
			}
			conn.commit();
		} catch (Exception exp) {
			// Any failure rolls back all rows of this table and is then rethrown. Tables of
			// earlier WriteSQLAttrs stay committed.
			try {
				conn.rollback();
			} catch (Exception ignore) {
			}
			throw exp;
		} finally {
			try {
				conn.setAutoCommit(autoCommit);
			} catch (Exception ignore) {
			}
			conn.close();
		}
	}

	private Object resolveWriteValue(Object define, Calculator calculator, List<Parameter> params) {
		if (define instanceof Parameter) {
			String name = ((Parameter) define).getName();
			if (params != null) {
				for (Parameter p : params) {
					// Caller parameters match by name ignoring case, and the first match wins.
					// Otherwise the report's own map is used (exact name), then the parameter's
					// own value.
					if (p != null && p.getName() != null && p.getName().equalsIgnoreCase(name)) {
						return p.getValue();
					}
				}
			}
			Map<String, Object> own = getParameterMap();
			return own.containsKey(name) ? own.get(name) : ((Parameter) define).getValue();
		}
		if (define instanceof ColumnRow) {
			// A cell reference is evaluated as the formula "=" followed by its text.
			return calculator.eval("=" + define.toString());
		}
		if (define instanceof Formula) {
			return calculator.eval(((Formula) define).getContent());
		}
		return define;
	}

	private static Object plainValue(Object v) {
		if (v instanceof Formula) {
			v = ((Formula) v).getResult();
		}
		// Any Primitive, including Primitive.NULL, is written as SQL NULL.
		if (v instanceof Primitive) {
			return null;
		}
		if (v instanceof List) {
			List list = (List) v;
			// Only the first element of a list is kept, and an empty list gives null.
			return list.isEmpty() ? null : plainValue(list.get(0));
		}
		return v;
	}

	private static String typeOf(Map types, String column) {
		if (types == null) {
			return null;
		}
		Object t = types.get(column);
		// Tries the exact name first, then a case-insensitive match.
		if (t == null) {
			for (Object k : types.keySet()) {
				if (k != null && k.toString().equalsIgnoreCase(column)) {
					t = types.get(k);
					break;
				}
			}
		}
		return t == null ? null : t.toString();
	}

	private static void setParameter(PreparedStatement ps, int index, Object value, String type) throws Exception {
		// For a typed column other than STRING, an empty string means NULL.
		if (value instanceof String && ((String) value).length() == 0 && type != null && !"STRING".equals(type)) {
			value = null;
		}
		if ("INTEGER".equals(type)) {
			if (value == null) {
				ps.setNull(index, Types.INTEGER);
			} else {
				// Text goes through double and is truncated, so "3.9" is written as 3. Non-numeric
				// text throws NumberFormatException.
				ps.setLong(index, value instanceof Number ? ((Number) value).longValue() : (long) Double.parseDouble(value.toString().trim()));
			}
		} else if ("DOUBLE".equals(type)) {
			double d = value == null ? Double.NaN : value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
			// A null value becomes NaN here. NaN and infinity are both written as NULL.
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				ps.setNull(index, Types.DOUBLE);
			} else {
				ps.setDouble(index, d);
			}
		} else if ("DATE".equals(type)) {
			Date d = toDate(value);
			if (d == null) {
				ps.setNull(index, Types.DATE);
			} else {
				ps.setDate(index, new java.sql.Date(d.getTime()));
			}
		} else if ("DATETIME".equals(type)) {
			Date d = toDate(value);
			if (d == null) {
				ps.setNull(index, Types.TIMESTAMP);
			} else {
				ps.setTimestamp(index, new java.sql.Timestamp(d.getTime()));
			}
		} else if ("TIME".equals(type)) {
			Date d = toDate(value);
			if (d == null) {
				ps.setNull(index, Types.TIME);
			} else {
				ps.setTime(index, new java.sql.Time(d.getTime()));
			}
		} else if ("STRING".equals(type)) {
			if (value == null) {
				ps.setNull(index, Types.VARCHAR);
			} else {
				// Dates are formatted with ReportXMLUtils.dateFmt and written as text.
				ps.setString(index, value instanceof Date ? ReportXMLUtils.dateFmt.format((Date) value) : value.toString());
			}
		} else if (value == null) {
			// With no known type, the JDBC type follows the Java class of the value.
			ps.setNull(index, Types.VARCHAR);
		} else if (value instanceof Date) {
			ps.setTimestamp(index, new java.sql.Timestamp(((Date) value).getTime()));
		} else if (value instanceof Number || value instanceof Boolean || value instanceof String) {
			ps.setObject(index, value);
		} else {
			ps.setString(index, value.toString());
		}
	}

	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "HH:mm:ss", "HH:mm" };

	private static Date toDate(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			// A number is taken as milliseconds since the epoch.
			return new Date(((Number) value).longValue());
		}
		String text = value.toString().trim();
		for (int i = 0; i < DATE_PATTERNS.length; i++) {
			// SimpleDateFormat is not thread-safe, so each call makes its own. Non-lenient parsing
			// rejects out-of-range fields.
			SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERNS[i]);
			format.setLenient(false);
			try {
				// A pattern is tried only when the text has exactly its length, so 10-character
				// text is read only as yyyy-MM-dd.
				if (text.length() == DATE_PATTERNS[i].length()) {
					return format.parse(text);
				}
			} catch (ParseException exp) {
				// try the next pattern
			}
		}
		// Text that fits no pattern throws, which rolls back the writes to that table.
		throw new IllegalArgumentException("Not a date: " + text);
	}

	/**
	 * Table name of a WriteSQLAttr: "TAB.&lt;ds&gt;.&lt;schema or null&gt;.&lt;table&gt;" becomes
	 * "schema.table" (or "table"); other names are used as they are.
	 */
	static String qualifiedTableName(String name) {
		if (name == null || !name.startsWith("TAB.")) {
			return name;
		}
		// "TAB.ds.S.T" gives "S.T", "TAB.ds.null.T" gives "T", and "TAB.T" (no second dot) gives
		// "T".
		int idx = name.indexOf('.', "TAB.".length());
		if (idx < 0) {
			return name.substring("TAB.".length());
		}
		String rest = name.substring(idx + 1);
		if (rest.startsWith("null.")) {
			return rest.substring("null.".length());
		}
		return rest;
	}

	// ------------------------------------------------------------------ XML

	/** Reads a {@code <WorkSheet>} root (or a {@code <Report>} element, styles from its parent). */
	public void readXML(Element element) {
		Element styleList = ReportXMLUtils.getChildElement(element, "StyleList");
		// A <Report> inside a WorkBook keeps its styles in the parent's StyleList.
		if (styleList == null && element.getParentNode() instanceof Element) {
			styleList = ReportXMLUtils.getChildElement((Element) element.getParentNode(), "StyleList");
		}
		readContent(element, StyleTable.read(styleList));
	}

	/** Writes a complete {@code <WorkSheet>} root element with its {@code <StyleList>}. */
	public void writeXML(PrintWriter writer) {
		StyleTable styles = new StyleTable();
		writer.println("<WorkSheet>");
		writeContent(writer, styles);
		// Styles are written last because the table is filled while cells and floats are written.
		styles.write(writer);
		writer.println("</WorkSheet>");
	}

	/** Reads the children of a sheet element ({@code <WorkSheet>} or {@code <Report>}). */
	protected void readContent(Element element, StyleTable styles) {
		List<Element> reportInfos = new ArrayList<Element>();
		for (Element child : ReportXMLUtils.getChildElements(element, null)) {
			String tag = child.getTagName();
			if ("ReportSettings".equals(tag)) {
				ReportSettings rs = new ReportSettings();
				rs.readXML(child);
				reportSettings = rs;
			} else if ("ReportWebAttr".equals(tag)) {
				ReportWebAttr attr = new ReportWebAttr();
				attr.readXML(child);
				reportWebAttr = attr;
			} else if ("ReportWriteAttr".equals(tag)) {
				ReportWriteAttr attr = new ReportWriteAttr();
				attr.readXML(child);
				reportWriteAttr = attr;
			} else if ("ReportGUIAttr".equals(tag)) {
				reportGUIAttr = new ReportGUIAttr();
				reportGUIAttr.setEditable(BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(child, "editable"), true));
			} else if ("ReportExportAttr".equals(tag)) {
				reportExportAttr = new ReportExportAttr();
				reportExportAttr.setExcelFrozenColumn(
						BaseXMLUtils.parseInt(BaseUtils.getAttrValue(child, "excelFrozenColumn"), 0));
				reportExportAttr.setExcelFrozenRow(
						BaseXMLUtils.parseInt(BaseUtils.getAttrValue(child, "excelFrozenRow"), 0));
			} else if ("Parameters".equals(tag)) {
				setParameters(ReportXMLUtils.readParameters(child));
			} else if ("RowHeight".equals(tag)) {
				// The default is read before the list, so an unparsable entry takes this default.
				defaultRowHeight = BaseXMLUtils.parseDouble(BaseUtils.getAttrValue(child, "defaultValue"),
						DEFAULT_ROW_HEIGHT);
				double[] values = readSizes(ReportXMLUtils.getText(child), defaultRowHeight);
				for (int i = 0; i < values.length; i++) {
					setRowHeight(i, values[i]);
				}
			} else if ("ColumnWidth".equals(tag)) {
				defaultColumnWidth = BaseXMLUtils.parseDouble(BaseUtils.getAttrValue(child, "defaultValue"),
						DEFAULT_COLUMN_WIDTH);
				double[] values = readSizes(ReportXMLUtils.getText(child), defaultColumnWidth);
				for (int i = 0; i < values.length; i++) {
					setColumnWidth(i, values[i]);
				}
			} else if ("CellElementList".equals(tag)) {
				for (Element c : ReportXMLUtils.getChildElements(child, "C")) {
					CellElement ce = new CellElement();
					ce.readXML(c, styles);
					addCellElement(ce);
				}
			} else if ("FloatElementList".equals(tag)) {
				for (Element f : ReportXMLUtils.getChildElements(child, "FloatElement")) {
					FloatElement fe = new FloatElement();
					fe.readXML(f, styles);
					addFloatElement(fe);
				}
			} else if ("Header".equals(tag) || "Footer".equals(tag)) {
				ReportHF hf = new ReportHF();
				hf.readXML(child);
				// A missing type means the default header or footer. setHeader and setFooter drop
				// an out-of-range type.
				int type = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(child, "type"), ReportHF.HF_DEFAULT);
				if ("Header".equals(tag)) {
					setHeader(type, hf);
				} else {
					setFooter(type, hf);
				}
			} else if (FrozenTableHeadPosition.XML_TAG.equals(tag)) {
				frozenTableHeadPosition = new FrozenTableHeadPosition();
				frozenTableHeadPosition.readXML(child);
			} else if ("ReportInfo".equals(tag)) {
				reportInfos.add(child);
			}
		}
		// ReportInfos are applied after all children, so cells from CellElementList exist whatever
		// the element order.
		readReportInfos(reportInfos);
	}

	/** Attaches {@code <ReportInfo key r c>} elements to their cells (creating empty cells). */
	protected void readReportInfos(List<Element> reportInfos) {
		for (Element e : reportInfos) {
			int r = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(e, "r"), -1);
			int c = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(e, "c"), -1);
			// Elements that lack r or c are ignored.
			if (r < 0 || c < 0) {
				continue;
			}
			CellElement ce = getCellElement(c, r);
			if (ce == null) {
				ce = new CellElement(c, r);
				ce.setColumnSpan(BaseXMLUtils.parseInt(BaseUtils.getAttrValue(e, "cs"), 1));
				ce.setRowSpan(BaseXMLUtils.parseInt(BaseUtils.getAttrValue(e, "rs"), 1));
				addCellElement(ce);
			}
			// Replaces any ReportInfo the cell already has.
			ce.setReportInfo(new ReportInfo(BaseUtils.getAttrValue(e, "key")));
		}
	}

	private static double[] readSizes(String text, double def) {
		if (text == null || text.trim().length() == 0) {
			return new double[0];
		}
		String[] parts = text.trim().split("\\s*,\\s*");
		double[] values = new double[parts.length];
		for (int i = 0; i < parts.length; i++) {
			try {
				values[i] = Double.parseDouble(parts[i].trim());
			} catch (NumberFormatException exp) {
				values[i] = def;
			}
		}
		return values;
	}

	/** Writes the children of a sheet element; styles of cells and floats go to the table. */
	protected void writeContent(PrintWriter w, StyleTable styles) {
		if (reportSettings != null) {
			reportSettings.writeXML(w);
		}
		if (reportWebAttr != null) {
			w.println("<ReportWebAttr>");
			reportWebAttr.writeXML(w);
			w.println("</ReportWebAttr>");
		}
		// An empty ReportWriteAttr is not written.
		if (reportWriteAttr != null && !reportWriteAttr.isEmpty()) {
			reportWriteAttr.writeXML(w);
		}
		if (reportGUIAttr != null) {
			w.println("<ReportGUIAttr editable=\"" + reportGUIAttr.isEditable() + "\"/>");
		}
		if (reportExportAttr != null) {
			w.println("<ReportExportAttr excelFrozenColumn=\"" + reportExportAttr.getExcelFrozenColumn()
					+ "\" excelFrozenRow=\"" + reportExportAttr.getExcelFrozenRow() + "\"/>");
		}
		if (!parameterList.isEmpty()) {
			ReportXMLUtils.writeParameters(w, getParameters());
		}
		if (frozenTableHeadPosition != null) {
			frozenTableHeadPosition.writeXML(w);
			w.println();
		}
		// Unset slots are written as the default, so they read back as explicit sizes.
		w.println("<RowHeight defaultValue=\"" + defaultRowHeight + "\">" + sizesText(rowHeights, rowHeightCount, defaultRowHeight) + "</RowHeight>");
		w.println("<ColumnWidth defaultValue=\"" + defaultColumnWidth + "\">" + sizesText(columnWidths, columnWidthCount, defaultColumnWidth) + "</ColumnWidth>");
		for (int t = 0; t < ReportHF.HF_TYPE_COUNT; t++) {
			// Uses the stored arrays, so a default header that was never set is not written,
			// unlike the empty one getHeader returns.
			writeHF(w, "Header", t, headers[t]);
			writeHF(w, "Footer", t, footers[t]);
		}
		w.println("<CellElementList>");
		for (int i = 0; i < cellList.size(); i++) {
			cellList.get(i).writeXML(w, styles);
		}
		w.println("</CellElementList>");
		if (!floatElementList.isEmpty()) {
			w.println("<FloatElementList>");
			for (int i = 0; i < floatElementList.size(); i++) {
				floatElementList.get(i).writeXML(w, styles);
			}
			w.println("</FloatElementList>");
		}
		// ReportInfo elements are written after the cell list, so readReportInfos can find their
		// cells.
		for (int i = 0; i < cellList.size(); i++) {
			CellElement ce = cellList.get(i);
			ReportInfo info = ce.getReportInfo();
			if (info != null) {
				w.print("<ReportInfo");
				ReportXMLUtils.writeAttr(w, "key", info.getKey());
				w.print(" r=\"" + ce.getRow() + "\" c=\"" + ce.getColumn() + "\"");
				if (ce.getRowSpan() > 1) {
					w.print(" rs=\"" + ce.getRowSpan() + "\"");
				}
				if (ce.getColumnSpan() > 1) {
					w.print(" cs=\"" + ce.getColumnSpan() + "\"");
				}
				w.println("/>");
			}
		}
	}

	private static void writeHF(PrintWriter w, String tag, int type, ReportHF hf) {
		if (hf == null) {
			return;
		}
		w.println("<" + tag + " type=\"" + type + "\">");
		hf.writeXML(w);
		w.println("</" + tag + ">");
	}

	private static String sizesText(double[] values, int count, double def) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(Double.isNaN(values[i]) ? def : values[i]);
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ copy

	/** Deep copy: cells, sizes, floats, settings, attributes and parameters are copied; table data,
	 * name space and free report resource are shared. */
	public Object clone() throws CloneNotSupportedException {
		Report r = (Report) super.clone();
		r.cellList = new ArrayList<CellElement>(cellList.size());
		// The copy re-indexes positions on its first lookup.
		r.cellIndex = null;
		for (int i = 0; i < cellList.size(); i++) {
			CellElement ce = (CellElement) cellList.get(i).clone();
			// Each copied cell belongs to the copy, not to this report.
			ce.owner = r;
			r.cellList.add(ce);
		}
		r.columnWidths = columnWidths.clone();
		r.rowHeights = rowHeights.clone();
		r.floatElementList = new ArrayList<FloatElement>(floatElementList.size());
		for (int i = 0; i < floatElementList.size(); i++) {
			r.floatElementList.add((FloatElement) floatElementList.get(i).clone());
		}
		r.reportSettings = reportSettings == null ? null : (ReportSettings) reportSettings.clone();
		r.reportWebAttr = reportWebAttr == null ? null : (ReportWebAttr) reportWebAttr.clone();
		r.reportWriteAttr = reportWriteAttr == null ? null : (ReportWriteAttr) reportWriteAttr.clone();
		r.reportGUIAttr = reportGUIAttr == null ? null : (ReportGUIAttr) reportGUIAttr.clone();
		r.reportExportAttr = reportExportAttr == null ? null : (ReportExportAttr) reportExportAttr.clone();
		// New arrays, but the ReportHF objects are shared with this report.
		r.headers = headers.clone();
		r.footers = footers.clone();
		r.parameterList = new ArrayList<Parameter>(parameterList.size());
		for (int i = 0; i < parameterList.size(); i++) {
			r.parameterList.add((Parameter) parameterList.get(i).clone());
		}
		// A new map holding the same TableData objects.
		r.tableDataMap = new LinkedHashMap<String, TableData>(tableDataMap);
		return r;
	}

	/** Copies the report-level attributes (not cells, sizes, floats or sheets) to another report. */
	protected void copyAttributesTo(Report target) {
		target.reportType = reportType;
		target.freeReportId = freeReportId;
		target.freeReportResource = freeReportResource;
		target.nameSpace = nameSpace;
		target.tableDataMap = new LinkedHashMap<String, TableData>(tableDataMap);
		// A new list holding the same Parameter objects. nameSpace, the free report resource and
		// writeTableFields are shared.
		target.parameterList = new ArrayList<Parameter>(parameterList);
		target.writeTableFields = writeTableFields;
	}
}
