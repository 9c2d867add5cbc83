/*
 * Adds a c_interval column of ValueType.STRING to table tr_rptstatehis through UpgradeHelper,
 * logging the generated SQL at debug level first.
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

public class UpgradeTask_0_0_6 extends UpgradeTask {
	
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_1.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type)
	{
		try {
			String sql = null;
			Statement stmt = null;
			
			stmt = conn.createStatement();
			sql = UpgradeHelper.getAddColumnSQL(type, "tr_rptstatehis", "c_interval", ValueType.STRING, true);
			log.debug(sql);
			stmt.executeUpdate(sql);
			stmt.close();
		} catch(SQLException e) {
			// A SQLException from creating, running or closing the statement is logged with the
			// target version and yields false.
			log.error("Upgrade module0.0.6 '" + this.getClass().getPackage().getName()
					+ "' to " + getNewVersion() + " fail.", e);
			return false;
		}
		return true;
	}
	
	@Override
	public String getNewVersion()
	{
		return "0.0.7";
	}
}
