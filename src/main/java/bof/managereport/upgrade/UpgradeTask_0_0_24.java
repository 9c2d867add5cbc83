/*
 * Rebuilds report permissions in four steps. It adds four business-report functions and grants
 * them to ADMINS, then renames ARCHIVE and WRITE_BACK. Next it moves the old metric and free
 * browse functions under BROWSE_BIZREPORT and grants that function to their holders. Last, it
 * moves the holders of CREATE_METRICREPORT onto the new create functions. doUpgrade runs these
 * steps in that order on one connection; if any of them throws, it logs the error and returns
 * false. The order matters: the later existence checks and the ADMINS exclusion rely on the ADMINS
 * grants inserted first, and that is what keeps t_role_func free of duplicate rows.
 */
package bof.managereport.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_24 extends UpgradeTask{

	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_24.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		try{
			// Each row is an id followed by a display name. The name fills c_funcname, c_funcalias
			// and c_funcdesc alike, and addFunctions derives the parent id from the id.
			String[][] funcs = {
					{"BROWSE_BIZREPORT","业务报表"},
					{"CREATEBIZREPORT", "业务报表定制"},
					{"CREATEBIZREPORT_METRIC", "指标报表定制"},
					{"CREATEBIZREPORT_FREE", "复杂报表定制"}
				};
			addFunctions(conn,funcs);
			// Only the three text columns of the existing ARCHIVE row change. If no such row
			// exists, the update touches nothing and raises no error.
			prep = conn.prepareStatement("update t_funclist set c_funcname = ?, c_funcalias = ?, c_funcdesc = ? where c_funcid = ?");
			prep.setString(1, "数据归档");
			prep.setString(2, "数据归档");
			prep.setString(3, "数据归档");
			prep.setString(4, "ARCHIVE");
			prep.executeUpdate();
			prep.close();
			prep = conn.prepareStatement("update t_funclist set c_funcname = ?, c_funcalias = ?, c_funcdesc = ? where c_funcid = ?");
			prep.setString(1, "数据回写");
			prep.setString(2, "数据回写");
			prep.setString(3, "数据回写");
			prep.setString(4, "WRITE_BACK");
			prep.executeUpdate();
			prep.close();
			// The list must be non-empty, because updateFunctions builds an IN clause from these
			// ids. The reparenting only has an effect for ids that exist in t_funclist.
			String[] oldBrowseFuncs = {"BROWSE_METRICREPORT","BROWSE_FREEREPORT"};
			updateFunctions(conn,oldBrowseFuncs);
			updateCreateFunctions(conn);
		}catch (Exception e) {
			log.error("Upgrade module0.0.24 '" + getClass().getPackage().getName() + "' to " + getNewVersion() +
					" fail.", e);
			return false;
		}finally{
			// Under JDBC, closing a statement that is already closed has no effect, so this only
			// releases prep when an exception left it open.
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
		// Target version reported for this task and quoted in the failure log message.
		return "0.0.25";
	}
	
	/**
	 * Inserts each function with system DEFAULT_SYS in one batch, then grants every one of them to
	 * ADMINS in a second batch. Ids are upper-cased in both batches so the two tables agree.
	 */
	private void addFunctions(Connection conn,String[][] funcs) throws SQLException{
		PreparedStatement prep = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) " +
							"values(?,?,?,?,?,?)");
		for (String[] func : funcs) {
			String id = func[0].toUpperCase();
			prep.setString(1, id);
			prep.setString(2, func[1]);
			prep.setString(3, func[1]);
			prep.setString(4, func[1]);
			prep.setString(5, "DEFAULT_SYS");
			String pid = id;
			// The parent is the id up to its last underscore. CREATEBIZREPORT_METRIC gives
			// CREATEBIZREPORT and BROWSE_BIZREPORT gives BROWSE, while CREATEBIZREPORT has no
			// underscore and gets a null parent.
			int index = id.lastIndexOf("_");
			if(index == -1){
				pid = null;
			}else{
				pid = id.substring(0,index);
			}
			prep.setString(6, pid);
			prep.addBatch();
		}
		prep.executeBatch();
		prep.close();
		prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) " +
							"values(?,?)");
		for (String[]func : funcs) {
			prep.setString(1, "ADMINS");
			prep.setString(2, func[0].toUpperCase());
			prep.addBatch();
		}
		prep.executeBatch();
		prep.close();
	}
	
	/**
	 * Repoints the given ids to BROWSE_BIZREPORT and grants BROWSE_BIZREPORT to every role that
	 * held any of them. Errors are logged here and rethrown, so doUpgrade returns false.
	 */
	private void updateFunctions(Connection conn,String[] funcIds) throws SQLException{
		PreparedStatement prep = null;
		Statement stmt = null;
		ResultSet rs = null;
		try{
			prep = conn.prepareStatement("update t_funclist set c_pfuncid = ? where c_funcid = ?");
			StringBuffer buf = new StringBuffer();
			for (String funcId : funcIds) {
				// Each id is also collected as a quoted literal with a trailing comma, giving
				// 'BROWSE_METRICREPORT','BROWSE_FREEREPORT', for the IN clause below.
				buf.append("'").append(funcId).append("',");
				prep.setString(1, "BROWSE_BIZREPORT");
				prep.setString(2, funcId);
				prep.addBatch();
			}
			prep.executeBatch();
			prep.close();
			List<String> roleList = new ArrayList<>();
			// The substring drops the final comma. With no ids the list inside the parentheses
			// would be empty, which is why at least one id is required.
			String sql = "select distinct c_roleid from t_role_func where c_funcid in ("
					+ buf.substring(0, buf.length() - 1) + ")";
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next()){
				String roleId = rs.getString(1);
				roleList.add(roleId);
			}
			rs.close();
			stmt.close();
			prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) " +
								"values(?,?)");
			for (String roleId : roleList) {
				// Each role is checked against rows already in the table, so a role that already
				// holds BROWSE_BIZREPORT is skipped. ADMINS is one such role after addFunctions.
				// The roles are distinct, so the batch itself holds no duplicates.
				PreparedStatement prep2 = conn.prepareStatement("select count(*) from t_role_func " +
						"where c_funcid = ? and c_roleid = ?");
				prep2.setString(1, "BROWSE_BIZREPORT");
				prep2.setString(2, roleId);
				ResultSet rs2 = prep2.executeQuery();
				rs2.next();
				int num = rs2.getInt(1);
				rs2.close();
				prep2.close();
				if(num < 1){
					prep.setString(1, roleId);
					prep.setString(2, "BROWSE_BIZREPORT");
					prep.addBatch();
				}
			}
			prep.executeBatch();
			prep.close();
			List<String> roleListOfBrowse = new ArrayList<>();
			// Each role holding BROWSE or QUERYBROWSER receives every id in the list below that it
			// lacks, checked one role and function pair at a time.
			String sql_role = "select distinct c_roleid from t_role_func where c_funcid='BROWSE' or c_funcid='QUERYBROWSER'";
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql_role);
			while(rs.next()){
				String roleId = rs.getString(1);
				roleListOfBrowse.add(roleId);
			}
			rs.close();
			stmt.close();
			String[] functionIds = {"BROWSE_BIZREPORT","BROWSE_METRICREPORT","BROWSE_FREEREPORT","ARCHIVE",
					"ARCHIVE_ROLLBACK","AUDIT_ROLLBACK","CURRENT_AUDIT_ROLLBACK","DATA_AUDIT","DATA_SAVE","WRITE_BACK"};
			prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) " +
			"values(?,?)");
			for (String roleId : roleListOfBrowse) {
				for(String funcId : functionIds){
					PreparedStatement prep2 = conn.prepareStatement("select count(*) from t_role_func " +
							"where c_funcid = ? and c_roleid = ?");
					prep2.setString(1, funcId);
					prep2.setString(2, roleId);
					ResultSet rs2 = prep2.executeQuery();
					rs2.next();
					int num = rs2.getInt(1);
					rs2.close();
					prep2.close();
					if(num < 1){
						prep.setString(1, roleId);
						prep.setString(2, funcId);
						prep.addBatch();
					}
				}
			}
			prep.executeBatch();
			prep.close();
		}catch (Exception e) {
			log.error("error", e);
			throw e;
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
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {			}
		}
	}

	/**
	 * Copies every non-ADMINS holder of CREATE_METRICREPORT onto the three new create functions,
	 * then removes CREATE_METRICREPORT and its grants. Errors are logged and rethrown.
	 */
	private void updateCreateFunctions(Connection conn) throws SQLException {
		PreparedStatement prep = null;
		Statement stmt = null;
		ResultSet rs = null;
		String[] funcIds = {"CREATEBIZREPORT","CREATEBIZREPORT_METRIC","CREATEBIZREPORT_FREE"};
		try{
			List<String> roleList = new ArrayList<>();
			// The holders must be read here, before the deletes at the end of this method remove
			// every CREATE_METRICREPORT grant.
			String sql = "select distinct c_roleid from t_role_func where c_funcid = 'CREATE_METRICREPORT'";
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next()){
				String roleId = rs.getString(1);
				roleList.add(roleId);
			}
			rs.close();
			stmt.close();
			// ADMINS is dropped because addFunctions already granted it all three create
			// functions, and inserting them again would duplicate those rows.
			if(roleList.contains("ADMINS")){
				roleList.remove("ADMINS");
			}
			prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) " +
								"values(?,?)");
			// Every remaining role gets all three ids in one batch; for example, two roles produce
			// six inserts.
			for(int i = 0; i < funcIds.length; i ++){
				String id = funcIds[i];
				for (String roleId : roleList) {
					prep.setString(1, roleId);
					prep.setString(2, id);
					prep.addBatch();
				}
			}
			prep.executeBatch();
			prep.close();
			// 删除需要回收的权限
			prep = conn.prepareStatement("delete from t_funclist where c_funcid = ?");
			prep.setString(1, "CREATE_METRICREPORT");
			prep.executeUpdate();
			prep.close();
			prep = conn.prepareStatement("delete from t_role_func where c_funcid = ?");
			prep.setString(1, "CREATE_METRICREPORT");
			prep.executeUpdate();
			prep.close();
		}catch (Exception e) {
			log.error("error", e);
			throw e;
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
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {			}
		}
	}
}
