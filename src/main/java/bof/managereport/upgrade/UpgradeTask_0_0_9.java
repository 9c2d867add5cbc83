/*
 * Moves the module to version 0.0.10 without touching the database: doUpgrade runs no statements
 * and always reports success.
 */
package bof.managereport.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_9 extends UpgradeTask {
	private static final Logger log = Logger
			.getLogger(UpgradeTask_0_0_9.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.10";
	}

}
