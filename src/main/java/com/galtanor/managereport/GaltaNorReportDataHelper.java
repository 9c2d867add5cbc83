/*
 * Returns the GaltaNorReportData cached in the session under the report id, creating and caching
 * one on first request. It then binds the object to the client's mapping, or releases it when no
 * mapping exists.
 */
package com.galtanor.managereport;

import bof.managereport.ManageReportModule;

public class GaltaNorReportDataHelper {
	public static GaltaNorReportData getGaltaNorReport(String reportId,
			String parameterPanelId, String clientId) {

		GaltaNorReportData ret = null;

		ret = (GaltaNorReportData) ManageReportModule.getInstance()
				.getStateModule().getSessionAttribute(reportId);
		if (ret == null) {
			ret = new GaltaNorReportData();
			ret.setParameterPanelId(parameterPanelId);
			ret.setReportId(reportId);
			// Called only so that the report is opened before the object is cached.
			ret.getColumnCount();
			ManageReportModule.getInstance().getStateModule()
					.setSessionAttribute(reportId, ret);
		}
		MappingClientIdAndTabledata mct = (MappingClientIdAndTabledata) ManageReportModule
				.getInstance().getStateModule().getSessionAttribute(clientId);

		if (mct != null)
			mct.setTableData(ret);
		else{
			try{
			ret.release();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return ret;
	}
}
