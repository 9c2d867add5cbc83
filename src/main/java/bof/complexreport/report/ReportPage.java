/*
 * Holds the result of paginating one page: a plain value object that the builder fills through
 * setters and a painter later reads back. The two grid arrays are never null, and the
 * paint-element list only grows by appending non-null elements, so drawing order follows insertion
 * order. The header and footer paintables and the background stay null until they are set.
 */
package bof.complexreport.report;

import java.util.ArrayList;
import java.util.List;

import bof.complexreport.base.background.Background;
import bof.complexreport.report.core.headerfooter.ReportHFPaintable;
import bof.complexreport.report.core.paint.PaintElement;

/**
 * One paginated page (built by SheetIterator): paper size, margins and header/footer heights in
 * px, orientation, centering, background, the column widths and row heights of the page grid,
 * the ordered paint elements (cells and floats) and the header/footer paintables.
 */
public class ReportPage {

	private double width;
	private double height;
	private double marginTop;
	private double marginLeft;
	private double marginBottom;
	private double marginRight;
	private double headerHeight;
	private double footerHeight;
	private int orientation;
	private boolean horizontalCenterOnPage;
	private boolean verticalCenterOnPage;
	private Background background;
	/**
	 * Both grid arrays start empty, and their setters swap null for an empty array, so readers can
	 * loop over length without a null check.
	 */
	private double[] columnWidthArray = new double[0];
	private double[] rowHeightArray = new double[0];
	private List<PaintElement> paintElementList = new ArrayList<PaintElement>();
	private ReportHFPaintable headerPaintable;
	private ReportHFPaintable footerPaintable;

	public ReportPage() {
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public double getMarginTop() {
		return marginTop;
	}

	public void setMarginTop(double marginTop) {
		this.marginTop = marginTop;
	}

	public double getMarginLeft() {
		return marginLeft;
	}

	public void setMarginLeft(double marginLeft) {
		this.marginLeft = marginLeft;
	}

	public double getMarginBottom() {
		return marginBottom;
	}

	public void setMarginBottom(double marginBottom) {
		this.marginBottom = marginBottom;
	}

	public double getMarginRight() {
		return marginRight;
	}

	public void setMarginRight(double marginRight) {
		this.marginRight = marginRight;
	}

	public double getHeaderHeight() {
		return headerHeight;
	}

	public void setHeaderHeight(double headerHeight) {
		this.headerHeight = headerHeight;
	}

	public double getFooterHeight() {
		return footerHeight;
	}

	public void setFooterHeight(double footerHeight) {
		this.footerHeight = footerHeight;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public boolean isHorizontalCenterOnPage() {
		return horizontalCenterOnPage;
	}

	public void setHorizontalCenterOnPage(boolean horizontalCenterOnPage) {
		this.horizontalCenterOnPage = horizontalCenterOnPage;
	}

	public boolean isVerticalCenterOnPage() {
		return verticalCenterOnPage;
	}

	public void setVerticalCenterOnPage(boolean verticalCenterOnPage) {
		this.verticalCenterOnPage = verticalCenterOnPage;
	}

	public Background getBackground() {
		return background;
	}

	public void setBackground(Background background) {
		this.background = background;
	}

	public double[] getColumnWidthArray() {
		return columnWidthArray;
	}

	/**
	 * The array is stored as passed, not copied, and the getter returns that same instance, so
	 * later edits by the caller show up in this page.
	 */
	public void setColumnWidthArray(double[] columnWidthArray) {
		this.columnWidthArray = columnWidthArray == null ? new double[0] : columnWidthArray;
	}

	public double[] getRowHeightArray() {
		return rowHeightArray;
	}

	/**
	 * As with column widths, null becomes an empty array. For example, setRowHeightArray(null)
	 * followed by getRowHeightArray().length gives 0.
	 */
	public void setRowHeightArray(double[] rowHeightArray) {
		this.rowHeightArray = rowHeightArray == null ? new double[0] : rowHeightArray;
	}

	public void addPaintElement(PaintElement paintElement) {
		// Null elements are dropped here, so getPaintElementCount and the indexes used by
		// getPaintElement only cover real elements.
		if (paintElement != null) {
			paintElementList.add(paintElement);
		}
	}

	public int getPaintElementCount() {
		return paintElementList.size();
	}

	public PaintElement getPaintElement(int index) {
		// The index must lie in 0..getPaintElementCount()-1, otherwise List.get throws
		// IndexOutOfBoundsException.
		return paintElementList.get(index);
	}

	public ReportHFPaintable getHeaderPaintable() {
		return headerPaintable;
	}

	public void setHeaderPaintable(ReportHFPaintable headerPaintable) {
		this.headerPaintable = headerPaintable;
	}

	public ReportHFPaintable getFooterPaintable() {
		return footerPaintable;
	}

	public void setFooterPaintable(ReportHFPaintable footerPaintable) {
		this.footerPaintable = footerPaintable;
	}
}
