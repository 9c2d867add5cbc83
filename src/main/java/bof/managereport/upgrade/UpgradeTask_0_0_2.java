/*
 * Creates the table tr_summaryinfo with five string columns keyed on c_id, running the SQL that
 * UpgradeHelper.getCreateSQL builds for the given DBType.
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
 * 新增报表结构为0.0.3的升级类
 *
 */
public class UpgradeTask_0_0_2 extends UpgradeTask
{
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_2.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type)
	{
		try {
			String sql = null;
			Statement stmt = null;
			stmt = conn.createStatement();

            // The column name, value type and flag arrays line up by index, one entry per column,
            // and c_id is passed as the key column.
            sql = UpgradeHelper.getCreateSQL(type, "tr_summaryinfo",
                new String[] { "c_id", "c_name", "c_desc", "c_content", "c_departmentCode" },
                new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING },
                new boolean[] { false, false, true, true, false },
                new String[] { "c_id" });
            log.debug(sql);
            stmt.executeUpdate(sql);
			
			stmt.close();

			return true;
		}
		catch (SQLException e) {
			// An SQLException from the create, for instance when the table already exists, is
			// logged with target version 0.0.3 and the task returns false.
			log.error("Upgrade module0.0.2 '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		}
	}

	public String getNewVersion()
	{
		return "0.0.3";
	}

}
