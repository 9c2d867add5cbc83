/*
 * Renames AUDIT_ROLLBACK, recreates CURRENT_AUDIT_ROLLBACK under BROWSE_METRICREPORT with a new
 * name, and then resets its ADMINS grant. The steps run in sequence on one connection, and an
 * exception at any point is logged and returns false.
 */
package bof.managereport.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_26 extends UpgradeTask{

	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_26.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		try{
			prep = conn.prepareStatement("update t_funclist set c_funcname = ?, c_funcalias = ?, c_funcdesc = ? where c_funcid = ?");
			prep.setString(1, "子机构审核回退");
			prep.setString(2, "子机构审核回退");
			prep.setString(3, "子机构审核回退");
			prep.setString(4, "AUDIT_ROLLBACK");
			prep.executeUpdate();
			prep.close();
			// Deleting before inserting lets the insert succeed whether or not the row already
			// existed, and it sets the new name and parent in either case.
			prep = conn.prepareStatement("delete from t_funclist where c_funcid = ?");
			prep.setString(1, "CURRENT_AUDIT_ROLLBACK");
			prep.execute();
			prep.close();
			prep = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?)");
			prep.setString(1, "CURRENT_AUDIT_ROLLBACK");
			prep.setString(2, "本机构审核回退");
			prep.setString(3, "本机构审核回退");
			prep.setString(4, "本机构审核回退");
			prep.setString(5, "DEFAULT_SYS");
			prep.setString(6, "BROWSE_METRICREPORT");
			prep.execute();
			prep.close();
			// The same delete-then-insert leaves ADMINS with exactly one grant of this function.
			// Grants held by other roles are kept, because only the ADMINS row is deleted.
			prep = conn.prepareStatement("delete from t_role_func where c_roleid = ? and c_funcid = ?");
			prep.setString(1, "ADMINS");
			prep.setString(2, "CURRENT_AUDIT_ROLLBACK");
			prep.execute();
			prep.close();
			prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			prep.setString(1, "ADMINS");
			prep.setString(2, "CURRENT_AUDIT_ROLLBACK");
			prep.execute();
			prep.close();
		}catch (Exception e) {
			log.error("Error", e);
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
		return "0.0.27";
	}
}
