/*
 * Recreates tr_interval from scratch and fills it with seven reporting intervals, from day to
 * year, with ids 1 to 7. The table is dropped, rebuilt from SQL that UpgradeHelper generates for
 * the given database type, and then populated, so any rows it held before are lost. A SQLException
 * at any step is logged and turns into a false result.
 */
package bof.managereport.upgrade;

import bof.repository.UpgradeHelper;
import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.ValueType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_3 extends UpgradeTask {

	private static final Logger log = Logger
			.getLogger(UpgradeTask_0_0_3.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			String sql = null;
			Statement stat = null;
			
			stat = conn.createStatement();
			// If tr_interval does not exist, this drop throws and the task returns false before
			// anything is created.
			stat.executeUpdate("drop table tr_interval");
			
			// The column names, value types and boolean flags are parallel arrays matched by
			// position, so all three must keep five entries. c_id is passed as the final argument.
			sql = UpgradeHelper
					.getCreateSQL(
							type,
							"tr_interval",
							new String[] { "c_id", "c_code", "c_name",
									"c_alias", "c_desc" },
							new ValueType[] { ValueType.STRING,
									ValueType.STRING, ValueType.STRING,
									ValueType.STRING, ValueType.STRING },
							new boolean[] { false, true, false, false, true },
							new String[] { "c_id" });
			log.debug(sql);
			stat.executeUpdate(sql);
			stat.close();
			PreparedStatement prep = conn
					.prepareStatement("insert into tr_interval(c_id, c_code, c_name, c_alias) values(?, ?, ?, ?)");
			// One statement is reused, and each executeUpdate sends the four parameters set just
			// before it. Every row must therefore set all four, or it would repeat a value from
			// the previous row.
			prep.setString(1, "1");
			prep.setString(2, "D");
			prep.setString(3, "DAY");
			prep.setString(4, "日");
			prep.executeUpdate();
			prep.setString(1, "2");
			prep.setString(2, "F");
			prep.setString(3, "FIVEDAYS");
			prep.setString(4, "五日");
			prep.executeUpdate();
			prep.setString(1, "3");
			prep.setString(2, "T");
			prep.setString(3, "TENDAYS");
			prep.setString(4, "旬");
			prep.executeUpdate();
			prep.setString(1, "4");
			prep.setString(2, "M");
			prep.setString(3, "MONTH");
			prep.setString(4, "月");
			prep.executeUpdate();
			prep.setString(1, "5");
			prep.setString(2, "Q");
			prep.setString(3, "QUARTER");
			prep.setString(4, "季");
			prep.executeUpdate();
			prep.setString(1, "6");
			prep.setString(2, "B");
			prep.setString(3, "HALFYEAR");
			prep.setString(4, "半年");
			prep.executeUpdate();
			prep.setString(1, "7");
			prep.setString(2, "Y");
			prep.setString(3, "YEAR");
			prep.setString(4, "年");
			prep.executeUpdate();
			prep.close();
			return true;
		} catch (SQLException e) {
			log.error("Upgrade module0.0.3 '" + getClass().getPackage().getName() +
					"' to " + getNewVersion() + " fail.", e);
			return false;
		}
	}

	@Override
	public String getNewVersion() {
		return "0.0.4";
	}

}
