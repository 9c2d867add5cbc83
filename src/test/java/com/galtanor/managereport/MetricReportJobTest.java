/*
 * Runs the metric report jobs end to end against one embedded webapp and the fixture library. One
 * report is designed before all tests; each test then opens it under its own client, which is its
 * own HTTP session, and drives the service through remote calls and ReportServlet pages. Grid
 * positions are checked two ways: the page HTML by cell names such as B3, and the JSON cells by
 * zero-based row and column, so row 2, column 1 is B3, the M1/CUR cell.
 */
package com.galtanor.managereport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bof.BOFException;
import bof.connectionpool.ConnectionPool;
import bof.repository.HibernateDAOModule;

import com.galtanor.ManageReportDesignerErrorCode;
import com.galtanor.managereport.metric.Metric;
import com.galtanor.managereport.metric.Param;
import com.galtanor.managereport.metricreport.ReportTemplateBO;
import com.galtanor.managereport.rule.Formula;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.TestPlatform;
import testsupport.WebTestServer;

/**
 * Metric report jobs through the remote-call entry and ReportServlet: design and re-open, the fill
 * page with the library's values and a parameter change, the texts of its parameter and report-info
 * cells, calc/verify rules (with PREVIOUSVALUE),
 * the data calls on bound cells, a malformed rule formula. Fixture: {@link MetricLibFixture}.
 */
public class MetricReportJobTest {

	/**
	 * Started once per JVM; every test takes a new client from it, so tests share the server and
	 * platform singletons but never an HTTP session.
	 */
	private static WebTestServer server;
	/**
	 * Id of the "profit" report designed once before the tests; each test opens it under a client
	 * id of its own.
	 */
	private static String reportId;

	@BeforeClass
	public static void designReport() throws Exception {
		// The server starts first because start boots the platform; create then gets the same env
		// home from TestPlatform.boot, which boots only on its first call.
		server = WebTestServer.start();
		MetricLibFixture.create(TestPlatform.boot());
		reportId = MetricLibFixture.designReport(server.client(), "profit");
	}

	@Test
	public void designedReportReopensWithItsTemplateParamsAndRules() throws Exception {
		WebTestServer.Client c = server.client();
		JsonArray roots = c.call("getRootMetrics").getAsJsonArray();
		assertEquals("[M1, M2, M3]", ids(roots).toString());
		// The first root JSON object is sent back unchanged as the argument, and the assertion
		// expects M11 as its only child.
		assertEquals("[M11]", ids(c.call("getChildrenByMetric", roots.get(0)).getAsJsonArray()).toString());
		// a child attribute added to the library after this session read its attributes
		c.call("getRootAttributes");
		libUpdate("insert into ml_attr values('CUR1', '本期明细', 'COL_CUR', 'CUR', 'DOUBLE')");
		try {
			// The parent is passed as a map holding only an id; CUR1 must appear although it was
			// inserted after getRootAttributes.
			assertEquals("[CUR1]", ids(c.call("getChildrenByAttribute", Collections.singletonMap("id", "CUR"))
					.getAsJsonArray()).toString());
		} finally {
			// Deleted in finally so a failed assertion does not leave CUR1 in the library for the
			// other tests.
			libUpdate("delete from ml_attr where a_code = 'CUR1'");
		}

		HibernateDAOModule dao = HibernateDAOModule.getInstance();
		try {
			ManageReportService s = ManageReportService.getInstance();
			List<ReportTemplateBO> templates = s.openAllTemplates(reportId);
			assertEquals(1, templates.size());
			ReportTemplateBO t = templates.get(0);
			// The stored content must equal the resource text exactly after the Base64 round trip
			// of templateBase64.
			assertEquals(MetricLibFixture.text("metric/template.xml"), t.getContentXML());
			assertEquals(2, t.getCalcRules().size());
			assertEquals(2, t.getVerifyRules().size());
			// the client id openAllTemplates registered serves the other design calls
			String clientId = t.getReport().getClientId();
			List<String> names = new ArrayList<String>();
			for (Param p : s.getParams(clientId)) {
				names.add(p.getName() + "=" + p.getId());
			}
			// Asserted as a list, so the order must follow the order in which addParam received
			// PARAMS.
			assertEquals("[Organization=P_ORG, Time=P_TIME, Currency=P_CUR, Interval=P_INT]", names.toString());
			// A TreeSet sorts the ids, so this assertion does not depend on the order
			// getAvailableMetrics returns them in.
			TreeSet<String> metrics = new TreeSet<String>();
			for (Metric m : s.getAvailableMetrics(clientId)) {
				metrics.add(m.getId());
			}
			assertEquals("[M1, M2, M3]", metrics.toString());

			// a template saved before it got content does not keep the report from opening
			String other = MetricLibFixture.designReport(c, "profit-t2");
			String otherClient = c.call("openMetricReport", other).getAsJsonObject().get("clientId").getAsString();
			// t2 gets a 2019 date range and no setTemplateContent call, and updateMetricReport
			// saves it without content.
			c.call("createTemplate", otherClient, "t2", "模板2", "", "2019-01-01", "2019-12-31");
			c.call("updateMetricReport", otherClient);
			// Two templates: t1 from designReport and the contentless t2.
			assertEquals(2, s.openAllTemplates(other).size());
		} finally {
			// Drops whatever the direct service calls on this thread left uncommitted in the DAO
			// module.
			dao.doRollback();
		}
	}

