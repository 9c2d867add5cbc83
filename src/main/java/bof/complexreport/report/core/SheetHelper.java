package bof.complexreport.report.core;

import bof.complexreport.base.ColumnRow;

/**
 * Lookups on the result {@link Planar} of an execution.
 */
public class SheetHelper {

	private SheetHelper() {
	}

	/**
	 * All FCellElements expanded from the template cell at columnRow, in order (length - 1 = extra
	 * copies); an empty array when the planar has none.
	 */
	public static FCellElement[] getAllFceArray(ColumnRow columnRow, Planar planar) {
		// Either argument null gives an empty array, so callers never have to test for null.
		if (planar == null || columnRow == null) {
			return new FCellElement[0];
		}
		return planar.getFceArray(columnRow);
	}
}
