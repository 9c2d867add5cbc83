package com.galtanor.managereport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;

import org.junit.Test;

import testsupport.TestPlatform;
import testsupport.WebTestServer;

/** Job: the platform boots the module, its client calls the service, the report server accepts the session's client id. */
public class StartupJobTest {

	@Test
	public void remoteCallOpensReportThatReportServerAccepts() {
		TestPlatform.metricLibrary();
		WebTestServer.Client client = WebTestServer.start().client();
		String clientId = client.call("createMetricReport").getAsJsonObject().get("clientId").getAsString();
		JsonElement params = client.call("getParams", clientId);
		// Even a new, empty report must answer an array.
		assertTrue(params.toString(), params.isJsonArray());

		WebTestServer.Response ok = client.get("/ReportServer?op=test&clientId=" + clientId);
		assertEquals(200, ok.status);
		assertTrue(ok.text(), ok.text().contains("ReportServer installed successfully!"));
		// another HTTP session does not hold that client id: the request is dropped
		WebTestServer.Response other = WebTestServer.start().client().get("/ReportServer?op=test&clientId=" + clientId);
		assertTrue(other.text(), !other.text().contains("installed successfully"));
	}
}
