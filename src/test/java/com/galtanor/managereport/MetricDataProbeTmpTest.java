package com.galtanor.managereport;

import com.galtanor.managereport.metric.Param;
import bof.repository.HibernateDAOModule;
import org.junit.Test;
import testsupport.TestPlatform;
import testsupport.WebTestServer;
import java.util.*;

public class MetricDataProbeTmpTest {
	ManageReportService svc = ManageReportService.getInstance();
	com.google.gson.JsonElement p(WebTestServer.Client c, String m, Object... a) {
		try { com.google.gson.JsonElement e = c.call(m, a); System.out.println("== " + m + " -> " + String.valueOf(e).replaceAll("(.{1500}).*", "$1...")); return e; } catch (Throwable t) { System.out.println("== " + m + " !! " + t); return null; }
	}
	String open(WebTestServer.Client c, String rid) {
		String id = c.call("openReport", rid).getAsString();
		WebTestServer.Response r = c.get("/ReportServer?op=write&clientId=" + id);
		System.out.println("WRITE " + r.status);
		return id;
	}
	String mod(int c, int r, double v) {
		return "<WorkBook><Report class=\"bof.complexreport.report.WorkSheet\"><CellElementList><C c=\"" + c + "\" r=\"" + r + "\"><O t=\"D\">" + v + "</O></C></CellElementList></Report></WorkBook>";
	}
	void dump(String ds, String sql) throws Exception {
		java.sql.Connection cn = bof.connectionpool.ConnectionPool.getInstance().getConnection(ds);
		java.sql.ResultSet rs = cn.createStatement().executeQuery(sql);
		int n = rs.getMetaData().getColumnCount();
		System.out.println("-- " + sql);
		while (rs.next()) { StringBuilder b = new StringBuilder(); for (int i = 1; i <= n; i++) b.append(rs.getMetaData().getColumnLabel(i)).append('=').append(rs.getObject(i)).append(' '); System.out.println("   " + b); }
		cn.close();
	}
	@Test
	public void probe() throws Exception {
		java.io.File home = TestPlatform.boot();
		MetricLibFixture.create(home);
		String cid = svc.createMetricReport().getClientId();
		String tid = svc.createTemplate(cid, "T", "T", "", "", "").getCurrentTemplateId();
		svc.setTemplateContent(cid, tid, TestPlatform.base64(TestPlatform.text("/metricdata/template.xml")));
		for (String[] p : MetricLibFixture.PARAMS) {
			Param pa = new Param(); pa.setId(p[0]); pa.setName(p[1]); pa.setAlias(p[2]);
			svc.addParam(cid, pa);
		}
		String rid = svc.saveMetricReport(cid, "R", "R", "", null).getId();
		HibernateDAOModule.getInstance().doCommit();
		WebTestServer.Client c = WebTestServer.start().client();
		String id = open(c, rid);
		p(c, "getData", id);
		p(c, "getAssociateCellValue", 4, 1, 77.5, id);
		p(c, "saveReportData", "SAVES", id);
		com.google.gson.JsonElement h = p(c, "getReportStateHistory", id);
		p(c, "getReportOperationLogByHistory", id, h.getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString());
		p(c, "getReportCellOperationLog", id, 4, 1);
		dump("METRICLIB", "select * from td_1001");
		dump("res", "select * from tr_rptoplog");
		dump("res", "select * from tr_rptstatehis");
		dump("res", "select * from t_operationlog");
		dump("METRICLIB", "select * from td_1001");
		p(c, "addOperationLog", "admin", "管理员", "TEST", "detail", id);
		p(c, "rewriteData", id);
		p(c, "getReportState", "R", "000", "CNY", "2024-02-29", "M", "default");
		p(c, "getDefaultReportAuditByOrgIds", Arrays.asList("000","001"), id);
		p(c, "getCustomReportAuditByOrgIds", Arrays.asList("000","001"), id);
		p(c, "changeReportStateByOrgcode", "AUDIT", "000", id);
		p(c, "changeReportStateByOrgcode2", "AUDIT_BACK", "000", id, "default");
		p(c, "getReportDataState", id);
		String id2 = open(c, rid);
		p(c, "getData", id2);
		// departments
		p(c, "getSubDepartments", "D000");
		p(c, "getSubDepartmentsByCode", "000");
		p(c, "getCurrentDepartment", id2);
		p(c, "getDataLimitGroupExp", id2);
		com.google.gson.JsonElement sid = p(c, "saveSummaryInfo", "S1", "desc", Arrays.asList("001", "002"), id2);
		p(c, "updateSummaryInfo", sid.getAsString(), "desc2", Arrays.asList("001"), id2);
		p(c, "getAllSummary", id2);
		p(c, "getAllSummaryByDepartCode", id2, "000");
		p(c, "getAllSummaryFlag", "000");
		p(c, "setReportSummaryFlag", "S1", id2);
		p(c, "getReportSummaryFlag", id2);
		p(c, "setReportSummaryFlag", "default", id2);
		// sub orgs: archive 001 and 002
		for (String org : new String[] {"001", "002"}) {
			String s = open(c, rid);
			p(c, "setParamValue", "P_ORG", org, org, s);
			p(c, "getData", s);
			p(c, "modifyCellValues", s, mod(1, 4, org.equals("001") ? 10 : 20));
			p(c, "saveReportData", "ARCHIVE", s);
			p(c, "getReportDataState", s);
		}
		p(c, "getUnAuditSubOrgList", id2);
		p(c, "getSummaryData", id2);
		dump("METRICLIB", "select * from td_1001");
		p(c, "summaryReport", "R", "000", "CNY", "2024-02-29", "MONTH", "default");
		p(c, "deleteSummaryInfo", sid.getAsString(), id2);
		// snapshots
		String s3 = open(c, rid);
		p(c, "getData", s3);
		p(c, "getAssociateCellValue", 4, 2, 5, s3);
		p(c, "updateSnapShot", s3, "SNAP1");
		p(c, "isSnapShotExist", "SNAP1", rid, Arrays.asList("000", "CNY", "2024-02-29", "MONTH"));
		p(c, "showSnapShotData", s3, "SNAP1");
		p(c, "displayModifiedDataByFlag", s3, "default");
		p(c, "getSubDepartmentsWithoutSnapShot", s3, "SNAP1");
		p(c, "summarizeSnapShotData", s3, "SNAP1");
		p(c, "verifyReportBySnapShot", s3, "SNAP1");
		// allow errors
		Map<String, Object> ae = new HashMap<String, Object>();
		ae.put("reportid", rid); ae.put("metric", "M1"); ae.put("attribute", "CUR"); ae.put("allowerror", 300.0); ae.put("type", "REPORT");
		com.google.gson.JsonElement aer = p(c, "saveAllowError", s3, ae);
		Map<String, Object> q = new HashMap<String, Object>(); q.put("reportid", rid);
		p(c, "getSearchAllowErrorResult", s3, q);
		p(c, "deleteAllowError", s3, Arrays.asList(aer));
		p(c, "getSearchAllowErrorResult", s3, q);
		// intervals
		com.google.gson.JsonElement iv = p(c, "getAllInterval");
		p(c, "setIntervalMapping", iv);
		p(c, "getExtendTimeTypeList", s3);
		p(c, "getLastDateByYearWeek", 2024, 10);
		p(c, "dateToWeek", "2024-03-08");
		// tab items
		p(c, "getRepInfoData", s3);
		p(c, "getReportTabItems", s3);
		p(c, "saveMetricTabItemValue", s3, "REMARK", "hello", null);
		p(c, "saveMetricTabItemValueByParams", rid, "REMARK", "bye", "default", "001", "CNY", "2024-02-29", "M");
		String s4 = open(c, rid);
		p(c, "getData", s4);
		p(c, "getReportInfoCellValue", 5, 1, "note", "REMARK", s4);
		p(c, "saveReportData", "SAVES", s4);
		String s5 = open(c, rid);
		p(c, "getData", s5);
		p(c, "getRepInfoData", s5);
		dump("res", "select * from tr_reportinfo");
		p(c, "getRepInfoData", s4);
		p(c, "saveReportTabParam", rid, Arrays.asList("Organization"));
		Map<String, Object> g = new HashMap<String, Object>(); g.put("key", "G1"); g.put("name", "global"); g.put("value", "v");
		p(c, "saveAllGlobalTabitem", Arrays.asList(g));
		p(c, "getAllGlobalTabitem");
		// archive
		p(c, "getAllAttributes");
	}
}
