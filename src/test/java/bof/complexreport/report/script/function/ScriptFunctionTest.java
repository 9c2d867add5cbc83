/*
 * Exercises the script functions POSITION, GETPARAMVALUE, SETPARAM and GETCELLVALUE through a
 * Calculator over the one-sheet workbook built by calculator(book). The book is passed in so that
 * the parameter test can first attach query data to it under a table-data key; the other tests
 * pass an empty WorkBook. The sheet is both added to the book and handed to the Calculator as its
 * current sheet.
 */
package bof.complexreport.report.script.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import bof.complexreport.report.CellElement;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.WorkSheet;
import bof.complexreport.report.cellElement.Formula;
import bof.complexreport.report.script.Calculator;
import bof.complexreport.report.script.Primitive;

import com.galtanor.client.simplereport.ClientReportService;
import com.galtanor.client.simplereport.ClientReportView;
import com.galtanor.managereport.GaltaNorReportData;
import com.galtanor.report.ReportParameterBO;

import org.junit.Test;

import testsupport.TestPlatform;

/** The report script functions called from cell formulas. */
public class ScriptFunctionTest {

	/** A sheet with A1 = "hello", B1 = 2*3 (already computed), C1 = 1+1 (not yet computed). */
	private static Calculator calculator(WorkBook book) {
		WorkSheet sheet = new WorkSheet();
		sheet.addCellElement(new CellElement(0, 0, "hello"));
		Formula computed = new Formula("=2*3");
		// The stored result lets POSITION(B1) return 6 without evaluating; C1 has no stored
		// result, and POSITION(C1) gives NULL.
		computed.setResult(Integer.valueOf(6));
		sheet.addCellElement(new CellElement(1, 0, computed));
		sheet.addCellElement(new CellElement(2, 0, new Formula("=1+1")));
		book.addReport(sheet);
		return new Calculator(sheet, book);
	}

	@Test
	public void positionReadsTheCellNamedByItsArgument() {
		Calculator c = calculator(new WorkBook());
		assertEquals("hello", c.eval("=POSITION(A1)"));
		// Function names ignore case.
		assertEquals(6, c.eval("=position(B1)"));
		assertSame(Primitive.NULL, c.eval("=POSITION(C1)"));
		// An empty cell and a quoted range string both give NULL rather than failing.
		assertSame(Primitive.NULL, c.eval("=POSITION(D9)"));
		assertSame(Primitive.NULL, c.eval("=POSITION(\"A1:B2\")"));
	}

	@Test
	public void getParamValueReadsTheParametersOfTheQueriesBehindTheReport() {
		// The platform is booted before ClientReportService is used to create the view.
		TestPlatform.boot();
		ClientReportView view = ClientReportService.getInstance().createSimpleReport();
		ReportParameterBO region = new ReportParameterBO();
		region.setId("P_REGION");
		region.setName("region");
		region.setValue("North");
		// The parameter is attached to the view's report bean; the GaltaNorReportData then carries
		// that view into the book under a FreeReport key.
		view.getReportBean().getParams().add(region);
		GaltaNorReportData data = new GaltaNorReportData();
		data.report = view;
		WorkBook book = new WorkBook();
		book.putTableData("FreeReport:q1", data);
		Calculator c = calculator(book);

		// The lookup accepts the name with or without a leading $$ but is case-sensitive, so
		// $$Region misses and a bare $$ names nothing.
		assertEquals("North", c.eval("=GETPARAMVALUE(\"$$region\")"));
		assertEquals("North", c.eval("=GETPARAMVALUE(\"region\")"));
		assertSame(Primitive.NULL, c.eval("=GETPARAMVALUE(\"$$Region\")"));
		assertSame(Primitive.NULL, c.eval("=GETPARAMVALUE(\"$$\")"));
	}

	@Test
	public void setParamPairsTwoNamesAndGetCellValueNeedsSevenArguments() {
		Calculator c = calculator(new WorkBook());
		// SETPARAM pairs its two arguments into a list; with a single argument the list comes back
		// empty.
		assertEquals("from,to", c.eval("=SETPARAM(\"from\",\"to\")").toString());
		assertEquals("[]", c.eval("=SETPARAM(\"from\")").toString());
		// Called with only two of its seven arguments, GETCELLVALUE returns NaN.
		assertEquals(Double.NaN, c.eval("=GETCELLVALUE(\"Report1\",\"M1\")"));
	}
}
