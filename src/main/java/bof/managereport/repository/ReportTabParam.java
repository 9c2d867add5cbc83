package bof.managereport.repository;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A parameter of a free report that takes part in its tab items (paramName "ALL_SELECTED" stands
 * for all parameters). No upgrade task creates its table: tr_reporttabparam.
 */
@Entity
@Table(name = "tr_reporttabparam")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// Both queries take the report id. deleteByReport is a bulk HQL delete: it runs in the
	// database without loading the rows.
	@NamedQuery(name = "ReportTabParam.getTabParamByReport", query = "from ReportTabParam p where p.reportId = ?"),
	@NamedQuery(name = "ReportTabParam.deleteByReport", query = "delete from ReportTabParam p where p.reportId = ?")
})
public class ReportTabParam {

	private String id;
	private String reportId;
	private String paramName;

	// There is no id generator, so the caller must set id before saving.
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

	@Column(name = "c_paramname")
	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}
}
