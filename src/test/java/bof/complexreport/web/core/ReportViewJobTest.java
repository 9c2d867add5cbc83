/*
 * Runs the report-view ops against one embedded server that is started once for the class.
 * openDemo gives each caller a fresh HTTP client, asks the service for a client id and opens
 * demo.cpt under it. page() then fetches further pages by that id through op=reportpage. Several
 * tests reach into FRCoreContext's session-id map directly, to fill it, read the executed report
 * or install a SessionIDInfor built by hand. They therefore rely on the server and the test
 * running in the same JVM.
 */
package bof.complexreport.web.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.WorkSheet;
import bof.complexreport.report.core.UploadedImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.TestPlatform;
import testsupport.WebTestServer;

/**
 * Jobs 5, 6, 10, 12, 13, 14 and 16 through ReportServlet: WEB-INF/reportlets/demo.cpt (title parameter,
 * 80 rows, two A4 pages) opened for a client id the service created in the HTTP session, then the
 * ops its page calls.
 */
public class ReportViewJobTest {
	private static WebTestServer server;

	@BeforeClass
	public static void start() {
		// All tests share this server; each gets its own client, so HTTP sessions stay apart.
		server = WebTestServer.start();
	}

	/** A client whose session holds a client id with demo.cpt open under it. */
	private static Object[] openDemo(String query) {
		// A new client means a new HTTP session, separate from every earlier openDemo call.
		WebTestServer.Client client = server.client();
		String id = client.call("openReport", "view-test").getAsString();
		// The query is appended as is, so callers pass it with a leading & or as an empty string.
		String page = client.get("/ReportServer?reportlet=demo.cpt&clientId=" + id + query).text();
		// The result is an array of the client, the client id and the first page's HTML, which
		// callers cast back.
		return new Object[] { client, id, page };
	}

	private static String page(WebTestServer.Client client, String id, int pn) {
		// pn counts from 0: pn=0 is the first page and pn=1 the second.
		return client.get("/ReportServer?op=reportpage&sessionID=" + id + "&pn=" + pn).text();
	}

	@Test
	public void requestOverTheSessionCapEvictsEveryOldestId() {
		Object[] demo = openDemo("");
		Map sessionIDMap = FRCoreContext.getFRCoreContext().getSessionIDMap();
		// Adds placeholder entries, each with i as its first argument, until the map holds 512
		// entries.
		for (int i = sessionIDMap.size(); i < 512; i++) {
			sessionIDMap.put("old" + i, new SessionIDInfor(i, "demo.cpt", new HashMap(), null));
		}
		// Any page request enforces the cap; afterwards the map is down to 500, and the demo's own
		// id is still in it.
		assertTrue(page((WebTestServer.Client) demo[0], (String) demo[1], 1).contains(">Item 53<"));
		assertEquals(500, sessionIDMap.size());
		assertTrue(sessionIDMap.containsKey(demo[1]));
	}

	@Test
	public void reportPagesGoOnlyToTheSessionThatOpenedTheClientId() {
		Object[] demo = openDemo("&title=Hello%20web");
		WebTestServer.Client client = (WebTestServer.Client) demo[0];
		String id = (String) demo[1];
		String first = (String) demo[2];
		// The texts are matched with their tag brackets, so >Item 1< does not also match Item 10
		// and >10< does not match 100.
		assertTrue(first, first.contains(">Hello web<") && first.contains(">Item 1<") && first.contains(">10<"));
		assertFalse(first.contains(">Item 53<"));
		// The page embeds the client id as its sessionID script variable, next to the next-page
		// toolbar function.
		assertTrue(first, first.contains("var sessionID = '" + id + "'") && first.contains("nextPageTBFunction"));

		String second = page(client, id, 1);
		// Page 2 starts at Item 53 and must not repeat Item 1.
		assertTrue(second, second.contains(">Item 53<") && second.contains(">800<"));
		assertFalse(second.contains(">Item 1<"));

		// another HTTP session, or no client id at all: ReportServlet answers nothing
		assertEquals("", page(server.client(), id, 1));
		WebTestServer.Client stranger = server.client();
		String own = stranger.get("/ReportServer?reportlet=demo.cpt").text();
		// The id is taken from the page's sessionID script variable by a regex over the whole
		// text.
		String sid = own.replaceAll("(?s).*var sessionID = '([0-9a-f]+)'.*", "$1");
		assertTrue(own.contains(">Item 1<") && FRCoreContext.getFRCoreContext().getSessionIDMap().containsKey(sid));
		assertEquals("", page(stranger, sid, 1));
		// op=test answers with the install message, with no report page needed.
		assertEquals("ReportServer installed successfully!", client.get("/ReportServer?op=test&clientId=" + id).text().trim());
	}

