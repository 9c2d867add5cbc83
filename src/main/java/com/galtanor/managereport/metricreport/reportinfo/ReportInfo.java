package com.galtanor.managereport.metricreport.reportinfo;

import com.galtanor.managereport.metric.ICellObject;

import java.io.Serializable;

/**
 * Report-info cell marker (template element ReportInfo key="..."): the cell shows a free text
 * stored per report and parameter set in tr_reportinfo under key. getId() is the key.
 */
public class ReportInfo implements ICellObject, Serializable {
	private static final long serialVersionUID = 1L;

	private String key;
	private String alias;
	private String value;

	public ReportInfo() {
	}

	public ReportInfo(String key) {
		this.key = key;
	}

	public String getId() {
		return key;
	}

	public String getName() {
		// Falls back to the key only when alias is null; an empty alias is returned as it is.
		return alias == null ? key : alias;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getAlias() {
		return alias;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		// Never null: an unset value shows as an empty cell.
		return value == null ? "" : value;
	}
}
