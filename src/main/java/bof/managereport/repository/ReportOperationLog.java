/*
 * Maps one cell edit to a row of tr_rptoplog and links it lazily to the ReportStateHistory entry
 * it belongs to. findCurrentCellLog finds the edits of one cell in one report instance by joining
 * to that history entry, which carries the period, organization, interval and currency, and
 * returns them newest first. The report id is also stored on the log row, so the query filters on
 * it directly.
 */
package bof.managereport.repository;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Change of one cell (row, column: past value to current value) under a ReportStateHistory entry.
 * No upgrade task creates its table: tr_rptoplog.
 */
@Entity
@Table(name = "tr_rptoplog")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// Parameters: report id, period time, organization, interval, currency, row, column.
	@NamedQuery(name = "ReportOperationLog.findCurrentCellLog", query = "select l from ReportOperationLog l join l.history h "
		+ "where l.reportId = ? and h.time = ? and h.organizationId = ? and h.interval = ? and h.currencyType = ? "
		+ "and l.row = ? and l.column = ? order by l.operateTime desc")
})
public class ReportOperationLog {

	private String id;
	// Fetched lazily: the entry is loaded only when first read inside an open session. The named
	// query's join reads it within the query itself.
	private ReportStateHistory history;
	private String reportId;
	private String operator;
	// Sort key of findCurrentCellLog, so the first result is the latest edit of the cell.
	private Date operateTime;
	// Row and column are primitive ints and default to 0 on a new object. Set both before saving,
	// because together with the history entry they identify the cell.
	private int row;
	private int column;
	private String pastValue;
	private String currentValue;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_hisid")
	public ReportStateHistory getHistory() {
		return history;
	}

	public void setHistory(ReportStateHistory history) {
		this.history = history;
	}

	@Column(name = "c_reportid")
	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	@Column(name = "c_operator")
	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "c_operatetime")
	public Date getOperateTime() {
		return operateTime;
	}

	public void setOperateTime(Date operateTime) {
		this.operateTime = operateTime;
	}

	@Column(name = "c_row")
	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	@Column(name = "c_column")
	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	// Both the past and current values are declared 4000 characters long for the generated schema.
	@Column(name = "c_pastvalue", length = 4000)
	public String getPastValue() {
		return pastValue;
	}

	public void setPastValue(String pastValue) {
		this.pastValue = pastValue;
	}

	@Column(name = "c_currentvalue", length = 4000)
	public String getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(String currentValue) {
		this.currentValue = currentValue;
	}
}
