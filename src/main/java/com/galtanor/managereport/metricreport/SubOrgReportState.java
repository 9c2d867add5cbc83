/*
 * Holds the state of one report for one organization: a report id, an organization id and the
 * ManageAuditStatus operation applied to it. The JSONFields annotation lists these three
 * properties, and the two-argument constructor leaves the report id null until setReportId is
 * called.
 */
package com.galtanor.managereport.metricreport;

import bof.managereport.util.ManageAuditStatus;
import bof.util.JSONFields;

@JSONFields(fields={"reportId","organizationId","operation"})
public class SubOrgReportState
{
    private String reportId;
    private String organizationId;
    private ManageAuditStatus operation;
    
    public SubOrgReportState()
    {};
    public SubOrgReportState(String organizationId,ManageAuditStatus operation)
    {
    	this.organizationId = organizationId;
    	this.operation = operation;
    }
    public SubOrgReportState(String reportId,String organizationId,ManageAuditStatus operation)
    {
    	this.reportId = reportId;
        this.organizationId = organizationId;
        this.operation = operation;
    }
	public ManageAuditStatus getOperation() {
		return operation;
	}
	public void setOperation(ManageAuditStatus operation) {
		this.operation = operation;
	}
	public String getOrganizationId() {
		return organizationId;
	}
	public void setOrganizationId(String organizationId) {
		this.organizationId = organizationId;
	}
	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
}
