/* Stand-in for the platform's DDL builder (bof.repository.UpgradeHelper, not part of this product). */
package bof.repository;

import bof.util.DBType;
import bof.util.StringUtil;
import bof.util.ValueType;

/**
 * Builds DDL statements for the database types the upgrade tasks use. Every method returns the SQL
 * text; the caller executes it. A non-empty schema prefixes the table name.
 */
public final class UpgradeHelper {

	private static final int DEFAULT_LENGTH = 255;

	private UpgradeHelper() {
	}

	public static String getCreateSQL(DBType type, String table, String[] cols, ValueType[] types, boolean[] nullable,
			String[] pk) {
		return getCreateSQL(type, null, table, cols, types, nullable, pk, null);
	}

	public static String getCreateSQL(DBType type, String table, String[] cols, ValueType[] types, boolean[] nullable,
			String[] pk, int[] lengths) {
		return getCreateSQL(type, null, table, cols, types, nullable, pk, lengths);
	}

	/**
	 * CREATE TABLE with one column per entry of cols (null names are skipped); nullable and lengths
	 * may be shorter or longer than cols; primary-key columns are always NOT NULL; pk may be null.
	 */
	public static String getCreateSQL(DBType type, String schema, String table, String[] cols, ValueType[] types,
			boolean[] nullable, String[] pk, int[] lengths) {
		type = type == null ? DBType.MYSQL : type;
		StringBuilder sb = new StringBuilder("CREATE TABLE ").append(qualify(schema, table)).append(" (");
		boolean first = true;
		for (int i = 0; i < cols.length; i++) {
			if (StringUtil.isNullOrEmpty(cols[i])) {
				continue;
			}
			if (!first) {
				sb.append(", ");
			}
			first = false;
			ValueType vt = types != null && i < types.length && types[i] != null ? types[i] : ValueType.STRING;
			int len = lengths != null && i < lengths.length && lengths[i] > 0 ? lengths[i] : DEFAULT_LENGTH;
			boolean isNull = nullable == null || i >= nullable.length || nullable[i];
			if (isPk(pk, cols[i])) {
				isNull = false;
			}
			sb.append(cols[i]).append(' ').append(columnType(type, vt, len));
			if (!isNull) {
				sb.append(" NOT NULL");
			}
		}
		String pkCols = joinNonEmpty(pk);
		if (pkCols.length() > 0) {
			sb.append(", ");
			if (type == DBType.MSSQL) {
				sb.append("CONSTRAINT ").append(table).append("_pk ");
			}
			sb.append("PRIMARY KEY (").append(pkCols).append(')');
		}
		sb.append(')');
		return sb.toString();
	}

	public static String getAddColumnSQL(DBType type, String table, String col, ValueType vt, boolean nullable) {
		return getAddColumnSQL(type, null, table, col, vt, nullable);
	}

	public static String getAddColumnSQL(DBType type, String schema, String table, String col, ValueType vt,
			boolean nullable) {
		type = type == null ? DBType.MYSQL : type;
		StringBuilder sb = new StringBuilder("ALTER TABLE ").append(qualify(schema, table)).append(" ADD ");
		if (type == DBType.DB2 || type == DBType.DB2_V9 || type == DBType.DB2_400 || type == DBType.MYSQL) {
			sb.append("COLUMN ");
		}
		if (type == DBType.ORACLE || type == DBType.ORACLE_OCI) {
			sb.append('(');
		}
		sb.append(col).append(' ').append(columnType(type, vt == null ? ValueType.STRING : vt, DEFAULT_LENGTH));
		if (!nullable) {
			// a NOT NULL column added to a filled table needs a default on most databases
			String def = defaultLiteral(vt);
			if (def != null && !(def.equals("''") && (type == DBType.ORACLE || type == DBType.ORACLE_OCI))) {
				sb.append(" DEFAULT ").append(def);
			}
			sb.append(" NOT NULL");
		}
		if (type == DBType.ORACLE || type == DBType.ORACLE_OCI) {
			sb.append(')');
		}
		return sb.toString();
	}

