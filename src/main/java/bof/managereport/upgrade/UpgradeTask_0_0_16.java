/*
 * Replaces tr_summaryinfo by dropping it and creating it again with five columns keyed on c_id, so
 * any rows it held are gone afterwards. If the drop fails, the creation is not attempted and false
 * is returned. The Statement is closed after success and again in finally.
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
public class UpgradeTask_0_0_16  extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_16.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		String sql=null;
		Statement stmt =null;
		
		try{
			stmt = conn.createStatement();
			
			//删除 tr_summaryinfo 
			sql = "drop table tr_summaryinfo";
			log.debug(sql);
			stmt.executeUpdate(sql);

			//创建 tr_summaryinfo
			sql = UpgradeHelper.getCreateSQL(type, "tr_summaryinfo",
									 new String[]{"c_id" ,"c_name", "c_desc", "c_content", "c_departmentCode"},
									 new ValueType[]{ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.ASCII,ValueType.STRING},
									 new boolean[]{false,false,true, true, false},
									 new String[]{"c_id"});
			log.debug(sql);
			stmt.executeUpdate(sql);
			stmt.close();
			
		}catch(SQLException e){
			log.error("Upgrade module0.0.16 '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail." , e);			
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
		return "0.0.17";
	}

	
}
