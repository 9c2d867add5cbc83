package bof.complexreport.report.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import bof.complexreport.base.ColumnRow;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.FloatElement;
import bof.complexreport.report.Report;
import bof.complexreport.report.ReportHF;
import bof.complexreport.report.WorkSheet;
import bof.complexreport.report.cellElement.CellExpandAttr;
import bof.complexreport.report.cellElement.Formula;
import bof.complexreport.report.script.Calculator;

/**
 * An executed (expanded) sheet: its own cells, widths and heights, the report attributes of the
 * template {@link #oWorkSheet}, and the {@link Planar} of the execution (used to recalculate formulas
 * per record and to append one more copy of an expanded block in write mode).
 */
public class ExWorkSheet extends Report {

	private static final long serialVersionUID = 1L;

	/** The template sheet this sheet was executed from. */
	public WorkSheet oWorkSheet;

	/**
	 * Stays null until setPlanar. Without it, recalculate uses the plain Report evaluation and
	 * appendSons returns false.
	 */
	private Planar planar;

	public ExWorkSheet() {
	}

	/**
	 * An empty executed sheet carrying the report attributes of the template (settings, web/write/GUI/
	 * export attributes, headers/footers, frozen position, parameters, table data, default sizes).
	 */
	public ExWorkSheet(WorkSheet template) {
		this.oWorkSheet = template;
		// A null template gives an empty sheet with no copied attributes.
		if (template == null) {
			return;
		}
		setWorkBook(template.getWorkBook());
		setReportSettings(template.getReportSettings());
		setReportWebAttr(template.getReportWebAttr());
		setReportWriteAttr(template.getReportWriteAttr());
		setReportGUIAttr(template.getReportGUIAttr());
		setReportExportAttr(template.getReportExportAttr());
		for (int t = 0; t < ReportHF.HF_TYPE_COUNT; t++) {
			setHeader(t, template.getHeader(t));
			setFooter(t, template.getFooter(t));
		}
		setFrozenTableHeadPosition(template.getFrozenTableHeadPosition());
		setParameters(template.getParameters());
		for (Iterator<String> it = template.getTableDataNameIterator(); it.hasNext();) {
			String name = it.next();
			putTableData(name, template.getTableData(name));
		}
		String type = template.getReportType();
		// The type, free report id and resource are copied only when set, so an unset template
		// value doesn't overwrite the new sheet's own.
		if (type != null && type.length() > 0) {
			setReportType(type);
		}
		if (template.getFreeReportId() != null) {
			setFreeReportId(template.getFreeReportId());
		}
		if (template.getFreeReportResource() != null) {
			setFreeReportResource(template.getFreeReportResource());
		}
		setWriteTableFields(template.getWriteTableFields());
		setDefaultColumnWidth(template.getDefaultColumnWidth());
		setDefaultRowHeight(template.getDefaultRowHeight());
	}

	/** The template sheet. */
	public WorkSheet getWorkSheet() {
		return oWorkSheet;
	}

	public void setPlanar(Planar planar) {
		this.planar = planar;
	}

	/**
	 * Re-evaluates the formulas; cells of the execution are evaluated in the context of their own
	 * records (a reference to an expanded template cell takes the copy of the same record).
	 */
	public void recalculate() {
		if (planar == null || planar.isEmpty()) {
			super.recalculate();
			return;
		}
		List<FCellElement> fces = planar.getAllFce();
		for (FCellElement fce : fces) {
			// Values are reloaded from the cells and formula results cleared, so no result of an
			// earlier evaluation is read back during this one.
			if (fce.ce != null) {
				fce.value = fce.ce.getValue();
			}
			if (fce.value instanceof Formula) {
				((Formula) fce.value).setResult(null);
			}
		}
		Map<String, Object> params = getParameterMap();
		SheetExecuter.LinNameSpace ns = new SheetExecuter.LinNameSpace(planar, planar);
		// Parameters are published on the namespace as well as passed to the Calculator.
		for (Map.Entry<String, Object> e : params.entrySet()) {
			ns.putParameter(e.getKey(), e.getValue());
		}
		Calculator calculator = new Calculator(ns, getWorkBook(), this, params);
		SheetExecuter.evaluate(calculator, ns, this, getWorkBook(), params, fces);
	}

