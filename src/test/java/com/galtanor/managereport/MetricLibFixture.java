package com.galtanor.managereport;

import bof.connectionpool.ConnectionPool;
import bof.repository.HibernateDAOModule;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.h2.tools.RunScript;

import testsupport.WebTestServer;

import com.google.gson.JsonObject;

/**
 * Test fixture of the metric-report tests: a metric library in a private H2 database (metric,
 * attribute and fact tables plus the value lists of the report parameters, from
 * metric/metriclib.sql), its data source row in t_datasource, the four global report parameters
 * (Organization, Time, Currency, Interval) in t_parameter, registered with saveMetricLibInfo.
 * The library also serves as archive data source. Fact rows: organization 000 on 2024-02-29
 * (M1 1200/1000, M2 700/650) and 2024-01-31 (M1 1100/900, M2 650/600), organization 001 on
 * 2024-02-29 (M1 860/800, M2 310/300), currency CNY, interval M; M3 has no fact rows.
 * {@link #designReport} designs and saves the report of metric/template.xml through the remote-call
 * entry.
 */
public final class MetricLibFixture {

	/**
	 * The same id names the data source row, the parameters' data source and the archive data
	 * source.
	 */
	public static final String DS_ID = "METRICLIB";

	/** Ids of the global parameters: {id, name, alias, type, value SQL, default}. */
	public static final String[][] PARAMS = {
		{"P_ORG", "Organization", "机构", "STRING", "select code, name, parent from ml_org", "000"},
		{"P_TIME", "Time", "日期", "DATE", null, "2024-02-29"},
		{"P_CUR", "Currency", "币种", "STRING", "select code, name from ml_currency", "CNY"},
		{"P_INT", "Interval", "频度", "STRING", "select name, alias from ml_interval", "MONTH"},
	};

	private MetricLibFixture() {
	}

	/** Creates the library database under dir and registers it as the metric library. */
	public static void create(File dir) throws Exception {
		// The database file lies in the given directory. Backslashes are turned into slashes so a
		// Windows path still forms a valid URL. MySQL mode matches the MYSQL driver type below.
		String url = "jdbc:h2:file:" + new File(dir, "metriclib").getAbsolutePath().replace('\\', '/') + ";MODE=MySQL";
		Connection lib = DriverManager.getConnection(url, "sa", "");
		try {
			// metriclib.sql creates and fills the library tables.
			RunScript.execute(lib, resource("metric/metriclib.sql"));
		} finally {
			lib.close();
		}
		Connection res = ConnectionPool.getInstance().getConnection("res");
		try {
			PreparedStatement ps = res.prepareStatement("insert into t_datasource(c_datasrcid, c_name, c_alias,"
					+ " c_driver, c_url, c_user, c_password, c_drivertype) values(?, ?, ?, ?, ?, ?, ?, ?)");
			// The values follow the order of the eight columns in the insert.
			Object[] ds = {DS_ID, "metriclib", "指标库", "org.h2.Driver", url, "sa", "", "MYSQL"};
			for (int i = 0; i < ds.length; i++) {
				ps.setObject(i + 1, ds[i]);
			}
			ps.executeUpdate();
			ps.close();
			ps = res.prepareStatement("insert into t_parameter(c_paramid, c_name, c_alias, c_type, c_valuesql,"
					+ " c_defaultvalue, c_datasrcid) values(?, ?, ?, ?, ?, ?, ?)");
			for (String[] p : PARAMS) {
				// Each PARAMS row fills columns 1 to 6, so it must hold exactly six entries.
				// Column 7 is the library.
				for (int i = 0; i < p.length; i++) {
					ps.setString(i + 1, p[i]);
				}
				ps.setString(7, DS_ID);
				ps.executeUpdate();
			}
			ps.close();
		} finally {
			res.close();
		}
		// The table and column names must match those that metric/metriclib.sql creates.
		ManageReportService.getInstance().saveMetricLibInfo(DS_ID, null, "ml_metric", "m_code", "m_name", "m_parent",
				"ml_attr", "a_code", "a_name", "a_parent", "a_field", "ml_fact", "metric", "org", "biz_date",
				"currency", "interval_code", DS_ID, null, "m_order", null, "a_type");
		// The registration and inserted rows are committed before the tests call the service.
		HibernateDAOModule.getInstance().doCommit();
	}

	/**
	 * Designs and saves, in the client's HTTP session, a report over metric/template.xml (rows M1,
	 * M2, M3 at rows 2-4, columns CUR, BUD at columns 1-2, data cells B3:C5) with the four
	 * parameters, the calc rules M3.CUR = $M1.%CUR - $M2.%CUR and M3.BUD = the previous month's
	 * M3.CUR, and the verify rules "$M1.%CUR >= $M2.%CUR" (passes) and
	 * "$M3.%CUR == $M1.%BUD - $M2.%BUD" (allowed error 10; fails by 150 for 000 in February).
	 * Returns the report id.
	 */
	public static String designReport(WebTestServer.Client c, String name) {
		String cid = c.call("createMetricReport").getAsJsonObject().get("clientId").getAsString();
		String tid = c.call("createTemplate", cid, "t1", "模板1", "", "2020-01-01", "").getAsJsonObject()
				.get("currentTemplateId").getAsString();
		c.call("setTemplateContent", cid, tid, templateBase64());
		for (String[] p : PARAMS) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("id", p[0]);
			param.put("name", p[1]);
			param.put("alias", p[2]);
			c.call("addParam", cid, param);
		}
		c.call("createRuleWithoutAllowError", cid, tid, "营业利润", "", "M3", "CUR", "$M1.%CUR - $M2.%CUR",
				"CompositionRule", "CalcRule", 1.0);
		c.call("createRuleWithoutAllowError", cid, tid, "上月利润", "", "M3", "BUD", "PREVIOUSVALUE($M3.%CUR,,,,)",
				"CompositionRule", "CalcRule", 2.0);
		// 1200 >= 700 for 000, so this rule passes.
		c.call("createVerifyRule", cid, tid, "收入不低于成本", "", null, null, "$M1.%CUR >= $M2.%CUR",
				"CompositionRule", "VerifyRule", 0.0);
		// 10.0 is the allowed error. For 000 in February, M3 CUR is 1200 - 700 = 500 and 1000 -
		// 650 = 350, which differ by 150 > 10.
		c.call("createVerifyRule", cid, tid, "利润符合预算", "", null, null, "$M3.%CUR == $M1.%BUD - $M2.%BUD",
				"CompositionRule", "VerifyRule", 10.0);
		JsonObject bo = c.call("saveMetricReport", cid, name, "利润表", "", null).getAsJsonObject();
		return bo.getAsJsonObject("manageReport").get("id").getAsString();
	}

	/** The template of the tests' report (metric/template.xml) as the Base64 text the service takes. */
	public static String templateBase64() {
		return Base64.getEncoder().encodeToString(text("metric/template.xml").getBytes(StandardCharsets.UTF_8));
	}

	public static String text(String name) {
		// With delimiter \A the whole stream is one token. An empty resource gives "".
		Scanner s = new Scanner(stream(name), "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	private static Reader resource(String name) {
		return new InputStreamReader(stream(name), StandardCharsets.UTF_8);
	}

	private static InputStream stream(String name) {
		// The class loader resolves the name from the classpath root, so the name takes no leading
		// slash.
		return MetricLibFixture.class.getClassLoader().getResourceAsStream(name);
	}
}
