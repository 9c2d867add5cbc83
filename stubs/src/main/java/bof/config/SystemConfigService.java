/* Stand-in for the platform's system config service implementation (not part of this product). */
package bof.config;

import java.util.Properties;

/**
 * System settings from the settings file systemconfig.properties (classpath default, overridden by
 * the file of that name in the env home), e.g. WEEK_INTERVAL_LAST_DAY, USE_SCALE_DATA,
 * PARAM_PANE_SHOW_TYPE, ZERO_SHOW. The file is read again when it changes.
 */
public class SystemConfigService implements ISystemConfigService {

	public static final String FILE = "systemconfig.properties";

	private static final SystemConfigService INSTANCE = new SystemConfigService();

	private Properties props;
	private long stamp = -1;

	public static SystemConfigService getInstance() {
		return INSTANCE;
	}

	protected SystemConfigService() {
	}

	public ISystemConfig getSystemConfig(String key) {
		if (key == null) {
			return null;
		}
		String v = current().getProperty(key);
		if (v == null) {
			return null;
		}
		return new SystemConfig(key, v.trim());
	}

	private synchronized Properties current() {
		java.io.File f = new java.io.File(bof.complexreport.util.Consts.getEnvHome(), FILE);
		long s = f.isFile() ? f.lastModified() : 0;
		if (props == null || s != stamp) {
			props = PlatformSettings.loadProperties(FILE);
			stamp = s;
		}
		return props;
	}

	/** A configured key with its value. */
	public static class SystemConfig implements ISystemConfig {
		private final String key;
		private final String value;

		public SystemConfig(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}
	}
}
