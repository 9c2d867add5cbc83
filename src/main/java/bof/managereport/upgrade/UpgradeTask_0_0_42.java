/*
 * Creates table tr_reportinfo with nine columns. UpgradeHelper gets parallel arrays that must keep
 * the same length and order: names, value types, a flag for each column and a size for each
 * column.
 */
package bof.managereport.upgrade;

import bof.repository.UpgradeHelper;
import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.ValueType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_42 extends UpgradeTask {

	private static final Logger log = Logger
			.getLogger(UpgradeTask_0_0_42.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stmt = null;
		try {
			String sql = null;
			stmt = conn.createStatement();
			// Reading the arrays by position, c_time is the only DATE column. c_alias and c_value
			// are the only columns flagged true and sized 255, and the separate seven-name list
			// holds every column except those two.
			sql = UpgradeHelper.getCreateSQL(type, "tr_reportinfo",
					new String[] { "c_reportid", "c_interval",
							"c_organization", "c_time", "c_currency", "c_key",
							"c_alias", "c_value", "c_flag" },
					new ValueType[] { ValueType.STRING, ValueType.STRING,
							ValueType.STRING, ValueType.DATE, ValueType.STRING,
							ValueType.STRING, ValueType.STRING,
							ValueType.STRING, ValueType.STRING },
					new boolean[] { false, false, false, false, false, false,
							true, true, false },
					new String[] { "c_reportid", "c_interval", "c_organization",
							"c_time", "c_currency", "c_key", "c_flag" },
					new int[] { 50, 20, 50, 20, 20, 50, 255, 255, 50 });
			stmt.executeUpdate(sql);

		} catch (SQLException e) {
			log.error("Upgrade module0.0.42 '"
					+ this.getClass().getPackage().getName() + "' to "
					+ getNewVersion() + " fail.", e);
			return false;
		} finally {
			// Any exception from close, including one on a null stmt, is ignored.
			try {
				stmt.close();
			} catch (Exception e) {
			}
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.43";
	}
}