	/**
	 * Appends one more copy of the expanded block the cell at columnRow belongs to (the innermost
	 * down-expansion), below the last copy of the same parent records: cells below move down, cells
	 * spanning the insertion point grow, the new cells are empty (formulas are copied). Returns false
	 * when the cell is not part of a down expansion.
	 */
	public boolean appendSons(ColumnRow columnRow) {
		if (planar == null || columnRow == null) {
			return false;
		}
		FCellElement fce = findFce(columnRow.getColumn(), columnRow.getRow());
		if (fce == null) {
			return false;
		}
		// path runs from the outermost driver to the innermost; searching from the end picks the
		// innermost down-expanding one.
		int level = -1;
		for (int i = fce.path.length - 1; i >= 0; i--) {
			if (isDownDriver(fce.pathCells[i])) {
				level = i;
				break;
			}
		}
		if (level < 0) {
			return false;
		}
		List<FCellElement> all = planar.getAllFce();
		// copies of the same driver under the same parent records
		int lastIndex = -1;
		List<FCellElement> siblings = new ArrayList<FCellElement>();
		for (FCellElement f : all) {
			// A sibling shares every record index above level and has the same driver at level.
			// lastIndex is the highest record index among them.
			if (samePrefix(f, fce, level) && f.path.length > level && f.pathCells[level].equals(fce.pathCells[level])) {
				siblings.add(f);
				lastIndex = Math.max(lastIndex, f.path[level]);
			}
		}
		List<FCellElement> lastBlock = new ArrayList<FCellElement>();
		int top = Integer.MAX_VALUE;
		int bottom = -1;
		for (FCellElement f : siblings) {
			if (f.path[level] == lastIndex && f.ce != null) {
				lastBlock.add(f);
				top = Math.min(top, f.ce.getRow());
				bottom = Math.max(bottom, f.ce.getRow() + f.ce.getRowSpan());
			}
		}
		// bottom is exclusive: the block covers rows top to bottom - 1, h rows in all.
		if (lastBlock.isEmpty() || bottom <= top) {
			return false;
		}
		int h = bottom - top;

		// row heights: move rows >= bottom down, copy the block's heights
		int rowCount = Math.max(getRowHeightCount(), getLastRow() + 1);
		// Copied from the last row upward, so each height is read before it is overwritten. With
		// bottom 5 and h 2, row 9 goes to row 11 first.
		for (int r = rowCount - 1; r >= bottom; r--) {
			setRowHeight(r + h, getRowHeight(r));
		}
		// The new rows take the heights of the block they copy.
		for (int r = 0; r < h; r++) {
			setRowHeight(bottom + r, getRowHeight(top + r));
		}

		// move / stretch the existing cells
		java.util.Set<CellElement> blockCells = java.util.Collections
				.newSetFromMap(new java.util.IdentityHashMap<CellElement, Boolean>());
		// Membership is by reference; the block's own cells stay where they are.
		for (FCellElement f : lastBlock) {
			blockCells.add(f.ce);
		}
		List<CellElement> cells = new ArrayList<CellElement>();
		for (int i = 0; i < getCellElementCount(); i++) {
			cells.add(getCellElement(i));
		}
		for (CellElement ce : cells) {
			if (blockCells.contains(ce)) {
				continue;
			}
			// Cells at or below the insertion row move down by h. A cell that starts above it and
			// reaches past it grows by h instead.
			if (ce.getRow() >= bottom) {
				ce.setRow(ce.getRow() + h);
			} else if (ce.getRow() + ce.getRowSpan() > bottom) {
				ce.setRowSpan(ce.getRowSpan() + h);
			}
		}
		for (int i = 0; i < getFloatElementCount(); i++) {
			FloatElement fe = getFloatElement(i);
			// Float elements are only moved, never stretched.
			if (fe.getRow() >= bottom) {
				fe.setRow(fe.getRow() + h);
			}
		}

		// the new copy
		for (FCellElement f : lastBlock) {
			CellElement ce;
			try {
				ce = (CellElement) f.ce.clone();
			} catch (CloneNotSupportedException e) {
				// This fallback keeps only the position of the source cell.
				ce = new CellElement(f.ce.getColumn(), f.ce.getRow());
			}
			ce.setRow(f.ce.getRow() + h);
			// Formulas are copied so the new record calculates; any other value starts empty.
			Object value = f.ce.getValue() instanceof Formula ? SheetExecuter.copyValue(f.ce.getValue()) : null;
			ce.setValue(value);
			ce.setNewFormula(null);
			FCellElement nf = new FCellElement(ce, value);
			nf.template = f.template;
			nf.pathCells = f.pathCells.clone();
			// Paths are cloned because the new copy gets record index lastIndex + 1 at level.
			nf.path = f.path.clone();
			nf.path[level] = lastIndex + 1;
			addCellElement(ce);
			planar.add(nf);
		}
		planar.reindexPositions();
		// the namespace the execution published a copy of this planar on (write-back reads the cells
		// through it) gets the new copy too
		if (getNameSpace() instanceof SheetExecuter.LinNameSpace
				&& ((SheetExecuter.LinNameSpace) getNameSpace()).getOPlanar().getAllFce().contains(fce)) {
			((SheetExecuter.LinNameSpace) getNameSpace()).setPlanars(planar, planar);
		}
		// Runs only after the new cells are in the planar, and before recalculate evaluates with
		// them.
		SheetExecuter.updateNewFormulas(planar);
		recalculate();
		return true;
	}

