/* Stand-in part of the platform's DAO module (not part of this product): Hibernate's connection source. */
package bof.repository;

import bof.connectionpool.ConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.connection.ConnectionProvider;

/** Gives Hibernate connections to the repository database ("res") of the ConnectionPool. */
public class PoolConnectionProvider implements ConnectionProvider {

	public void configure(Properties props) throws HibernateException {
	}

	public Connection getConnection() throws SQLException {
		try {
			return ConnectionPool.getInstance().getConnection(ConnectionPool.REPOSITORY);
		} catch (IllegalStateException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	public void closeConnection(Connection conn) throws SQLException {
		conn.close();
	}

	public void close() throws HibernateException {
	}

	public boolean supportsAggressiveRelease() {
		return false;
	}
}
