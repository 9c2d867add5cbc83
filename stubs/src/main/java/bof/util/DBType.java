/* Stand-in for the platform's database type enum (bof.util.DBType, not part of this product). */
package bof.util;

/**
 * Database dialects the platform knows. The names are the values stored in
 * t_datasource.c_drivertype. The repository database (H2 in MySQL mode) is MYSQL.
 */
public enum DBType {
	ORACLE, ORACLE_OCI, MYSQL, MSSQL, DB2, DB2_V9, DB2_400;

	/** The type matching a JDBC URL, MYSQL when nothing else matches (H2 runs in MySQL mode). */
	public static DBType fromUrl(String url) {
		String u = url == null ? "" : url.toLowerCase();
		if (u.startsWith("jdbc:oracle:oci")) {
			return ORACLE_OCI;
		}
		if (u.startsWith("jdbc:oracle")) {
			return ORACLE;
		}
		if (u.startsWith("jdbc:sqlserver") || u.startsWith("jdbc:jtds") || u.startsWith("jdbc:microsoft")) {
			return MSSQL;
		}
		if (u.startsWith("jdbc:as400")) {
			return DB2_400;
		}
		if (u.startsWith("jdbc:db2")) {
			return DB2_V9;
		}
		return MYSQL;
	}
}
