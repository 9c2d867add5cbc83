/*
 * Copies report values from a tr_reportinfo table in a separate archive data source into
 * tr_reportinfo on conn. It first reads the archive data source id and schema from
 * tr_metriclibinfo. It then looks up that source's driver, URL and credentials in t_datasource,
 * opens a connection and buffers every source row in memory. The rows are inserted through conn
 * only after that connection is closed, and each one gets c_flag 'default'. If tr_metriclibinfo
 * yields no id, nothing is copied and the method returns true.
 */
package bof.managereport.upgrade;

import bof.BOFException;
import bof.repository.DAOErrorCode;
import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.StringUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * 内部报表数据迁移.
 */
public class UpgradeTask_0_0_43 extends UpgradeTask {
	private static final Logger log = Logger
			.getLogger(UpgradeTask_0_0_43.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {

		Statement stmtRep = null;
		ResultSet retLibInfo = null;
		String dsId = null;
		String schema = null;
		String sql = null;
		// part 1: 从REP中读取指标库数据源id.
		try {
			stmtRep = conn.createStatement();
			sql = "SELECT c_archivedsid, c_archiveschema FROM tr_metriclibinfo";
			retLibInfo = stmtRep.executeQuery(sql);
			// When there are several rows, the loop keeps only the id and schema of the last one.
			while (retLibInfo.next()) {
				dsId = retLibInfo.getString(1);
				schema = retLibInfo.getString(2);
			}
		} catch (SQLException e) {
			log.error("Upgrade module0.0.43 part1'"
					+ this.getClass().getPackage().getName() + "' to "
					+ getNewVersion() + " fail.", e);
			return false;
		} finally {
			try {
				retLibInfo.close();
				stmtRep.close();
			} catch (Exception e) {
			}
		}

		// part 2: 从REP中读取指标库数据源.
		Statement stmtDs = null;
		ResultSet retLibDs = null;
		Connection metricLibConn = null;
		List<Object[]> tabInfoList = new ArrayList<Object[]>();
		if (dsId != null) {
			try {
				sql = "SELECT c_driver,c_url,c_user,c_password FROM t_datasource where c_datasrcid = ?";
				PreparedStatement prepDs = conn.prepareStatement(sql);
				stmtDs = prepDs;
				prepDs.setString(1, dsId);
				retLibDs = prepDs.executeQuery();
				while (retLibDs.next()) {
					String driver = retLibDs.getString(1);
					String url = retLibDs.getString(2);
					String user = retLibDs.getString(3);
					String pass = retLibDs.getString(4);
					// A URL such as 'JNDI:jdbc/x' is looked up in JNDI under the text after the
					// prefix. Any other URL goes through DriverManager after the named driver
					// class is loaded.
					if (url.startsWith("JNDI:")) {
						InitialContext cxt = new InitialContext();
						DataSource dataSource = (DataSource) cxt
								.lookup(url.substring("JNDI:".length()));
						metricLibConn = dataSource.getConnection();
					} else {
						try {
							Class.forName(driver);
						} catch (ClassNotFoundException e) {
							// BOFException must be unchecked for this to compile, so a missing
							// driver leaves doUpgrade as an exception, not as a false result, once
							// the finally blocks have run.
							throw new BOFException(
									DAOErrorCode.UPGRADE_FAIL, e);
						}
						metricLibConn = DriverManager.getConnection(url, user,
								pass);
					}
					// With schema 'ARC' the query reads ARC.tr_reportinfo. A null or empty schema
					// reads tr_reportinfo without a prefix.
					sql = "SELECT c_reportid, c_interval, c_organization, c_time, c_currency, c_key, c_alias, c_value FROM "
							+ (StringUtil.isNullOrEmpty(schema) ? ""
									: (schema + "."))
							+ "tr_reportinfo";
					// part 3: 从指标库数据源中读取数据.
					Statement stmtTabInfo = null;
					ResultSet retTabInfo = null;
					try {
						stmtTabInfo = metricLibConn.createStatement();
						retTabInfo = stmtTabInfo.executeQuery(sql);
						while (retTabInfo.next()) {
							// Slot 3 holds a java.sql.Date from getDate and the other seven slots
							// hold strings, in the column order of the query. Part 4 casts them
							// back by the same positions.
							Object[] tabInfo = new Object[8];
							tabInfo[0] = retTabInfo.getString(1);
							tabInfo[1] = retTabInfo.getString(2);
							tabInfo[2] = retTabInfo.getString(3);
							tabInfo[3] = retTabInfo.getDate(4);
							tabInfo[4] = retTabInfo.getString(5);
							tabInfo[5] = retTabInfo.getString(6);
							tabInfo[6] = retTabInfo.getString(7);
							tabInfo[7] = retTabInfo.getString(8);
							tabInfoList.add(tabInfo);
						}
					} catch (SQLException e1) {
						log.error(
								"Upgrade module0.0.43 part3'"
										+ this.getClass().getPackage().getName()
										+ "' to " + getNewVersion() + " fail.",
								e1);
						return false;
					} finally {
						try {
							retTabInfo.close();
							stmtTabInfo.close();
							// The source connection is closed once for each t_datasource row,
							// which is why the rows are buffered first and not inserted while they
							// are read.
							metricLibConn.close();
						} catch (Exception e2) {
						}
					}
				}
			} catch (SQLException e) {
				log.error("Upgrade module0.0.43 part2'"
						+ this.getClass().getPackage().getName() + "' to "
						+ getNewVersion() + " fail.", e);
				return false;
			} catch (NamingException e) {
				log.error("Upgrade module0.0.43 part2'"
						+ this.getClass().getPackage().getName() + "' to "
						+ getNewVersion() + " fail.", e);
				return false;
			} finally {
				try {
					retLibDs.close();
					stmtDs.close();
				} catch (Exception e) {
				}
			}
		}
		// part4: 向内部库中插入数据.
		if (tabInfoList.size() > 0) {
			try {
				sql = "INSERT INTO tr_reportinfo(c_reportid, c_interval, c_organization, c_time, c_currency, c_key, c_alias, c_value, c_flag) VALUES (?,?,?,?,?,?,?,?,?)";
				// A new PreparedStatement is prepared and closed for each row. If one insert
				// fails, the rows already inserted remain unless the transaction is rolled back
				// elsewhere.
				for (int i = 0; i < tabInfoList.size(); i++) {
					PreparedStatement prep = conn.prepareStatement(sql);
					Object[] tabInfo = tabInfoList.get(i);
					prep.setString(1, (String) tabInfo[0]);
					prep.setString(2, (String) tabInfo[1]);
					prep.setString(3, (String) tabInfo[2]);
					prep.setDate(4, (Date) tabInfo[3]);
					prep.setString(5, (String) tabInfo[4]);
					prep.setString(6, (String) tabInfo[5]);
					prep.setString(7, (String) tabInfo[6]);
					prep.setString(8, (String) tabInfo[7]);
					prep.setString(9, "default");
					prep.executeUpdate();
					prep.close();
				}
			} catch (SQLException e2) {
				log.error("Upgrade module0.0.43 part4'"
						+ this.getClass().getPackage().getName() + "' to "
						+ getNewVersion() + " fail.", e2);
				return false;
			}
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.44";
	}
}
