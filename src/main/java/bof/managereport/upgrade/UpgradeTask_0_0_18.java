/*
 * Gives each user-group membership in t_group_user that has no t_groupexp row a new DATALIMIT
 * entry with c_operate set to "true". The select returns only the pairs that lack such a record,
 * and each one is inserted with a fresh id from UUIDGenerator while the result set is still open.
 * A failure logs and returns false, and finally closes the statement, prepared statement and
 * result set.
 */
package bof.managereport.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.UUIDGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * 
 * 为尚无t_groupexp记录的用户组关系补充DATALIMIT记录
 */
public class UpgradeTask_0_0_18 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_18.class);
		
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		String sql = null;
		Statement  stmt = null;
		ResultSet  rs = null;
		PreparedStatement ps = null;
		
		try{
			// The NOT EXISTS test matches on both user and group, so a pair that already has any
			// t_groupexp row, of any type, is skipped.
			sql = "select a.c_userid as c_userid, a.c_groupid as c_groupid from t_group_user a where not exists(select b.c_id from t_groupexp b where a.c_userid = b.c_userid and a.c_groupid = b.c_groupid)";
			log.debug(sql);
			String insertSql = "insert into t_groupexp(c_id, c_userid, c_groupid, c_type, c_operate) values (?,?,?,?,?)";
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next()) {
				// A new PreparedStatement is prepared for each row and closed after its insert;
				// rows inserted before a failure are not removed by this method.
				ps = conn.prepareStatement(insertSql);
				ps.setString(1, UUIDGenerator.generate());
				ps.setString(2, rs.getString("c_userid"));
				ps.setString(3, rs.getString("c_groupid"));
				ps.setString(4, "DATALIMIT");
				ps.setString(5, "true");
				ps.execute();
				ps.close();
			}
			stmt.close();
			rs.close();
		}catch(SQLException e){
			log.error("Upgrade module0.0.18 '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail." , e);			
			return false;
		}finally{
			try{
				if(stmt!=null){
					stmt.close();
				}
				stmt = null;
			}catch(Exception e){}
			
			try{
				if(ps!=null){
					ps.close();
				}
				ps = null;
			}catch(Exception e){}
			
			try{
				if(rs!=null){
					rs.close();
				}
				rs = null;
			}catch(Exception e){}
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.19";
	}

}
