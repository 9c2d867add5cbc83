/*
 * Adds a c_interval column to the tables named td_% in an archive schema and rebuilds each table's
 * primary key to include it. doUpgrade reads the archive data source id and schema from
 * tr_metriclibinfo on the repository connection. It then looks up that source's driver, URL and
 * credentials in t_datasource and opens a second connection to the archive database. Matching
 * tables are listed first and then altered one at a time, and each step is committed on its own,
 * so tables finished before a failure keep their changes.
 */
package bof.managereport.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.StringUtil;

import com.galtanor.managereport.ResourcesUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_8 extends UpgradeTask {
	private static final Logger log = Logger
			.getLogger(UpgradeTask_0_0_8.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Connection dataConn = null;

		Statement metricStmt = null;
		PreparedStatement metricPs = null;
		ResultSet metricRs = null;
		Statement dsStmt = null;
		PreparedStatement dsPs = null;
		ResultSet dsRs = null;
		ResultSet tableRs = null;

		try {
			String sql = "select  c_user,c_password,c_drivertype,c_driver,c_url from t_datasource where c_datasrcid = ?";
			String sqlMetricInfo = "select c_archivedsid, c_archiveschema from tr_metriclibinfo";

			String user = null;
			String password = null;
			String drivertype = null;
			String driver = null;
			String url = null;
			String schema = null;
			String archivedsid = null;

			metricStmt = conn.createStatement();
			metricRs = metricStmt.executeQuery(sqlMetricInfo);

			// With no row in tr_metriclibinfo there is nothing to upgrade, so the task reports
			// success without changes; when several rows exist only the first is used.
			if (!metricRs.next()) {
				return true;
			}

			archivedsid = metricRs.getString(1);
			schema = metricRs.getString(2);

			dsPs = conn.prepareStatement(sql);
			dsPs.setString(1, archivedsid);
			dsRs = dsPs.executeQuery();
			if (dsRs.next()) {
				user = dsRs.getString(1);
				password = dsRs.getString(2);
				drivertype = dsRs.getString(3);
				driver = dsRs.getString(4);
				url = dsRs.getString(5);
			}

			// If t_datasource has no row for the id, driver stays null, Class.forName throws, and
			// the generic catch below turns that into a false result.
			Class.forName(driver);
			dataConn = DriverManager.getConnection(url, user, password);
			// Auto-commit is off, so each step below is committed explicitly.
			dataConn.setAutoCommit(false);

			DatabaseMetaData meta = dataConn.getMetaData();
			String[] types = { "TABLE" };
			// In JDBC metadata patterns the underscore matches any single character, so td_%
			// matches every name starting with "td" followed by at least one more character.
			tableRs = meta.getTables(dataConn.getCatalog(), schema, "td_%",
					types);
			List<String> tableList = new ArrayList<String>();
			while (tableRs.next()) {
				String tableName = tableRs.getString("TABLE_NAME");
				tableList.add(tableName);
			}
			for (String tableName : tableList) {
				// Keeps the bare name for the constraint: schema rpt and table td_sales give
				// "alter table rpt.td_sales add constraint td_sales_pk".
				String tableNameNoShm = tableName;
				Statement stmt;
				// The column check takes schema and bare table name separately, which is why
				// tableName is qualified with the schema only after this call.
				if (!ResourcesUtil.getInstance().isColumnExist(dataConn,
						schema, tableName, "c_interval")) {
					if (!StringUtil.isNullOrEmpty(schema))
						tableName = schema + "." + tableName;
					// The default 'M' fills existing rows, so the new column already meets the NOT
					// NULL that the primary key below needs.
					String addSql = "alter table "
							+ tableName
							+ " add column c_interval VARCHAR(20) not null default 'M'";
					stmt = dataConn.createStatement();
					stmt.execute(addSql);
					stmt.close();
					dataConn.commit();
				} else {
					if (!StringUtil.isNullOrEmpty(schema))
						tableName = schema + "." + tableName;
					// The column exists, so null or empty values are set to 'M' first; otherwise
					// the NOT NULL alteration that follows would fail on those rows.
					String upsql = "update " + tableName
							+ " set c_interval = 'M' where c_interval is null or c_interval = ''";
					stmt = dataConn.createStatement();
					stmt.execute(upsql);
					stmt.close();
					dataConn.commit();

					// Each database needs its own syntax to make the column NOT NULL; any other or
					// null drivertype falls through to the MySQL form.
					if (StringUtil.equals(drivertype, DBType.DB2_V9.toString())) {
						upsql = "ALTER TABLE " + tableName
								+ " ALTER COLUMN c_interval SET NOT NULL";
					} else if (StringUtil.equals(drivertype,
							DBType.MYSQL.toString())) {
						upsql = "ALTER TABLE " + tableName
								+ " MODIFY COLUMN c_interval VARCHAR(20) NOT NULL";
					} else if (StringUtil.equals(drivertype,
							DBType.MSSQL.toString())) {
						upsql = "ALTER TABLE " + tableName
								+ " ALTER COLUMN c_interval VARCHAR(20) NOT NULL";
					} else if (StringUtil.equals(drivertype,
							DBType.ORACLE.toString())) {
						upsql = "ALTER TABLE " + tableName
								+ " MODIFY (c_interval VARCHAR(20) NOT NULL)";
					} else {
						upsql = "ALTER TABLE " + tableName
								+ " MODIFY COLUMN c_interval VARCHAR(20) NOT NULL";
					}

					stmt = dataConn.createStatement();
					stmt.execute(upsql);
					stmt.close();
					dataConn.commit();

				}

				// Dropping the old key may fail, for example when the table has none; the error is
				// only printed and the loop goes on to add the new key.
				try {
					String updateSql = "alter table " + tableName+" drop primary key";
					stmt = dataConn.createStatement();
					stmt.execute(updateSql);
					stmt.close();
					dataConn.commit();
				} catch (Exception e) {
					System.out.println("drop " + tableName + " primary key error");
				} finally {
					if (stmt != null) {
						stmt.close();
					}
				}
				// DB2 can leave a table in reorg-pending state after ALTER TABLE, so a REORG runs
				// through SYSPROC.ADMIN_CMD before the key is added.
				if(StringUtil.equals(drivertype, DBType.DB2_V9.toString())){
					String updateSql = "CALL SYSPROC.ADMIN_CMD('reorg table " + tableName+"')";
					stmt = dataConn.createStatement();
					stmt.execute(updateSql);
					stmt.close();
					dataConn.commit();
				}
				// The new key adds C_INTERVAL to six other columns; if existing rows share all
				// seven values this ALTER throws, and the task returns false with earlier tables
				// already committed.
				String updateSql1 = "alter table "+tableName+" add constraint "+tableNameNoShm+"_pk primary key (C_REPORTID,IDPMNO,IDTRDT,IDSBNO,IDCYNO,C_FLAG,C_INTERVAL)";
				stmt = dataConn.createStatement();
				stmt.execute(updateSql1);
				stmt.close();
				dataConn.commit();
			}

			dataConn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			log.error("Upgrade module0.0.8 '"
					+ this.getClass().getPackage().getName() + "' to "
					+ this.getNewVersion() + " fail.", e);
			return false;
		} catch (Exception e) {
			log.error("Upgrade module0.0.8 '"
					+ this.getClass().getPackage().getName() + "' to "
					+ this.getNewVersion() + " fail.", e);
			return false;
		} finally {
			try {
				if (metricRs != null) {
					metricRs.close();
				}
				if (metricPs != null) {
					metricPs.close();
				}
				if (metricStmt != null) {
					metricStmt.close();
				}
				if (dsRs != null) {
					dsRs.close();
				}
				if (dsPs != null) {
					dsPs.close();
				}
				if (dsStmt != null) {
					dsStmt.close();
				}
				if (tableRs != null) {
					tableRs.close();
				}
				if (dataConn != null) {
					dataConn.close();
				}
			} catch (Exception e) {
			}
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.9";
	}

}
