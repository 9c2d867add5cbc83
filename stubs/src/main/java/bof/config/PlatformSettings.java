/* Stand-in for the platform's settings access (not part of this product): settings files in the env home. */
package bof.config;

import bof.complexreport.util.Consts;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Reads the stand-ins' settings files: a file of that name in the env home (Consts.getEnvHome())
 * wins over the default shipped on the classpath.
 */
public final class PlatformSettings {

	private PlatformSettings() {
	}

	/** The settings file from the env home, else the classpath default, else null. */
	public static InputStream open(String name) throws IOException {
		File f = new File(Consts.getEnvHome(), name);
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
		File f = new File(Consts.getEnvHome(), name);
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
