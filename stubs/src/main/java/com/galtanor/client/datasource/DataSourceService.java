/* Stand-in for the platform's DataSourceService (com.galtanor.client.datasource.DataSourceService, not part of this product). */
package com.galtanor.client.datasource;

import bof.BOFException;
import bof.connectionpool.ConnectionPool;
import bof.util.ValueType;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.querydata.SQLExecutor;
import com.galtanor.repository.BasicField;
import com.galtanor.repository.DataSource;
import com.galtanor.repository.GaltaNorDAOFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Stand-in for the platform's data source service (not part of this product): data source
 * definitions by id (t_datasource) and the columns of a table read through JDBC DatabaseMetaData.
 */
public class DataSourceService {

	private static final Logger log = Logger.getLogger(DataSourceService.class);

	private static final DataSourceService INSTANCE = new DataSourceService();

	private DataSourceService() {
	}

	public static DataSourceService getInstance() {
		return INSTANCE;
	}

	/** The data source with this id, or null. */
	public DataSource getDataSource(String dsId) {
		if (dsId == null || dsId.length() == 0) {
			return null;
		}
		return (DataSource) GaltaNorDAOFactory.getDataSourceDAO().load(dsId);
	}

	/**
	 * The columns of schema.table (schema may be null or empty) on data source dsId, in column order,
	 * each with the ValueType of its JDBC type. The names are tried as given, then upper- and
	 * lower-cased; an unknown table gives an empty list.
	 */
	public List<BasicField> getAllJDBCFields(String dsId, String schema, String table) {
		List<BasicField> fields = new ArrayList<BasicField>();
		if (table == null) {
			return fields;
		}
		String s = schema == null || schema.trim().length() == 0 ? null : schema.trim();
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection(dsId == null ? "res" : dsId);
			DatabaseMetaData meta = conn.getMetaData();
			String[] tables = {table, table.toUpperCase(), table.toLowerCase()};
			String[] schemas = s == null ? new String[] {null} : new String[] {s, s.toUpperCase(), s.toLowerCase()};
			for (int i = 0; i < tables.length && fields.isEmpty(); i++) {
				for (int j = 0; j < schemas.length && fields.isEmpty(); j++) {
					readColumns(meta, schemas[j], tables[i], fields);
				}
			}
		} catch (SQLException e) {
			log.error("cannot read the columns of " + table + " on " + dsId, e);
			throw new BOFException(GaltaNorErrorCode.META_GET_TABLES_ERROR, e).setDetail(table);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					log.warn("close connection", e);
				}
			}
		}
		return fields;
	}

	private static void readColumns(DatabaseMetaData meta, String schema, String table, List<BasicField> fields)
			throws SQLException {
		ResultSet rs = meta.getColumns(null, schema, table, null);
		try {
			while (rs.next()) {
				// the names are LIKE patterns ('_' matches any character): keep exact matches only
				if (!table.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
					continue;
				}
				ValueType type = SQLExecutor.toValueType(rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"),
						rs.getInt("DECIMAL_DIGITS"));
				fields.add(new BasicField(rs.getString("COLUMN_NAME"), type));
			}
		} finally {
			rs.close();
		}
	}
}
