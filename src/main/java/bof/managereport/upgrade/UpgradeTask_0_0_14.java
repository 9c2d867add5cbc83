/*
 * Creates two tables, tr_extdepart and tr_exttime, through one Statement, each with the same five
 * string columns and c_id as the key. Both definitions come from UpgradeHelper.getCreateSQL for
 * the given database type. If either creation fails, the error is logged and false is returned;
 * the first table may already exist by then. The Statement is closed after both creations and
 * again in finally.
 */
package bof.managereport.upgrade;

import bof.repository.UpgradeHelper;
import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.ValueType;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * 新增地市表 、 时间表
 * @see bof.repository.UpgradeTask#doUpgrade(java.sql.Connection, bof.util.DBType)
 */
public class UpgradeTask_0_0_14 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_14.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {	
		String sql =null;
		Statement stat =null;
		try{
			stat = conn.createStatement();
			
			//地市表
			sql = UpgradeHelper.getCreateSQL(type, "tr_extdepart", new String[]{"c_id", "c_name", "c_alias", "c_desc", "c_reportid"}, new ValueType[]{ValueType.STRING,
												ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING}, new boolean[]{false,false,true,true,true,true}, new String[]{"c_id"});
			log.debug(sql);
			stat.executeUpdate(sql);
			
			//时间表
			sql = UpgradeHelper.getCreateSQL(type, "tr_exttime", new String[]{"c_id", "c_name", "c_alias", "c_desc", "c_reportid"}, new ValueType[]{ValueType.STRING,
												ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING}, new boolean[]{false,false,true,true,true,true}, new String[]{"c_id"});
			log.debug(sql);
			stat.executeUpdate(sql);
			
			stat.close();
		

			
		}catch(Exception e) {
			log.error("Upgrade module0.0.14 '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail." , e);
			return false;
		}finally {
			try{
				if(stat != null) stat.close();
			}catch(Exception e) {}
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.15";
	}

}
