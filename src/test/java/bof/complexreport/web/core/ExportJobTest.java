/*
 * Starts the embedded web server, opens the export-demo template for a client, and checks that
 * each export path returns a file holding both pages. open() is shared: MailJobTest and
 * PrintJobTest call it with their own server configuration, and every call overwrites the static
 * client and id that export(), pdfText() and the tests read. Whichever open() ran last therefore
 * owns the session used by the exports. Excel output is parsed with POI, PDF with iText's reader
 * and text extractor, and CSV, text and SVG by decoding the bytes.
 */
package bof.complexreport.web.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bof.complexreport.base.FRContext;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.TestPlatform;
import testsupport.WebTestServer;

/**
 * A two-page template opened in the browser is exported as Excel, PDF, CSV, text and SVG
 * (op=export, the reportlet path's format parameter, ManageReportExportServlet), each file holding
 * the cell texts of both pages.
 */
public class ExportJobTest {
	/**
	 * Static so that MailJobTest and PrintJobTest read the same client and id after calling
	 * open().
	 */
	static WebTestServer.Client client;
	static String id;

	@BeforeClass
	public static void openReport() throws Exception {
		// The default tests write no server parameter file.
		open(null);
	}

	/**
	 * Writes &lt;env&gt;/ReportServerParameter.xml with that content (when given) for the server to
	 * read anew, then opens the sample template in a new client's session under {@link #id}.
	 */
	static WebTestServer.Client open(String serverParameterContent) throws Exception {
		WebTestServer server = WebTestServer.start();
		if (serverParameterContent != null) {
			Files.write(new File(TestPlatform.boot(), "ReportServerParameter.xml").toPath(),
					("<ReportServerParameter>" + serverParameterContent + "</ReportServerParameter>").getBytes("UTF-8"));
			FRContext.getFRContext().setServerConfigManager(null);
		}
		client = server.client();
		// openReport returns a client id, which the reportlet request below binds to this session.
		id = client.call("openReport", "export-test").getAsString();
		String page = client.get("/ReportServer?reportlet=export-demo.cpt&clientId=" + id).text();
		// Finding Region 1 on the page shows the template has run before any export is requested.
		assertTrue(page, page.contains("Region 1"));
		return client;
	}

	/** The export of the session's report in that format. */
	static byte[] export(String format) {
		// The format parameter picks the exporter; every format asked for here must answer HTTP
		// 200.
		WebTestServer.Response r = client.get("/ReportServer?op=export&sessionID=" + id + "&format=" + format);
		assertEquals(200, r.status);
		return r.bytes;
	}

	static String pdfText(byte[] pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf);
		// Every PDF checked must have exactly two pages; their texts are joined with a \n--\n
		// marker that callers split on.
		assertEquals(2, reader.getNumberOfPages());
		PdfTextExtractor extractor = new PdfTextExtractor(reader);
		return extractor.getTextFromPage(1) + "\n--\n" + extractor.getTextFromPage(2);
	}

	@Test
	public void everyFormatHoldsTheCellsOfBothPages() throws Exception {
		HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(export("excel"))).getSheetAt(0);
		assertEquals("销售报表 Sales", sheet.getRow(0).getCell((short) 0).getRichStringCellValue().getString());
		// Region 1 sits in row 2 (see the servlet test), so Region 24 lands in row 2 + 23 = 25,
		// with amount 2400.
		assertEquals("区域 Region 24", sheet.getRow(25).getCell((short) 0).getRichStringCellValue().getString());
		assertEquals(2400, sheet.getRow(25).getCell((short) 1).getNumericCellValue(), 0);

		String pdf = pdfText(export("pdf"));
		String[] pages = pdf.split("\n--\n");
		assertTrue(pdf, pages[0].contains("销售报表 Sales") && pages[0].contains("Region 1"));
		// Matching "Region 1\n" with the line break keeps Region 10 to 19 from counting as a
		// repeat of Region 1 on page 2.
		assertTrue(pdf, pages[1].contains("区域 Region 24") && pages[1].contains("2400") && !pages[1].contains("Region 1\n"));

		// CSV and text are written in the server's charset, so they are decoded with it; SVG is
		// read as UTF-8.
		String charset = FRContext.getFRContext().getServerConfigManager().getBasicManager().getServerCharset();
		String csv = new String(export("csv"), charset);
		// The title row has an empty second cell, which gives the trailing comma before the line
		// break.
		assertTrue(csv, csv.startsWith("销售报表 Sales,\r\n区域 Region,金额 Amount\r\n") && csv.contains("区域 Region 24,2400\r\n"));
		String text = new String(export("text"), charset);
		assertTrue(text, text.contains("区域 Region\t金额 Amount\r\n") && text.contains("区域 Region 24\t2400\r\n"));

		String svg = new String(export("svg"), "UTF-8");
		assertTrue(svg, svg.contains("<svg") && svg.contains(">销售报表 Sales</text") && svg.contains(">区域 Region 24</text"));
	}

	@Test
	public void reportletPathExportsWithTheRequestParameters() throws Exception {
		// Adding format to the reportlet URL exports directly, and the title parameter becomes the
		// first text of the PDF.
		WebTestServer.Response r = client.get("/ReportServer?reportlet=export-demo.cpt&format=pdf&title=Q3&clientId=" + id);
		assertTrue(r.header("Content-Type").startsWith("application/pdf"));
		assertTrue(pdfText(r.bytes).startsWith("Q3"));
		// An unrecognised format answers with an error message instead of a file.
		String error = client.get("/ReportServer?op=export&sessionID=" + id + "&format=doc").text();
		assertTrue(error, error.contains("Cannot recognize the specifed export format:doc"));
	}

	@Test
	public void manageReportExportServletSendsExcelAndPdf() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionId", id);
		// With only sessionId the servlet sends Excel named .xls; adding format=pdf switches it to
		// PDF.
		WebTestServer.Response xls = client.post("/ManageReportExport", params);
		assertTrue(xls.header("Content-Disposition"), xls.header("Content-Disposition").endsWith(".xls"));
		HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(xls.bytes)).getSheetAt(0);
		// Row 0 holds the title and row 1 the header, so Region 1 is in row 2.
		assertEquals("区域 Region 1", sheet.getRow(2).getCell((short) 0).getRichStringCellValue().getString());
		params.put("format", "pdf");
		assertTrue(pdfText(client.post("/ManageReportExport", params).bytes).contains("区域 Region 24"));
	}
}
