/*
 * Maps a metric report as an editable catalog resource onto a table with getter-based property
 * access, in the shared read-write "POJO" cache region, with a lookup by name taking one
 * positional parameter. Besides its own columns it exposes its templates as a lazy, inverse
 * one-to-many collection.
 */
package bof.managereport.repository;

import bof.repository.IEditableResource;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Metric report definition (catalog resource of type METRIC_REPORT), stored in tr_report. Its
 * templates are mapped by ReportTemplate.report without cascade: they are saved and deleted by
 * hand (see ManageReportDAO.delete).
 */
@Entity
@Table(name = "tr_report")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// Nothing in this mapping makes the name unique, so several reports can match.
	@NamedQuery(name = "ManageReport.getByName", query = "from ManageReport r where r.name = ?")
})
public class ManageReport implements IEditableResource {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String interval;
	private String content;
	// A plain String column, not an enum, so any text is accepted and nothing here checks it
	// against a set of types.
	private String type;
	private List<ReportTemplate> templates;

	@Id
	@Column(name = "c_reportid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_reportname")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_reportalias")
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name = "c_reportdesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Column(name = "c_interval")
	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	@Lob
	@Column(name = "c_content")
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Column(name = "c_type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	// mappedBy makes ReportTemplate.report the owning side: adding to or removing from this list
	// writes nothing, only setting report on a template does. LAZY defers loading until first
	// access, which needs the session still open, otherwise Hibernate throws
	// LazyInitializationException.
	@OneToMany(mappedBy = "report", fetch = FetchType.LAZY)
	public List<ReportTemplate> getTemplates() {
		return templates;
	}

	public void setTemplates(List<ReportTemplate> templates) {
		this.templates = templates;
	}
}
