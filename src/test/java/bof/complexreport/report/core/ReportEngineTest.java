/*
 * Drives the report engine on the sales.cpt resource through six tests. They cover a lossless
 * template round trip and execution that expands one row per ds1 record and rewrites formulas over
 * the expanded range. They also cover a DynamicDimObserver writing grid values into a nested
 * workbook before formulas run, pagination with repeated header rows, a float element widening the
 * page, and placeholder filling in a text resource. book() imports a fresh WorkBook on each call
 * and attaches a Sales table of the requested size, so each test works on its own workbook.
 */
package bof.complexreport.report.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bof.complexreport.base.ColumnRow;
import bof.complexreport.data.AbstractTableData;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.FloatElement;
import bof.complexreport.report.Report;
import bof.complexreport.report.ReportPage;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.WorkSheet;
import bof.complexreport.report.cellElement.Formula;
import bof.complexreport.report.core.paint.CellPaintElement;
import bof.complexreport.report.io.TemplateExporter;
import bof.complexreport.report.io.TemplateImporter;
import bof.complexreport.report.script.Calculator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;

import testsupport.TestPlatform;

/**
 * The engine over sales.cpt: a title from parameter $title, a page number, header rows 1-2 repeated on
 * every page, data cells A3/B3 bound to columns region/amount of table data "ds1", a share C3 = B3/B4,
 * totals B4 = SUM(B3) and C4 = COUNT/MAX over B3.
 */
public class ReportEngineTest {

	private static String template() {
		InputStream in = ReportEngineTest.class.getResourceAsStream("sales.cpt");
		// The \A delimiter makes the Scanner return the whole stream as one token, giving the
		// exact template text for a character-by-character comparison.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	private static WorkBook book(int records) throws Exception {
		WorkBook book = (WorkBook) new TemplateImporter(ReportEngineTest.class.getResourceAsStream("sales.cpt"))
				.generateReport();
		// The table is registered under ds1, the name the template's data cells bind to.
		book.putTableData("ds1", new Sales(records));
		return book;
	}

	/** Regions R1.. with amounts 10, 20, ...; the first three are North 120, South 80, East 200. */
	static final class Sales extends AbstractTableData {
		private final int rows;

		Sales(int rows) {
			this.rows = rows;
		}

		public int getRowCount() {
			return rows;
		}

		public int getColumnCount() {
			return 2;
		}

		public String getColumnName(int column) {
			return column == 0 ? "region" : "amount";
		}

		public Object getValueAt(int row, int column) {
			// A count of 3 selects the fixed regions the formula tests rely on. Any other count
			// gives R1..Rn with amount 10 times the record number; for example, row index 7 is R8
			// with 80.
			if (rows == 3) {
				return new Object[][] { { "North", 120.0 }, { "South", 80.0 }, { "East", 200.0 } }[row][column];
			}
			return column == 0 ? (Object) ("R" + (row + 1)) : Double.valueOf(10 * (row + 1));
		}
	}

	private static Object value(Report report, int column, int row) {
		Object v = report.getCellElement(column, row).getValue();
		// A formula cell holds a Formula object, so its computed result is returned; other values
		// are returned as they are.
		return v instanceof Formula ? ((Formula) v).getResult() : v;
	}

