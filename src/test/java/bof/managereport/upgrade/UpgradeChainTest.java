/*
 * Runs the module's upgrade chain against a fresh H2 file database in MySQL mode. It checks the
 * version the chain reaches, the interval rows it seeds, and that a second run leaves every
 * table's columns and row counts as they were. emptyDatabase points the environment home and
 * repository URL at a new temporary directory before the test, so the runner and the "res"
 * connections read by rows start from an empty database. A platform boot after the chain is then
 * checked for the columns it adds to tables the tasks built. rows and snapshot turn query results
 * into strings, so a whole schema compares with one assertEquals.
 */
package bof.managereport.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bof.connectionpool.ConnectionPool;
import bof.framework.PlatformContextListener;
import bof.repository.UpgradeRunner;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The module's whole upgrade chain (UpgradeTask_New ... _0_0_43) on an empty repository database. */
public class UpgradeChainTest {

	@BeforeClass
	public static void emptyDatabase() throws Exception {
		File dir = Files.createTempDirectory("upgrade-chain").toFile();
		System.setProperty("report.env.home", dir.getAbsolutePath());
		// MODE=MySQL makes H2 accept the MySQL dialect, and the file lives under the new
		// directory, so each run of the class starts empty.
		System.setProperty("report.db.url", "jdbc:h2:file:" + dir.getAbsolutePath() + "/db/repository;MODE=MySQL");
	}

	@Test
	public void chainReachesLastVersionAndSecondRunChangesNothing() throws Exception {
		UpgradeRunner runner = new UpgradeRunner();
		assertTrue(runner.upgrade("bof.managereport"));
		assertEquals("0.0.44", runner.getVersion("bof.managereport"));
		// rows joins a row's columns with spaces and ends each row with '|', so the eight seeded
		// intervals read as one string in id order.
		assertEquals("1 D DAY|2 F FIVEDAYS|3 W WEEK|4 T TENDAYS|5 M MONTH|6 Q QUARTER|7 B HALFYEAR|8 Y YEAR|",
				rows("select c_id, c_code, c_name from tr_interval order by c_id"));
		// Taken after the first run so the second run can be compared to it; a task that ran again
		// would change a column list, a type or a row count.
		String schema = snapshot();

		assertTrue(runner.upgrade("bof.managereport"));
		assertEquals("0.0.44", runner.getVersion("bof.managereport"));
		assertEquals(schema, snapshot());

		// start-up runs the chain again (nothing to do), then Hibernate's schema update adds the
		// mapped tables no task creates and, to the tables the tasks built, only the mapped columns
		// no task creates (any other would be a mapping that disagrees with the tasks' schema)
		String before = rows(COLUMNS);
		PlatformContextListener.boot();
		assertEquals("0.0.44", runner.getVersion("bof.managereport"));
		List<String> added = new ArrayList<String>();
		for (String col : rows(COLUMNS).split("\\|")) {
			// table keeps the trailing dot, e.g. "TR_RULE." from "TR_RULE.C_PRIORITY", so the
			// contains test below matches a table prefix rather than a column name.
			String table = col.substring(0, col.indexOf('.') + 1);
			// A column counts as added only when its table was there before boot and the exact
			// "table.column|" entry was not; tables that appear only after boot are checked by
			// name below.
			if (before.contains(table) && !before.contains(col + "|")) {
				added.add(col);
			}
		}
		assertEquals("[TR_METRICCELL.C_ATTRIBUTENAME, TR_METRICCELL.C_METRICNAME, TR_METRICLIBINFO.C_ATTRORDER,"
				+ " TR_METRICLIBINFO.C_ATTRTYPE, TR_METRICLIBINFO.C_INTERVALFIELD, TR_METRICLIBINFO.C_METRICORDER,"
				+ " TR_RULE.C_PRIORITY]", added.toString());
		// These tables are created by no task, so each must show at least one column after boot.
		for (String t : new String[] { "TR_ALLOWERROR.", "TR_TABITEM.", "TR_REPORTTABPARAM.", "TR_GLOBALTABITEM.",
				"TR_RPTOPLOG.", "TR_EXTDEPART.", "TR_EXTTIME." }) {
			assertTrue(t, rows(COLUMNS).contains(t));
		}
	}

	/**
	 * The escaped underscore makes LIKE match a literal "TR_" prefix instead of "TR" plus any
	 * character; the ordering keeps the string stable between calls.
	 */
	private static final String COLUMNS = "select table_name || '.' || column_name from information_schema.columns"
			+ " where table_name like 'TR\\_%' order by table_name, column_name";

	/** Every table with its columns and row count. */
	private static String snapshot() throws Exception {
		List<String> tables = new ArrayList<String>();
		for (String t : rows("select table_name from information_schema.tables where table_schema = 'PUBLIC'"
				+ " order by table_name").split("\\|")) {
			// Each entry is table:columns with types followed by the row count, so an added
			// column, a changed type or a changed row count all alter the result.
			tables.add(t + ":" + rows("select column_name || ' ' || data_type from information_schema.columns"
					+ " where table_name = '" + t + "' order by ordinal_position")
					+ rows("select count(*) from " + t));
		}
		return tables.toString();
	}

	/**
	 * Returns every row of sql as space-separated values each ending in '|'; an empty result gives
	 * an empty string, and the connection is closed even when the query throws.
	 */
	private static String rows(String sql) throws Exception {
		Connection c = ConnectionPool.getInstance().getConnection("res");
		try {
			Statement st = c.createStatement();
			ResultSet rs = st.executeQuery(sql);
			StringBuilder sb = new StringBuilder();
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					sb.append(i > 1 ? " " : "").append(rs.getString(i));
				}
				sb.append('|');
			}
			return sb.toString();
		} finally {
			c.close();
		}
	}
}