	private FCellElement findFce(int column, int row) {
		FCellElement fce = planar.getFceAt(column, row);
		if (fce != null) {
			return fce;
		}
		for (FCellElement f : planar.getAllFce()) {
			CellElement ce = f.ce;
			// A merged cell is found by any position it covers, not only its top-left corner.
			if (ce != null && column >= ce.getColumn() && column < ce.getColumn() + ce.getColumnSpan()
					&& row >= ce.getRow() && row < ce.getRow() + ce.getRowSpan()) {
				return f;
			}
		}
		return null;
	}

	private boolean isDownDriver(ColumnRow template) {
		FCellElement[] copies = planar.getFceArray(template);
		// Without an executed copy the template cell decides; with no template, the driver counts
		// as down.
		if (copies.length == 0 || copies[0].ce == null) {
			return oWorkSheet == null ? true : directionOf(oWorkSheet.getCellElement(template.getColumn(), template
					.getRow())) == CellExpandAttr.DIRECTION_VERTICAL;
		}
		return directionOf(copies[0].ce) == CellExpandAttr.DIRECTION_VERTICAL;
	}

	private static int directionOf(CellElement ce) {
		CellExpandAttr attr = ce == null ? null : ce.getCellExpandAttr();
		// A cell without an expand attribute counts as vertical.
		return attr == null ? CellExpandAttr.DIRECTION_VERTICAL : attr.getDirection();
	}

	private static boolean samePrefix(FCellElement a, FCellElement b, int length) {
		// A path shorter than length never matches. Both the record index and the driver cell must
		// agree at each level.
		if (a.path.length < length || b.path.length < length) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (a.path[i] != b.path[i] || !a.pathCells[i].equals(b.pathCells[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Deep copy; the planar is rebuilt over the copied cells.
	 */
	public Object clone() throws CloneNotSupportedException {
		ExWorkSheet copy = (ExWorkSheet) super.clone();
		if (planar != null) {
			// Copied cells are found again by column and row, because the clone holds new cell
			// objects.
			Map<Long, CellElement> byPosition = new HashMap<Long, CellElement>();
			for (int i = 0; i < copy.getCellElementCount(); i++) {
				CellElement ce = copy.getCellElement(i);
				byPosition.put(key(ce.getColumn(), ce.getRow()), ce);
			}
			Planar p = new Planar();
			Collection<FCellElement> old = planar.getAllFce();
			for (FCellElement f : old) {
				// An entry whose cell has no match at the same position keeps its old value and no
				// cell.
				CellElement ce = f.ce == null ? null : byPosition.get(key(f.ce.getColumn(), f.ce.getRow()));
				FCellElement nf = new FCellElement(ce, ce == null ? f.value : ce.getValue());
				nf.template = f.template;
				// Path arrays are shared with the original, not copied.
				nf.pathCells = f.pathCells;
				nf.path = f.path;
				p.add(nf);
			}
			copy.planar = p;
		}
		return copy;
	}

	private static Long key(int column, int row) {
		// The column goes in the high 32 bits and the row in the low; the mask keeps a negative
		// row from filling the column bits. Column 2, row 5 gives 8589934597.
		return Long.valueOf(((long) column << 32) | (row & 0xffffffffL));
	}
}
