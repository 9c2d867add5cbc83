/*
 * Holds one cell's value before and after editing, along with two report info strings. clone
 * copies all four into a new instance.
 */
package com.galtanor.managereport.metricreport;

/**
 * 一个表格的单元格的值对象。
 * 有修改前，修改后等值。
 */
public class CellValue implements Cloneable{

	private String repInfoData;
	private String repInfoKey;

	/**
	 * Both values start as Double.NaN, so a cell that was never filled reads as NaN rather than
	 * null.
	 */
	private Object value = Double.NaN;
	private Object modifiedValue =Double.NaN;

	public String getRepInfoData() {
		return repInfoData;
	}
	public void setRepInfoData(String repInfoData) {
		this.repInfoData = repInfoData;
	}
	public Object getModifiedValue() {
		return modifiedValue;
	}
	public void setModifiedValue(Object modifiedValue) {
		this.modifiedValue = modifiedValue;
	}
	public String getRepInfoKey() {
		return repInfoKey;
	}
	public void setRepInfoKey(String repInfoKey) {
		this.repInfoKey = repInfoKey;
	}

	public Object getValue() {
		return value;
	}
	public void setValue(Object value) {
		this.value = value;
	}
	/**
	 * The Object values are copied by reference, so a mutable value object would be shared with
	 * the copy.
	 */
	public CellValue clone(){
		CellValue cloneObject = new CellValue();
		cloneObject.setValue(this.getValue());
		cloneObject.setModifiedValue(getModifiedValue());
		cloneObject.setRepInfoData(getRepInfoData());
		cloneObject.setRepInfoKey(getRepInfoKey());

		return cloneObject;
	}
}
