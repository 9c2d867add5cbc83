/*
 * Removes CUSTOM_DISPLAYCUSTOM_FREEREPORT and CUSTOM_DISPLAYCUSTOM_INDICATEREPORT together with
 * all their role grants. Each delete runs on its own statement, and deleting an id that is absent
 * simply affects no rows. Any exception is logged and makes doUpgrade return false.
 */
package bof.managereport.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_25 extends UpgradeTask{

	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_25.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		try{
			// For each id the grants are deleted before the function row, so no t_role_func row is
			// left naming a function that t_funclist no longer has.
			prep = conn.prepareStatement("delete from t_role_func where c_funcid = ?");
			prep.setString(1, "CUSTOM_DISPLAYCUSTOM_FREEREPORT");
			prep.executeUpdate();
			prep.close();
			prep = conn.prepareStatement("delete from t_funclist where c_funcid = ?");
			prep.setString(1, "CUSTOM_DISPLAYCUSTOM_FREEREPORT");
			prep.executeUpdate();
			prep.close();
			prep = conn.prepareStatement("delete from t_role_func where c_funcid = ?");
			prep.setString(1, "CUSTOM_DISPLAYCUSTOM_INDICATEREPORT");
			prep.executeUpdate();
			prep.close();
			prep = conn.prepareStatement("delete from t_funclist where c_funcid = ?");
			prep.setString(1, "CUSTOM_DISPLAYCUSTOM_INDICATEREPORT");
			prep.executeUpdate();
			prep.close();
		}catch (Exception e) {
			log.error("Upgrade module0.0.25 '" + getClass().getPackage().getName() + "' to " + getNewVersion() +
					" fail.", e);
			return false;
		}finally{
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
		return "0.0.26";
	}
}
