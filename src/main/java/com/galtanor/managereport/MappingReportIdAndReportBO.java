/*
 * Links a report id to a ManageReportBO in one mutable holder; the setters store whatever is
 * passed, including null, and nothing here checks that the two values belong together.
 */
package com.galtanor.managereport;

import com.galtanor.managereport.metricreport.ManageReportBO;

/**
 * 多维报表ID和FREEQUERY REPORT记录ID之间的关联关系
 */
public class MappingReportIdAndReportBO {

	// galtanor report 中的ID
	private String reportId;
	
	//multidimensional report
	private ManageReportBO manageReportBO;

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public ManageReportBO getManageReportBO() {
		return manageReportBO;
	}

	public void setManageReportBO(ManageReportBO manageReportBO) {
		this.manageReportBO = manageReportBO;
	}
	
}
