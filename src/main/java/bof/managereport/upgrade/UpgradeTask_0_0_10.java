/*
 * Schema upgrade that adds a double column c_allowerror to tr_rule, with the SQL built by
 * UpgradeHelper for the database type. It returns false after logging a SQLException and true
 * otherwise, and moves the module to 0.0.11.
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

public class UpgradeTask_0_0_10 extends UpgradeTask {

    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_10.class);

    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        Statement stmt = null;
        try {
            String sql = null;
            stmt = conn.createStatement();
            sql = UpgradeHelper.getAddColumnSQL(type, "tr_rule", "c_allowerror", ValueType.DOUBLE, true);
            log.debug(sql);
            stmt.executeUpdate(sql);

        } catch (SQLException e) {
            log.error("Upgrade module0.0.10 '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", e);
            return false;
        } finally {
            // The finally block closes the statement on both success and failure. If
            // createStatement threw, stmt is still null, and the resulting NullPointerException is
            // swallowed by the empty catch along with any error from close.
            try {
                stmt.close();
            } catch (Exception e) {
                ;
            }
        }
        return true;
    }

    @Override
    public String getNewVersion() {
        return "0.0.11";
    }
}