	@Test
	public void fillPageShowsTheLibraryValuesAndFollowsAParameterChange() {
		WebTestServer.Client c = server.client();
		// openReport answers the fill client id as a bare string, not as an object with a clientId
		// field.
		String clientId = c.call("openReport", reportId).getAsString();
		WebTestServer.Response page = c.get("/ReportServer?op=write&clientId=" + clientId);
		assertEquals(200, page.status);
		// The write page is requested before any data call and must mention write_readContent, the
		// op that readContent uses for the grid.
		assertTrue(page.text(), page.text().contains("write_readContent"));

		// getData loads the values for the default parameters (org 000, 2024-02-29, CNY), so B3
		// and C3 are M1's 1200 and 1000 and B4 is M2's 700, shown with grouping and two decimals.
		c.call("getData", clientId);
		String grid = readContent(c, clientId);
		assertEquals("营业收入", cell(grid, "A3"));
		assertEquals("1,200.00", cell(grid, "B3"));
		assertEquals("1,000.00", cell(grid, "C3"));
		assertEquals("700.00", cell(grid, "B4"));

		// After switching P_ORG to 001, getData must reload: B3 becomes 001's M1 value 860 and C4
		// becomes its M2 budget 300.
		c.call("setParamValue", "P_ORG", "001", "第一分部", clientId);
		c.call("getData", clientId);
		grid = readContent(c, clientId);
		assertEquals("860.00", cell(grid, "B3"));
		assertEquals("300.00", cell(grid, "C4"));

		// a report not saved yet has no template to fill in, a reportlet path or not
		String unsaved = c.call("createMetricReport").getAsJsonObject().get("clientId").getAsString();
		// The client belongs to a report that was never saved; the servlet answers with the
		// not-found text naming the given reportlet path.
		String answer = c.get("/ReportServer?op=write&clientId=" + unsaved + "&reportlet=demo.cpt").text();
		assertTrue(answer, answer.contains("Not found reportlet: demo.cpt"));
	}

	@Test
	public void fillPageParamAndReportInfoCellsGetTheirTextsFromTheService() {
		WebTestServer.Client c = server.client();
		// A separate report is designed here because its template gets an extra cell, which leaves
		// the shared report unchanged.
		String rid = MetricLibFixture.designReport(c, "profit-info");
		String design = c.call("openMetricReport", rid).getAsJsonObject().get("clientId").getAsString();
		String tid = c.call("getCurrentReport", design).getAsJsonObject().get("currentTemplateId").getAsString();
		// Adds a PREPARER report-info cell at zero-based row 5, column 1, which the page shows as
		// B6.
		c.call("setTemplateContent", design, tid, TestPlatform.base64(MetricLibFixture.text("metric/template.xml")
				.replace("</Report>", "<ReportInfo key=\"PREPARER\" r=\"5\" c=\"1\"/></Report>")));
		c.call("updateMetricReport", design);
		String clientId = c.call("openReport", rid).getAsString();
		c.get("/ReportServer?op=write&clientId=" + clientId);
		c.call("setParamValue", "P_ORG", "001", "第一分部", clientId);
		c.call("getData", clientId);
		// Sets the preparer text of that cell; saveReportData then stores it with the filled data.
		c.call("getReportInfoCellValue", 5, 1, "张三", "PREPARER", clientId);
		c.call("saveReportData", "SAVES", clientId);

		// A new fill session, so B6 can only show 张三 if the saved value is read back.
		clientId = c.call("openReport", rid).getAsString();
		c.get("/ReportServer?op=write&clientId=" + clientId);
		c.call("setParamValue", "P_ORG", "001", "第一分部", clientId);
		c.call("getData", clientId);
		// the page writes getParams' display value by the cell's paramName, getRepInfoData's value by its key
		Map<String, String> texts = new HashMap<String, String>();
		for (JsonElement e : c.call("getParams", clientId).getAsJsonArray()) {
			JsonObject o = e.getAsJsonObject();
			texts.put("paramName=\"" + o.get("name").getAsString() + "\"", o.get("displayValue").getAsString());
		}
		for (JsonElement e : c.call("getRepInfoData", clientId).getAsJsonArray()) {
			JsonObject o = e.getAsJsonObject();
			texts.put("key=\"" + o.get("key").getAsString() + "\"", o.get("value").getAsString());
		}
		List<String> shown = new ArrayList<String>();
		// Captures, in page order, the cell name of each td that carries a paramName or key
		// attribute; besides B6, the page puts Organization in A1 and Time in B1.
		Matcher m = Pattern.compile("<td id=\"(\\w+)-0\"[^>]*?(paramName=\"[^\"]*\"|key=\"[^\"]*\")")
				.matcher(readContent(c, clientId));
		while (m.find()) {
			// texts.get gives null for an attribute that neither service call answered, and that
			// null would show up in the asserted list.
			shown.add(m.group(1) + " " + texts.get(m.group(2)));
		}
		assertEquals("[A1 第一分部, B1 2024-02-29, B6 张三]", shown.toString());
	}

