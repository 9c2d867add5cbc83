/*
 * Renames the t_funclist function CUSTOM_DISPLAYCUSTOM_FREEREPORT by setting its name, alias and
 * description to one fixed string in a single update.
 */
package bof.managereport.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_23 extends UpgradeTask
{
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_23.class);

    @Override
    public boolean doUpgrade(Connection conn, DBType type)
    {
        PreparedStatement ps = null;
        try
        {
            ps = conn
                    .prepareStatement("update t_funclist set c_funcname = ?,  c_funcalias = ?, c_funcdesc = ? "
                            + "where c_funcid = ?");
            ps.setString(1, "复杂报表");
            ps.setString(2, "复杂报表");
            ps.setString(3, "复杂报表");
            ps.setString(4, "CUSTOM_DISPLAYCUSTOM_FREEREPORT");
            // If no row has that id, the update changes nothing and the task still returns true.
            ps.execute();
        }
        catch (Exception e)
        {
            // Any exception, including one from prepareStatement, is logged and gives false; the
            // finally block still closes ps before either return.
            log.error(
                    "Upgrade module0.0.23 '" + this.getClass().getPackage().getName() + "' to " + getNewVersion()
                            + " fail.", e);
            return false;
        }
        finally
        {
            try
            {
                if (ps != null)
                {
                    ps.close();
                }
            }
            catch (Exception e)
            {
            }
        }
        // Reached only when prepare and execute both completed without throwing.
        return true;
    }

    @Override
    public String getNewVersion()
    {
        return "0.0.24";
    }
}
