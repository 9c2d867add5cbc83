/*
 * Adds a c_flag branch column to tr_audit and sets it to 'default' on every row. The add and the
 * update run in order on one Statement; an SQLException at either step is logged and returns
 * false, and if only the update failed, the column stays added.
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

/**
 * 
 * @see bof.repository.UpgradeTask#doUpgrade(java.sql.Connection, bof.util.DBType)
 */
public class UpgradeTask_0_0_17 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_17.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		String sql=null;
		Statement stmt =null;
		
		try{
			//增加数据变更的分支标识符字段
			sql = UpgradeHelper.getAddColumnSQL(type, "tr_audit", "c_flag", ValueType.STRING, true);
			stmt = conn.createStatement();
			
			log.debug(sql);
			stmt.executeUpdate(sql);

			//更新审计表中的数据变更分支标识为默认值[default]
			sql = "update tr_audit set c_flag = 'default'";
			log.debug(sql);
			stmt.executeUpdate(sql);
			
			stmt.close();
			
		}catch(SQLException e) {
			log.error("Upgrade module0.0.17 '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail." , e);
			return false;
		}finally{
			try{
				if(stmt!=null){
					stmt.close();
				}
				stmt = null;
			}catch(Exception e){}
		}
		
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.18";
	}

}
