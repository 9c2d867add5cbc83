/*
 * Prints page 2 of export-demo through the printer alias office, which the server configuration
 * maps to the CUPS queue PDF. ExportJobTest.open writes that configuration and opens the session.
 * The test then polls ~/PDF for a new PDF file and checks its text. It is skipped when the queue
 * is not installed, and an unknown printer name must answer false.
 */
package bof.complexreport.web.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bof.complexreport.base.core.GraphHelper;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Assume;
import org.junit.Test;

import testsupport.WebTestServer;

/**
 * A page printed on the server through a printer alias of the server configuration reaches
 * the CUPS queue "PDF" (cups-pdf, set up by .ci/run), which writes it as a PDF file into ~/PDF; an
 * unknown printer answers false.
 */
public class PrintJobTest {

	@Test
	public void serverPrintOfOnePageThroughAliasYieldsAFile() throws Exception {
		// Assume marks the test as skipped, not failed, on machines without the queue.
		Assume.assumeTrue("CUPS queue PDF (set up by .ci/run)", GraphHelper.getSystemPrinterNameList().contains("PDF"));
		WebTestServer.Client client = ExportJobTest.open("<ReportWebAttr><Printers><Printer>office</Printer></Printers></ReportWebAttr>"
				+ "<PrinterAlias><Printer alias=\"office\" orgName=\"PDF\"/></PrinterAlias>");
		String id = ExportJobTest.id;
		String dialog = client.get("/ReportServer?op=dialog_readPrintServerDialog&sessionID=" + id).text();
		// The alias is the only listed printer and comes preselected.
		assertTrue(dialog, dialog.contains("<option value='office' selected >office</option>"));

		File out = new File(System.getProperty("user.home"), "PDF");
		// Files already present are remembered, so only a file produced by this print is accepted.
		Set<String> before = names(out);
		// range=specify with specify=2 prints page 2 alone.
		String answer = client.get("/ReportServer?op=dialog_submitPrintServerDialog&range=specify&specify=2&serverPrinter=office&sessionID=" + id).text();
		assertEquals("true", answer.trim());
		File printed = null;
		// Polls every 500 ms for up to 120 rounds, about a minute, for a new non-empty .pdf file.
		for (int i = 0; i < 120 && printed == null; i++) {
			Thread.sleep(500);
			for (String name : names(out)) {
				if (!before.contains(name) && name.endsWith(".pdf") && new File(out, name).length() > 0) {
					printed = new File(out, name);
				}
			}
		}
		assertTrue("no file from cups-pdf in " + out, printed != null);
		// The extra pause gives cups-pdf time to finish writing the file before it is parsed.
		Thread.sleep(500);
		PdfReader reader = new PdfReader(printed.getPath());
		assertEquals(1, reader.getNumberOfPages());
		String text = new PdfTextExtractor(reader).getTextFromPage(1);
		// The single page must contain 2400 and must not contain 1800.
		assertTrue(text, text.contains("2400") && !text.contains("1800"));

		String unknown = client.get("/ReportServer?op=print_server&range=all&serverPrinter=nosuch&sessionID=" + id).text();
		assertEquals("false", unknown.trim());
	}

	private static Set<String> names(File dir) {
		String[] list = dir.list();
		// A missing directory counts as empty, so the first listing works before the folder
		// exists.
		return list == null ? new HashSet<String>() : new HashSet<String>(Arrays.asList(list));
	}
}
