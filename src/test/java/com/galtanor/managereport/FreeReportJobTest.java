/*
 * Starts the web test server once, loads a sales database and the platform's query definitions
 * from classpath scripts, and creates two free reports from templates. The tests then drive the
 * reports through remote calls and ReportServer URLs. Each test opens a report to get a session
 * id, sets REGION and refreshes when it needs the WEST rows, and reads the filled grid as HTML
 * through grid. DB_CLOSE_DELAY=-1 and the static connection keep the in-memory sales data alive,
 * so tests can check written rows directly. The reports are shared, so rules saved on salesId in
 * one test stay for later ones.
 */
package com.galtanor.managereport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bof.connectionpool.ConnectionPool;

import com.google.gson.JsonArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;


import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.WebTestServer;

/**
 * Jobs 4, 11, 31 and the free-report rules: free reports over a query of the platform (t_query with a
 * ^P_REGION^ macro over the data source ds_sales), created and opened through the service, filled
 * through the report server.
 */
public class FreeReportJobTest {

	private static final String SALES_DB = "jdbc:h2:mem:free_sales;MODE=MySQL;DB_CLOSE_DELAY=-1";
	/**
	 * Full name under which the REGION output parameter of query Q_SALES is set through
	 * setComplexReportParamValue.
	 */
	private static final String REGION = "OutputParameter.Q_SALES.REGION";

	private static Connection sales;
	private static WebTestServer.Client client;
	private static String salesId;

	@BeforeClass
	public static void createReports() throws Exception {
		WebTestServer server = WebTestServer.start();
		sales = DriverManager.getConnection(SALES_DB, "sa", "");
		// Loads the SALES data the report's query reads; the write tests later change the same
		// table.
		sales.createStatement().execute("RUNSCRIPT FROM 'classpath:/freereport/sales.sql'");
		Connection res = ConnectionPool.getInstance().getConnection("res");
		// Run on the repository source "res" so the query and data source that the templates name
		// exist there.
		res.createStatement().execute("RUNSCRIPT FROM 'classpath:/freereport/platform.sql'");
		res.close();
		client = server.client();
		// salesId is reopened by several tests; summary_report is opened by name only in the
		// formula test.
		salesId = create("sales_report", resource("sales.xml"));
		create("summary_report", resource("summary.xml"));
	}

	@Test
	public void openedReportShowsQueryRowsAndRefreshesWithNewParameterValue() {
		String id = client.call("openReport", salesId).getAsString();
		WebTestServer.Response page = client.get("/ReportServer?op=simplewrite&clientId=" + id);
		assertTrue(page.text(), page.text().contains("<title>sales_report</title>"));
		// the fill page's toolbar without labels is its own: a report page still shows them
		String other = client.call("openReport", "labels").getAsString();
		// A reportlet page opened the same way still carries toolbar labels (text:'...'), unlike
		// the fill page checked above.
		assertTrue(client.get("/ReportServer?reportlet=demo.cpt&clientId=" + other).text().contains("text:'"));
		String grid = grid(id, "");
		// With the default region EAST the grid holds Apples and Pears; Plums only appears for
		// WEST.
		assertTrue(grid, grid.contains(">Apples<") && grid.contains(">Pears<") && !grid.contains("Plums"));
		// The total cell keeps its formula over the two expanded rows and shows their computed
		// sum.
		assertTrue(grid, grid.contains("fm=\"SUM(C2:C3)\" cv=\"200.5\""));
		assertEquals("EAST", client.call("getComplexReportParams", id).getAsJsonArray().get(0)
				.getAsJsonObject().get("value").getAsString());

		// Passes both the value and its display text; the refresh re-runs the query so the next
		// grid read shows the WEST rows.
		client.call("setComplexReportParamValue", id, REGION, "WEST", "West");
		client.call("refreshComplexReport", id);
		grid = grid(id, "&chgpage=true");
		assertTrue(grid, grid.contains(">Plums<") && grid.contains(">Dates<") && !grid.contains("Apples"));
	}

	@Test
	public void ruleFlagsTheCellOutsideItsToleranceOnly() {
		String id = openWest(salesId);
		// limit and tolerant share a condition, but only tolerant allows an error of 150; total
		// holds for the data.
		client.call("saveFRules", salesId, Arrays.asList(rule("limit", "C2<200", 0), rule("total", "C3=SUM(C2)", 0),
				rule("tolerant", "C2<200", 150)));
		JsonArray failed = client.call("verifyFreeReport", id).getAsJsonArray();
		// With WEST, C2 is 300, so limit misses by 200 - 300 = -100 and fails; tolerant passes
		// because 150 covers that gap.
		assertEquals(failed.toString(), 1, failed.size());
		assertEquals("limit", failed.get(0).getAsJsonArray().get(0).getAsJsonObject().get("name").getAsString());
		assertEquals("[\"-100.00\",true,true]", failed.get(0).getAsJsonArray().get(1).toString());

		// Saving replaces the report's whole rule list, so only the new limit remains, and 300 <
		// 400 passes.
		client.call("saveFRules", salesId, Collections.singletonList(rule("limit", "C2<400", 0)));
		assertEquals(1, client.call("getFRulesByReportId", salesId).getAsJsonArray().size());
		assertEquals(0, client.call("verifyFreeReport", id).getAsJsonArray().size());
	}

