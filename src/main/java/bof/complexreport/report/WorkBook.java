package bof.complexreport.report;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.w3c.dom.Element;

import com.galtanor.managereport.paramlayout.ParamLayoutCell;
import com.galtanor.managereport.paramlayout.ParamPaneShowType;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.FRContext;
import bof.complexreport.data.TableData;
import bof.complexreport.report.core.GroupIterator;
import bof.complexreport.report.io.xml.ReportXMLUtils;
import bof.complexreport.report.parameter.Parameter;
import bof.complexreport.report.write.ValueVerifier;

/**
 * An ordered list of named sheets (WorkSheet, executed sheets or nested WorkBooks). The cell,
 * size, float, settings and attribute calls of Report are handed to the first sheet (nested
 * books hand them on), so book.getCellElement(i) is the same object as the sheet's cell. Table
 * data, parameters, name space, report type, free report id and session id are kept on the
 * book and seen by its sheets. execute() executes every sheet into a new WorkBook that keeps the
 * name space; pages are those of all sheets in order.
 * <p>
 * XML: {@code <WorkBook><Report class="FQN" name="..">sheet content</Report>... [<Parameters/>]
 * [<ParamLayout><Row><ParamLayoutCell/>..</Row></ParamLayout>] [<ParamShowType value=".."/>]
 * <StyleList/></WorkBook>}; {@code <ReportInfo>} children of the root belong to the first sheet.
 */
public class WorkBook extends Report {

	/**
	 * Parallel lists: the sheet and its name share an index. addReport appends to both; setReport
	 * changes only reportList.
	 */
	private List<Report> reportList = new ArrayList<Report>();
	private List<String> sheetNameList = new ArrayList<String>();
	private String sessionId;
	private ArrayList<ArrayList<ParamLayoutCell>> paramLayoutCells;
	private ParamPaneShowType paramShowType;

	public WorkBook() {
	}

	// ------------------------------------------------------------------ sheets

	public int getReportCount() {
		return reportList.size();
	}

	public Report getReport(int index) {
		return reportList.get(index);
	}

	/**
	 * Adds a sheet. It keeps the name it had in its previous WorkBook; a WorkBook added as sheet
	 * takes its first sheet's name; otherwise it is named "Sheet&lt;n&gt;".
	 */
	public void addReport(Report report) {
		String name = null;
		// The sheet is looked up in its previous book by identity to take its name over.
		WorkBook previous = report == null ? null : report.getWorkBook();
		if (previous != null) {
			for (int i = 0; i < previous.getReportCount(); i++) {
				if (previous.getReport(i) == report) {
					name = previous.getSheetName(i);
					break;
				}
			}
		}
		if (name == null && report instanceof WorkBook && ((WorkBook) report).getReportCount() > 0) {
			name = ((WorkBook) report).getSheetName(0);
		}
		// A null name here ends up as the generated "Sheet<n>".
		addReport(name, report);
	}

	public void addReport(String name, Report report) {
		if (report == null) {
			return;
		}
		if (name == null || name.length() == 0) {
			// n is the count before adding plus one, e.g. the third sheet becomes "Sheet3". Names
			// are not checked for uniqueness.
			name = "Sheet" + (reportList.size() + 1);
		}
		reportList.add(report);
		sheetNameList.add(name);
		// The previous book's lists are not changed here.
		report.setWorkBook(this);
	}

	/** Replaces the sheet at index (its name is kept). */
	public void setReport(int index, Report report) {
		// index must be in range. The name at that index stays as it was.
		reportList.set(index, report);
		if (report != null) {
			report.setWorkBook(this);
		}
	}

	/** Name of the sheet (never null). */
	public String getSheetName(int index) {
		// An out-of-range index or a null name gives a generated name, e.g. index 4 gives
		// "Sheet5".
		String name = index >= 0 && index < sheetNameList.size() ? sheetNameList.get(index) : null;
		return name == null ? "Sheet" + (index + 1) : name;
	}