	@Test
	public void resourcesAreFilledTemplatesOrBytesAndDisabledImagesGrey() throws Exception {
		WebTestServer.Client anyone = server.client();
		// Resources are served to any client without a report session; HTML templates come back
		// with every ${...} placeholder filled, here sessionID left empty.
		String dialog = anyone.get("/ReportServer?op=resource&resource=/bof/complexreport/web/core/dialog/export.html").text();
		assertTrue(dialog, dialog.contains("action=\"/ReportServer?op=export&sessionID=\""));
		assertFalse(dialog, dialog.contains("${"));
		String script = anyone.get("/ReportServer?op=resource&resource=/ext/ext-all.js").text();
		assertTrue(script.contains("Toolbar.Button = Button"));

		String png = "/bof/complexreport/web/images/error.png";
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		InputStream in = BaseUtils.readResource(png);
		for (int b = in.read(); b >= 0; b = in.read()) {
			expected.write(b);
		}
		// Binary resources are sent byte for byte as they are on the classpath.
		assertArrayEquals(expected.toByteArray(), anyone.get("/ReportServer?op=resource&resource=" + png).bytes);
		// A path climbing out with /../ gets an empty answer.
		assertEquals("", anyone.get("/ReportServer?op=resource&resource=/../WEB-INF/web.xml").text());

		WebTestServer.Response grey = anyone.get("/ReportServer?op=resource&resource=" + png + "&disabled=true");
		// With disabled=true the image comes back as a GIF.
		assertTrue(grey.header("Content-Type").startsWith("image/gif"));
		int rgb = ImageIO.read(new ByteArrayInputStream(grey.bytes)).getRGB(3, 8); // red in error.png
		// The channels are taken as red = rgb>>16&0xff, green = rgb>>8&0xff and blue = rgb&0xff;
		// equal values mean the red pixel has turned grey.
		assertTrue(Integer.toHexString(rgb), (rgb >> 16 & 0xff) == (rgb & 0xff) && (rgb >> 8 & 0xff) == (rgb & 0xff));
	}

	@Test
	public void pageSetupAndParametersDialogsChangeTheNextPage() {
		Object[] demo = openDemo("");
		WebTestServer.Client client = (WebTestServer.Client) demo[0];
		String id = (String) demo[1];
		// 793x1122 px is the A4 page upright; orientation 1 swaps them to 1122x793.
		assertTrue(page(client, id, 0).contains("width:793px;height:1122px"));
		String dialog = client.get("/ReportServer?op=dialog_readPageSetupDialog&sessionID=" + id + "&reportSettings=view")
				.text();
		// Opened with reportSettings, the dialog preselects orientation 0 and offers the saving
		// checkbox.
		assertTrue(dialog, dialog.contains("value=\"0\" checked") && dialog.contains("name=\"saving\""));

		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("op", "dialog_submitPageSetupDialog");
		form.put("sessionID", id);
		form.put("orientation", "1");
		form.put("pagesize", "0");
		form.put("predefinedPaperSize", "A4");
		// saving=on together with the reportSettings key view stores the settings in
		// settings/view_demo.cpt.xml under the env home.
		form.put("saving", "on");
		form.put("reportSettings", "view");
		assertEquals("ok", client.post("/ReportServer", form).text());
		assertTrue(page(client, id, 0).contains("width:1122px;height:793px"));
		assertTrue(new File(TestPlatform.boot(), "settings/view_demo.cpt.xml").isFile());
		// the saved settings apply when the same key opens the template again
		String again = (String) openDemo("&reportSettings=view")[2];
		assertTrue(again.contains("width:1122px;height:793px"));

		// The parameters dialog reruns the report with title=Changed, and the next page request
		// shows it.
		assertEquals("ok", client.get("/ReportServer?op=dialog_submitParametersDialog&sessionID=" + id
				+ "&title=Changed").text());
		assertTrue(page(client, id, 0).contains(">Changed<"));
	}

