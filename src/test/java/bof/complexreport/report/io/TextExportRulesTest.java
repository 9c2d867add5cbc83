package bof.complexreport.report.io;

import static org.junit.Assert.assertEquals;

import bof.complexreport.report.Report;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.junit.Test;

import testsupport.TestPlatform;

/**
 * CSV and text export rules: a value with the separator, a quote or a line break is quoted (CSV) or
 * flattened (text), empty cells keep their column, the output uses the charset asked for.
 */
public class TextExportRulesTest {

	/**
	 * Reading the columns: A1 has a comma, B1 is empty, C1 has quotes, A2 has a line break, a tab
	 * and non-ASCII text, and B2 is a number.
	 */
	@Test
	public void separatorsQuotesAndLineBreaksInValues() throws Exception {
		TestPlatform.boot();
		Report sheet = new TemplateImporter(new StringReader("<WorkSheet><CellElementList>"
				+ "<C c=\"0\" r=\"0\"><O t=\"S\">a,b</O></C><C c=\"2\" r=\"0\"><O t=\"S\">say \"hi\"</O></C>"
				+ "<C c=\"0\" r=\"1\"><O t=\"S\">two\nlines\tand 中文</O></C><C c=\"1\" r=\"1\"><O t=\"D\">1.5</O></C>"
				+ "</CellElementList></WorkSheet>")).generateReport();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CSVExporter csv = new CSVExporter(out);
		// GBK is set so that the Chinese text shows whether the charset asked for is honoured.
		csv.setCharSet("GBK");
		csv.exportReport(sheet, null);
		// The comma value is quoted and inner quotes are doubled. Empty B1 and C2 stay as empty
		// fields. The line break and tab stay inside quotes, and every row ends with CRLF.
		assertEquals("\"a,b\",,\"say \"\"hi\"\"\"\r\n\"two\nlines\tand 中文\",1.5,\r\n", out.toString("GBK"));

		out.reset();
		new TextExporter(out).exportReport(sheet, null);
		// Cells are tab-separated, and a line break or tab inside a value becomes a space. With no
		// charset set, the output is read back as UTF-8.
		assertEquals("a,b\t\tsay \"hi\"\r\ntwo lines and 中文\t1.5\t\r\n", out.toString("UTF-8"));
	}
}
