/*
 * No statement is run: doUpgrade just returns true, and getNewVersion gives 0.0.22.
 */
package bof.managereport.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;

/**
 * 此补丁只是一个占位符。
 */
public class UpgradeTask_0_0_22_3 extends UpgradeTask {

    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        return true;
    }
    
    @Override
	public String getNewVersion() {
		return "0.0.22";
	}
}