	@Test
	public void uploadedImageGoesIntoTheCellAndIsServed() throws Exception {
		Object[] demo = openDemo("");
		WebTestServer.Client client = (WebTestServer.Client) demo[0];
		String id = (String) demo[1];
		// The upload dialog carries the target column into its form.
		assertTrue(client.get("/ReportServer?op=dialog_readUploadDialog&sessionID=" + id
				+ "&reportIndex=0&column=2&row=3").text().contains("name=\"column\" value=\"2\""));

		// A 4x3 image, so its size can be checked after the round trip.
		BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// The multipart body is built by hand with boundary XX: three text fields, then the file
		// part, then the closing --XX--.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[][] fields = { { "reportIndex", "0" }, { "column", "2" }, { "row", "3" } };
		for (String[] f : fields) {
			body.write(("--XX\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes());
		}
		body.write("--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.png\"\r\nContent-Type: image/png\r\n\r\n".getBytes());
		body.write(png.toByteArray());
		body.write("\r\n--XX--\r\n".getBytes());
		String url = client.post("/ReportServer?op=dialog_submitUploadDialog&sessionID=" + id,
				"multipart/form-data; boundary=XX", body.toByteArray()).text();
		// The answer is the URL that serves the uploaded image by its imageIndex.
		assertTrue(url, url.startsWith("/ReportServer?op=image&sessionID=" + id + "&imageIndex="));

		SessionIDInfor infor = (SessionIDInfor) FRCoreContext.getFRCoreContext().getSessionIDMap().get(id);
		// The uploaded image is found in the session's executed report, at column 2, row 3.
		CellElement cell = ((WorkBook) infor.getExecutedReport()).getReport(0).getCellElement(2, 3);
		assertTrue(cell.getValue() instanceof UploadedImage);
		BufferedImage served = ImageIO.read(new ByteArrayInputStream(client.get(url).bytes));
		assertEquals(4, served.getWidth());
		assertEquals(3, served.getHeight());
	}

	@Test
	public void verifyAnswersTheFailingVerifiersAndCloseEndsTheSession() {
		Object[] demo = openDemo("");
		WebTestServer.Client client = (WebTestServer.Client) demo[0];
		String id = (String) demo[1];
		Map<String, String> form = new HashMap<String, String>();
		form.put("op", "verify");
		form.put("sessionID", id);
		form.put("sheetIndex", "0");
		// Of the two verifiers, 1 > 2 fails and 2 > 1 passes (> written as &gt; inside the XML),
		// so only the first message must come back.
		form.put("xml", "<WorkSheet><ReportWriteAttr>"
				+ "<ValueVerifier><Attributes formula=\"1 &gt; 2\" message=\"one is not above two\"/></ValueVerifier>"
				+ "<ValueVerifier><Attributes formula=\"2 &gt; 1\" message=\"passes\"/></ValueVerifier>"
				+ "</ReportWriteAttr></WorkSheet>");
		String failed = client.post("/ReportServer", form).text();
		assertTrue(failed, failed.contains("message=\"one is not above two\""));
		assertFalse(failed, failed.contains("passes"));

		// closeSessionID removes the id from the map; a later page request then answers with an
		// ended message instead of being empty.
		client.get("/ReportServer?op=closeSessionID&sessionID=" + id);
		assertFalse(FRCoreContext.getFRCoreContext().getSessionIDMap().containsKey(id));
		assertTrue(page(client, id, 0).contains("The report session has ended"));
	}

	@Test
	public void appendRowRepeatsTheExpandedRowOfTheCell() {
		WebTestServer.Client client = server.client();
		String id = client.call("openReport", "append-test").getAsString();
		// Column 0 holds Name, a two-element list and Total; executing expands the list over rows
		// 1 and 2, which pushes Total to row 3.
		WorkSheet sheet = new WorkSheet();
		sheet.addCellElement(new CellElement(0, 0, "Name"));
		sheet.addCellElement(new CellElement(0, 1, Arrays.asList("a", "b")));
		sheet.addCellElement(new CellElement(0, 2, "Total"));
		WorkBook book = new WorkBook();
		book.addReport("Sheet1", sheet);
		// The session entry is built and put in the map by hand, so the test controls the executed
		// report directly.
		SessionIDInfor infor = new SessionIDInfor(System.currentTimeMillis(), "append", new HashMap(), book);
		infor.setExecutedReport(book.execute());
		FRCoreContext.getFRCoreContext().getSessionIDMap().put(id, infor);
		WorkBook executed = (WorkBook) infor.getExecutedReport();
		assertEquals("Total", executed.getReport(0).getCellValue(0, 3));

		// Row 2 is the second expanded row ("b"); appending repeats it, which moves Total to row 4
		// while row 3 stays filled, and an empty answer means success.
		String answer = client.get("/ReportServer?op=write_appendRow&sessionID=" + id + "&reportIndex=0&column=0&row=2")
				.text();
		assertEquals("", answer);
		assertEquals("Total", executed.getReport(0).getCellValue(0, 4));
		assertNotNull(executed.getReport(0).getCellElement(0, 3));
		// a cell outside any expansion cannot grow
		assertTrue(client.get("/ReportServer?op=write_appendRow&sessionID=" + id + "&reportIndex=0&column=0&row=0")
				.text().length() > 0);
	}
}
