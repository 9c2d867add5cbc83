/*
 * Holds the settings of one report cell: its number format, two area flags, summary info and an
 * optional data binding. clone gives a new holder with its own copy of the binding, while the
 * format and summary info objects stay shared with the original.
 */
package com.galtanor.managereport.metricreport;

public class CellAttribute implements Cloneable{
	private DataFormat format;
	private boolean dataArea;
	private boolean staticArea;
	private SummaryInfo summaryInfo;
	private CellBinding cellBinding;

	/**
	 * Only the binding is copied. Changing a cloned cell's binding leaves the source alone, but
	 * editing its DataFormat in place changes both cells.
	 */
	public CellAttribute clone(){
		CellAttribute newAttr = new CellAttribute();
		newAttr.setCellBinding(cellBinding == null ? null : cellBinding.clone());
		newAttr.setDataArea(this.dataArea);
		newAttr.setFormat(this.format);
		newAttr.setStaticArea(staticArea);
		newAttr.setSummaryInfo(summaryInfo);

		return newAttr;
	}

	public DataFormat getFormat() {
		return format;
	}
	public void setFormat(DataFormat format) {
		this.format = format;
	}
	public SummaryInfo getSummaryInfo() {
		return summaryInfo;
	}
	public void setSummaryInfo(SummaryInfo summaryInfo) {
		this.summaryInfo = summaryInfo;
	}
	public boolean isDataArea() {
		return dataArea;
	}
	public void setDataArea(boolean dataArea) {
		this.dataArea = dataArea;
	}
	public CellBinding getCellBinding() {
		return cellBinding;
	}
	public void setCellBinding(CellBinding cellBinding) {
		this.cellBinding = cellBinding;
	}

	public boolean isStaticArea() {
		return staticArea;
	}

	public void setStaticArea(boolean staticArea) {
		this.staticArea = staticArea;
	}

}
