/*
 * Schema upgrade that adds two string columns, c_archivedsid and c_archiveschema, to
 * tr_metriclibinfo, with UpgradeHelper building the add-column SQL for the given database type.
 * doUpgrade returns true once both statements run, and false after logging a SQLException;
 * getNewVersion names the version that is reached.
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

public class UpgradeTask_0_0_1 extends UpgradeTask {

	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_1.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			String sql = null;
			Statement stmt = null;

			stmt = conn.createStatement();
			sql = UpgradeHelper.getAddColumnSQL(type, "tr_metriclibinfo", "c_archivedsid", ValueType.STRING, true);
			log.debug(sql);
			stmt.executeUpdate(sql);
			stmt.close();

			// Runs only if the first column was added; if this one fails, false is returned with
			// c_archivedsid already in place.
			stmt = conn.createStatement();
			sql = UpgradeHelper.getAddColumnSQL(type, "tr_metriclibinfo", "c_archiveschema", ValueType.STRING, true);
			log.debug(sql);
			stmt.executeUpdate(sql);
			stmt.close();

		} catch (SQLException e) {
			log.error("Upgrade module0.0.1 '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", e);
			return false;
		}
		return true;
	}

	public String getNewVersion() {
		return "0.0.2";
	}

}
