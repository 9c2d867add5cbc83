package bof.complexreport.report.core;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.ServletContext;

import bof.complexreport.base.FRContext;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.FloatElement;
import bof.complexreport.report.Report;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.cellElement.Formula;
import bof.complexreport.report.core.paint.CellPaintElement;
import bof.complexreport.report.core.paint.FloatPaintElement;
import bof.complexreport.report.script.Primitive;
import bof.complexreport.report.io.TemplateImporter;
import bof.complexreport.util.Consts;
import bof.complexreport.web.Reportlet;

/**
 * Layout helpers for pagination and export: column widths / row heights of a report as
 * {@link DynamicValueList}s, float element end cells, paint elements, recalculation after edits and
 * loading a report from a reportlet path.
 */
public class ReportHelper {

	private ReportHelper() {
	}

	/**
	 * The float elements of the report with their end cells (computed from the report's widths and heights).
	 * A float reaching past the last cell extends the report's used range (an empty cell at its end), so the
	 * pages cover it.
	 */
	public static List calculateLastColRowAndFlowElementExecuteHelper(Report report) {
		List<FloatElementExecuteHelper> list = new ArrayList<FloatElementExecuteHelper>();
		if (report == null) {
			return list;
		}
		int n = report.getFloatElementCount();
		if (n == 0) {
			return list;
		}
		DynamicValueList widths = getColumnWidthList(report);
		DynamicValueList heights = getRowHeightList(report);
		for (int i = 0; i < n; i++) {
			FloatElement fe = report.getFloatElement(i);
			if (fe != null) {
				FloatElementExecuteHelper helper = new FloatElementExecuteHelper(fe, widths, heights);
				list.add(helper);
				int lastColumn = report.getLastColumn();
				int lastRow = report.getLastRow();
				if (helper.getEndColumn() - 1 > lastColumn || helper.getEndRow() - 1 > lastRow) {
					report.addCellElement(new CellElement(Math.max(lastColumn, helper.getEndColumn() - 1), Math.max(
							lastRow, helper.getEndRow() - 1)), false);
				}
			}
		}
		return list;
	}

	/**
	 * Column widths (px) of the report: every column up to the last used one (cells, floats, set
	 * widths); the default width beyond.
	 */
	public static DynamicValueList getColumnWidthList(Report report) {
		DynamicValueList list = new DynamicValueList(report.getDefaultColumnWidth());
		int last = Math.max(report.getLastColumn(), report.getColumnWidthCount() - 1);
		for (int i = 0; i < report.getFloatElementCount(); i++) {
			FloatElement fe = report.getFloatElement(i);
			if (fe != null) {
				last = Math.max(last, fe.getColumn());
			}
		}
		for (int i = 0; i <= last; i++) {
			list.set(i, report.getColumnWidth(i));
		}
		return list;
	}

	/**
	 * Row heights (px) of the report: every row up to the last used one; the default height beyond.
	 */
	public static DynamicValueList getRowHeightList(Report report) {
		DynamicValueList list = new DynamicValueList(report.getDefaultRowHeight());
		int last = Math.max(report.getLastRow(), report.getRowHeightCount() - 1);
		for (int i = 0; i < report.getFloatElementCount(); i++) {
			FloatElement fe = report.getFloatElement(i);
			if (fe != null) {
				last = Math.max(last, fe.getRow());
			}
		}
		for (int i = 0; i <= last; i++) {
			list.set(i, report.getRowHeight(i));
		}
		return list;
	}

	public static CellPaintElement generateCellPaintElement(CellElement cellElement, Rectangle2D paintRectangle,
			Rectangle2D clipRectangle, Object value) {
		return new CellPaintElement(cellElement, paintRectangle, clipRectangle, value);
	}

	public static FloatPaintElement generateFloatPaintElement(FloatElement floatElement, Rectangle2D paintRectangle,
			Rectangle2D clipRectangle) {
		return new FloatPaintElement(floatElement, paintRectangle, clipRectangle);
	}

	/**
	 * True for null, "", Primitive.NULL and a Formula whose result is one of them.
	 */
	public static boolean isNull(Object value) {
		if (value instanceof Formula) {
			value = ((Formula) value).getResult();
		}
		return value == null || value == Primitive.NULL || (value instanceof String && ((String) value).length() == 0);
	}

	/**
	 * Re-evaluates the formulas of every sheet after cell values were edited.
	 */
	public static void recalculateAfterModify(WorkBook workBook) {
		if (workBook != null) {
			workBook.recalculate();
		}
	}

	/**
	 * Loads a report from a reportlet path: a template (.cpt and other files) from /WEB-INF/reportlets
	 * of the web application, else &lt;env home&gt;/reportlets, else the path as a file; a class name
	 * (.class) is instantiated as a {@link Reportlet} and asked for its report. Null when it cannot be loaded.
	 */
	public static Report generateReportFromReportletPath(String reportletPath) {
		if (reportletPath == null || reportletPath.trim().length() == 0) {
			return null;
		}
		String path = reportletPath.trim().replace('\\', '/');
		try {
			if (path.toLowerCase().endsWith(".class")) {
				String className = path.substring(0, path.length() - ".class".length());
				if (className.startsWith("/")) {
					className = className.substring(1);
				}
				className = className.replace('/', '.');
				Object o = Class.forName(className, true, Thread.currentThread().getContextClassLoader())
						.newInstance();
				if (o instanceof Reportlet) {
					return ((Reportlet) o).createReport(null);
				}
				return null;
			}
			if (path.contains("..")) {
				return null;
			}
			String rel = path.startsWith("/") ? path : "/" + path;
			InputStream in = null;
			try {
				ServletContext sc = FRContext.getFRContext().getServletContext();
				if (sc != null) {
					in = sc.getResourceAsStream("/WEB-INF/reportlets" + rel);
				}
			} catch (RuntimeException e) {
				in = null;
			}
			if (in == null) {
				File f = new File(Consts.getEnvHome(), "reportlets" + rel);
				if (!f.isFile()) {
					f = new File(reportletPath);
				}
				if (f.isFile()) {
					in = new FileInputStream(f);
				}
			}
			if (in == null) {
				return null;
			}
			try {
				return new TemplateImporter(in).generateReport();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			FRContext.getFRContext().getLogger().log(Level.WARNING, "Cannot load reportlet " + reportletPath + ": "
					+ e.getMessage(), e);
			return null;
		}
	}
}
