/*
 * Adds a WEEK interval with id 8 and code W to tr_interval unless one is already present, so
 * running the task twice inserts at most one such row.
 */
package bof.managereport.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_29 extends UpgradeTask{

	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_29.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		ResultSet rs = null;
		try{
			boolean flag = true;
			// The or-condition skips the insert when id 8 is already taken or a WEEK row exists
			// under another id. This way the insert causes neither an id clash nor a second WEEK
			// row.
			prep = conn.prepareStatement("select * from  tr_interval where c_id = ? or c_name = ?");
			prep.setString(1, "8");
			prep.setString(2, "WEEK");
			rs = prep.executeQuery();
			if(rs.next()){
				flag = false;
			}
			rs.close();
			prep.close();
			if(flag){
				// Only c_id through c_alias are set; c_desc is left to the table's default.
				prep = conn.prepareStatement("insert into tr_interval(c_id, c_code, c_name, c_alias) values(?, ?, ?, ?)");
				prep.setString(1, "8");
				prep.setString(2, "W");
				prep.setString(3, "WEEK");
				prep.setString(4, "周");
				prep.executeUpdate();
				prep.close();
			}
		}catch (Exception e) {
			log.error("Upgrade module0.0.29 '" + getClass().getPackage().getName() + "' to " + getNewVersion() +
					" fail.", e);
			return false;
		}finally{
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
			}
			try {
				if (prep != null)
					prep.close();
			} catch (Exception e) {
			}
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.30";
	}
}
