/*
 * Creates table tr_freereport with five columns: four of ValueType.STRING and c_content of
 * ValueType.ASCII.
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

public class UpgradeTask_0_0_5 extends UpgradeTask {
	
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_5.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type)
	{
		try {
			String sql = null;
			Statement stat = null;
			
			stat = conn.createStatement();
			
			// The arrays run in column order. Only c_reportalias and c_reportdesc are flagged
			// true, and the last array names c_reportid alone. Unlike the tr_reportinfo call, no
			// size array is passed.
			sql = UpgradeHelper.getCreateSQL(type, "tr_freereport",
					new String[]{"c_reportid", "c_reportname", "c_reportalias", "c_reportdesc", "c_content"},
					new ValueType[]{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII},
					new boolean[]{false, false, true, true, false},  new String[]{"c_reportid"});
			log.debug(sql);
			stat.executeUpdate(sql);
			
			// Reached only when the create has succeeded. On a SQLException the catch logs the
			// error and returns false.
			stat.close();
		} catch(SQLException e) {
			log.error("Upgrade module0.0.4 '" + this.getClass().getPackage().getName()
					+ "' to " + getNewVersion() + " fail.", e);
			return false;
		}
		return true;
	}
	
	@Override
	public String getNewVersion()
	{
		return "0.0.6";
	}
}
