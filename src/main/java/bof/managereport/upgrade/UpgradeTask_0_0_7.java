/*
 * Creates table tr_globalparam and then seeds it with four rows named Organization, Currency, Time
 * and Interval, each with an alias. The table must be created first, because the inserts target
 * it.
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

public class UpgradeTask_0_0_7 extends UpgradeTask {
	
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_7.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type)
	{
		try {
			String sql = null;
			Statement stat = null;
	
			stat = conn.createStatement();
			
			// Only c_name is flagged false, and it is also the only name in the last array.
			sql = UpgradeHelper.getCreateSQL(type, "tr_globalparam",
					new String[] {"c_name", "c_alias", "c_refid", "c_path"},
					new ValueType[] {ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING},
					new boolean[] {false, true, true, true}, new String[]{"c_name"});
			log.debug(sql);
			stat.executeUpdate(sql);
			stat.close();
			
			// One PreparedStatement is reused: both parameters are bound again before each
			// executeUpdate, and c_refid and c_path are never supplied. A SQLException partway
			// through leaves the earlier seed rows in place unless the transaction is rolled back
			// elsewhere.
			PreparedStatement prep = conn.prepareStatement("insert into tr_globalparam(c_name, c_alias) values(?, ?)");
			prep.setString(1, "Organization");
			prep.setString(2, "机构");
			prep.executeUpdate();
			
			prep.setString(1, "Currency");
			prep.setString(2, "币种");
			prep.executeUpdate();
			prep.setString(1, "Time");
			prep.setString(2, "日期");
			prep.executeUpdate();
			prep.setString(1, "Interval");
			prep.setString(2, "频度");
			prep.executeUpdate();
			prep.close();
		} catch(SQLException e) {
			log.error("Upgrade module0.0.7 '" + this.getClass().getPackage().getName()
					+ "' to " + getNewVersion() + " fail.", e);
			return false;
		}
		return true;
	}
	
	@Override
	public String getNewVersion()
	{
		return "0.0.8";
	}
}