	@Test
	public void editedCellUpdatesItsRowAndAnAppendedRowIsInserted() throws Exception {
		String id = openWest(salesId);
		// Appends an empty row after row 1 in column 2 of the first sheet, so the form below can
		// fill row 4.
		client.get("/ReportServer?op=simplewrite_appendrow&sessionID=" + id + "&reportIndex=0&column=2&row=1");
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("op", "dialog_writeContent");
		form.put("sessionID", id);
		// Cell (2,2) changes the existing row of ID 4 to 60, and row 4 fills the appended row with
		// ID 6 and amount 7.5; ID 3 is not sent and must keep 300.
		form.put("reportXML", "<WorkBook><Report class=\"bof.complexreport.report.WorkSheet\" name=\"Sheet1\"><CellElementList>"
				+ "<C c=\"2\" r=\"2\"><O t=\"D\">60.0</O></C>"
				+ "<C c=\"0\" r=\"4\"><O t=\"I\">6</O></C><C c=\"2\" r=\"4\"><O t=\"D\">7.5</O></C>"
				+ "</CellElementList></Report></WorkBook>");
		assertEquals(200, client.post("/ReportServer", form).status);
		// Read straight from the sales database to see what the write stored.
		ResultSet rs = sales.createStatement().executeQuery("select ID, AMOUNT from SALES where ID in (3, 4, 6) order by ID");
		StringBuilder rows = new StringBuilder();
		while (rs.next()) {
			rows.append(rs.getInt(1)).append('=').append(rs.getDouble(2)).append(' ');
		}
		assertEquals("3=300.0 4=60.0 6=7.5 ", rows.toString());
	}

	@Test
	public void savingAgainWhereEveryWrittenColumnIsAKeyAddsNoRow() throws Exception {
		// A fresh table without a key constraint, so only the report's key flags can keep a second
		// save from inserting again.
		sales.createStatement().execute("create table SALES_SEEN (ID int, AMOUNT double)");
		// Same template pointed at SALES_SEEN, with every column marked as a key.
		String seen = create("sales_seen", resource("sales.xml").replace("null.SALES", "null.SALES_SEEN")
				.replace("key=\"false\"", "key=\"true\""));
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("op", "dialog_writeContent");
		form.put("sessionID", openWest(seen));
		// The same form is posted twice; when every written column is a key, the second save finds
		// each row and inserts none.
		client.post("/ReportServer", form);
		client.post("/ReportServer", form);
		ResultSet rs = sales.createStatement().executeQuery("select count(*), count(distinct ID) from SALES_SEEN");
		rs.next();
		// count equals count distinct only if no ID was inserted twice; at least three rows show
		// that the first save did write.
		assertEquals(rs.getInt(2), rs.getInt(1));
		assertTrue(rs.getInt(1) >= 3);
	}

	@Test
	public void cellFormulasReadAnotherReportsCellsAndTheDataSource() {
		// openComplexReportByName answers with an object whose clientId is used like the id from
		// openReport.
		String id = client.call("openComplexReportByName", "summary_report").getAsJsonObject().get("clientId").getAsString();
		String grid = grid(id, "");
		assertTrue(grid, grid.contains("cv=\"300\"")); // POSITION(C2) of sales_report with REGION=WEST
		assertTrue(grid, grid.contains("cv=\"200.5\"")); // all expanded C2 of sales_report with REGION=EAST
		assertTrue(grid, grid.contains("cv=\"Apples\"")); // CUSTOMFUNC(sql, data source)
	}

	@Test
	public void tabItemValueIsSavedAndShownInItsCell() {
		String id = client.call("openReport", salesId).getAsString();
		client.get("/ReportServer?op=simplewrite&clientId=" + id);
		// The template's REMARK tab item, with no value saved yet.
		assertEquals("[{\"key\":\"REMARK\",\"alias\":\"Remark\",\"value\":null}]",
				client.call("getComplexReportTabItems", id).toString());
		assertTrue(client.call("saveComplexTabItemValue", id, "REMARK", "checked").getAsBoolean());
		// An unknown session makes the save return false instead of throwing.
		assertFalse(client.call("saveComplexTabItemValue", "no-such-session", "REMARK", "x").getAsBoolean());
		String grid = grid(id, "");
		assertTrue(grid, grid.contains("tabkey=\"REMARK\"") && grid.contains("cv=\"checked\""));
	}

	private static String resource(String template) throws Exception {
		// Reads the whole template one byte at a time and decodes it as UTF-8 only at the end, so
		// multi-byte characters are never split.
		InputStream in = FreeReportJobTest.class.getResourceAsStream("/freereport/" + template);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		return out.toString("UTF-8");
	}

	private static String create(String name, String content) throws Exception {
		Map<String, String> report = new HashMap<String, String>();
		report.put("name", name);
		report.put("content", Base64.getEncoder().encodeToString(content.getBytes("UTF-8")));
		// The null second argument is the folder, left unset; the returned id is what openReport
		// takes.
		return client.call("createFreeReport", report, null).getAsJsonObject().get("id").getAsString();
	}

	/** A sales report (by id) opened in the page, parameter REGION = WEST, executed. */
	private static String openWest(String reportId) {
		String id = client.call("openReport", reportId).getAsString();
		client.get("/ReportServer?op=simplewrite&clientId=" + id);
		client.call("setComplexReportParamValue", id, REGION, "WEST", "WEST");
		client.call("refreshComplexReport", id);
		return id;
	}

	private static String grid(String id, String more) {
		// more appends further query parameters, such as &chgpage=true after a refresh.
		return client.get("/ReportServer?op=simplewrite__readcontent&reportIndex=0&sessionID=" + id + more).text();
	}

	/**
	 * Keys match the rule's JSON fields; allowError is the tolerance, 0 for none.
	 */
	private static Map<String, Object> rule(String name, String content, double allowError) {
		Map<String, Object> rule = new HashMap<String, Object>();
		rule.put("id", "rule-" + name);
		rule.put("name", name);
		rule.put("content", content);
		rule.put("allowError", allowError);
		return rule;
	}
}
