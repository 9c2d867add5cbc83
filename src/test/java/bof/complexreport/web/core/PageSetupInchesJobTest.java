package bof.complexreport.web.core;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.WebTestServer;

/**
 * The page setup dialog of demo.cpt outside the China locale, where it shows and takes the margins
 * in inches. The locale is read once per JVM (each test class runs in its own).
 */
public class PageSetupInchesJobTest {
	private static WebTestServer server;

	@BeforeClass
	public static void start() {
		System.setProperty("report.locale", "en_US");
		server = WebTestServer.start();
	}

	@Test
	public void marginsSubmittedUnchangedKeepTheirSize() {
		WebTestServer.Client client = server.client();
		String id = client.call("openReport", "inches-test").getAsString();
		client.get("/ReportServer?reportlet=demo.cpt&clientId=" + id);
		String dialog = client.get("/ReportServer?op=dialog_readPageSetupDialog&sessionID=" + id).text();

		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("op", "dialog_submitPageSetupDialog");
		form.put("sessionID", id);
		for (String name : new String[] { "topmargin", "leftmargin", "bottommargin", "rightmargin" }) {
			form.put(name, dialog.replaceAll("(?s).*name=\"" + name + "\" size=\"5\" value=\"([^\"]*)\".*", "$1"));
		}
		assertEquals("ok", client.post("/ReportServer", form).text());
		assertEquals(dialog, client.get("/ReportServer?op=dialog_readPageSetupDialog&sessionID=" + id).text());
	}
}
