/* Stand-in for the platform's connection pool (bof.connectionpool.ConnectionPool, not part of this product). */
package bof.connectionpool;

import bof.complexreport.util.Consts;
import bof.util.StringUtil;

import com.galtanor.repository.DataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;

/**
 * Hands out auto-commit JDBC connections; callers close them. "res" is the repository database
 * (system property report.db.url, default H2 file jdbc:h2:file:&lt;envHome&gt;/db/repository;MODE=MySQL,
 * user report.db.user/"sa", password report.db.password/""); any other id is a row of the platform
 * table t_datasource (c_driver, c_url, c_user, c_password; a URL "JNDI:name" is looked up).
 * Failures are thrown as unchecked IllegalStateException.
 */
public class ConnectionPool {

	public static final String REPOSITORY = "res";

	private static final ConnectionPool INSTANCE = new ConnectionPool();

	/** Keeps an embedded H2 repository open between requests. */
	private Connection keeper;

	public static ConnectionPool getInstance() {
		return INSTANCE;
	}

	protected ConnectionPool() {
	}

	/** The JDBC URL of the repository database. */
	public String getRepositoryUrl() {
		String url = System.getProperty("report.db.url");
		if (StringUtil.isNullOrEmpty(url)) {
			File db = new File(new File(Consts.getEnvHome(), "db"), "repository");
			url = "jdbc:h2:file:" + db.getAbsolutePath().replace('\\', '/') + ";MODE=MySQL";
		}
		return url;
	}

	public Connection getConnection(String dsId) {
		if (dsId == null || REPOSITORY.equals(dsId)) {
			return getRepositoryConnection();
		}
		String driver = null;
		String url = null;
		String user = null;
		String password = null;
		Connection res = getRepositoryConnection();
		try {
			PreparedStatement ps = res.prepareStatement(
					"select c_driver, c_url, c_user, c_password from t_datasource where c_datasrcid = ?");
			ps.setString(1, dsId);
			ResultSet rs = ps.executeQuery();
			boolean found = rs.next();
			if (found) {
				driver = rs.getString(1);
				url = rs.getString(2);
				user = rs.getString(3);
				password = rs.getString(4);
			}
			rs.close();
			ps.close();
			if (!found) {
				throw new IllegalStateException("Data source '" + dsId + "' does not exist.");
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot read data source '" + dsId + "': " + e.getMessage(), e);
		} finally {
			close(res);
		}
		return open(driver, url, user, password);
	}

	public Connection getConnection(DataSource ds) {
		if (ds == null) {
			throw new IllegalArgumentException("No data source.");
		}
		if (StringUtil.isNullOrEmpty(ds.getUrl())) {
			return getConnection(ds.getId());
		}
		return open(ds.getDriver(), ds.getUrl(), ds.getUser(), ds.getPassword());
	}

	private Connection getRepositoryConnection() {
		String url = getRepositoryUrl();
		Connection c = open("org.h2.Driver", url, System.getProperty("report.db.user", "sa"),
				System.getProperty("report.db.password", ""));
		if (url.startsWith("jdbc:h2:")) {
			prepareH2(c);
			synchronized (this) {
				if (keeper == null) {
					keeper = open("org.h2.Driver", url, System.getProperty("report.db.user", "sa"),
							System.getProperty("report.db.password", ""));
				}
			}
		}
		return c;
	}

	/**
	 * Lets H2 2.x accept column names that are keywords there but plain names in the databases the
	 * module was written for (key, value).
	 */
	private static void prepareH2(Connection c) {
		try {
			Statement st = c.createStatement();
			try {
				st.execute("SET NON_KEYWORDS KEY, VALUE");
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			// older H2 or another mode: keep the defaults
		}
	}

	private static Connection open(String driver, String url, String user, String password) {
		if (StringUtil.isNullOrEmpty(url)) {
			throw new IllegalStateException("Data source without URL.");
		}
		try {
			Connection c;
			if (url.startsWith("JNDI:")) {
				javax.sql.DataSource ds = (javax.sql.DataSource) new InitialContext().lookup(url.substring(5));
				c = ds.getConnection();
			} else {
				if (!StringUtil.isNullOrEmpty(driver)) {
					Class.forName(driver.trim());
				}
				c = DriverManager.getConnection(url, user, password);
			}
			if (!c.getAutoCommit()) {
				c.setAutoCommit(true);
			}
			return c;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot connect to " + url + ": " + e.getMessage(), e);
		}
	}

	private static void close(Connection c) {
		try {
			c.close();
		} catch (SQLException e) {
			// ignore
		}
	}
}