	public static String getDropPrimaryKeySQL(DBType type, String schema, String table) {
		type = type == null ? DBType.MYSQL : type;
		if (type == DBType.MSSQL) {
			return "ALTER TABLE " + qualify(schema, table) + " DROP CONSTRAINT " + table + "_pk";
		}
		return "ALTER TABLE " + qualify(schema, table) + " DROP PRIMARY KEY";
	}

	/** Makes a (string) column NOT NULL; the MySQL and SQL Server forms restate the type as VARCHAR(255). */
	public static String getAlterColumnNotNullSQL(DBType type, String schema, String table, String col) {
		type = type == null ? DBType.MYSQL : type;
		String t = qualify(schema, table);
		switch (type) {
		case ORACLE:
		case ORACLE_OCI:
			return "ALTER TABLE " + t + " MODIFY (" + col + " NOT NULL)";
		case MSSQL:
			return "ALTER TABLE " + t + " ALTER COLUMN " + col + " VARCHAR(" + DEFAULT_LENGTH + ") NOT NULL";
		case DB2:
		case DB2_V9:
		case DB2_400:
			return "ALTER TABLE " + t + " ALTER COLUMN " + col + " SET NOT NULL";
		default:
			return "ALTER TABLE " + t + " MODIFY COLUMN " + col + " VARCHAR(" + DEFAULT_LENGTH + ") NOT NULL";
		}
	}

	/** DB2 needs a table reorg after the column changes before a key can be added; other types need nothing (null). */
	public static String getBeforeAddPrimaryKeySQL(DBType type, String schema, String table) {
		if (type == DBType.DB2 || type == DBType.DB2_V9 || type == DBType.DB2_400) {
			return "CALL SYSPROC.ADMIN_CMD('reorg table " + qualify(schema, table) + "')";
		}
		return null;
	}

	public static String getAddPrimaryKeySQL(DBType type, String schema, String table, String[] cols) {
		return "ALTER TABLE " + qualify(schema, table) + " ADD CONSTRAINT " + table + "_pk PRIMARY KEY ("
				+ joinNonEmpty(cols) + ")";
	}

	/** The column type of a value type on a database type; len is used for strings. */
	static String columnType(DBType type, ValueType vt, int len) {
		boolean oracle = type == DBType.ORACLE || type == DBType.ORACLE_OCI;
		boolean db2 = type == DBType.DB2 || type == DBType.DB2_V9 || type == DBType.DB2_400;
		switch (vt) {
		case INTEGER:
			return oracle ? "NUMBER(10)" : "INTEGER";
		case DOUBLE:
			return oracle ? "NUMBER" : type == DBType.MSSQL ? "FLOAT" : "DOUBLE";
		case DATE:
			return "DATE";
		case DATETIME:
			return oracle ? "DATE" : db2 ? "TIMESTAMP" : "DATETIME";
		case TIME:
			return oracle ? "DATE" : type == DBType.MSSQL ? "DATETIME" : "TIME";
		case ASCII:
			return oracle || db2 ? "CLOB" : type == DBType.MSSQL ? "TEXT" : "LONGTEXT";
		case STRING:
		default:
			return (oracle ? "VARCHAR2(" : "VARCHAR(") + len + ")";
		}
	}

	private static String defaultLiteral(ValueType vt) {
		if (vt == null || vt == ValueType.STRING) {
			return "''";
		}
		if (vt == ValueType.INTEGER || vt == ValueType.DOUBLE) {
			return "0";
		}
		return null;
	}

	private static boolean isPk(String[] pk, String col) {
		if (pk == null) {
			return false;
		}
		for (String p : pk) {
			if (p != null && p.equalsIgnoreCase(col)) {
				return true;
			}
		}
		return false;
	}

	private static String joinNonEmpty(String[] cols) {
		StringBuilder sb = new StringBuilder();
		if (cols != null) {
			for (String c : cols) {
				if (!StringUtil.isNullOrEmpty(c)) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	private static String qualify(String schema, String table) {
		return StringUtil.isNullOrEmpty(schema) ? table : schema + "." + table;
	}
}
