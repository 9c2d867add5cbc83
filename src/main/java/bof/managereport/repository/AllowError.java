/*
 * Maps one tolerance row for rule checks onto a table through property access: since @Id sits on
 * getId, Hibernate reads and writes every column through the getters and setters, so a mapping
 * annotation put on a field would be ignored. Four named HQL queries fetch or delete rows by id,
 * report id or type, and entities share the read-write second-level cache region "POJO".
 */
package bof.managereport.repository;

import com.galtanor.managereport.allowerror.AllowErrorType;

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
 * Allowed error (tolerance) for rule checks, either GLOBAL or bound to a report and optionally to
 * a metric, attribute, department, currency, interval and date. No upgrade task creates its table,
 * so it lives in tr_allowerror (created by the schema update). An allowerror of -1 in a search
 * sample means "do not filter" (see AllowErrorDAO).
 */
@Entity
@Table(name = "tr_allowerror")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// Each query here takes exactly one positional "?" parameter; delById is a bulk HQL delete, so
	// it fires no cascades and leaves AllowError instances already loaded in a session unchanged.
	@NamedQuery(name = "AllowError.getInfoById", query = "from AllowError a where a.id = ?"),
	@NamedQuery(name = "AllowError.delById", query = "delete from AllowError a where a.id = ?"),
	@NamedQuery(name = "AllowError.getInfoByReportId", query = "from AllowError a where a.reportid = ?"),
	@NamedQuery(name = "AllowError.getInfoByType", query = "from AllowError a where a.type = ?")
})
public class AllowError {

	private String id;
	private String reportid;
	private String reportname;
	private String metric;
	private String attribute;
	private String department;
	private String currency;
	private String interval;
	private Date time;
	// Stored as the constant name (EnumType.STRING), so getInfoByType compares names; renaming an
	// AllowErrorType constant leaves old rows unreadable, while reordering constants is harmless.
	private AllowErrorType type;
	// A primitive: new objects start at 0.0, and a NULL in c_allowerror cannot be set into it, so
	// Hibernate fails to load such a row; FRule uses a nullable Double instead.
	private double allowerror;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_reportid")
	public String getReportid() {
		return reportid;
	}

	public void setReportid(String reportid) {
		this.reportid = reportid;
	}

	@Column(name = "c_reportname")
	public String getReportname() {
		return reportname;
	}

	public void setReportname(String reportname) {
		this.reportname = reportname;
	}

	@Column(name = "c_metric")
	public String getMetric() {
		return metric;
	}

	public void setMetric(String metric) {
		this.metric = metric;
	}

	@Column(name = "c_attribute")
	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	@Column(name = "c_department")
	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	@Column(name = "c_currency")
	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	@Column(name = "c_interval")
	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	// TemporalType.DATE keeps only the calendar day, so the time of day of a Date set here is lost
	// when stored.
	@Temporal(TemporalType.DATE)
	@Column(name = "c_time")
	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	@Enumerated(EnumType.STRING)
	@Column(name = "c_type")
	public AllowErrorType getType() {
		return type;
	}

	public void setType(AllowErrorType type) {
		this.type = type;
	}

	@Column(name = "c_allowerror")
	public double getAllowerror() {
		return allowerror;
	}

	public void setAllowerror(double allowerror) {
		this.allowerror = allowerror;
	}
}
