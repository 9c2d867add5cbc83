/*
 * Maps one template of a metric report, with its validity window and its cell layout content.
 * getCurrentTemplate takes the report id and then the same instant twice. It keeps templates whose
 * bounds enclose that instant inclusively; a null bound leaves that side open.
 * getReportTemplateByID looks a template up by its id. Rule queries reach the report through this
 * template's report link.
 */
package bof.managereport.repository;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * One template (cell layout XML) of a metric report, valid from start to end (either may be
 * null = open), stored in tr_reporttemplate.
 */
@Entity
@Table(name = "tr_reporttemplate")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// Parameters: report id, now, now.
	@NamedQuery(name = "ReportTemplate.getCurrentTemplate", query = "from ReportTemplate t where t.report.id = ? "
		+ "and (t.start is null or t.start <= ?) and (t.end is null or t.end >= ?)"),
	@NamedQuery(name = "ReportTemplate.getReportTemplateByID", query = "from ReportTemplate t where t.id = ?")
})
public class ReportTemplate {

	private String id;
	// Fetched lazily, so the owning report is loaded only when it is first read inside a session.
	private ManageReport report;
	private String name;
	private String alias;
	private String desc;
	// If start is null and end is set, the template is current for every instant up to and
	// including end. If several windows overlap the instant, getCurrentTemplate returns all of
	// them.
	private Date start;
	private Date end;
	private String content;
	private String interval;

	@Id
	@Column(name = "c_templateid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_reportid")
	public ManageReport getReport() {
		return report;
	}

	public void setReport(ManageReport report) {
		this.report = report;
	}

	@Column(name = "c_templatename")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_templatealias")
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name = "c_templatedesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "c_start")
	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "c_end")
	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	// Stored as a large object, so the layout content is not bounded by an ordinary column length.
	@Lob
	@Column(name = "c_content")
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Column(name = "c_interval")
	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}
}
