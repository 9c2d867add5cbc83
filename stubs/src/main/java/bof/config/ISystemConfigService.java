/* Stand-in for the platform's system config service (bof.config.ISystemConfigService, not part of this product). */
package bof.config;

/** Access to system settings by key; null when the key is not configured. */
public interface ISystemConfigService {
	ISystemConfig getSystemConfig(String key);
}
