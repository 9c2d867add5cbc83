/*
 * Persists tr_metriccell rows, each pairing a metric code, name and alias and an attribute code,
 * name and alias with a line and column number, a report id and a lazily loaded template. The
 * named queries read cells by report id, delete them by report or by template, and project the
 * distinct metrics or attributes of one report into partly filled MetricCell objects through the
 * four-argument constructor.
 */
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

@Entity
@Table(name = "tr_metriccell")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region="POJO")
@NamedQueries({
	// The distinct projections call new MetricCell(code, name, alias, type); type 1 fills the
	// metric fields and type 2 the attribute fields, so these results carry no id, report,
	// template or position. Each ? binds the report id.
	@NamedQuery(name = "MetricCell.getDistinctMetric",
	query = "select distinct new MetricCell(metric,metricname,metricAlias, 1) from MetricCell m "
		+"where m.reportId = ? order by m.metric"),
	@NamedQuery(name = "MetricCell.getDistinctAttribute",
	query = "select distinct new MetricCell(attribute,attributename,attributeAlias, 2) from MetricCell m "
		+"where m.reportId = ? order by m.attribute"),
	@NamedQuery(name = "MetricCell.deleteByReportId",
	query = "delete from MetricCell m where m.reportId = ?"),
	@NamedQuery(name = "MetricCell.deleteByTemplateId",
	query = "delete from MetricCell m where m.template.id = ?"),
	@NamedQuery(name = "MetricCell.getByReportId",
	query = "from MetricCell m where m.reportId = ?"),
})
public class MetricCell {

	private String id;
	private String reportId;
	private ReportTemplate template;
	private String metric;
	private String metricAlias;
	private String attribute;
	private String attributeAlias;
	private String metricname;
	private String attributename;
	private int lineId;
	private int columnId;
	
	public MetricCell() {
	}
	
	// Fills only the trio of fields chosen by type: ("M01", "Sales", "s", 1) sets metric to M01,
	// metricname to Sales and metricAlias to s and leaves every attribute field null, while any
	// type other than 1 or 2 leaves all fields null.
	public MetricCell(String code, String name, String alias, int type) {
		switch(type) {
		case 1:
			this.metric = code;
			this.metricAlias = alias;
			this.metricname = name;
			break;
		case 2:
			this.attribute = code;
			this.attributeAlias = alias;
			this.attributename = name;
			break;
		default:
			break;
		}
	}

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

	// Lazy many-to-one through c_templateid; the deleteByTemplateId query reaches the key as
	// m.template.id, while reportId is kept as a plain column rather than an association.
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name = "c_templateid")
	public ReportTemplate getTemplate() {
		return template;
	}

	public void setTemplate(ReportTemplate template) {
		this.template = template;
	}

	@Column(name = "c_metricid")
	public String getMetric() {
		return metric;
	}

	public void setMetric(String metric) {
		this.metric = metric;
	}

	@Column(name = "c_metricalias")
	public String getMetricAlias() {
		return metricAlias;
	}

	public void setMetricAlias(String metricAlias) {
		this.metricAlias = metricAlias;
	}

	@Column(name = "c_attributeid")
	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	@Column(name = "c_attributealias")
	public String getAttributeAlias() {
		return attributeAlias;
	}

	public void setAttributeAlias(String attributeAlias) {
		this.attributeAlias = attributeAlias;
	}
	
	@Column(name = "c_lineid")
	public int getLineId() {
		return lineId;
	}

	public void setLineId(int lineId) {
		this.lineId = lineId;
	}

	@Column(name = "c_columnid")
	public int getColumnId() {
		return columnId;
	}

	public void setColumnId(int columnId) {
		this.columnId = columnId;
	}
	
	@Column(name = "c_attributename")
	public String getAttributename() {
		return attributename;
	}

	public void setAttributename(String attributename) {
		this.attributename = attributename;
	}

	@Column(name = "c_metricname")
	public String getMetricname() {
		return metricname;
	}

	public void setMetricname(String metricname) {
		this.metricname = metricname;
	}
}