	@Test
	public void calcRulesFillCellsAndVerifyRulesReportTheWrongOne() {
		WebTestServer.Client c = server.client();
		String clientId = c.call("openReport", reportId).getAsString();
		c.get("/ReportServer?op=write&clientId=" + clientId);

		// Data for org 000 in February; row 4 is M3, column 1 is CUR and column 2 is BUD.
		JsonArray data = c.call("getData", clientId).getAsJsonArray();
		assertEquals(500.0, value(data, 4, 1), 0); // 1200 - 700
		assertEquals(450.0, value(data, 4, 2), 0); // PREVIOUSVALUE: January's 1100 - 650
		// [1, 4] is [column, row], the M3/CUR cell, whose calc rule is the first one designed.
		JsonArray rule = c.call("getCalRule", Arrays.asList(Arrays.asList(1, 4)), clientId).getAsJsonArray();
		assertEquals("营业利润", rule.get(0).getAsJsonObject().get("name").getAsString());

		// Only the budget rule fails: 1200 >= 700 holds, but M3.CUR at 500 against M1.BUD 1000 −
		// M2.BUD 650 = 350 misses by 150, above the allowed 10; each failure is [rule, difference
		// text, allowed error].
		JsonArray failed = c.call("verifyReport", clientId).getAsJsonArray();
		assertEquals(1, failed.size());
		JsonArray first = failed.get(0).getAsJsonArray();
		assertEquals("利润符合预算", first.get(0).getAsJsonObject().get("name").getAsString());
		assertEquals("150.00", first.get(1).getAsString());
		assertEquals(10.0, first.get(2).getAsDouble(), 0);

		// The same check, made by report name and parameter values instead of a client id, must
		// flag the same rule id.
		JsonArray validated = c.call("validateReport", "profit", "000", "CNY", "2024-02-29", "MONTH", "default")
				.getAsJsonArray();
		assertEquals(1, validated.size());
		assertEquals(first.get(0).getAsJsonObject().get("id"), validated.get(0).getAsJsonObject().get("id"));
	}

