/* Stand-in for the platform's schema upgrade runner (not part of this product). */
package bof.repository;

import bof.connectionpool.ConnectionPool;
import bof.util.DBType;
import bof.util.ValueType;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

/**
 * Brings a module's tables in the repository database up to date. It first creates the platform
 * tables the tasks touch, then runs the module's UpgradeTask classes (package
 * &lt;module&gt;.upgrade): UpgradeTask_New when no version is stored, then repeatedly the task with
 * the smallest from-version not below the current version (versions compare number by number;
 * gaps in the chain are skipped). The version reached is stored in t_moduleversion after every
 * task; a task returning false (or throwing) stops the run. A second run finds nothing to do.
 */
public class UpgradeRunner {

	private static final Logger log = Logger.getLogger(UpgradeRunner.class);

	public static final String VERSION_TABLE = "t_moduleversion";

	private static final String PREFIX = "UpgradeTask_";

	private static final String NEW = "New";

	/**
	 * Tables that upgrade steps missing from the chain created (the tasks 0.0.40 and 0.0.41 drop or
	 * alter them): {version of the missing step range, table, columns...}. They are created when a
	 * run jumps over that version.
	 */
	private static final String[][] LOST_TABLES = {
			{ "0.0.36", "tr_customparam", "c_id" },
			{ "0.0.36", "tr_frule", "c_id", "c_reportid", "c_name", "c_content:ASCII", "c_allowerror:DOUBLE" } };

	/** Upgrades the module of the given package (e.g. "bof.managereport"); true when it is up to date. */
	public boolean upgrade(String modulePackage) {
		Connection conn = ConnectionPool.getInstance().getConnection(ConnectionPool.REPOSITORY);
		try {
			DBType type = DBType.fromUrl(ConnectionPool.getInstance().getRepositoryUrl());
			createPlatformTables(conn, type);
			TreeMap<String, Class<?>> tasks = findTasks(modulePackage + ".upgrade");
			String current = readVersion(conn, modulePackage);
			List<String> done = new ArrayList<String>();
			while (true) {
				String from;
				Class<?> taskClass;
				if (current == null) {
					from = NEW;
					taskClass = tasks.get(NEW);
					if (taskClass == null) {
						log.info("Module " + modulePackage + " has no UpgradeTask_New.");
						return true;
					}
				} else {
					from = next(tasks, current);
					if (from == null) {
						log.info("Module " + modulePackage + " is at version " + current + ".");
						return true;
					}
					taskClass = tasks.get(from);
					if (compare(from, current) > 0) {
						bridgeGap(conn, type, current, from);
					}
				}
				if (done.contains(from)) {
					log.error("Upgrade chain of " + modulePackage + " loops at " + from + ".");
					return false;
				}
				done.add(from);
				UpgradeTask task = (UpgradeTask) taskClass.newInstance();
				log.info("Upgrading module " + modulePackage + " from " + (current == null ? "nothing" : current)
						+ " with " + taskClass.getSimpleName() + " to " + task.getNewVersion() + ".");
				boolean ok;
				try {
					ok = task.doUpgrade(conn, type);
				} catch (RuntimeException e) {
					log.error(taskClass.getSimpleName() + " failed.", e);
					ok = false;
				}
				if (!conn.getAutoCommit()) {
					if (ok) {
						conn.commit();
					} else {
						conn.rollback();
					}
					conn.setAutoCommit(true);
				}
				if (!ok) {
					log.error("Upgrade of module " + modulePackage + " stopped at " + taskClass.getSimpleName() + ".");
					return false;
				}
				current = task.getNewVersion();
				writeVersion(conn, modulePackage, current);
			}
		} catch (Exception e) {
			log.error("Upgrade of module " + modulePackage + " failed.", e);
			return false;
		} finally {
			try {
				conn.close();
			} catch (SQLException e) {
				// ignore
			}
		}
	}

	/** The stored version of a module, null when none is stored. */
	public String getVersion(String modulePackage) {
		Connection conn = ConnectionPool.getInstance().getConnection(ConnectionPool.REPOSITORY);
		try {
			createPlatformTables(conn, DBType.fromUrl(ConnectionPool.getInstance().getRepositoryUrl()));
			return readVersion(conn, modulePackage);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			try {
				conn.close();
			} catch (SQLException e) {
				// ignore
			}
		}
	}

	/** The smallest task from-version that is not below the current version, or null. */
	private static String next(TreeMap<String, Class<?>> tasks, String current) {
		String best = null;
		for (String v : tasks.keySet()) {
			if (NEW.equals(v) || compare(v, current) < 0) {
				continue;
			}
			if (best == null || compare(v, best) < 0) {
				best = v;
			}
		}
		return best;
	}

	/** Compares dotted versions number by number; a prefix is smaller ("0.0.22" &lt; "0.0.22.1"). */
	static int compare(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.min(x.length, y.length); i++) {
			int d = Integer.valueOf(num(x[i])).compareTo(Integer.valueOf(num(y[i])));
			if (d != 0) {
				return d;
			}
		}
		return x.length - y.length;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void bridgeGap(Connection conn, DBType type, String current, String from) throws SQLException {
		for (String[] lost : LOST_TABLES) {
			if (compare(lost[0], current) >= 0 && compare(lost[0], from) < 0 && !tableExists(conn, lost[1])) {
				String[] cols = new String[lost.length - 2];
				ValueType[] types = new ValueType[cols.length];
				boolean[] nullable = new boolean[cols.length];
				for (int i = 0; i < cols.length; i++) {
					String[] c = lost[i + 2].split(":");
					cols[i] = c[0];
					types[i] = c.length > 1 ? ValueType.valueOf(c[1]) : ValueType.STRING;
					nullable[i] = i > 0;
				}
				execute(conn, UpgradeHelper.getCreateSQL(type, lost[1], cols, types, nullable, new String[] { cols[0] }));
				log.info("Created " + lost[1] + " for the missing upgrade steps before " + from + ".");
			}
		}
	}

