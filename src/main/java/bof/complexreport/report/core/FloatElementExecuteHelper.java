package bof.complexreport.report.core;

import bof.complexreport.report.FloatElement;

/**
 * A float element and where its bottom-right corner falls in the grid: getEndColumn()/getEndRow()
 * are exclusive (the corner lies in cell endColumn-1/endRow-1) and getEndLeftDistance()/
 * getEndTopDistance() are the corner's offsets (px) inside that cell.
 */
public class FloatElementExecuteHelper {

	private static final int MAX_CELLS = 100000;

	private final FloatElement floatElement;
	private int endColumn;
	private int endRow;
	private double endLeftDistance;
	private double endTopDistance;

	/**
	 * Computes the end cell of the float from the column widths and row heights.
	 */
	public FloatElementExecuteHelper(FloatElement floatElement, DynamicValueList columnWidthList,
			DynamicValueList rowHeightList) {
		this.floatElement = floatElement;
		double width = floatElement.getSize() == null ? 0 : floatElement.getSize().getWidth();
		double height = floatElement.getSize() == null ? 0 : floatElement.getSize().getHeight();

		int column = Math.max(0, floatElement.getColumn());
		double remaining = floatElement.getLeftDistance() + width;
		int guard = 0;
		while (remaining > columnWidthList.get(column) && guard++ < MAX_CELLS) {
			remaining -= columnWidthList.get(column);
			column++;
		}
		this.endColumn = column + 1;
		this.endLeftDistance = Math.max(0, remaining);

		int row = Math.max(0, floatElement.getRow());
		remaining = floatElement.getTopDistance() + height;
		guard = 0;
		while (remaining > rowHeightList.get(row) && guard++ < MAX_CELLS) {
			remaining -= rowHeightList.get(row);
			row++;
		}
		this.endRow = row + 1;
		this.endTopDistance = Math.max(0, remaining);
	}

	public FloatElement getFloatElement() {
		return floatElement;
	}

	public int getEndColumn() {
		return endColumn;
	}

	public int getEndRow() {
		return endRow;
	}

	public double getEndLeftDistance() {
		return endLeftDistance;
	}

	public double getEndTopDistance() {
		return endTopDistance;
	}
}
