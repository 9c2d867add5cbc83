/*
 * Exercises metric reports through remote calls on one web test server and one booted platform,
 * with the fixture library shared by every test. Most tests design a fresh report, either with
 * MetricLibFixture.designReport or with design. They open it with open, which loads the fill page,
 * can switch the organisation and fetches data. They then save, audit, summarise or verify through
 * the session id that open returns. Replies are flattened by value, cells, unaudited and failed.
 * archive and attributeColumns read the archive table mapped to each report directly, finding it
 * through table.
 */
package com.galtanor.managereport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bof.complexreport.report.Report;
import bof.complexreport.report.parameter.Parameter;
import bof.connectionpool.ConnectionPool;

import com.galtanor.managereport.definedformat.AbstractDefinedFormat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.TestPlatform;
import testsupport.WebTestServer;

/**
 * Metric report data jobs through the remote-call entry: save and read back, states and audit with
 * history and cell log, summaries of sub-departments, snapshots, allowed errors in verify rules,
 * report-info tab items, archive table columns, week helpers, increment rates. Fixture: {@link MetricLibFixture}
 * (organisation 000 with sub-departments 001, 002; February 2024, CNY, monthly).
 */
public class MetricDataJobTest {

	/**
	 * Read once; several tests derive variants of it with replace before designing a report.
	 */
	private static final String TEMPLATE = MetricLibFixture.text("metric/template.xml");
	private static WebTestServer.Client c;

	@BeforeClass
	public static void library() throws Exception {
		c = WebTestServer.start().client();
		// boot gives the platform home, which the fixture fills and the week test later reuses for
		// a config file.
		MetricLibFixture.create(TestPlatform.boot());
	}

	@Test
	public void savedDataIsReadBackByANewOpeningWithItsHistoryAndCellLog() throws Exception {
		String rid = MetricLibFixture.designReport(c, "saved");
		String s = open(rid, null);
		// Sets the session's cell at row 2, column 1 to 1300; nothing is stored until
		// saveReportData.
		c.call("getAssociateCellValue", 2, 1, 1300, s);
		c.call("saveReportData", "SAVES", s);
		// Saving with state SAVES writes the value into the report's archive table under that
		// status.
		assertEquals("[M1 SAVES 1300.0]", archive(rid));

		// A second session shows what was persisted, not what the first session holds in memory.
		String s2 = open(rid, null);
		JsonArray data = c.call("getData", s2).getAsJsonArray();
		assertEquals(1300.0, value(data, 2, 1), 0);
		assertEquals(1000.0, value(data, 2, 2), 0); // not edited: from the library
		assertEquals(600.0, value(data, 4, 1), 0); // calc rule over the saved value
		assertEquals("SAVES", c.call("getReportDataState", s2).getAsString());
		// The same state read by parameter values instead of a session: report name, organisation
		// 000, currency, date and interval code M.
		assertEquals("SAVES", c.call("getReportState", "saved", "000", "CNY", "2024-02-29", "M", "").getAsString());

		JsonArray history = c.call("getReportStateHistory", s2).getAsJsonArray();
		assertEquals(1, history.size());
		JsonObject his = history.get(0).getAsJsonObject();
		assertEquals("REPORT_STATE_SAVE", his.get("operateType").getAsString());
		// Format built by cells: row,column then past>current, here the library's 1200 replaced by
		// 1300, both shown with a thousands separator.
		String log = "[2,1 1,200.00>1,300.00]";
		assertEquals(log, cells(c.call("getReportOperationLogByHistory", s2, his.get("id").getAsString())));
		// The same single entry is reached by history id and by cell position.
		assertEquals(log, cells(c.call("getReportCellOperationLog", s2, 2, 1)));
	}