	/** Creates the platform tables the module's tasks and the stand-ins use, when they are missing. */
	public static void createPlatformTables(Connection conn, DBType type) throws SQLException {
		ValueType S = ValueType.STRING;
		create(conn, type, VERSION_TABLE, new String[] { "c_module", "c_version" }, new ValueType[] { S, S },
				new String[] { "c_module" });
		create(conn, type, "t_datasource",
				new String[] { "c_datasrcid", "c_driver", "c_url", "c_user", "c_password", "c_drivertype" },
				new ValueType[] { S, S, S, S, S, S }, new String[] { "c_datasrcid" });
		create(conn, type, "t_group_user", new String[] { "c_userid", "c_groupid" }, new ValueType[] { S, S }, null);
		create(conn, type, "t_groupexp", new String[] { "c_id", "c_userid", "c_groupid", "c_type", "c_operate" },
				new ValueType[] { S, S, S, S, S }, new String[] { "c_id" });
		create(conn, type, "t_funclist",
				new String[] { "c_funcid", "c_funcname", "c_funcalias", "c_funcdesc", "c_sysid", "c_pfuncid" },
				new ValueType[] { S, S, S, S, S, S }, new String[] { "c_funcid" });
		create(conn, type, "t_role_func", new String[] { "c_roleid", "c_funcid" }, new ValueType[] { S, S }, null);
		create(conn, type, "t_emptyclob", new String[] { "c_clob" }, new ValueType[] { ValueType.ASCII }, null);
		create(conn, type, "t_operationlog",
				new String[] { "c_id", "c_username", "c_useralias", "c_type", "c_detail", "c_sessionid", "c_time" },
				new ValueType[] { S, S, S, S, ValueType.ASCII, S, ValueType.DATETIME }, new String[] { "c_id" });
	}

	private static void create(Connection conn, DBType type, String table, String[] cols, ValueType[] types, String[] pk)
			throws SQLException {
		if (tableExists(conn, table)) {
			return;
		}
		boolean[] nullable = new boolean[cols.length];
		for (int i = 0; i < cols.length; i++) {
			nullable[i] = true;
		}
		execute(conn, UpgradeHelper.getCreateSQL(type, table, cols, types, nullable, pk));
	}

	/** Whether a table exists (the name is tried as given, upper- and lower-case). */
	public static boolean tableExists(Connection conn, String table) throws SQLException {
		DatabaseMetaData md = conn.getMetaData();
		String[] names = { table, table.toUpperCase(), table.toLowerCase() };
		for (String n : names) {
			ResultSet rs = md.getTables(conn.getCatalog(), null, n, new String[] { "TABLE" });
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

	private static void execute(Connection conn, String sql) throws SQLException {
		Statement st = conn.createStatement();
		try {
			log.debug(sql);
			st.executeUpdate(sql);
		} finally {
			st.close();
		}
	}

	private static String readVersion(Connection conn, String module) throws SQLException {
		PreparedStatement ps = conn.prepareStatement("select c_version from " + VERSION_TABLE + " where c_module = ?");
		try {
			ps.setString(1, module);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			ps.close();
		}
	}

	private static void writeVersion(Connection conn, String module, String version) throws SQLException {
		PreparedStatement ps = conn.prepareStatement("update " + VERSION_TABLE + " set c_version = ? where c_module = ?");
		int n;
		try {
			ps.setString(1, version);
			ps.setString(2, module);
			n = ps.executeUpdate();
		} finally {
			ps.close();
		}
		if (n == 0) {
			ps = conn.prepareStatement("insert into " + VERSION_TABLE + "(c_module, c_version) values(?, ?)");
			try {
				ps.setString(1, module);
				ps.setString(2, version);
				ps.executeUpdate();
			} finally {
				ps.close();
			}
		}
	}

	/** The task classes of a package by from-version ("New", "0.0.1", "0.0.22.1", ...). */
	private static TreeMap<String, Class<?>> findTasks(String pkg) throws Exception {
		TreeMap<String, Class<?>> tasks = new TreeMap<String, Class<?>>();
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) {
			cl = UpgradeRunner.class.getClassLoader();
		}
		String path = pkg.replace('.', '/');
		List<String> names = new ArrayList<String>();
		Enumeration<URL> urls = cl.getResources(path);
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			if ("file".equals(url.getProtocol())) {
				File[] files = new File(URLDecoder.decode(url.getPath(), "UTF-8")).listFiles();
				if (files != null) {
					for (File f : files) {
						names.add(f.getName());
					}
				}
			} else if ("jar".equals(url.getProtocol())) {
				URLConnection uc = url.openConnection();
				JarFile jar = ((JarURLConnection) uc).getJarFile();
				Enumeration<JarEntry> en = jar.entries();
				while (en.hasMoreElements()) {
					String n = en.nextElement().getName();
					if (n.startsWith(path + "/") && n.indexOf('/', path.length() + 1) < 0) {
						names.add(n.substring(path.length() + 1));
					}
				}
			}
		}
		for (String n : names) {
			if (!n.startsWith(PREFIX) || !n.endsWith(".class") || n.indexOf('$') >= 0) {
				continue;
			}
			String simple = n.substring(0, n.length() - ".class".length());
			Class<?> c = Class.forName(pkg + "." + simple, true, cl);
			if (!UpgradeTask.class.isAssignableFrom(c)) {
				continue;
			}
			String suffix = simple.substring(PREFIX.length());
			tasks.put(NEW.equals(suffix) ? NEW : suffix.replace('_', '.'), c);
		}
		return tasks;
	}
}
