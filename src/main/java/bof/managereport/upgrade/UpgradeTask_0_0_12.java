/*
 * Adds a c_type column to tr_extattr and sets it to DOUBLE on every existing row, so each
 * extension attribute has a value type after the upgrade. The two statements run in order on conn;
 * an SQLException at either step is logged and the method returns false.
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

public class UpgradeTask_0_0_12 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_12.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			//add field  [c_type] to table[tr_extattr]
			String sql = UpgradeHelper.getAddColumnSQL(type, "tr_extattr","c_type", ValueType.STRING, true);
			Statement stmt = conn.createStatement();			
			log.debug(sql);
			stmt.executeUpdate(sql);
			stmt.close();
			
			//updating valuetype of the fields, the default is set as DOUBLE 
			sql = "update tr_extattr set c_type= ?";			
			PreparedStatement prep = conn.prepareStatement(sql);
			// name() stores the enum constant's name as text, and the update has no WHERE clause,
			// so all current rows get that type.
			prep.setString(1, ValueType.DOUBLE.name());
			prep.executeUpdate();
			prep.close();
		
		} catch (SQLException e) {
			log.error("Upgrade module0.0.12 '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail." , e);
			return false;
		}

		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.13";
	}

}
