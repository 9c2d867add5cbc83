/* Stand-in for the platform's system config entry (bof.config.ISystemConfig, not part of this product). */
package bof.config;

/** One configured system setting. */
public interface ISystemConfig {
	String getValue();
}
