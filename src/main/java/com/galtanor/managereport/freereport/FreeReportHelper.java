package com.galtanor.managereport.freereport;

import bof.config.ISystemConfig;

import com.galtanor.managereport.ManageReportService;
import com.galtanor.util.SysParams;

/**
 * Helpers for free (complex) reports.
 */
public class FreeReportHelper {

	private FreeReportHelper() {
	}

	/**
	 * Whether cell values are shown multiplied by their format scale: the USE_SCALE_DATA system
	 * setting, true when the setting is absent.
	 */
	public static boolean isUseScaleData() {
		ISystemConfig systemConfig = ManageReportService.getInstance().getSystemConfig(SysParams.USE_SCALE_DATA.name());
		if (systemConfig != null) {
			// The match is exact and case-sensitive, so "TRUE" or "yes" turns scaling off.
			return "true".equals(systemConfig.getValue());
		}
		return true;
	}
}