	@Test
	public void stateOfASubOrganisationChangesAsTheAuditRulesSayAndIsRecorded() throws Exception {
		String rid = MetricLibFixture.designReport(c, "audit");
		String s1 = open(rid, "001");
		// Archiving 001 writes its three library values into the archive table.
		c.call("saveReportData", "ARCHIVE", s1);
		assertEquals("[M1 ARCHIVE 860.0, M2 ARCHIVE 310.0, M3 ARCHIVE 550.0]", archive(rid));

		String s0 = open(rid, null);
		// The parent session lists each sub-organisation with its last operation: 001 archived,
		// 002 never saved.
		assertEquals("[001 ARCHIVE, 002 null]", unaudited(s0));
		// Auditing 001 from the parent session removes it from the unaudited list.
		c.call("changeReportStateByOrgcode", "AUDIT", "001", s0);
		assertEquals("[002 null]", unaudited(s0));
		assertTrue(c.call("getReportDataState", s0).isJsonNull()); // the parent's own state is untouched
		// Each back step returns one state: AUDIT_BACK to ARCHIVE, then ARCHIVE_BACK to SAVES.
		c.call("changeReportStateByOrgcode", "AUDIT_BACK", "001", s0);
		assertEquals("ARCHIVE", c.call("getReportState", "audit", "001", "CNY", "2024-02-29", "M", "").getAsString());
		c.call("changeReportStateByOrgcode2", "ARCHIVE_BACK", "001", s0, "default");
		assertEquals("SAVES", c.call("getReportState", "audit", "001", "CNY", "2024-02-29", "M", "").getAsString());
		assertEquals("[]", archive(rid)); // archive rollback removes the archived rows

		List<String> types = new ArrayList<String>();
		for (JsonElement e : c.call("getReportStateHistory", s1).getAsJsonArray()) {
			types.add(e.getAsJsonObject().get("operateType").getAsString());
		}
		// Sorted so that only the set of recorded operations is checked, not their order.
		Collections.sort(types);
		assertEquals("[REPORT_STATE_ARCHIVE, REPORT_STATE_ARCHIVE_BACK, REPORT_STATE_AUDIT, REPORT_STATE_AUDIT_BACK]",
				types.toString());

		// a first state needs organisation, date and currency
		c.call("setParamValue", "P_CUR", "", "", s0);
		// Clearing P_CUR leaves the currency empty, so a first state on the parent is refused with
		// a call exception naming the missing parameter.
		try {
			c.call("changeReportState", "SAVES", s0);
			fail();
		} catch (WebTestServer.CallException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("CAN_NOT_SAVE_STATUS_BECAUSE_REPORT_PARAM_IS_NULL"));
		}
	}

	@Test
	public void summaryOfTwoSubDepartmentsAddsTheirArchivedValues() throws Exception {
		String rid = MetricLibFixture.designReport(c, "summary");
		c.call("saveReportData", "ARCHIVE", open(rid, "001")); // M1 860 from the library
		String s2 = open(rid, "002"); // no library rows
		c.call("getAssociateCellValue", 2, 1, 40, s2);
		c.call("saveReportData", "ARCHIVE", s2);

		String s0 = open(rid, null);
		// Summing the archived children gives 860 from 001 plus 40 from 002 = 900 in row 2; row 3
		// shows 001's 310 alone.
		JsonArray sum = c.call("getSummaryData", s0).getAsJsonArray();
		assertEquals(900.0, value(sum, 2, 1), 0);
		assertEquals(310.0, value(sum, 3, 1), 0); // 002 has no M2

		// summaryReport by parameter values stores the default summary; reopening shows it with
		// state AUDIT and the same 900.
		assertTrue(c.call("summaryReport", "summary", "000", "CNY", "2024-02-29", "MONTH", "default").getAsBoolean());
		String s = open(rid, null);
		assertEquals("AUDIT", c.call("getReportDataState", s).getAsString());
		assertEquals(900.0, value(c.call("getData", s).getAsJsonArray(), 2, 1), 0);

		// a user-defined summary of 002 only, under its own flag
		c.call("saveSummaryInfo", "S1", "", Arrays.asList("002"), s);
		// After the summary of 002 alone is saved under S1, S1 is the only flag listed for 000.
		assertEquals("[\"S1\"]", c.call("getAllSummaryFlag", "000").toString());
		assertTrue(c.call("summaryReport", "summary", "000", "CNY", "2024-02-29", "MONTH", "S1").getAsBoolean());
		// Under S1 only 002 counts, so row 2 holds its 40; the session's own flag stays default.
		assertEquals(40.0, value(c.call("displayModifiedDataByFlag", s, "S1").getAsJsonArray(), 2, 1), 0);
		assertEquals("default", c.call("getReportSummaryFlag", s).getAsString());
	}

	@Test
	public void subOrganisationDetailShowsTheUserDefinedFormat() {
		// Swaps the template's DecimalFormat for Bracketed, with a scale attribute, so the detail
		// cells go through the user-defined format.
		String[] ids = design("detail", TEMPLATE.replace("java.text.DecimalFormat\"",
				Bracketed.class.getName() + "\" scale=\"1\""));
		// The requested cell shows 001's 860 through Bracketed and an empty string for 002, which
		// has no library rows.
		String s = open(ids[1], null);
		assertEquals("[[\"[860.0]\",\"\"]]", c.call("getSubOrganizationsDetailData",
				Arrays.asList(Arrays.asList(1, 2)), Arrays.asList("001", "002"), s).toString());
	}

	/** A user-defined format without a judge step: the value in brackets. */
	public static class Bracketed extends AbstractDefinedFormat {
		private static final long serialVersionUID = 1L;

		public String format(ReportCellData cell, Report report, List<Parameter> parameters) {
			// Concatenates the cell value as it is, so the double 860 appears as [860.0].
			return "[" + cell.getValue() + "]";
		}
	}

	@Test
	public void snapshotKeepsTheModifiedCellsUnderItsFlag() throws Exception {
		String rid = MetricLibFixture.designReport(c, "snap");
		String s = open(rid, null);
		c.call("getAssociateCellValue", 2, 1, 1300, s);
		// SNAP1 keeps the edited 1300 without the report data being saved.
		c.call("updateSnapShot", s, "SNAP1");
		// Key of the snapshot: organisation, currency, date and interval name.
		List<String> key = Arrays.asList("000", "CNY", "2024-02-29", "MONTH");
		assertTrue(c.call("isSnapShotExist", "SNAP1", rid, key).getAsBoolean());
		assertFalse(c.call("isSnapShotExist", "SNAP2", rid, key).getAsBoolean());

		String s2 = open(rid, null);
		assertEquals(1300.0, value(c.call("showSnapShotData", s2, "SNAP1").getAsJsonArray(), 2, 1), 0);
		// default shows the library's 1200, not the edit kept in SNAP1.
		assertEquals(1200.0, value(c.call("showSnapShotData", s2, "default").getAsJsonArray(), 2, 1), 0);
		List<String> codes = new ArrayList<String>();
		for (JsonElement d : c.call("getSubDepartmentsWithoutSnapShot", s2, "SNAP1").getAsJsonArray()) {
			codes.add(d.getAsJsonObject().get("code").getAsString());
		}
		// Both sub-departments lack SNAP1, since it was taken for 000 only.
		assertEquals("[001, 002]", codes.toString());
	}

	@Test
	public void allowedErrorTurnsAFailingVerifyRuleIntoAPass() {
		String rid = MetricLibFixture.designReport(c, "tolerance");
		JsonObject bo = c.call("openMetricReport", rid).getAsJsonObject();
		String cid = bo.get("clientId").getAsString();
		// A verify rule comparing M1's CUR with its BUD, created with no allowed error.
		c.call("createVerifyRuleWithoutAllowError", cid, bo.get("currentTemplateId").getAsString(), "收入等于预算", "",
				null, null, "$M1.%CUR == $M1.%BUD", "CompositionRule", "VerifyRule");
		// updateMetricReport stores the rule, so the session opened next sees it.
		c.call("updateMetricReport", cid);
		String s = open(rid, null);
		assertTrue(failed(s).contains("收入等于预算")); // 1200 vs 1000

		Map<String, Object> error = new HashMap<String, Object>();
		error.put("reportid", rid);
		error.put("metric", "M1");
		error.put("attribute", "CUR");
		// 200 covers the gap 1200 - 1000 = 200, so the same rule then passes.
		error.put("allowerror", 200.0);
		error.put("type", "REPORT");
		c.call("saveAllowError", s, error);
		assertFalse(failed(s).contains("收入等于预算"));

		Map<String, Object> search = new HashMap<String, Object>();
		search.put("reportid", rid);
		search.put("allowerror", -1); // -1: any value
		// The search finds the one allowed error saved above; deleting it makes the rule fail
		// again.
		JsonArray found = c.call("getSearchAllowErrorResult", s, search).getAsJsonArray();
		assertEquals(1, found.size());
		c.call("deleteAllowError", s, found);
		assertTrue(failed(s).contains("收入等于预算"));
	}

	@Test
	public void incrementRateIsTheChangeOverThePreviousValue() {
		String rid = MetricLibFixture.designReport(c, "rate");
		JsonObject bo = c.call("openMetricReport", rid).getAsJsonObject();
		String cid = bo.get("clientId").getAsString();
		// A calc rule that writes M2's BUD from M1's CUR against the previous period, with 3.0 as
		// its last argument.
		c.call("createRuleWithoutAllowError", cid, bo.get("currentTemplateId").getAsString(), "收入增长率", "", "M2", "BUD",
				"INCREMENTRATETOPREVIOUS($M1.%CUR,,,,)", "CompositionRule", "CalcRule", 3.0);
		c.call("updateMetricReport", cid);
		// A new session opened after updateMetricReport applies the rule when its data is fetched.
		JsonArray data = c.call("getData", open(rid, null)).getAsJsonArray();
		assertEquals(0.09, value(data, 3, 2), 0); // (1200 - January's 1100) / 1100, two decimals
	}

	@Test
	public void tabItemValueIsSavedAndReadBackForItsParameters() throws Exception {
		// Adds a ReportInfo item REMARK at row 5, column 1 before designing; index 1 of the result
		// is the report id.
		String rid = design("tabs", TEMPLATE.replace("</Report>", "<ReportInfo key=\"REMARK\" r=\"5\" c=\"1\"/></Report>"))[1];
		String s = open(rid, null);
		assertEquals("REMARK", c.call("getReportTabItems", s).getAsJsonArray().get(0).getAsJsonObject().get("key")
				.getAsString());
		// Puts checked into the session's REMARK cell; the save then stores it for organisation
		// 000.
		c.call("getReportInfoCellValue", 5, 1, "checked", "REMARK", s);
		c.call("saveReportData", "SAVES", s);
		assertEquals("checked", remark(open(rid, null)));
		// Values are kept per organisation, so 001 has none yet.
		assertNull(remark(open(rid, "001")));

		// Saves for 001 by parameter values without a session: flag default, currency, date and
		// interval M.
		assertTrue(c.call("saveMetricTabItemValueByParams", rid, "REMARK", "branch", "default", "001", "CNY",
				"2024-02-29", "M").getAsBoolean());
		assertEquals("branch", remark(open(rid, "001")));
		assertTrue(c.call("saveMetricTabItemValue", s, "REMARK", "again", null).getAsBoolean());
		assertEquals("again", remark(open(rid, null)));

		// tab items kept per value of the report's tab parameters
		c.call("saveReportTabParam", rid, Arrays.asList("Organization"));
		// With Organization as the tab parameter, NOTE is saved once per organisation value.
		for (String org : new String[] { "000", "001" }) {
			c.call("saveComplexTabItemValueByParams", rid, "NOTE", "note " + org,
					"[{\"name\":\"Organization\",\"value\":\"" + org + "\",\"displayValue\":\"\"}]");
		}
		Map<String, String> param = new HashMap<String, String>();
		param.put("name", "Organization");
		param.put("value", "001");
		// Asked with Organization = 001, it must return that organisation's note, not 000's.
		assertEquals("note 001", c.call("getTabItem", rid, "NOTE", Arrays.asList(param)).getAsJsonObject()
				.get("value").getAsString());
	}

	@Test
	public void archiveTableGetsAColumnForEachNewAttribute() throws Exception {
		// Drops every column-2 cell of the template, self-closing or with content, so only the CUR
		// attribute remains and the table gets just COL_CUR.
		String[] ids = design("columns", TEMPLATE.replaceAll("<C c=\"2\" r=\"\\d\"[^>]*?(/>|>.*?</C>)", ""));
		assertEquals("[COL_CUR]", attributeColumns(ids[1]));
		// Restoring the full template and updating adds COL_BUD to the existing archive table.
		c.call("setTemplateContent", ids[0], ids[2], TestPlatform.base64(TEMPLATE));
		c.call("updateMetricReport", ids[0]);
		assertEquals("[COL_BUD, COL_CUR]", attributeColumns(ids[1]));
	}

	@Test
	public void userDefinedDepartmentsAndTimesAreKeptWithTheReport() {
		String[] ids = design("defined", TEMPLATE);
		c.call("createUserDefinedDepartment", ids[0], "UD1", "合并机构", "");
		// Given an empty alias, the time falls back to its name.
		c.call("createUserDefinedTime", ids[0], "UT1", "", "");
		c.call("updateMetricReport", ids[0]);
		String cid = c.call("openMetricReport", ids[1]).getAsJsonObject().get("clientId").getAsString();
		JsonArray departs = c.call("getReportUserDefinedDepartments", cid).getAsJsonArray();
		assertEquals("合并机构", departs.get(0).getAsJsonObject().get("alias").getAsString());
		JsonArray times = c.call("getReportUserDefinedTime", cid).getAsJsonArray();
		assertEquals("UT1", times.get(0).getAsJsonObject().get("alias").getAsString()); // alias defaults to the name

		// The department is renamed and the time deleted in one editing session; updating and
		// reopening shows both changes.
		c.call("updateUserDefinedDepartment", cid, departs.get(0).getAsJsonObject().get("id").getAsString(), "机构X", "");
		c.call("deleteUserDefinedTime", cid, times.get(0).getAsJsonObject().get("id").getAsString());
		c.call("updateMetricReport", cid);
		cid = c.call("openMetricReport", ids[1]).getAsJsonObject().get("clientId").getAsString();
		assertEquals("机构X", c.call("getReportUserDefinedDepartments", cid).getAsJsonArray().get(0).getAsJsonObject()
				.get("alias").getAsString());
		assertEquals(0, c.call("getReportUserDefinedTime", cid).getAsJsonArray().size());
	}

	@Test
	public void weekHelpersFollowTheConfiguredLastDayOfTheWeek() throws Exception {
		// With the default last day, week 10 ends on the date checked here; dateToWeek maps that
		// date back to 10, and a date inside the week maps to the week's end.
		assertEquals("2024-03-10", c.call("getLastDateByYearWeek", 2024, 10).getAsString());
		assertEquals(10, c.call("dateToWeek", "2024-03-10").getAsInt());
		assertEquals("2024-03-10", c.call("getDateByIntervalAndOldDate", "WEEK", "2024-03-05").getAsString());
		// A systemconfig.properties in the platform home sets FRIDAY, and the next calls read it
		// without a restart.
		File config = new File(TestPlatform.boot(), "systemconfig.properties");
		FileWriter w = new FileWriter(config);
		w.write("WEEK_INTERVAL_LAST_DAY=FRIDAY\n");
		w.close();
		try {
			// The same week now ends two days earlier.
			assertEquals("2024-03-08", c.call("getLastDateByYearWeek", 2024, 10).getAsString());
			assertEquals("2024-03-08", c.call("getDateByIntervalAndOldDate", "WEEK", "2024-03-05").getAsString());
		} finally {
			// Deleted in finally so later tests see the default week again.
			config.delete();
		}
	}

	/** Opens a saved report for filling in (op=write), for organisation org (null: the default 000), and reads its data. */
	private static String open(String rid, String org) {
		String s = c.call("openReport", rid).getAsString();
		// The write page is loaded first; P_ORG changes only when org is given, and getData means
		// the returned session already holds data.
		assertEquals(200, c.get("/ReportServer?op=write&clientId=" + s).status);
		if (org != null) {
			c.call("setParamValue", "P_ORG", org, org, s);
		}
		c.call("getData", s);
		return s;
	}

	/** Designs and saves a report of the four parameters over a template; {clientId, reportId, templateId}. */
	private static String[] design(String name, String template) {
		String cid = c.call("createMetricReport").getAsJsonObject().get("clientId").getAsString();
		String tid = c.call("createTemplate", cid, "t", "t", "", "2020-01-01", "").getAsJsonObject()
				.get("currentTemplateId").getAsString();
		c.call("setTemplateContent", cid, tid, TestPlatform.base64(template));
		// Each entry of MetricLibFixture.PARAMS gives an id and a name.
		for (String[] p : MetricLibFixture.PARAMS) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("id", p[0]);
			param.put("name", p[1]);
			c.call("addParam", cid, param);
		}
		// The saved report's id sits under manageReport in the reply.
		String rid = c.call("saveMetricReport", cid, name, name, "", null).getAsJsonObject()
				.getAsJsonObject("manageReport").get("id").getAsString();
		return new String[] { cid, rid, tid };
	}

	/**
	 * Finds the cell by row and column; a missing cell fails the test and shows the whole list.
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

	/** "row,column past>current" of each cell log entry. */
	private static String cells(JsonElement logs) {
		List<String> l = new ArrayList<String>();
		for (JsonElement e : logs.getAsJsonArray()) {
			JsonObject o = e.getAsJsonObject();
			l.add(o.get("row") + "," + o.get("column") + " " + text(o.get("pastValue")) + ">" + text(o.get("currentValue")));
		}
		return l.toString();
	}

	private static String text(JsonElement e) {
		// Missing and JSON null both give Java null, so absent values print as null.
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static String unaudited(String s) {
		List<String> l = new ArrayList<String>();
		for (JsonElement e : c.call("getUnAuditSubOrgList", s).getAsJsonArray()) {
			JsonObject o = e.getAsJsonObject();
			// organizationId with its last operation, or null for an organisation never saved.
			l.add(o.get("organizationId").getAsString() + " " + text(o.get("operation")));
		}
		return l.toString();
	}

	private static List<String> failed(String s) {
		List<String> names = new ArrayList<String>();
		for (JsonElement e : c.call("verifyReport", s).getAsJsonArray()) {
			// The first element of each failed entry is the rule object; only its name is kept.
			names.add(e.getAsJsonArray().get(0).getAsJsonObject().get("name").getAsString());
		}
		return names;
	}

	private static String remark(String s) {
		// Value of the first report-info item, or null when nothing is stored for the session's
		// parameters.
		return text(c.call("getRepInfoData", s).getAsJsonArray().get(0).getAsJsonObject().get("value"));
	}

	/** "metric status COL_CUR" of the report's archive rows with a value, ordered. */
	private static String archive(String rid) throws Exception {
		List<String> rows = new ArrayList<String>();
		Connection conn = ConnectionPool.getInstance().getConnection(MetricLibFixture.DS_ID);
		try {
			// Only rows with a CUR value, ordered by organisation and then metric.
			ResultSet rs = conn.createStatement().executeQuery("select metric, data_status, col_cur from " + table(rid)
					+ " where col_cur is not null order by org, metric");
			while (rs.next()) {
				rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getObject(3));
			}
		} finally {
			conn.close();
		}
		return rows.toString();
	}

	private static String attributeColumns(String rid) throws Exception {
		List<String> cols = new ArrayList<String>();
		Connection conn = ConnectionPool.getInstance().getConnection(MetricLibFixture.DS_ID);
		try {
			// Uppercased for the metadata lookup; COL_% selects the attribute columns, though the
			// underscore also matches any single character.
			ResultSet rs = conn.getMetaData().getColumns(null, null, table(rid).toUpperCase(), "COL_%");
			while (rs.next()) {
				cols.add(rs.getString("COLUMN_NAME"));
			}
		} finally {
			conn.close();
		}
		// Sorted because the metadata's column order is not what is checked.
		Collections.sort(cols);
		return cols.toString();
	}

	private static String table(String rid) throws Exception {
		Connection conn = ConnectionPool.getInstance().getConnection("res");
		try {
			// The archive table mapped to the report in the repository; a missing mapping fails
			// the assertion below.
			PreparedStatement ps = conn.prepareStatement("select c_maptable from tr_reportmap where c_reportid = ?");
			ps.setString(1, rid);
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			return rs.getString(1);
		} finally {
			conn.close();
		}
	}
}
