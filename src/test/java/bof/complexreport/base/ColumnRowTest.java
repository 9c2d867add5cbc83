/*
 * Checks that cell names and zero-based (column, row) indices convert both ways, and that
 * malformed names give -1,-1.
 */
package bof.complexreport.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Cell names "B3" and their (column, row) indices, both ways. */
public class ColumnRowTest {

	private static String parse(String name) {
		ColumnRow cr = BaseUtils.convertCellStringToColumnRow(name);
		return cr.getColumn() + "," + cr.getRow();
	}

	@Test
	public void cellNamesAndIndicesConvertBothWays() {
		assertEquals("1,2", parse("B3"));
		// The $ anchors and lowercase letters are ignored: with A=0 through Z=25 and AA=26, AB is
		// column 27, and row 12 is index 11.
		assertEquals("27,11", parse("$AB$12"));
		assertEquals("27,11", parse("ab12"));
		assertEquals("B3", new ColumnRow(1, 2).toString());
		assertEquals("AB12", new ColumnRow(27, 11).toString());
		assertEquals("Z1", new ColumnRow(25, 0).toString());
	}

	@Test
	public void badCellNameGivesMinusOne() {
		for (String bad : new String[] { "3B", "B0", "B", "", "B3C", "B-3", null }) {
			assertEquals(bad, "-1,-1", parse(bad));
		}
	}
}
