/*
 * Records one operation on a report instance, keyed by report, template, organization, period
 * time, interval and currency, with the operator, the operation time and the operation type. The
 * two findLimitRecord queries return the entries of one instance newest first; one of them also
 * restricts to a template. deleteByTemplate removes every entry of a template in a single bulk
 * statement. findDetailByHistory returns the cell logs of one entry, newest first.
 */
package bof.managereport.repository;

import bof.managereport.util.MetricReportOperationType;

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
 * History entry of an operation (fill, copy, reset, audit...) on one report instance, stored in
 * tr_rptstatehis. Cell-level details hang off it as ReportOperationLog rows; the query that reads
 * them (ReportStateHistory.findDetailByHistory) is declared here because ReportOperationLogDao
 * runs it under this name.
 */
@Entity
@Table(name = "tr_rptstatehis")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// Callers bind the placeholders in order: report id, template id, organization, period time,
	// interval, currency. findLimitRecordByReportId uses the same order without the template id.
	@NamedQuery(name = "ReportStateHistory.findLimitRecord", query = "from ReportStateHistory h where h.reportId = ? "
		+ "and h.templateId = ? and h.organizationId = ? and h.time = ? and h.interval = ? and h.currencyType = ? "
		+ "order by h.operateTime desc"),
	@NamedQuery(name = "ReportStateHistory.findLimitRecordByReportId", query = "from ReportStateHistory h where h.reportId = ? "
		+ "and h.organizationId = ? and h.time = ? and h.interval = ? and h.currencyType = ? "
		+ "order by h.operateTime desc"),
	@NamedQuery(name = "ReportStateHistory.deleteByTemplate", query = "delete from ReportStateHistory h where h.templateId = ?"),
	@NamedQuery(name = "ReportStateHistory.findDetailByHistory", query = "select l from ReportOperationLog l "
		+ "where l.history.id = ? order by l.operateTime desc")
})
public class ReportStateHistory {

	private String id;
	private String reportId;
	private String templateId;
	private String organizationId;
	// The period the report instance covers, stored as a full timestamp. A lookup must pass
	// exactly the same instant to match.
	private Date time;
	private String currencyType;
	private String operator;
	// Stored by constant name, so adding a MetricReportOperationType constant is harmless.
	// Renaming one leaves existing rows with a name that no longer maps to the enum.
	private MetricReportOperationType operateType;
	// Sort key of both findLimitRecord queries, so the first result is the latest operation on the
	// instance.
	private Date operateTime;
	private String describe;
	// The interval, currency and organization are plain strings, and the lookup queries compare
	// them by exact equality.
	private String interval;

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

	@Column(name = "c_templateid")
	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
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
	public String getCurrencyType() {
		return currencyType;
	}

	public void setCurrencyType(String currencyType) {
		this.currencyType = currencyType;
	}

	@Column(name = "c_operator")
	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	@Enumerated(EnumType.STRING)
	@Column(name = "c_operatetype")
	public MetricReportOperationType getOperateType() {
		return operateType;
	}

	public void setOperateType(MetricReportOperationType operateType) {
		this.operateType = operateType;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "c_operatetime")
	public Date getOperateTime() {
		return operateTime;
	}

	public void setOperateTime(Date operateTime) {
		this.operateTime = operateTime;
	}

	@Column(name = "c_desc")
	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	@Column(name = "c_interval")
	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}
}
