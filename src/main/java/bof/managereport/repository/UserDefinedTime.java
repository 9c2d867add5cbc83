package bof.managereport.repository;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A user-defined time period of a metric report, stored in tr_exttime (created by upgrade 0.0.14, dropped by
 * 0.0.15). ManageReportModule does not register this class, so its DAO queries only work once a
 * DAO module maps it (the schema update then recreates the table).
 */
@Entity
@Table(name = "tr_exttime")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// Names are looked up per report, so the same name may appear under different reports. The
	// report queries compare the c_reportid foreign key.
	@NamedQuery(name = "UserDefinedTime.getAllByReport", query = "from UserDefinedTime d where d.report.id = ?"),
	@NamedQuery(name = "UserDefinedTime.getByName", query = "from UserDefinedTime d where d.name = ? and d.report.id = ?"),
	@NamedQuery(name = "UserDefinedTime.deleteByReport", query = "delete from UserDefinedTime d where d.report.id = ?")
})
public class UserDefinedTime {

	private String id;
	private String name;
	private String alias;
	private String desc;
	private ManageReport report;

	// There is no id generator, so the caller must set id before saving.
	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_alias")
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name = "c_desc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	// Lazy, so the report loads on first access within an open session.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_reportid")
	public ManageReport getReport() {
		return report;
	}

	public void setReport(ManageReport report) {
		this.report = report;
	}
}
