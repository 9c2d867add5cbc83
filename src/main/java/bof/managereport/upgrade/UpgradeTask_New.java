/*
 * Builds the module's repository tables on the given connection in one fixed sequence of DDL
 * statements, generated per database type by UpgradeHelper.getCreateSQL and getAddColumnSQL. It
 * creates the report, template, metric, attribute, rule and audit tables, recreates
 * tr_metriclibinfo and seeds tr_interval with seven interval codes. Later steps drop and recreate
 * several of those tables with revised columns and add more columns. Order matters, because each
 * add-column or drop targets a table created earlier in the same run. The first SQLException,
 * apart from the tolerated drop of tr_metriclibinfo, stops the sequence and the method returns
 * false.
 */
package bof.managereport.upgrade;

import bof.repository.UpgradeHelper;
import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.ValueType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class UpgradeTask_New extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_New.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {

			Statement stat = conn.createStatement();

			// Arguments are the database type, the table name, the column names, one value type
			// per column, one flag per column (false for every key column here) and the primary
			// key columns; this six-column tr_audit is replaced later in the method.
			String sql = UpgradeHelper.getCreateSQL(type, "tr_audit", new String[] {
					"c_id",	"c_reportid", "c_time", "c_user", "c_operation", "c_comment" },
					new ValueType[] { ValueType.STRING,	ValueType.STRING, ValueType.DATETIME, ValueType.STRING, ValueType.STRING, ValueType.STRING },
					new boolean[] {	false, true, true, true, true, true}, new String[] { "c_id" });
			log.debug(sql);
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getCreateSQL(type, "tr_extattr", new String[] {
					"c_attrid", "c_attrname", "c_attralias", "c_attrdesc", "c_pattrid", "c_templateid"},
					new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING },
					new boolean[] {false, true, true, true, true, true}, new String[] {"c_attrid" });
			log.debug(sql);
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getCreateSQL(type, "tr_extmetric", new String[] {
					"c_metricid", "c_metricname", "c_metricalias", "c_metricdesc", "c_pmetricid", "c_templateid"},
					new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING},
					new boolean[] { false, true, true, true, true, true }, new String[] {"c_metricid" });
			log.debug(sql);
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getCreateSQL(type, "tr_metriccell", new String[] {
					"c_id", "c_templateid", "c_metricid", "c_attributeid", "c_lineid", "c_columnid" },
					new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.INTEGER, ValueType.INTEGER},
					new boolean[] {	false, true, true, true, true, true	}, new String[] {"c_id" });
			log.debug(sql);
			stat.executeUpdate(sql);
			
			// c_content uses ValueType.ASCII, as do the content and definition columns of
			// tr_reporttemplate, tr_rule and tr_dataset.
			sql = UpgradeHelper.getCreateSQL(type, "tr_report", new String[] {
					"c_reportid", "c_reportname", "c_reportalias", "c_reportdesc", "c_interval", "c_content", "c_type"},
					new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.STRING},
					new boolean[] { false, true, true, true, true, true, true}, new String[] {"c_reportid" });
			log.debug(sql);
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getCreateSQL(type, "tr_reporttemplate", new String[] {
					"c_templateid",	"c_reportid", "c_templatename", "c_templatealias", "c_templatedesc", "c_start", "c_end", "c_content", "c_interval" },
					new ValueType[] { ValueType.STRING,	ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.DATETIME, ValueType.DATETIME, ValueType.ASCII, ValueType.STRING },
					new boolean[] {	false, true, true, true, true, true, true, true, true}, new String[] { "c_templateid" });
			log.debug(sql);
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getCreateSQL(type, "tr_rule", new String[] {
					"c_ruleid", "c_templateid", "c_metricid", "c_attr", "c_content", "c_type"},
					new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.STRING},
					new boolean[] { false, true, true, true, true, true, true, true}, new String[] {"c_ruleid" });
			log.debug(sql);
			stat.executeUpdate(sql);

			// tr_metriclibinfo is dropped so it can be recreated with its new columns; a failed
			// drop, as when the table does not exist, is only logged and the sequence continues.
			sql = "drop table tr_metriclibinfo";
			try{
				stat.executeUpdate(sql);
			} catch(SQLException exp) {
				log.info("Table tr_metriclibinfo does not exist! Ignore.");
			}
				
			// Besides the key, several columns here get false flags, among them c_metrictable,
			// c_attrtable and c_facttablefield, while c_schema, c_facttable and the org, time and
			// currency fields get true.
			sql = UpgradeHelper.getCreateSQL(type, "tr_metriclibinfo", 
					new String[] {	"c_datasrcid", "c_schema", "c_metrictable", "c_metricidfield", "c_metricnamefield", 
									"c_pmetricfield", "c_attrtable", "c_attrnamefield", 
									"c_pattrcode", "c_facttablefield", "c_facttable", "c_orgfield", "c_timefield", "c_currencyfield"},
					new ValueType[] { ValueType.STRING,	ValueType.STRING, ValueType.STRING,	ValueType.STRING,	ValueType.STRING,
									  ValueType.STRING,	ValueType.STRING, ValueType.STRING,	ValueType.STRING,	ValueType.STRING,
									  ValueType.STRING, ValueType.STRING, ValueType.STRING,	ValueType.STRING},
					new boolean[] {	false, true, false, false, false,
									true, false, false, 
									true, false, true, true, true, true }, new String[] {"c_datasrcid"});
			log.debug(sql);
			stat.executeUpdate(sql);
			
			// Two more columns are added right after creation instead of in the column list; both
			// pass false as the last argument, as c_reportid on tr_metriccell and c_name on
			// tr_rule do, while c_catalog and the two alias columns pass true.
			sql = UpgradeHelper.getAddColumnSQL(type, "tr_metriclibinfo", "c_attrcode", ValueType.STRING, false);
			log.debug(sql);
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getAddColumnSQL(type, "tr_metriclibinfo", "c_metricfield", ValueType.STRING, false);
			log.debug(sql);
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getCreateSQL(type, "tr_interval", new String[] {"c_id", "c_code", "c_name", "c_desc"},
				new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING },
				new boolean[] { false, false, false, true}, new String[] { "c_id" });
			log.debug(sql);
			stat.executeUpdate(sql);
			
			stat.close();
			// One prepared statement is reused for all seven rows, ids 1 to 7; each executeUpdate
			// inserts the three parameters set just before it, and code M (id 4) is the value
			// UpgradeTask_0_0_8 writes into c_interval of the archive tables.
			PreparedStatement prep = conn.prepareStatement("insert into tr_interval(c_id, c_code, c_name) values(?, ?, ?)");
			prep.setString(1, "1");
			prep.setString(2, "D");
			prep.setString(3, "日");
			prep.executeUpdate();
			prep.setString(1, "2");
			prep.setString(2, "F");
			prep.setString(3, "五日");
			prep.executeUpdate();
			prep.setString(1, "3");
			prep.setString(2, "T");
			prep.setString(3, "旬");
			prep.executeUpdate();
			prep.setString(1, "4");
			prep.setString(2, "M");
			prep.setString(3, "月");
			prep.executeUpdate();
			prep.setString(1, "5");
			prep.setString(2, "Q");
			prep.setString(3, "季");
			prep.executeUpdate();
			prep.setString(1, "6");
			prep.setString(2, "B");
			prep.setString(3, "半年");
			prep.executeUpdate();
			prep.setString(1, "7");
			prep.setString(2, "Y");
			prep.setString(3, "年");
			prep.executeUpdate();
			prep.close();
			
			// A new Statement is needed because the first one was closed before the inserts.
			stat = conn.createStatement();
			sql = UpgradeHelper.getAddColumnSQL(type, "tr_rule", "c_catalog", ValueType.STRING, true);
			log.debug(sql);
			stat.executeUpdate(sql);
			
			// tr_extmetric, tr_extattr and tr_audit, created at the start of this method, are
			// dropped and recreated here: the first two with c_reportid in place of c_templateid,
			// and tr_audit with c_orgid, c_currency and c_operattime added; any rows they hold are
			// lost.
			sql = " drop table tr_extmetric";
			log.debug(sql);
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getCreateSQL(type, "tr_extmetric", new String[] {
					"c_metricid", "c_metricname", "c_metricalias", "c_metricdesc", "c_pmetricid", "c_reportid"},
					new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING },
					new boolean[] { false, true, true, true, true, true }, new String[] {"c_metricid" });
			log.debug(sql);
			stat.executeUpdate(sql);
			
			sql = " drop table tr_extattr";
			log.debug(sql);
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getCreateSQL(type, "tr_extattr", new String[] {
					"c_attrid", "c_attrname", "c_attralias", "c_attrdesc", "c_pattrid", "c_reportid"},
					new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING },
					new boolean[] { false, true, true, true, true, true }, new String[] {"c_attrid" });
			log.debug(sql);
			stat.executeUpdate(sql);
			
			sql = " drop table tr_audit";
			log.debug(sql);
			stat.executeUpdate(sql);
			
			// Only c_operattime, c_user, c_operation and c_comment get true flags; the other five
			// columns, including the key, get false.
			sql = UpgradeHelper.getCreateSQL(type, "tr_audit", new String[] {
					"c_id", "c_reportid", "c_orgid", "c_time", "c_currency", "c_operattime", "c_user", "c_operation", "c_comment"},
					new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.DATETIME, ValueType.STRING, ValueType.DATETIME, ValueType.STRING, ValueType.STRING, ValueType.STRING },
					new boolean[] { false, false, false, false, false, true, true, true, true}, new String[] {"c_id" });
			log.debug(sql);
			stat.executeUpdate(sql);
			
			// tr_metriccell, created earlier with c_templateid, now also gets c_reportid and the
			// two alias columns.
			sql = UpgradeHelper.getAddColumnSQL(type, "tr_metriccell", "c_reportid", ValueType.STRING, false);
			log.debug(sql);
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getAddColumnSQL(type, "tr_metriccell", "c_metricalias", ValueType.STRING, true);
			log.debug(sql);
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getAddColumnSQL(type, "tr_metriccell", "c_attributealias", ValueType.STRING, true);
			log.debug(sql);
			stat.executeUpdate(sql);
			
			// Every tr_rptstatehis column except c_desc gets a false flag.
			sql = UpgradeHelper.getCreateSQL(type, "tr_rptstatehis", new String[] {
					"c_id", "c_reportid", "c_templateid", "c_orgid", "c_time",
					"c_currency", "c_operator", "c_operatetype", "c_operatetime", "c_desc"},
					new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.DATETIME, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.DATETIME, ValueType.STRING},
					new boolean[] { false, false, false, false, false, false, false, false, false, true}, new String[] {"c_id" });
			log.debug(sql);
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getCreateSQL(type, "tr_reportmap", new String[] {"c_id", "c_reportid", "c_maptable"},
						new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING },
						new boolean[] { false, false, false}, new String[] { "c_id" });
			log.debug(sql);
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getCreateSQL(type, "tr_dataset", new String[] {"c_id", "c_name", "c_alias", "c_desc", "c_type", "c_define"},
					new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII},
					new boolean[] { false, true, true, true, true, true}, new String[] { "c_id" });
			log.debug(sql);
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getAddColumnSQL(type, "tr_rule", "c_name", ValueType.STRING, false);
			log.debug(sql);
			stat.executeUpdate(sql);
			
			stat.close();
		} catch (SQLException e) {
			log.error(
					"Upgrade module '" + this.getClass().getPackage().getName()
							+ "' to " + this.getNewVersion() + " fail.", e);
			return false;
		}
		return true;
	}

	/**
	 * Reports 0.0.1 as the version reached once this task has run.
	 */
	@Override
	public String getNewVersion() {
		return "0.0.1";
	}

}
