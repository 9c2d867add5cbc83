package bof.complexreport.web.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.WebTestServer;

/**
 * The JSP tag example pages: report-tags.jsp (PAGE body) and the requests of its page, and
 * report-tags-edit.jsp (EDIT body), whose script loads the workbook XML through op=edit_getxml.
 */
public class TagPageJobTest {
	/**
	 * One server is shared by both tests. Each test takes its own client and so its own HTTP
	 * session.
	 */
	private static WebTestServer server;

	@BeforeClass
	public static void start() {
		server = WebTestServer.start();
	}

	/**
	 * Returns group 1 of the first match, and fails with the whole text when there is none.
	 */
	private static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(regex + " in " + text, m.find());
		return m.group(1);
	}

	@Test
	public void pageFollowUpRequestsPassForTheTagSession() throws Exception {
		WebTestServer.Client client = server.client();
		String page = client.get("/report-tags.jsp").text();
		assertTrue(page.contains(">Item 1<"));
		String image = find("src=\"(/ReportServer\\?op=image[^\"]*)\"", page);
		// The tag session's hex id is taken from the page's Excel link and reused for the PDF
		// below.
		String sid = find("op=export&sessionID=([0-9a-f]+)&format=excel", page);

		// The op=image URL from the page must serve a decodable image 72 pixels wide.
		assertEquals(72, ImageIO.read(new ByteArrayInputStream(client.get(image).bytes)).getWidth());
		WebTestServer.Response pdf = client.get("/ReportServer?op=export&sessionID=" + sid + "&format=pdf&fr_embedded=true");
		// A PDF starts with the bytes "%PDF-".
		assertTrue(new String(pdf.bytes, 0, 5, "ISO-8859-1").equals("%PDF-"));
		// the Excel holds the executed report: the title parameter's value, not the template's formula
		byte[] xls = client.get("/ReportServer?op=export&sessionID=" + sid + "&format=excel").bytes;
		assertEquals("Shown by the report tags", new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0)
				.getRow(0).getCell((short) 0).getRichStringCellValue().getString());
		// another HTTP session does not hold the tag's id: the servlet's rule drops the request
		assertEquals(0, server.client().get("/ReportServer?op=export&sessionID=" + sid + "&format=excel").bytes.length);
	}

	@Test
	public void editBodyLoadsTheWorkbookXMLOfTheTagSession() {
		WebTestServer.Client client = server.client();
		String page = client.get("/report-tags-edit.jsp").text();
		assertTrue(page.contains("<div id=\"jWorkBook\"></div>") && page.contains("cell/core.js"));
		// The edit page's script carries the same kind of session id in its op=edit_getxml URL.
		String sid = find("op=edit_getxml&sessionID=([0-9a-f]+)&", page);

		String xml = client.get("/ReportServer?op=edit_getxml&sessionID=" + sid + "&reportlet=demo.cpt").text();
		// The message is the whole XML, so a failure shows what came back.
		assertTrue(xml, xml.contains("<ColumnWidth defaultValue=\"72.0\">160.0,100.0</ColumnWidth>"));
		assertTrue(xml.contains("<C c=\"0\" r=\"0\" cs=\"2\"") && xml.contains("<O t=\"S\">Item 80</O>"));
		assertTrue(client.get("/ReportServer?op=resource&resource=/bof/complexreport/web/cell/core.js").text()
				.contains("function openReport(url)"));
	}
}
