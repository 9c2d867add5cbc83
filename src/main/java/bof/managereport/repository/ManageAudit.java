/*
 * Maps the audit state of one filled report instance onto a table with getter-based property
 * access, in the shared read-write "POJO" cache region. One named query finds the row of a given
 * instance by six values and another bulk-deletes every audit row of a report. Each row records
 * the ManageAuditStatus operation with the acting user, a comment and the operation timestamp.
 */
package bof.managereport.repository;

import bof.managereport.util.ManageAuditStatus;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Audit state of one filled report instance (report, organization, currency, period time,
 * interval, summary flag), stored in tr_audit. summaryFlag "default" marks the default (non
 * custom summary) branch.
 */
@Entity
@Table(name = "tr_audit")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// Parameters bind in query order, which differs from field order: reportId, organizationId,
	// currencyCode, time, interval, summaryFlag. All six are equalities, so a NULL column never
	// matches, and time compares the full timestamp: a row stored at 00:00:00 is not found with a
	// parameter of 12:00 on the same day.
	@NamedQuery(name = "ManageAudit.getByInfo", query = "from ManageAudit u where u.reportId = ? and u.organizationId = ? "
		+ "and u.currencyCode = ? and u.time = ? and u.interval = ? and u.summaryFlag = ?"),
	@NamedQuery(name = "ManageAudit.deleteByReportId", query = "delete from ManageAudit u where u.reportId = ?")
})
public class ManageAudit {

	private String id;
	private String reportId;
	private String organizationId;
	private Date time;
	private String currencyCode;
	private Date oprateDate;
	private String userId;
	// Stored as the constant name, so renaming a ManageAuditStatus constant leaves existing rows
	// with a value that no longer maps.
	private ManageAuditStatus operation;
	private String comment;
	private String interval;
	private String summaryFlag;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_reportid")
	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	@Column(name = "c_orgid")
	public String getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(String organizationId) {
		this.organizationId = organizationId;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "c_time")
	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	@Column(name = "c_currency")
	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "c_operattime")
	public Date getOprateDate() {
		return oprateDate;
	}

	public void setOprateDate(Date oprateDate) {
		this.oprateDate = oprateDate;
	}

	@Column(name = "c_user")
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Enumerated(EnumType.STRING)
	@Column(name = "c_operation")
	public ManageAuditStatus getOperation() {
		return operation;
	}

	public void setOperation(ManageAuditStatus operation) {
		this.operation = operation;
	}

	@Column(name = "c_comment")
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Column(name = "c_interval")
	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	@Column(name = "c_flag")
	public String getSummaryFlag() {
		return summaryFlag;
	}

	public void setSummaryFlag(String summaryFlag) {
		this.summaryFlag = summaryFlag;
	}
}
