package bof.complexreport.report;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.core.BaseXMLUtils;
import bof.complexreport.report.core.SheetExecuter;
import bof.complexreport.report.core.SheetIterator;
import bof.complexreport.report.io.xml.ReportXMLUtils;
import bof.complexreport.report.script.Calculator;

/**
 * A design-time sheet: a Report with repeated header rows, repeated columns and repeated footer
 * rows for pagination (-1 = none). execute() expands it with the SheetExecuter; its pages are
 * those of the executed sheet. XML: the Report content plus
 * {@code <RepeatAttr startRow endRow startColumn endColumn startFooterRow endFooterRow/>}.
 */
public class WorkSheet extends Report {

	/**
	 * Each bound is a row or column index; -1 means not set, and readContent also uses -1 for a
	 * missing or unreadable attribute.
	 */
	private int startRepeatRow = -1;
	private int endRepeatRow = -1;
	private int startRepeatColumn = -1;
	private int endRepeatColumn = -1;
	private int startRepeatFooterRow = -1;
	private int endRepeatFooterRow = -1;

	public WorkSheet() {
	}

	public int getStartRepeatRow() {
		return startRepeatRow;
	}

	public int getEndRepeatRow() {
		return endRepeatRow;
	}

	public int getStartRepeatColumn() {
		return startRepeatColumn;
	}

	public int getEndRepeatColumn() {
		return endRepeatColumn;
	}

	public int getStartRepeatFooterRow() {
		return startRepeatFooterRow;
	}

	public int getEndRepeatFooterRow() {
		return endRepeatFooterRow;
	}

	/**
	 * Expands this sheet with the SheetExecuter (parameters of the WorkBook and the sheet,
	 * Calculator on this sheet and its WorkBook) and returns the executed sheet. A sheet without
	 * WorkBook is executed inside a temporary one.
	 */
	public Report execute() {
		WorkBook book = getWorkBook();
		// Only a book created here is detached again afterwards.
		boolean temporary = book == null;
		if (temporary) {
			book = new WorkBook();
			book.addReport(this);
		}
		try {
			Map<String, Object> params = getParameterMap();
			Calculator calculator = new Calculator(this, book);
			return new SheetExecuter(this, params, calculator).execute();
		} finally {
			// Runs even when execution throws, so a sheet that came without a WorkBook is left
			// without one.
			if (temporary) {
				setWorkBook(null);
			}
		}
	}

	/** Pages of the executed sheet. */
	public Iterator generateReportPageIterator() {
		// Every call executes the sheet again; nothing from an earlier execution is reused.
		return new SheetIterator(execute());
	}

	protected void readContent(Element element, StyleTable styles) {
		super.readContent(element, styles);
		Element repeat = ReportXMLUtils.getChildElement(element, "RepeatAttr");
		// Without a RepeatAttr element the six bounds keep their current values.
		if (repeat != null) {
			startRepeatRow = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(repeat, "startRow"), -1);
			endRepeatRow = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(repeat, "endRow"), -1);
			startRepeatColumn = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(repeat, "startColumn"), -1);
			endRepeatColumn = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(repeat, "endColumn"), -1);
			startRepeatFooterRow = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(repeat, "startFooterRow"), -1);
			endRepeatFooterRow = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(repeat, "endFooterRow"), -1);
		}
	}

	protected void writeContent(PrintWriter w, StyleTable styles) {
		super.writeContent(w, styles);
		// The element is written only when some bound is set. Then all six are written, -1
		// included, so readContent restores them unchanged.
		if (startRepeatRow >= 0 || endRepeatRow >= 0 || startRepeatColumn >= 0 || endRepeatColumn >= 0
				|| startRepeatFooterRow >= 0 || endRepeatFooterRow >= 0) {
			w.println("<RepeatAttr startRow=\"" + startRepeatRow + "\" endRow=\"" + endRepeatRow + "\" startColumn=\""
					+ startRepeatColumn + "\" endColumn=\"" + endRepeatColumn + "\" startFooterRow=\""
					+ startRepeatFooterRow + "\" endFooterRow=\"" + endRepeatFooterRow + "\"/>");
		}
	}
}
