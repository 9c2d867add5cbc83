/*
 * Holds a client id, a report id and a report data object together as one mutable record, with
 * plain accessors and no validation.
 */
package com.galtanor.managereport;

public class MappingClientIdAndTabledata {

	/**
	 * Fields are package-private, so classes in this package can read or replace them without the
	 * setters.
	 */
	String clientId;
	String reportId;
	GaltaNorReportData tableData;
	
	public String getClientId() {
		return clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	public GaltaNorReportData getTableData() {
		return tableData;
	}
	public void setTableData(GaltaNorReportData tableData) {
		this.tableData = tableData;
	}
	
	
}