	public void setSheetName(int index, String name) {
		// Unlike getSheetName, this throws IndexOutOfBoundsException for an index out of range.
		sheetNameList.set(index, name);
	}

	/**
	 * Target of the delegated cell calls: the first sheet, or the book itself while it has no
	 * sheets.
	 */
	protected Report cellHolder() {
		return reportList.isEmpty() ? this : reportList.get(0);
	}

	// ------------------------------------------------------------------ book properties

	/** Session id of the web session showing this book (else the enclosing book's), or null. */
	public String getSessionId() {
		if (sessionId != null) {
			return sessionId;
		}
		// Walks up the enclosing books until one has an id.
		return getWorkBook() == null ? null : getWorkBook().getSessionId();
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/** Layout of the parameter pane (rows of cells), or null. */
	public ArrayList<ArrayList<ParamLayoutCell>> getParamLayoutCells() {
		return paramLayoutCells;
	}

	/** How the parameter pane is shown, or null (callers then use the configuration). */
	public ParamPaneShowType getParamShowType() {
		return paramShowType;
	}

	/** The book's own parameters followed by those of its sheets (first of a name wins). */
	public Parameter[] getParameters() {
		// The book's own parameters come first, then the sheets' in order. Unnamed ones are all
		// kept, after the named ones. E.g. the book has a, a sheet has a and b: result is the
		// book's a, then the sheet's b.
		Map<String, Parameter> map = new LinkedHashMap<String, Parameter>();
		List<Parameter> unnamed = new ArrayList<Parameter>();
		collect(super.getParameters(), map, unnamed);
		for (int i = 0; i < reportList.size(); i++) {
			collect(reportList.get(i).getParameters(), map, unnamed);
		}
		List<Parameter> all = new ArrayList<Parameter>(map.values());
		all.addAll(unnamed);
		return all.toArray(new Parameter[all.size()]);
	}

	private static void collect(Parameter[] params, Map<String, Parameter> map, List<Parameter> unnamed) {
		for (int i = 0; i < params.length; i++) {
			if (params[i].getName() == null) {
				unnamed.add(params[i]);
			} else if (!map.containsKey(params[i].getName())) {
				map.put(params[i].getName(), params[i]);
			}
		}
	}

	protected TableData findTableDataDown(String name) {
		TableData td = super.findTableDataDown(name);
		// The book's own data is looked up first, then each sheet in order; the first non-null
		// result wins.
		for (int i = 0; td == null && i < reportList.size(); i++) {
			td = reportList.get(i).findTableDataDown(name);
		}
		return td;
	}

	protected void collectTableDataNamesDown(Set<String> names) {
		super.collectTableDataNamesDown(names);
		for (int i = 0; i < reportList.size(); i++) {
			reportList.get(i).collectTableDataNamesDown(names);
		}
	}

	// ------------------------------------------------------------------ execution

	/**
	 * Executes every sheet into a new WorkBook with the same sheet names, parameters, table data,
	 * name space and report properties.
	 */
	public Report execute() {
		WorkBook result = new WorkBook();
		copyAttributesTo(result);
		result.sessionId = sessionId;
		result.paramLayoutCells = paramLayoutCells;
		result.paramShowType = paramShowType;
		// Attached to the same enclosing book so getSessionId and upward lookups resolve as
		// before. paramLayoutCells is shared, not copied.
		result.setWorkBook(getWorkBook());
		for (int i = 0; i < reportList.size(); i++) {
			// Names are passed by index because the executed sheets are new objects.
			result.addReport(getSheetName(i), reportList.get(i).execute());
		}
		return result;
	}

	/** Recalculates the formulas of every sheet. */
	public void recalculate() {
		for (int i = 0; i < reportList.size(); i++) {
			reportList.get(i).recalculate();
		}
	}

	/** The failing ValueVerifiers of all sheets. */
	public ValueVerifier[] checkFailedValueVerifiers() {
		// An empty book answers for itself.
		if (reportList.isEmpty()) {
			return super.checkFailedValueVerifiers();
		}
		List<ValueVerifier> failed = new ArrayList<ValueVerifier>();
		for (int i = 0; i < reportList.size(); i++) {
			ValueVerifier[] vs = reportList.get(i).checkFailedValueVerifiers();
			// null results from a sheet are skipped.
			if (vs != null) {
				for (int v = 0; v < vs.length; v++) {
					failed.add(vs[v]);
				}
			}
		}
		return failed.toArray(new ValueVerifier[failed.size()]);
	}

	/** Writes the data of every sheet (the first sheet also gets the table field types). */
	public void writeData(List<Parameter> params) throws Exception {
		// An empty book writes its own data.
		if (reportList.isEmpty()) {
			super.writeData(params);
			return;
		}
		for (int i = 0; i < reportList.size(); i++) {
			reportList.get(i).writeData(params);
		}
	}

	/** Pages of all sheets in order. */
	public Iterator generateReportPageIterator() {
		if (reportList.isEmpty()) {
			// No sheets give an empty iterator, and one sheet gives its own iterator. More sheets
			// are chained in sheet order.
			return Collections.EMPTY_LIST.iterator();
		}
		if (reportList.size() == 1) {
			return reportList.get(0).generateReportPageIterator();
		}
		List<Iterator> iterators = new ArrayList<Iterator>();
		for (int i = 0; i < reportList.size(); i++) {
			iterators.add(reportList.get(i).generateReportPageIterator());
		}
		return new GroupIterator(iterators);
	}

	// ------------------------------------------------------------------ XML

	/** Reads a {@code <WorkBook>} element (also a nested {@code <Report class="..WorkBook">}). */
	public void readXML(Element element) {
		Element styleList = ReportXMLUtils.getChildElement(element, "StyleList");
		// A nested <Report class="..WorkBook"> has no StyleList of its own, so ancestors are
		// searched. All sheets share one table, and none found gives an empty one.
		for (Element e = element; styleList == null && e.getParentNode() instanceof Element;) {
			e = (Element) e.getParentNode();
			styleList = ReportXMLUtils.getChildElement(e, "StyleList");
		}
		readContent(element, StyleTable.read(styleList));
	}

	protected void readContent(Element element, StyleTable styles) {
		List<Element> reportInfos = new ArrayList<Element>();
		for (Element child : ReportXMLUtils.getChildElements(element, null)) {
			String tag = child.getTagName();
			if ("Report".equals(tag)) {
				// A missing, unloadable or non-Report class falls back to WorkSheet.
				Report sheet = createSheet(BaseUtils.getAttrValue(child, "class"));
				sheet.readContent(child, styles);
				addReport(BaseUtils.getAttrValue(child, "name"), sheet);
			} else if ("Parameters".equals(tag)) {
				setParameters(ReportXMLUtils.readParameters(child));
			} else if ("ParamLayout".equals(tag)) {
				ArrayList<ArrayList<ParamLayoutCell>> rows = new ArrayList<ArrayList<ParamLayoutCell>>();
				for (Element rowElement : ReportXMLUtils.getChildElements(child, "Row")) {
					ArrayList<ParamLayoutCell> row = new ArrayList<ParamLayoutCell>();
					for (Element cellElement : ReportXMLUtils.getChildElements(rowElement, ParamLayoutCell.XML_TAG)) {
						ParamLayoutCell cell = new ParamLayoutCell();
						cell.readXML(cellElement);
						row.add(cell);
					}
					rows.add(row);
				}
				paramLayoutCells = rows;
			} else if ("ParamShowType".equals(tag)) {
				String value = BaseUtils.getAttrValue(child, "value");
				try {
					// An unknown value leaves null instead of failing the whole read.
					paramShowType = value == null ? null : ParamPaneShowType.valueOf(value.trim());
				} catch (IllegalArgumentException exp) {
					paramShowType = null;
				}
			} else if ("ReportInfo".equals(tag)) {
				reportInfos.add(child);
			}
		}
		// Applied after the loop so the sheets exist and the ReportInfo elements reach the first
		// sheet.
		readReportInfos(reportInfos);
	}

	private static Report createSheet(String className) {
		if (className != null && className.length() > 0 && !WorkSheet.class.getName().equals(className)) {
			try {
				// Needs a public no-argument constructor. A created object that is not a Report
				// falls through to WorkSheet without a log entry.
				Object obj = Class.forName(className).newInstance();
				if (obj instanceof Report) {
					return (Report) obj;
				}
			} catch (Exception exp) {
				FRContext.getFRContext().getLogger().log(Level.WARNING,
						"Cannot create sheet " + className + ", read as WorkSheet: " + exp.getMessage());
			}
		}
		return new WorkSheet();
	}

	/** Writes the complete {@code <WorkBook>} element with its {@code <StyleList>}. */
	public void writeXML(PrintWriter writer) {
		StyleTable styles = new StyleTable();
		writer.println("<WorkBook>");
		// Writing the sheets fills the shared StyleTable, so StyleList has to follow the content
		// to hold every index used.
		writeContent(writer, styles);
		styles.write(writer);
		writer.println("</WorkBook>");
	}

	protected void writeContent(PrintWriter w, StyleTable styles) {
		for (int i = 0; i < reportList.size(); i++) {
			Report sheet = reportList.get(i);
			w.print("<Report class=\"" + sheet.getClass().getName() + "\"");
			ReportXMLUtils.writeAttr(w, "name", getSheetName(i));
			w.println(">");
			sheet.writeContent(w, styles);
			w.println("</Report>");
		}
		// Only the book's own parameters are written; the merged list of getParameters() would
		// also hold the sheets' parameters.
		Parameter[] own = super.getParameters();
		if (own.length > 0) {
			ReportXMLUtils.writeParameters(w, own);
		}
		if (paramLayoutCells != null) {
			w.println("<ParamLayout>");
			for (int r = 0; r < paramLayoutCells.size(); r++) {
				w.println("<Row>");
				List<ParamLayoutCell> row = paramLayoutCells.get(r);
				// A null row is written as an empty <Row> and reads back as an empty list. null
				// cells are skipped.
				for (int c = 0; row != null && c < row.size(); c++) {
					if (row.get(c) != null) {
						row.get(c).writeXML(w);
						w.println();
					}
				}
				w.println("</Row>");
			}
			w.println("</ParamLayout>");
		}
		if (paramShowType != null) {
			w.println("<ParamShowType value=\"" + paramShowType.name() + "\"/>");
		}
	}

	// ------------------------------------------------------------------ copy

	/** Deep copy including all sheets (their WorkBook becomes the copy). */
	public Object clone() throws CloneNotSupportedException {
		WorkBook book = (WorkBook) super.clone();
		// Each sheet is cloned and re-pointed to the copy. The sheet names are copied.
		book.reportList = new ArrayList<Report>(reportList.size());
		book.sheetNameList = new ArrayList<String>(sheetNameList);
		for (int i = 0; i < reportList.size(); i++) {
			Report sheet = (Report) reportList.get(i).clone();
			sheet.setWorkBook(book);
			book.reportList.add(sheet);
		}
		if (paramLayoutCells != null) {
			ArrayList<ArrayList<ParamLayoutCell>> rows = new ArrayList<ArrayList<ParamLayoutCell>>();
			for (int r = 0; r < paramLayoutCells.size(); r++) {
				// The rows are copied, but the ParamLayoutCell objects are shared.
				rows.add(paramLayoutCells.get(r) == null ? null : new ArrayList<ParamLayoutCell>(paramLayoutCells.get(r)));
			}
			book.paramLayoutCells = rows;
		}
		return book;
	}
}
