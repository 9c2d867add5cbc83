package bof.complexreport.report.core.util;

import java.util.Comparator;

import bof.complexreport.report.CellElement;

/**
 * Orderings of cells: row-first (row, then column) and column-first (column, then row). Nulls sort last.
 */
public class CellElementComparator {

	private static final Comparator ROW_FIRST = new Comparator() {
		public int compare(Object o1, Object o2) {
			int n = nulls(o1, o2);
			if (n != 2) {
				return n;
			}
			CellElement c1 = (CellElement) o1;
			CellElement c2 = (CellElement) o2;
			if (c1.getRow() != c2.getRow()) {
				return c1.getRow() < c2.getRow() ? -1 : 1;
			}
			return c1.getColumn() < c2.getColumn() ? -1 : (c1.getColumn() == c2.getColumn() ? 0 : 1);
		}
	};

	private static final Comparator COLUMN_FIRST = new Comparator() {
		public int compare(Object o1, Object o2) {
			int n = nulls(o1, o2);
			if (n != 2) {
				return n;
			}
			CellElement c1 = (CellElement) o1;
			CellElement c2 = (CellElement) o2;
			if (c1.getColumn() != c2.getColumn()) {
				return c1.getColumn() < c2.getColumn() ? -1 : 1;
			}
			return c1.getRow() < c2.getRow() ? -1 : (c1.getRow() == c2.getRow() ? 0 : 1);
		}
	};

	private CellElementComparator() {
	}

	/** 2 = both non-null, else the null ordering. */
	private static int nulls(Object o1, Object o2) {
		if (o1 == null && o2 == null) {
			return 0;
		}
		if (o1 == null) {
			return 1;
		}
		if (o2 == null) {
			return -1;
		}
		return 2;
	}

	public static Comparator getRowFirstComparator() {
		return ROW_FIRST;
	}

	public static Comparator getColumnFirstComparator() {
		return COLUMN_FIRST;
	}
}
