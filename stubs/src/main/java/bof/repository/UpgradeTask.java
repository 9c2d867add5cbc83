/* Stand-in for the platform's schema upgrade step (bof.repository.UpgradeTask, not part of this product). */
package bof.repository;

import bof.util.DBType;

import java.sql.Connection;

/**
 * One schema upgrade step of a module. A class named UpgradeTask_&lt;from version, dots as
 * underscores&gt; (UpgradeTask_New for a fresh install) upgrades from that version to
 * getNewVersion(); {@link UpgradeRunner} runs the steps in order.
 */
public abstract class UpgradeTask {

	/** Runs the step on the repository connection; false means failure (the chain stops). */
	public abstract boolean doUpgrade(Connection conn, DBType type);

	/** The version the module has after this step. */
	public abstract String getNewVersion();
}
