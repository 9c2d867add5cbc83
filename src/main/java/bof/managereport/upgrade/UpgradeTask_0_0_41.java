/*
 * Adds a c_desc string column to tr_frule and then to tr_rule, with one SQL statement each. If the
 * first one fails, the second is not attempted and false is returned.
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

public class UpgradeTask_0_0_41 extends UpgradeTask {
	
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_41.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type)
	{
		Statement stmt = null;
		try {
			String sql = null;
			stmt = conn.createStatement();
			sql = UpgradeHelper.getAddColumnSQL(type, "tr_frule", "c_desc", ValueType.STRING, true);
			log.debug(sql);
			stmt.executeUpdate(sql);
			
			stmt = conn.createStatement();
			sql = UpgradeHelper.getAddColumnSQL(type, "tr_rule", "c_desc", ValueType.STRING, true);
			log.debug(sql);
			stmt.executeUpdate(sql);
			
		} catch(SQLException e) {
			log.error("Upgrade module0.0.41 '" + this.getClass().getPackage().getName()
					+ "' to " + getNewVersion() + " fail.", e);
			return false;
		} finally {
			// Closes whatever stmt last refers to. Any exception, including the one raised when
			// stmt is still null because createStatement threw, is swallowed, so the result set
			// above stands.
			try {stmt.close();} catch (Exception e) {}
		}
		return true;
	}
	
	@Override
	public String getNewVersion()
	{
		return "0.0.42";
	}
}
