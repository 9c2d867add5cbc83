/*
 * Checks the formula evaluator against a two-sheet workbook that calculator() builds anew for
 * every test. The tests cover operator precedence and result types, then references to cells,
 * ranges, other sheets and parameters, then formulas that cannot be evaluated. Each test evaluates
 * strings on its own fresh Calculator, so no computed value carries over from one test to the
 * next. Failures are expected as the single Primitive.NULL instance, not as exceptions.
 */
package bof.complexreport.report.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import bof.complexreport.report.CellElement;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.WorkSheet;
import bof.complexreport.report.cellElement.Formula;
import bof.complexreport.report.parameter.DefaultParameter;
import bof.complexreport.report.parameter.Parameter;

import java.util.Collections;

import org.junit.Test;

/** Formula rules: operators, references to cells, ranges, other sheets and parameters, and bad formulas. */
public class CalculatorTest {

	/** Sheet1: A1..A3 = 1, 2, 3, B1 = SUM(A1:A3)*2, B2 = B1+1, C1 = C1 (a cycle); Sheet2: A1 = 10. */
	private static Calculator calculator() {
		// Cells take the column first, then the row: (0, r) with value r+1 gives A1 = 1, A2 = 2,
		// A3 = 3.
		WorkSheet sheet1 = new WorkSheet();
		for (int r = 0; r < 3; r++) {
			sheet1.addCellElement(new CellElement(0, r, Integer.valueOf(r + 1)));
		}
		// B1 works out to (1+2+3)*2 = 12, and B2 adds one to it for 13; the reference test checks
		// both values.
		sheet1.addCellElement(new CellElement(1, 0, new Formula("=SUM(A1:A3)*2")));
		sheet1.addCellElement(new CellElement(1, 1, new Formula("=B1+1")));
		sheet1.addCellElement(new CellElement(2, 0, new Formula("=C1")));
		// The sheet's own parameter is stored as the string "2024", so =$year gives text, not a
		// number.
		sheet1.setParameters(new Parameter[] { new DefaultParameter("year", "2024") });
		WorkSheet sheet2 = new WorkSheet();
		sheet2.addCellElement(new CellElement(0, 0, Integer.valueOf(10)));
		WorkBook book = new WorkBook();
		book.addReport("Sheet1", sheet1);
		book.addReport("Sheet2", sheet2);
		// Parameters come from two places: the sheet (year) and this map (rate = 0.5); the test
		// resolves both through the same $ syntax.
		return new Calculator(null, book, sheet1, Collections.singletonMap("rate", 0.5));
	}

	@Test
	public void operatorsFollowPrecedenceAndTypes() {
		Calculator c = calculator();
		// Multiplication binds first: 1+2*3 = 1+6 = 7, and the result stays an integer.
		assertEquals(7, c.eval("=1+2*3"));
		// Without the leading '=' the expression is still evaluated: (1+2)*3 = 9.
		assertEquals(9, c.eval("(1+2)*3"));
		// The power is taken before the unary minus, so -2^2 = -(2^2) = -4, returned as a double.
		assertEquals(-4.0, c.eval("=-2^2"));
		// Dividing two integers yields a double, 5/2 = 2.5, not 2.
		assertEquals(2.5, c.eval("=5/2"));
		// & joins values as text, turning the number 1 into "1": "a"&1 = "a1".
		assertEquals("a1", c.eval("=\"a\"&1"));
		// Inside a string literal a doubled quote stands for one quote character.
		assertEquals("say \"hi\"", c.eval("=\"say \"\"hi\"\"\""));
		assertEquals(Boolean.TRUE, c.eval("=3>2 && 2>=2"));
		assertEquals(Boolean.FALSE, c.eval("=1<>1 || \"x\"=\"y\""));
		assertEquals("no", c.eval("=IF(1>2,\"yes\",\"no\")"));
	}

	@Test
	public void referencesResolveCellsRangesSheetsAndParameters() {
		Calculator c = calculator();
		assertEquals(2, c.eval("=A2"));
		assertEquals(12.0, ((Number) c.eval("=B1")).doubleValue(), 0); // a formula cell is computed
		// Cell names ignore case: b2 is B2 = B1+1 = 13.
		assertEquals(13.0, ((Number) c.eval("=b2")).doubleValue(), 0);
		// A range evaluates to a collection whose toString joins the values with commas.
		assertEquals("1,2,3", c.eval("=A1:A3").toString());
		// Absolute and sheet-qualified references resolve like plain ones: 1 + 10 + 3 + 2 = 16.
		assertEquals(16.0, ((Number) c.eval("=$A$1+Sheet2!A1+A3+A2")).doubleValue(), 0);
		assertEquals("2024", c.eval("=$year"));
		assertEquals(0.5, c.eval("=$rate"));
		// An empty cell gives the shared NULL instance, hence assertSame.
		assertSame(Primitive.NULL, c.eval("=Z99"));
		assertEquals("Page $$page_number", c.eval("=\"Page \" & $$page_number")); // left for the paging
	}

	@Test
	public void badFormulasGiveNullInsteadOfFailing() {
		Calculator c = calculator();
		// An unfinished expression, an unterminated string, an unknown function, the C1
		// self-reference and an unknown parameter all yield the same NULL.
		assertSame(Primitive.NULL, c.eval("=1+"));
		assertSame(Primitive.NULL, c.eval("=\"open"));
		assertSame(Primitive.NULL, c.eval("=NOSUCHFUNCTION(1)"));
		assertSame(Primitive.NULL, c.eval("=C1")); // a formula referring to itself
		assertSame(Primitive.NULL, c.eval("=$unknown"));
	}
}
