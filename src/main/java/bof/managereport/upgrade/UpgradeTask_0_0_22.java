/*
 * Adds two functions and moves a set of older ones beneath BROWSE_METRICREPORT in t_funclist,
 * updating grants in t_role_func to match. doUpgrade runs addFunctions first, which inserts
 * BROWSE_METRICREPORT and BROWSE_FREEREPORT under parent BROWSE and grants both to ADMINS. It then
 * runs updateFunctions, which reparents seven old ids and grants BROWSE_METRICREPORT and BROWSE to
 * the roles holding them. The order matters: if ADMINS held an old function, its
 * BROWSE_METRICREPORT count is already 1 when updateFunctions checks, so no second row is queued.
 * Any exception is logged and gives false, and if addFunctions fails, updateFunctions never runs.
 */
package bof.managereport.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_22 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_22.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
        try
        {
            // Each entry is {function id, text used as name, alias and description}.
            String[][] funcs = new String[][] {
                {
                    "BROWSE_METRICREPORT",
                    "指标报表"
                },
                {
                    "BROWSE_FREEREPORT",
                    "复杂报表"
                }
            };
            addFunctions(conn, funcs);
            
            // These ids get BROWSE_METRICREPORT as their parent, and roles holding any of them are
            // granted the new browse rights.
            String[] oldFuncIds = new String[] {
                "CREATE_METRICREPORT",
                "WRITE_BACK",
                "DATA_SAVE",
                "DATA_AUDIT",
                "AUDIT_ROLLBACK",
                "ARCHIVE",
                "ARCHIVE_ROLLBACK"
            };
            updateFunctions(conn, oldFuncIds);
            
            return true;
        }
        catch (Exception e) {
            log.error("Upgrade module0.0.22 '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
            return false;
        }
	}

    /**
     * Queues one t_funclist row per entry, with func[1] as name, alias and description, system
     * DEFAULT_SYS and parent BROWSE, and runs them as one batch. It then batches one t_role_func
     * row per entry giving ADMINS that function. Ids are upper-cased in both inserts so the two
     * tables match.
     */
    private void addFunctions(Connection conn, String[][] funcs) throws SQLException
    {
        PreparedStatement prep;
        prep = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?)");
        for (String[] func : funcs)
        {
            String id = func[0].toUpperCase();

            prep.setString(1, id);
            prep.setString(2, func[1]);
            prep.setString(3, func[1]);
            prep.setString(4, func[1]);
            prep.setString(5, "DEFAULT_SYS");
            prep.setString(6, "BROWSE");
            prep.addBatch();
        }
        prep.executeBatch();
        prep.close();
        
        prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
        for (String[] func : funcs)
        {
            prep.setString(1, "ADMINS");
            prep.setString(2, func[0].toUpperCase());
            prep.addBatch();
        }
        prep.executeBatch();
        prep.close();
    }

    /**
     * Moves the old functions under BROWSE_METRICREPORT, then gives every role that held one of
     * them BROWSE_METRICREPORT and BROWSE when it lacks them. Errors are logged and rethrown
     * here, so the caller returns false.
     */
    private void updateFunctions(Connection conn, String[] funcIds) throws SQLException
    {
        PreparedStatement prep = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        try
        {
            prep = conn.prepareStatement("update t_funclist set c_pfuncid = ? where c_funcid = ?");
            
            StringBuffer buf = new StringBuffer();
            for (String funcId : funcIds)
            {
                // buf becomes a quoted, comma-terminated list, for example
                // 'CREATE_METRICREPORT','WRITE_BACK', with a trailing comma that the substring
                // below removes.
                buf.append("'").append(funcId).append("',");
                
                prep.setString(1, "BROWSE_METRICREPORT");
                prep.setString(2, funcId);
                prep.addBatch();
            }
            prep.executeBatch();
            prep.close();
            
            List<String> roleList = new ArrayList<String>();
            
            // funcIds must not be empty: with an empty buf, length() - 1 is -1 and substring
            // throws.
            String sql = "select distinct c_roleid from t_role_func where c_funcid in (" + buf.substring(0, buf.length() - 1) + ")";
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);

            // distinct keeps each role once in roleList, which the single remove per id in the
            // BROWSE step relies on.
            while (rs.next())
            {
                String roleId = rs.getString(1);
                roleList.add(roleId);
            }
            rs.close();
            stmt.close();

            prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
            // one "?," placeholder per role id, bound below
            StringBuffer sb = new StringBuffer();
            for (String roleId : roleList)
            {
                // Counts this role's existing BROWSE_METRICREPORT grants; only a role with 0 gets
                // a row queued.
                PreparedStatement prep2 = conn.prepareStatement("select count(*) from t_role_func where c_funcid = ? and c_roleid = ?");
                prep2.setString(1, "BROWSE_METRICREPORT");
                prep2.setString(2, roleId);
                ResultSet rs2 = prep2.executeQuery();
                rs2.next();
                int num = rs2.getInt(1);
                rs2.close();
                prep2.close();
                
                sb.append("?,");
                if (num < 1)
                {
                    prep.setString(1, roleId);
                    prep.setString(2, "BROWSE_METRICREPORT");
                    prep.addBatch();
                }
            }
            prep.executeBatch();
            prep.close();
            
            // sb holds one "?," per role, so it is empty only when no role held an old function.
            // The in (...) list below needs at least one placeholder.
            if (!StringUtil.isNullOrEmpty(sb.toString()))
            {
                // For roles R1, R2 and R3, sb is "?,?,?," and the list becomes "?,?,?", bound in
                // order as parameters 1 to 3.
                sql = "select distinct c_roleid from t_role_func where c_funcid = 'BROWSE' and c_roleid in (" + sb.substring(0, sb.length() - 1) + ")";
                prep = conn.prepareStatement(sql);
                for (int i = 0; i < roleList.size(); i++)
                {
                    prep.setString(i + 1, roleList.get(i));
                }
                rs = prep.executeQuery();
                while (rs.next())
                {
                    String roleId = rs.getString(1);
                    // Roles that already have BROWSE are dropped, so only roles without it remain
                    // for the insert loop.
                    roleList.remove(roleId);
                }
                rs.close();
                prep.close();

                prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
                for (String roleId : roleList)
                {
                    // Each remaining role is counted again and queued only when the count is 0.
                    // Parameters set without addBatch never reach the batch.
                    PreparedStatement prep2 = conn.prepareStatement("select count(*) from t_role_func where c_funcid = ? and c_roleid = ?");
                    prep2.setString(1, "BROWSE");
                    prep2.setString(2, roleId);
                    ResultSet rs2 = prep2.executeQuery();
                    rs2.next();
                    int num = rs2.getInt(1);
                    rs2.close();
                    prep2.close();
                    
                    prep.setString(1, roleId);
                    prep.setString(2, "BROWSE");
                    if (num < 1)
                    {
                        prep.addBatch();
                    }
                }
                prep.executeBatch();
                prep.close();
            }
            
        }
        catch (SQLException e) {
            log.error("error", e);
            throw e;
        }
        finally
        {
            // Closes whatever the last step left open; close errors are ignored so they do not
            // replace the SQLException being rethrown.
            try {
                if (rs != null) rs.close();
            } catch (Exception e) {
            }
            try {
                if (prep != null) prep.close();
            } catch (Exception e) {
            }
            try {
                if (stmt != null) stmt.close();
            } catch (Exception e) {
            }
        }
    }
    
    @Override
	public String getNewVersion() {
		return "0.0.23";
	}
}
