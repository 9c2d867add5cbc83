/*
 * Pairs a list of dynamic dimensions with their report cells, holding both lists as they were
 * passed to the constructor or setters.
 */
package com.galtanor.managereport.metricreport;

import com.galtanor.managereport.metric.DynamicDim;

import java.util.List;

public class DynamicReportDatas {
	private List<DynamicDim> dynamicDims;
	private List<ReportCell> datas;
	
	public DynamicReportDatas(List<DynamicDim> dims,List<ReportCell> datas){
		dynamicDims = dims;
		this.datas = datas;
	}
	
	public List<DynamicDim> getDynamicDims() {
		return dynamicDims;
	}

	public void setDynamicDims(List<DynamicDim> dynamicDims) {
		this.dynamicDims = dynamicDims;
	}

	public List<ReportCell> getDatas() {
		return datas;
	}

	public void setDatas(List<ReportCell> datas) {
		this.datas = datas;
	}
	
}
