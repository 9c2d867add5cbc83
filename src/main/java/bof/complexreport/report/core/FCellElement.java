package bof.complexreport.report.core;

import bof.complexreport.base.ColumnRow;
import bof.complexreport.report.CellElement;

/**
 * One executed cell: {@code ce} is the cell placed in the executed sheet (its column/row are the new
 * position), {@code value} its value (a Formula keeps its Formula object, the result is set after
 * evaluation). {@code template} is the template position it was expanded from and {@code path} the
 * record indexes of the expansions that produced it (outermost first), used to resolve related copies.
 */
public class FCellElement {

	public CellElement ce;
	public Object value;

	/** Template position this cell was expanded from. */
	public ColumnRow template;
	/** Template positions of the expanding cells this cell was repeated by (outermost first). */
	public ColumnRow[] pathCells = new ColumnRow[0];
	/** Record index at every expansion level of pathCells; empty for a cell that is not repeated. */
	public int[] path = new int[0];

	public FCellElement(CellElement ce, Object value) {
		this.ce = ce;
		this.value = value;
	}

	/**
	 * True when the two cells belong to the same record of every expansion they both come from (an
	 * expanding template cell present in both paths); cells of unrelated expansions are related.
	 */
	public boolean isRelated(FCellElement other) {
		if (other == null) {
			return true;
		}
		for (int i = 0; i < path.length; i++) {
			for (int j = 0; j < other.path.length; j++) {
				if (pathCells[i].equals(other.pathCells[j]) && path[i] != other.path[j]) {
					return false;
				}
			}
		}
		return true;
	}

	public String toString() {
		return "FCellElement[" + template + "->" + (ce == null ? "null" : ce.getColumn() + "," + ce.getRow()) + "="
				+ value + "]";
	}
}
