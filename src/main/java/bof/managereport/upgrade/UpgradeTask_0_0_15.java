/*
 * Drops tr_extdepart and tr_exttime and, on the DB2 types, widens several content columns to
 * CLOB(1000000000). A failing drop or alter prints the stack trace and returns false, so the DB2
 * changes run only after both drops succeed.
 */
package bof.managereport.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class UpgradeTask_0_0_15 extends UpgradeTask{

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		
		try{
			Statement stmt = conn.createStatement();	
			String sql = "drop table tr_extdepart";	
			stmt.executeUpdate(sql);
			sql = "drop table tr_exttime";	
			stmt.executeUpdate(sql);
			stmt.close();

			// Only DB2, DB2_V9 and DB2_400 get the CLOB change; other databases only lose the two
			// tables.
			if(type==DBType.DB2||type==DBType.DB2_V9||type==DBType.DB2_400){
				changeClobLength(conn, "tr_dataset","c_define");
				changeClobLength(conn, "tr_freereport","c_content");
				changeClobLength(conn, "tr_report","c_content");
				changeClobLength(conn, "tr_reporttemplate","c_content");
				changeClobLength(conn, "tr_rule", "c_content");
			}
		} catch(SQLException ex){
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Issues one ALTER per listed column on a fresh Statement; each call in doUpgrade passes a
	 * single column.
	 */
	private void changeClobLength(Connection conn, String tableName, String...columns) throws SQLException {
		Statement stat = conn.createStatement();
		for (String column : columns) {
			stat.executeUpdate("alter table " + tableName + " alter column " + column + " set data type CLOB(1000000000)");
		}
		stat.close();
	}

	@Override
	public String getNewVersion() {
		return "0.0.16";
	}

}
