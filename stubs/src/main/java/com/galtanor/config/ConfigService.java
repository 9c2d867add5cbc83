/* Stand-in for the platform's ConfigService (com.galtanor.config.ConfigService, not part of this product). */
package com.galtanor.config;

import bof.config.ISystemConfig;
import bof.config.ISystemConfigService;
import bof.config.SystemConfigService;
import bof.managereport.ManageReportModule;

import com.galtanor.util.SysParams;

/**
 * Stand-in for the platform's system configuration lookup (not part of this product): reads a
 * {@link SysParams} key from the platform system configuration service (the one injected into
 * ManageReportModule, else the platform's SystemConfigService). Null when the key is not configured.
 */
public class ConfigService {

	private static final ConfigService INSTANCE = new ConfigService();

	private ConfigService() {
	}

	public static ConfigService getInstance() {
		return INSTANCE;
	}

	public String getConfigValue(SysParams key) {
		ISystemConfigService service = ManageReportModule.getInstance().getSystemConfigService();
		if (service == null) {
			service = SystemConfigService.getInstance();
		}
		if (key == null) {
			return null;
		}
		ISystemConfig config = service.getSystemConfig(key.name());
		return config == null ? null : config.getValue();
	}
}
