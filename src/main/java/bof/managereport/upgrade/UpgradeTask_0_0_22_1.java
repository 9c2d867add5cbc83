/*
 * Leaves the database unchanged: doUpgrade returns true without using conn or type, and
 * getNewVersion reports 0.0.22.
 */
package bof.managereport.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_22_1 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_22_1.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
        return true;
	}
    
    @Override
	public String getNewVersion() {
		return "0.0.22";
	}
}