	@Test
	public void templateReadAndWrittenBackIsUnchanged() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new TemplateExporter(out).exportReport(book(3), null);
		assertEquals(template(), out.toString("UTF-8"));
	}

	@Test
	public void executeExpandsOneRowPerRecordAndComputesFormulasOverThem() throws Exception {
		Report sheet = ((WorkBook) book(3).execute()).getReport(0);
		assertTrue(sheet instanceof ExWorkSheet);
		// The title and header occupy indices 0-1, the three records fill indices 2-4, and the
		// total row lands at index 5.
		assertEquals(5, sheet.getLastRow());
		assertEquals("Sales by region", value(sheet, 0, 0));
		assertEquals("North|South|East", value(sheet, 0, 2) + "|" + value(sheet, 0, 3) + "|" + value(sheet, 0, 4));
		assertEquals(200.0, value(sheet, 1, 4));
		assertEquals("Total", value(sheet, 0, 5));
		assertEquals(400.0, ((Number) value(sheet, 1, 5)).doubleValue(), 0);
		// each share is computed in its own record
		assertEquals(0.3, ((Number) value(sheet, 2, 2)).doubleValue(), 1e-9);
		// East 200 over the total 400 gives 0.5, just as North 120 / 400 gave 0.3 above.
		assertEquals(0.5, ((Number) value(sheet, 2, 4)).doubleValue(), 1e-9);
		assertEquals("3 regions, max 200", value(sheet, 2, 5));
		// B4's SUM(B3) is widened to the expanded range B3:B5. C3's B3/B4 in the third record
		// becomes B5/B6, following both its own row and the moved total.
		assertEquals("=SUM(B3:B5)", sheet.getCellElement(1, 5).getNewFormula().getContent());
		assertEquals("=B5/B6", sheet.getCellElement(2, 4).getNewFormula().getContent());

		// fill-in mode appends one more record row below the last one; the totals move down
		assertTrue(((ExWorkSheet) sheet).appendSons(new ColumnRow(0, 4)));
		// After appending below row index 4, the total row moves to 6 and its SUM widens to B3:B6.
		// The appended row adds nothing, so the sum stays 400.
		assertEquals("Total", value(sheet, 0, 6));
		assertEquals("=SUM(B3:B6)", sheet.getCellElement(1, 6).getNewFormula().getContent());
		assertEquals(400.0, ((Number) value(sheet, 1, 6)).doubleValue(), 0);
	}

	/** As the metric reports run it: WorkBook > WorkBook > sheet, the observer fills the expanded copies. */
	@Test
	public void observerWritesIntoThePlanarBeforeFormulasAreComputed() throws Exception {
		WorkBook inner = book(3);
		WorkBook outer = new WorkBook();
		outer.addReport(inner);
		// The grid is indexed [row][column] over the outer workbook's cells. Rows 2-4 of column 1
		// feed the record amounts, and [1][2] targets a static cell.
		Object[][] dataGrid = new Object[6][3];
		dataGrid[2][1] = 1.0;
		dataGrid[3][1] = 2.0;
		dataGrid[4][1] = Double.NaN;
		dataGrid[1][2] = 9.0;
		WorkSheet sheet = (WorkSheet) inner.getReport(0);
		// The outer workbook resolves a position to the very cell object of its nested sheet, so
		// the grid coordinates address the inner sheet directly.
		assertTrue(outer.getCellElement(1, 2) == sheet.getCellElement(1, 2));

		SheetExecuter executer = new SheetExecuter(sheet, new HashMap(), new Calculator(sheet, sheet.getWorkBook()));
		executer.setObserver(new DynamicDimObserver(outer, dataGrid));
		// The executed sheet replaces the template sheet, so the lookups below through the outer
		// workbook see the expanded cells.
		inner.setReport(0, executer.execute());

		assertEquals(1.0, value(outer, 1, 2));
		assertEquals(2.0, value(outer, 1, 3));
		assertEquals(null, value(outer, 1, 4)); // NaN counts as no value
		// The total 1 + 2 = 3 shows that the observer's values were in place when SUM ran, with
		// the NaN cell adding nothing.
		assertEquals(3.0, ((Number) value(outer, 1, 5)).doubleValue(), 0);
		assertEquals("Sales by region", value(outer, 0, 0)); // a formula is left alone
		assertEquals(9.0, value(outer, 2, 1)); // a static cell takes the grid value
	}

	@Test
	public void sheetTallerThanAPageIsCutIntoPagesRepeatingTheHeaderRows() throws Exception {
		TestPlatform.boot();
		List<ReportPage> pages = new ArrayList<ReportPage>();
		for (Iterator it = book(12).generateReportPageIterator(); it.hasNext();) {
			pages.add((ReportPage) it.next());
		}
		// 2 header rows + 12 records + total, 19 px each, on 4 x 3 in paper with 0.5 in margins (192 px)
		assertEquals(2, pages.size());
		// Page 1 shows the headers and records up to R8 at row index 9, and has no cell at row
		// index 10.
		assertEquals("Sales by region|Page 1/2|Region|R8|80.00|?", texts(pages.get(0), 0, 0, 2, 0, 0, 1, 0, 9, 1, 9, 0, 10));
		// 10 rows on page 1: 2 header rows plus 8 records.
		assertEquals(10, pages.get(0).getRowHeightArray().length);
		// Page 2 repeats the headers and continues at R9 in row 2. It ends with the total 780,
		// which is 10 × (1 + 2 + ... + 12), in row 6.
		assertEquals("Sales by region|Page 2/2|Region|R9|90.00|Total|780.00",
				texts(pages.get(1), 0, 0, 2, 0, 0, 1, 0, 2, 1, 2, 0, 6, 1, 6));
		// 7 rows on page 2: 2 repeated header rows, the last 4 records and the total row.
		assertEquals(7, pages.get(1).getRowHeightArray().length);
		// 384 px is the 4 in paper width at 96 px per inch, as 192 px is the 2 in left between the
		// margins.
		assertEquals(384.0, pages.get(1).getWidth(), 0);
	}

	@Test
	public void floatPastTheLastCellIsStillOnThePage() throws Exception {
		TestPlatform.boot();
		WorkSheet sheet = new WorkSheet();
		sheet.addCellElement(new CellElement(0, 0, "cell"));
		sheet.addFloatElement(new FloatElement(2, 1, 5, 5, "note"));
		Iterator pages = sheet.generateReportPageIterator();
		assertTrue(pages.hasNext());
		ReportPage page = (ReportPage) pages.next();
		// the float (100 x 100 px by default) reaches into column D and row 7
		assertEquals(4, page.getColumnWidthArray().length);
		assertEquals(7, page.getRowHeightArray().length);
		// The test expects the cell as the first paint element and the float as the last.
		assertEquals("cell|note", page.getPaintElement(0).getValue() + "|"
				+ page.getPaintElement(page.getPaintElementCount() - 1).getValue());
	}

	@Test
	public void templateResourceGetsItsPlaceholdersFilledAndUnknownOnesEmptied() throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ServletURL", "/ctx/ReportServer");
		map.put("title", "Sales & more");
		map.put("empty", null);
		StringWriter out = new StringWriter();
		ReportUtils.dealWithTemplate("/bof/complexreport/report/core/placeholders.txt", new PrintWriter(out), map);
		// The expected text has the mapped title inserted with its ampersand as is and nothing
		// between the two bars.
		assertEquals("<a href=\"/ctx/ReportServer?op=x\">Sales & more</a>||$notakey\n", out.toString());
	}

	/** The texts of the page's cells at the (column, row) pairs, "?" where the page has none. */
	private static String texts(ReportPage page, int... positions) {
		Map<String, Object> byPosition = new HashMap<String, Object>();
		for (int i = 0; i < page.getPaintElementCount(); i++) {
			// Only cell paint elements carry a column and row; other paint elements are skipped.
			if (page.getPaintElement(i) instanceof CellPaintElement) {
				CellPaintElement c = (CellPaintElement) page.getPaintElement(i);
				// If two cell elements share a position, the later one overwrites the earlier one
				// in the map.
				byPosition.put(c.getColumn() + "," + c.getRow(), c.getValue());
			}
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < positions.length; i += 2) {
			Object v = byPosition.get(positions[i] + "," + positions[i + 1]);
			sb.append(i == 0 ? "" : "|").append(v == null ? "?" : v);
		}
		return sb.toString();
	}
}
