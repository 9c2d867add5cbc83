/* Stand-in for the platform's settings access (not part of this product): env home and settings files. */
package bof.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Locates the settings directory (env home: system property report.env.home, else environment
 * variable REPORT_ENV_HOME, else &lt;user.dir&gt;/env) and reads the stand-ins' settings files: a
 * file of that name in the env home wins over the default shipped on the classpath.
 */
public final class PlatformSettings {

	private PlatformSettings() {
	}

	public static String getEnvHome() {
		String home = System.getProperty("report.env.home");
		if (home == null || home.trim().length() == 0) {
			home = System.getenv("REPORT_ENV_HOME");
		}
		if (home == null || home.trim().length() == 0) {
			home = new File(System.getProperty("user.dir"), "env").getPath();
		}
		File dir = new File(home);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getPath();
	}

	/** The settings file from the env home, else the classpath default, else null. */
	public static InputStream open(String name) throws IOException {
		File f = new File(getEnvHome(), name);
		if (f.isFile()) {
			return new FileInputStream(f);
		}
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		InputStream in = cl == null ? null : cl.getResourceAsStream(name);
		if (in == null) {
			in = PlatformSettings.class.getClassLoader().getResourceAsStream(name);
		}
		return in;
	}

	/** Properties (UTF-8) of the classpath default overlaid with the env-home file. */
	public static Properties loadProperties(String name) {
		Properties p = new Properties();
		ClassLoader cl = PlatformSettings.class.getClassLoader();
		load(p, cl.getResourceAsStream(name));
		File f = new File(getEnvHome(), name);
		if (f.isFile()) {
			try {
				load(p, new FileInputStream(f));
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read " + f, e);
			}
		}
		return p;
	}

	private static void load(Properties p, InputStream in) {
		if (in == null) {
			return;
		}
		try {
			Reader r = new InputStreamReader(in, StandardCharsets.UTF_8);
			try {
				p.load(r);
			} finally {
				r.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read settings", e);
		}
	}
}
