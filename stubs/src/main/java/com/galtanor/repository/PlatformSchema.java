/* Stand-in for the platform's PlatformSchema (com.galtanor.repository.PlatformSchema, not part of this product). */
package com.galtanor.repository;

import bof.connectionpool.ConnectionPool;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Stand-in for the platform's own schema set-up (not part of this product): creates the platform
 * tables the com.galtanor stand-ins use in the repository database ("res") when they are missing.
 * Idempotent; the boot should run it before the upgrade tasks (they read t_datasource), and the
 * stand-ins run it on first use.
 * <ul>
 * <li>t_datasource: JDBC data sources ({@link DataSource})</li>
 * <li>t_parameter: global parameters ({@link Parameter})</li>
 * <li>t_basictable: registered tables ({@link BasicTable})</li>
 * <li>t_query: query ("simple") reports: data source id and SQL text with ^P_&lt;param id or name&gt;^ macros</li>
 * <li>t_queryfield: optional per-column settings of a query report (alias, type, format, transform rule)</li>
 * </ul>
 */
public final class PlatformSchema {

	private static final Logger log = Logger.getLogger(PlatformSchema.class);

	private static final String[][] TABLES = {
		{"t_datasource", "create table t_datasource (c_datasrcid varchar(50) not null primary key, c_name varchar(255),"
				+ " c_alias varchar(255), c_desc varchar(1000), c_driver varchar(255), c_url varchar(1000),"
				+ " c_user varchar(255), c_password varchar(255), c_drivertype varchar(50), c_dbcharset varchar(50),"
				+ " c_validationquery varchar(255), c_maxconnection int)"},
		{"t_parameter", "create table t_parameter (c_paramid varchar(50) not null primary key, c_name varchar(255),"
				+ " c_alias varchar(255), c_desc varchar(1000), c_type varchar(20), c_datasrcid varchar(50),"
				+ " c_componentdefine varchar(2000), c_display boolean,"
				+ " c_defaultvalue varchar(2000), c_valuesql varchar(4000))"},
		{"t_basictable", "create table t_basictable (c_tableid varchar(255) not null primary key,"
				+ " c_tablename varchar(255), c_schema varchar(255))"},
		{"t_query", "create table t_query (c_queryid varchar(50) not null primary key, c_name varchar(255),"
				+ " c_alias varchar(255), c_desc varchar(1000), c_datasrcid varchar(50), c_sql clob)"},
		{"t_queryfield", "create table t_queryfield (c_queryid varchar(50) not null, c_fieldname varchar(255) not null,"
				+ " c_alias varchar(255), c_datatype varchar(20), c_dataformat varchar(255), c_transformrule varchar(2000),"
				+ " primary key (c_queryid, c_fieldname))"},
	};

	private static volatile boolean done;

	private PlatformSchema() {
	}

	/** Creates the missing platform tables; a failure is logged and retried on the next call. */
	public static synchronized void ensure() {
		if (done) {
			return;
		}
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection("res");
			DatabaseMetaData meta = conn.getMetaData();
			for (String[] table : TABLES) {
				if (!exists(meta, table[0])) {
					Statement st = conn.createStatement();
					try {
						st.execute(table[1]);
					} finally {
						st.close();
					}
					log.info("created platform table " + table[0]);
				}
			}
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
			done = true;
		} catch (SQLException e) {
			log.error("cannot create the platform tables", e);
		} finally {
			close(conn);
		}
	}

	private static boolean exists(DatabaseMetaData meta, String table) throws SQLException {
		String[] names = {table, table.toUpperCase(), table.toLowerCase()};
		for (String name : names) {
			ResultSet rs = meta.getTables(null, null, name, null);
			try {
				if (rs.next()) {
					return true;
				}
			} finally {
				rs.close();
			}
		}
		return false;
	}

	static void close(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				log.warn("close connection", e);
			}
		}
	}
}
