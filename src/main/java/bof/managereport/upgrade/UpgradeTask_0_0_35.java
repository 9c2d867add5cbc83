/*
 * Removes duplicate (c_roleid, c_funcid) pairs from t_role_func in five steps that must run in
 * order. It creates a scratch table, copies the distinct pairs into it, empties t_role_func,
 * copies the pairs back and then drops the scratch table. Each step uses its own Statement. Any
 * SQLException, including one from close, makes doUpgrade return false at once, so the later steps
 * never run.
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

public class UpgradeTask_0_0_35 extends UpgradeTask {

	private static final Logger log = Logger
			.getLogger(UpgradeTask_0_0_35.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {

		String sql = null;
		Statement stmt = null;
		try {
			// 1. create tmp table t_role_func_tmp.
			stmt = conn.createStatement();
			sql = UpgradeHelper.getCreateSQL(type, "t_role_func_tmp",
					new String[] { "c_roleid", "c_funcid" },
					new ValueType[] { ValueType.STRING, ValueType.STRING },
					new boolean[] { false, false }, null);
			stmt.executeUpdate(sql);
		} catch (SQLException e) {
			return false;
		} finally {
			// A return inside finally replaces the outcome of the try block, so a failing close
			// also ends the upgrade with false.
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				return false;
			}
		}
		try {
			// 2. copy to t_role_func_tmp.
			stmt = conn.createStatement();
			// GROUP BY keeps one row per pair, so the rows (r1,f1), (r1,f1), (r1,f2) become
			// (r1,f1), (r1,f2).
			sql = "insert into t_role_func_tmp(c_roleid, c_funcid)"
					+ " select c_roleid, c_funcid from t_role_func group by c_roleid, c_funcid";

			stmt.executeUpdate(sql);
		} catch (SQLException e) {
			return false;
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				return false;
			}
		}

		try {
			// 3. delete t_role_func.
			stmt = conn.createStatement();
			// Runs only after the copy has succeeded. If step 4 then fails, the deleted rows come
			// back only if the connection's transaction is rolled back, and this method does not
			// set the commit mode.
			sql = "delete from t_role_func";
			stmt.executeUpdate(sql);
		} catch (SQLException e) {
			return false;
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				return false;
			}
		}

		try {
			// 4. fill t_role_func.
			stmt = conn.createStatement();
			sql = "insert into t_role_func(c_roleid, c_funcid)"
					+ " select c_roleid, c_funcid from t_role_func_tmp";
			stmt.executeUpdate(sql);
		} catch (SQLException e) {
			return false;
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				return false;
			}
		}

		try {
			// 5. drop tmp table.
			stmt = conn.createStatement();
			sql = "drop table t_role_func_tmp";
			stmt.executeUpdate(sql);
		} catch (SQLException e) {
			return false;
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.36";
	}
}
