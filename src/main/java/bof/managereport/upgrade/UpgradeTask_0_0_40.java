/*
 * Drops table tr_customparam. A SQLException is logged and turns into a false result.
 */
package bof.managereport.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_40 extends UpgradeTask {
	
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_40.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type)
	{
		String sql = null;
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			sql = "drop table tr_customparam";
			
			log.debug(sql);
			stmt.executeUpdate(sql);
			stmt.close();
		} catch(SQLException e) {
			log.error("Upgrade module0.0.40 '" + this.getClass().getPackage().getName()
					+ "' to " + getNewVersion() + " fail.", e);
			return false;
		} finally {
			// Under JDBC, closing a Statement that is already closed has no effect, so this second
			// close after the success path does nothing. Any exception here is swallowed, so it
			// cannot change the returned value.
			try{
				if (stmt != null)
					stmt.close();
				stmt = null;
			} catch(Exception e) {
			}
		}
		return true;
	}
	
	@Override
	public String getNewVersion()
	{
		return "0.0.41";
	}
}
