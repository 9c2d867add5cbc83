/*
 * Copies evaluated values from a result grid into a sheet's expanded cells when notified with the
 * Planar that holds them. Cells that expand under a left parent are filled first, and the rows
 * each parent adds are recorded. Every other cell is then shifted down by the rows added above it
 * before it reads the grid.
 */
package bof.complexreport.report.core;

import bof.complexreport.base.ColumnRow;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.cellElement.Formula;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class DynamicDimObserver implements Observer {

	/*
	 * dataGrid是一个二维数组，存的是最终的求值结果
	 */
	private Object[][] dataGrid;

	private WorkBook book;

	public DynamicDimObserver(WorkBook book, Object[][] dataGrid) {
		this.book = book;
		this.dataGrid = dataGrid;
	}

	/*
	 * 把dataGrid中的值写入展开后的单元格(arg为展开后的Planar)
	 */
	public void update(Observable obj, Object arg) {
		Planar current = (Planar) arg;

		int expandRows = 0;

		// Parallel lists holding a parent row and the extra rows its expansion added, recorded
		// once per parent row.
		List<Integer> addRow = new ArrayList<Integer>();
		List<Integer> addRowCount = new ArrayList<Integer>();
		List<CellElement> notExpandElement = new ArrayList<CellElement>();
		/* 处理动态展开单元格 */
		int len = book.getCellElementCount();
		for (int i = 0; i < len; i++) {
			CellElement element = book.getCellElement(i);
			if (element.getCellExpandAttr() != null && element.getCellExpandAttr().getLeftParentColumnRow() != null) {
				ColumnRow columnRow = new ColumnRow(element.getColumn(), element.getRow());
				FCellElement[] fces = SheetHelper.getAllFceArray(columnRow, current);
				ColumnRow parent = element.getCellExpandAttr().getLeftParentColumnRow();
				CellElement parentCe = book.getCellElement(parent.getColumn(), parent.getRow());

				int row = element.getRow();
				boolean needaddrow = !addRow.contains(parent.getRow());
				if (needaddrow) {
					addRow.add(parent.getRow());
					// The count comes from the first child seen under this parent: a parent
					// spanning 2 rows with 4 copies adds (4-1)*2 = 6 rows.
					expandRows = (fces.length - 1) * parentCe.getRowSpan();
					addRowCount.add(expandRows);
				}

				for (FCellElement fce : fces) {
					if (row < dataGrid.length && element.getColumn() < dataGrid[row].length)
						fce.value = dataGrid[row][element.getColumn()];
					else
						fce.value = null;
					// NaN 视为没有值
					if (fce.value != null && ((Double) fce.value).isNaN())
						fce.value = null;
					
					// Each copy sits one parent span lower, so the copies read grid rows spaced by
					// that span.
					row += parentCe.getRowSpan();
				}

			} else
				notExpandElement.add(element);
		}

		/* 处理动态展开之外的单元格 */
		for (CellElement element : notExpandElement) {
			ColumnRow columnRow = new ColumnRow(element.getColumn(), element.getRow());
			FCellElement[] fces = SheetHelper.getAllFceArray(columnRow, current);

			// 动态数据的动态坐标，有单元格，则采用，否则采用静态坐标
			// 如果是Formula，则不处理。否则动态坐标越界，那么则会采用静态坐标，并覆盖单元格的Formula的值
			if (fces.length == 1) {
				int row = element.getRow();
				for (int k = 0; k < addRow.size(); k++) {
					// Only parents strictly above this cell shift it: with 6 rows added under
					// parent row 5, a cell at row 10 reads grid row 16.
					if (element.getRow() > addRow.get(k))
						row += addRowCount.get(k);
				}
				if (row < dataGrid.length && element.getColumn() < dataGrid[row].length) {
					FCellElement fce = fces[0];
					// 如果是公式则不处理
					if (fce.value instanceof Formula) {
						continue;
					}
					Object tempValue = fce.value;
					fce.value = dataGrid[row][element.getColumn()];
					// 如果动态取值没有结果，则还继续采用表达式值
					if (fce.value == null) {
						fce.value = tempValue;
					}
				}
			}
		}
	}
}
