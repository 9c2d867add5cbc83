/* Stand-in for the platform's JDBC helper (bof.util.JdbcUtil, not part of this product). */
package bof.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/** Small JDBC helper. */
public final class JdbcUtil {

	private JdbcUtil() {
	}

	public static PreparedStatement prepareStatement(Connection conn, String sql) throws SQLException {
		return conn.prepareStatement(sql);
	}
}
