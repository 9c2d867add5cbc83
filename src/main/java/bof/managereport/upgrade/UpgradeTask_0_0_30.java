/*
 * Moves the WEEK interval to id 3 by shifting the ids of the intervals at 3 to 8 up by one, unless
 * WEEK already has id 3. When that check finds the row, the method returns true at once, so a
 * second run changes nothing. Failures are logged and return false.
 */
package bof.managereport.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_30 extends UpgradeTask{

	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_30.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		ResultSet rs = null;
		try{
			boolean flag = true;
			// Both conditions must match, so the shift still runs when WEEK has any other id or
			// when another interval sits at id 3.
			prep = conn.prepareStatement("select * from  tr_interval where c_id = ? and c_name = ?");
			prep.setString(1, "3");
			prep.setString(2, "WEEK");
			rs = prep.executeQuery();
			if(rs.next()){
				flag = false;
			}
			rs.close();
			prep.close();
			if(!flag){
				return true;
			}
			// shift ids 3..8 up by one, then move WEEK (now 9) into slot 3
			for(int i = 8; i >= 3; i --){
				prep = conn.prepareStatement("update tr_interval set c_id = ? where c_id= ?");
				prep.setInt(1, i + 1);
				prep.setInt(2, i);
				prep.executeUpdate();
				prep.close();
			}
			// The row that sat at 8 before the shift is now at 9 and is moved to 3. That row is
			// WEEK only when WEEK held id 8, as the 0.0.29 task inserts it.
			prep = conn.prepareStatement("update tr_interval set c_id = ? where c_id= ?");
			prep.setInt(1, 3);
			prep.setInt(2, 9);
			prep.executeUpdate();
			prep.close();
		}catch (Exception e) {
			log.error("Upgrade module0.0.30'" + getClass().getPackage().getName() + "' to " + getNewVersion() +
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
		return "0.0.31";
	}
}
