package bof.complexreport.report.io;

import bof.complexreport.base.Painter;
import bof.complexreport.base.Style;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.Report;
import bof.complexreport.report.core.paint.PaintUtil;

import java.awt.Image;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.Format;
import java.util.List;

/**
 * Writes the cells of the executed report row by row as comma-separated values in the given
 * charset (default UTF-8); a merged cell's text is in its top-left position, sheets are separated
 * by an empty line. Values with a separator, quote or line break are quoted.
 */
public class CSVExporter extends AbstractExporter {
	private String charSet = "UTF-8";

	public CSVExporter(OutputStream outputStream) {
		super(outputStream);
	}

	public void setCharSet(String charSet) {
		this.charSet = charSet == null || charSet.length() == 0 ? "UTF-8" : charSet;
	}

	/** The field separator. */
	protected String getSeparator() {
		return ",";
	}

	/** One field as written. */
	protected String encodeField(String text) {
		if (text.indexOf(',') >= 0 || text.indexOf('"') >= 0 || text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0
				|| (text.length() > 0 && (text.charAt(0) == ' ' || text.charAt(text.length() - 1) == ' '))) {
			return "\"" + text.replace("\"", "\"\"") + "\"";
		}
		return text;
	}

	public void exportReport(Report report, String sessionId) throws Exception {
		Report executed = getExecutedReport(report, sessionId);
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), charSet));
		List<Report> sheets = getSheets(executed);
		for (int s = 0; s < sheets.size(); s++) {
			if (s > 0) {
				writer.print("\r\n");
			}
			writeSheet(writer, sheets.get(s));
		}
		writer.flush();
	}

	private void writeSheet(PrintWriter writer, Report sheet) {
		int count = sheet.getCellElementCount();
		int lastRow = -1;
		int lastColumn = -1;
		for (int i = 0; i < count; i++) {
			CellElement cell = sheet.getCellElement(i);
			lastRow = Math.max(lastRow, cell.getRow());
			lastColumn = Math.max(lastColumn, cell.getColumn());
		}
		if (lastRow < 0) {
			return;
		}
		String[][] grid = new String[lastRow + 1][lastColumn + 1];
		for (int i = 0; i < count; i++) {
			CellElement cell = sheet.getCellElement(i);
			grid[cell.getRow()][cell.getColumn()] = cellText(cell);
		}
		for (int r = 0; r <= lastRow; r++) {
			StringBuffer line = new StringBuffer();
			for (int c = 0; c <= lastColumn; c++) {
				if (c > 0) {
					line.append(getSeparator());
				}
				String text = grid[r][c];
				line.append(encodeField(text == null ? "" : text));
			}
			writer.print(line.toString());
			writer.print("\r\n");
		}
	}

	private static String cellText(CellElement cell) {
		Object value = cell.getValue();
		if (value == null || value instanceof Image || value instanceof Painter || value instanceof byte[]) {
			return "";
		}
		Style style = cell._getStyleWithoutClone();
		Format format = style == null ? null : style.getFormat();
		String text = PaintUtil.valueToText(value, format);
		return text == null ? "" : text;
	}
}
