/* Stand-in for the platform's SQLExecutor (com.galtanor.querydata.SQLExecutor, not part of this product). */
package com.galtanor.querydata;

import bof.BOFException;
import bof.connectionpool.ConnectionPool;
import bof.util.ValueType;

import com.galtanor.GaltaNorErrorCode;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Stand-in for the platform's SQL runner (not part of this product): runs SQL on a data source through
 * ConnectionPool.getConnection(dsId) (a null id is the repository database "res") and returns the rows as
 * typed {@link CellData}. Failures raise BOFException(SQL_ERROR) with the SQL as detail. The boolean of
 * the four-argument forms (always false in this code) is accepted and has no effect.
 */
public final class SQLExecutor {

	private static final Logger log = Logger.getLogger(SQLExecutor.class);

	private SQLExecutor() {
	}

	public static GridData execute(String dsId, String sql) {
		return executePrepareStatement(dsId, sql, null);
	}

	public static GridData execute(String dsId, String sql, boolean flag) {
		return executePrepareStatement(dsId, sql, null);
	}

	public static GridData executePrepareStatement(String dsId, boolean flag, String sql, Object[] params) {
		return executePrepareStatement(dsId, sql, params);
	}

	/** Runs a query; params (may be null) bind to the ? markers in order. */
	public static GridData executePrepareStatement(String dsId, String sql, Object[] params) {
		Connection conn = null;
		try {
			conn = connect(dsId);
			if (params == null) {
				Statement st = conn.createStatement();
				try {
					return read(st.executeQuery(sql));
				} finally {
					st.close();
				}
			}
			PreparedStatement ps = conn.prepareStatement(sql);
			try {
				bind(ps, params);
				return read(ps.executeQuery());
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			log.error("SQL failed on " + dsId + ": " + sql, e);
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR, e).setDetail(sql);
		} finally {
			close(conn);
		}
	}

	/** Runs an insert/update/delete and returns the row count. */
	public static int executeUpdatePrepareStatement(String dsId, String sql, Object[] params) {
		Connection conn = null;
		try {
			conn = connect(dsId);
			PreparedStatement ps = conn.prepareStatement(sql);
			try {
				bind(ps, params);
				int count = ps.executeUpdate();
				if (!conn.getAutoCommit()) {
					conn.commit();
				}
				return count;
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			log.error("SQL failed on " + dsId + ": " + sql, e);
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR, e).setDetail(sql);
		} finally {
			close(conn);
		}
	}

	static Connection connect(String dsId) throws SQLException {
		Connection conn = ConnectionPool.getInstance().getConnection(dsId == null ? "res" : dsId);
		if (conn == null) {
			throw new SQLException("no connection for data source " + dsId);
		}
		return conn;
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

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			Object p = params[i];
			if (p == null) {
				ps.setNull(i + 1, Types.VARCHAR);
			} else if (p instanceof Double && (((Double) p).isNaN() || ((Double) p).isInfinite())) {
				// the module's marker of an empty number (databases keep no NaN/Infinity): SQL NULL
				ps.setNull(i + 1, Types.DOUBLE);
			} else if (p instanceof java.util.Date && !(p instanceof java.sql.Date)
					&& !(p instanceof java.sql.Time) && !(p instanceof java.sql.Timestamp)) {
				ps.setTimestamp(i + 1, new java.sql.Timestamp(((java.util.Date) p).getTime()));
			} else if (p instanceof Enum) {
				ps.setString(i + 1, ((Enum<?>) p).name());
			} else if (p instanceof Character) {
				ps.setString(i + 1, p.toString());
			} else {
				ps.setObject(i + 1, p);
			}
		}
	}

	private static GridData read(ResultSet rs) throws SQLException {
		try {
			ResultSetMetaData md = rs.getMetaData();
			int n = md.getColumnCount();
			List<String> headers = new ArrayList<String>(n);
			ValueType[] types = new ValueType[n];
			for (int i = 1; i <= n; i++) {
				headers.add(md.getColumnLabel(i));
				types[i - 1] = toValueType(md.getColumnType(i), md.getPrecision(i), md.getScale(i));
			}
			List<List<CellData>> rows = new ArrayList<List<CellData>>();
			while (rs.next()) {
				List<CellData> row = new ArrayList<CellData>(n);
				for (int i = 1; i <= n; i++) {
					row.add(new CellData(types[i - 1], readValue(rs, i, types[i - 1])));
				}
				rows.add(row);
			}
			return new GridData(headers, rows);
		} finally {
			rs.close();
		}
	}

	/**
	 * The ValueType of a JDBC column type: character types STRING, CLOB ASCII, integral types (and
	 * NUMERIC/DECIMAL with scale 0 and at most 9 digits) INTEGER, other numbers DOUBLE, DATE, TIME,
	 * TIMESTAMP DATETIME, anything else STRING.
	 */
	public static ValueType toValueType(int jdbcType, int precision, int scale) {
		switch (jdbcType) {
		case Types.CLOB:
		case Types.NCLOB:
			return ValueType.ASCII;
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			return ValueType.INTEGER;
		case Types.NUMERIC:
		case Types.DECIMAL:
			return scale == 0 && precision > 0 && precision <= 9 ? ValueType.INTEGER : ValueType.DOUBLE;
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return ValueType.DOUBLE;
		case Types.DATE:
			return ValueType.DATE;
		case Types.TIME:
		case Types.TIME_WITH_TIMEZONE:
			return ValueType.TIME;
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return ValueType.DATETIME;
		default:
			return ValueType.STRING;
		}
	}

	private static Object readValue(ResultSet rs, int i, ValueType type) throws SQLException {
		switch (type) {
		case INTEGER: {
			long v = rs.getLong(i);
			if (rs.wasNull()) {
				return null;
			}
			return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (Object) Integer.valueOf((int) v) : (Object) Long.valueOf(v);
		}
		case DOUBLE: {
			double v = rs.getDouble(i);
			return rs.wasNull() ? null : Double.valueOf(v);
		}
		case DATE:
			return rs.getDate(i);
		case TIME:
			return rs.getTime(i);
		case DATETIME:
			return rs.getTimestamp(i);
		case ASCII: {
			Clob clob = rs.getClob(i);
			return clob == null ? null : readClob(clob);
		}
		default:
			return rs.getString(i);
		}
	}

	private static String readClob(Clob clob) throws SQLException {
		Reader r = clob.getCharacterStream();
		try {
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[4096];
			int n;
			while ((n = r.read(buf)) > 0) {
				sb.append(buf, 0, n);
			}
			return sb.toString();
		} catch (IOException e) {
			throw new SQLException(e);
		} finally {
			try {
				r.close();
			} catch (IOException e) {
				log.debug("close clob reader", e);
			}
		}
	}
}
