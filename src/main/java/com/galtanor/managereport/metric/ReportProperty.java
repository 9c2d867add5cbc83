package com.galtanor.managereport.metric;

import bof.util.JSONFields;

import java.io.Serializable;

/**
 * Report-level default dimensions (the report-prop element of a metric report): used for every
 * data cell whose row/column headers leave a dimension unbound, and as fallback parameter values.
 */
@JSONFields(fields = {"metric", "attribute", "department", "currency", "interval"})
public class ReportProperty implements Serializable {
	private static final long serialVersionUID = 1L;

	// Each field is a plain string default, used only where a cell's headers leave that dimension
	// unbound.
	private String metric;
	private String attribute;
	private String department;
	private String currency;
	// Besides serving as a cell default, this also supplies the fallback interval parameter value.
	private String interval;

	public String getMetric() {
		return metric;
	}

	public void setMetric(String metric) {
		this.metric = metric;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}
}