	@Test
	public void dataCallsDescribeAndEditTheBoundCells() {
		WebTestServer.Client c = server.client();
		String clientId = c.call("openReport", reportId).getAsString();
		c.get("/ReportServer?op=write&clientId=" + clientId);
		c.call("getData", clientId);

		// coordinates are [column, row]
		assertTrue(c.call("isDataArea", Arrays.asList(1, 2), clientId).getAsBoolean());
		assertFalse(c.call("isDataArea", Arrays.asList(0, 2), clientId).getAsBoolean());
		// Six bound cells: three metric rows times two attribute columns.
		assertEquals(6, c.call("getAllDataAreas", clientId).getAsJsonArray().size());
		// [1, 2] is B3, given as metric M1 and attribute CUR, each as code and name.
		assertEquals("[[\"M1 营业收入\",\"CUR 本期\"]]",
				c.call("getCellAttributeInfo", Arrays.asList(Arrays.asList(1, 2)), clientId).toString());
		// [2, 3] is C4, the M2 budget cell; its conditions are metric, attribute, interval, org,
		// currency and date of the current parameters.
		assertEquals("[[\"M2\",\"BUD\",\"M\",\"000\",\"CNY\",\"2024-02-29\"]]",
				c.call("getAllInputConditions", Arrays.asList(Arrays.asList(2, 3)), clientId).toString());

		// A WorkBook fragment whose one cell, c=1 r=2, is B3, the M1/CUR value, set to 1300.
		String edit = "<WorkBook><Report class=\"bof.complexreport.report.WorkSheet\" name=\"s\"><CellElementList>"
				+ "<C c=\"1\" r=\"2\"><O t=\"D\">1300</O></C></CellElementList></Report></WorkBook>";
		JsonArray changed = c.call("modifyCellValues", clientId, edit).getAsJsonArray();
		assertEquals(1, changed.size());
		assertEquals("1,300.00", changed.get(0).getAsJsonObject().get("displayValue").getAsString());
		// getModifyCells and getOriginalData both still give 1200 for that cell, its value before
		// the edit.
		JsonArray before = c.call("getModifyCells", clientId).getAsJsonArray();
		assertEquals(1200.0, value(before, 2, 1), 0);
		assertEquals(1200.0, value(c.call("getOriginalData", clientId).getAsJsonArray(), 2, 1), 0);
	}

	@Test
	public void malformedRuleFormulaIsReportedAsParseError() {
		// Each formula must throw BOFException with FORMULA_PARSE_ERROR; reaching fail means the
		// formula parsed.
		for (String formula : new String[] { "$M1.%CUR >= (", "$M1.%CUR @ 2", "\"open", "SUM $M1.%CUR" }) {
			try {
				Formula.parse(formula);
				fail(formula);
			} catch (BOFException e) {
				assertEquals(formula, ManageReportDesignerErrorCode.FORMULA_PARSE_ERROR, e.getCode());
			}
		}
		WebTestServer.Client c = server.client();
		String clientId = c.call("openReport", reportId).getAsString();
		c.get("/ReportServer?op=write&clientId=" + clientId);
		c.call("getData", clientId);
		String templateId = c.call("getCurrentReport", clientId).getAsJsonObject().get("currentTemplateId").getAsString();
		// The bad rule is added to the fill session after getData, so verifyReport must answer an
		// error of class BOFException whose message names the code, not a result.
		c.call("createVerifyRule", clientId, templateId, "坏公式", "", null, null, "$M1.%CUR >= (", "CompositionRule",
				"VerifyRule", 0.0);
		try {
			c.call("verifyReport", clientId);
			fail();
		} catch (WebTestServer.CallException e) {
			assertEquals(BOFException.class.getName(), e.type);
			assertTrue(e.getMessage(), e.getMessage().contains("FORMULA_PARSE_ERROR"));
		}
	}

	private static String readContent(WebTestServer.Client c, String clientId) {
		// sessionID carries the fill client id, and reportIndex 0 selects the first sheet.
		WebTestServer.Response r = c.get("/ReportServer?op=write_readContent&sessionID=" + clientId + "&reportIndex=0");
		assertEquals(200, r.status);
		return r.text();
	}

	/** Text of the grid cell (e.g. "B3") in a write_readContent answer. */
	private static String cell(String grid, String name) {
		// Matches only a cell whose text holds no markup; on failure the message includes the
		// whole grid.
		Matcher m = Pattern.compile("<td id=\"" + name + "-0\"[^>]*>([^<]*)</td>").matcher(grid);
		assertTrue(name + " in " + grid, m.find());
		return m.group(1);
	}

	private static void libUpdate(String sql) throws Exception {
		Connection conn = ConnectionPool.getInstance().getConnection(MetricLibFixture.DS_ID);
		try {
			// Runs on the library's pooled connection, looked up by its data source id, outside
			// the service.
			conn.createStatement().executeUpdate(sql);
		} finally {
			conn.close();
		}
	}

	/**
	 * Linear search of JSON cells by zero-based row and column; the first match wins, and no match
	 * fails the test.
	 */
	private static double value(JsonArray cells, int row, int column) {
		for (JsonElement e : cells) {
			JsonObject o = e.getAsJsonObject();
			if (o.get("row").getAsInt() == row && o.get("column").getAsInt() == column) {
				return o.get("value").getAsDouble();
			}
		}
		throw new AssertionError("no cell " + row + "," + column + " in " + cells);
	}

	private static List<String> ids(JsonArray items) {
		List<String> ids = new ArrayList<String>();
		for (JsonElement e : items) {
			ids.add(e.getAsJsonObject().get("id").getAsString());
		}
		return ids;
	}
}
