/*
 * Describes what data a report cell is bound to: a metric and an attribute, whether each one
 * extends, a department, a currency and an ExtendTime date. All of it is set through the
 * constructor or the setters, and clone makes a field-by-field copy.
 */
package com.galtanor.managereport.metricreport;

import com.galtanor.managereport.metric.ExtendTime;

public class CellBinding implements Cloneable{
	private String metric;
	private String attribute;
	private boolean extendMetric;
	private boolean extendAttribute;
	private String dept;
	private String currency;
	private ExtendTime date;


	/**
	 * Object.clone copies each field as it is, so the copy shares the same ExtendTime instance,
	 * while the strings are immutable. Because the class implements Cloneable, Object.clone does
	 * not throw here, and the catch branch is not reached.
	 */
	public CellBinding clone(){
		try{
			return (CellBinding) super.clone();
		}catch(CloneNotSupportedException e){
			return null;
		}
	}

	public CellBinding(String metric, String attribute, boolean extendMetric,
			boolean extendAttribute, String dept, String currency,
			ExtendTime date) {
		super();
		this.metric = metric;
		this.attribute = attribute;
		this.extendMetric = extendMetric;
		this.extendAttribute = extendAttribute;
		this.dept = dept;
		this.currency = currency;
		this.date = date;
	}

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
	public boolean isExtendMetric() {
		return extendMetric;
	}
	public void setExtendMetric(boolean extendMetric) {
		this.extendMetric = extendMetric;
	}
	public boolean isExtendAttribute() {
		return extendAttribute;
	}
	public void setExtendAttribute(boolean extendAttribute) {
		this.extendAttribute = extendAttribute;
	}
	public String getDept() {
		return dept;
	}
	public void setDept(String dept) {
		this.dept = dept;
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public ExtendTime getDate() {
		return date;
	}
	public void setDate(ExtendTime date) {
		this.date = date;
	}
}
