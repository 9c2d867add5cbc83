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
import java.util.Scanner;

import org.h2.tools.RunScript;

/**
 * Test fixture of the metric-report tests: a metric library in a private H2 database (metric,
 * attribute and fact tables plus the value lists of the report parameters, from
 * metric/metriclib.sql), its data source row in t_datasource, the four global report parameters
 * (Organization, Time, Currency, Interval) in t_parameter, registered with saveMetricLibInfo.
 * The library also serves as archive data source. Fact rows: organization 000 on 2024-02-29
 * (M1 1200/1000, M2 700/650) and 2024-01-31 (M1 1100/900, M2 600/600), organization 001 on
 * 2024-02-29 (M1 500/480, M2 300/310), currency CNY, interval M; M3 has no fact rows.
 */
public final class MetricLibFixture {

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
		String url = "jdbc:h2:file:" + new File(dir, "metriclib").getAbsolutePath().replace('\\', '/') + ";MODE=MySQL";
		Connection lib = DriverManager.getConnection(url, "sa", "");
		try {
			RunScript.execute(lib, resource("metric/metriclib.sql"));
		} finally {
			lib.close();
		}
		Connection res = ConnectionPool.getInstance().getConnection("res");
		try {
			PreparedStatement ps = res.prepareStatement("insert into t_datasource(c_datasrcid, c_name, c_alias,"
					+ " c_driver, c_url, c_user, c_password, c_drivertype) values(?, ?, ?, ?, ?, ?, ?, ?)");
			Object[] ds = {DS_ID, "metriclib", "指标库", "org.h2.Driver", url, "sa", "", "MYSQL"};
			for (int i = 0; i < ds.length; i++) {
				ps.setObject(i + 1, ds[i]);
			}
			ps.executeUpdate();
			ps.close();
			ps = res.prepareStatement("insert into t_parameter(c_paramid, c_name, c_alias, c_type, c_valuesql,"
					+ " c_defaultvalue, c_datasrcid) values(?, ?, ?, ?, ?, ?, ?)");
			for (String[] p : PARAMS) {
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
		ManageReportService.getInstance().saveMetricLibInfo(DS_ID, null, "ml_metric", "m_code", "m_name", "m_parent",
				"ml_attr", "a_code", "a_name", "a_parent", "a_field", "ml_fact", "metric", "org", "biz_date",
				"currency", "interval_code", DS_ID, null, "m_order", null, "a_type");
		HibernateDAOModule.getInstance().doCommit();
	}

	/** The template of the tests' report (metric/template.xml) as the Base64 text the service takes. */
	public static String templateBase64() {
		return Base64.getEncoder().encodeToString(text("metric/template.xml").getBytes(StandardCharsets.UTF_8));
	}

	public static String text(String name) {
		Scanner s = new Scanner(stream(name), "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	private static Reader resource(String name) {
		return new InputStreamReader(stream(name), StandardCharsets.UTF_8);
	}

	private static InputStream stream(String name) {
		return MetricLibFixture.class.getClassLoader().getResourceAsStream(name);
	}
}
