/*
 * Maps table tr_extmetric to a Hibernate entity for the extended metrics of a ManageReport,
 * arranged as a tree through the c_pmetricid parent column. A metric without a parent is a root,
 * and getRootExtMetric returns those for a report. JSONFields restricts the serialized fields to
 * id, name, alias and desc, so the parent, the report and the children stay out of the output.
 * Annotations on the getters give property access.
 */
package bof.managereport.repository;

import bof.repository.IEditableResource;
import bof.util.JSONFields;

import com.galtanor.managereport.metric.ICellObject;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "tr_extmetric")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
    // All four queries filter on report.id. getByName expects the name first and the report id
    // second.
    @NamedQuery(name = "ExtendMetric.getRootExtMetric", query = "from ExtendMetric r where r.report.id = ? and r.parentMetric is null"),
    @NamedQuery(name = "ExtendMetric.getByName", query = "from ExtendMetric r where  r.name = ? and r.report.id = ? "),
    @NamedQuery(name = "ExtendMetric.deleteByReport", query = "delete from ExtendMetric where report.id = ?"),
    @NamedQuery(name = "ExtendMetric.getAllByReport", query = "from ExtendMetric r where r.report.id = ?")
})
@JSONFields(fields = { "id", "name", "alias" , "desc"})
public class ExtendMetric implements IEditableResource, ICellObject {
	private String id;
	private String name;
	private String alias;
	private String desc;
	private ExtendMetric parentMetric;
	private ManageReport report;
	private List<ExtendMetric> subExtMetrics;

	@Id
	@Column(name = "c_metricid")
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	@Column(name = "c_metricname")
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	@Column(name = "c_metricalias")
    public String getAlias() {
        return alias;
    }
    public void setAlias(String alias) {
        this.alias = alias;
    }
    
    @Column(name = "c_metricdesc")
    public String getDesc() {
        return desc;
    }
    public void setDesc(String desc) {
        this.desc = desc;
    }
    // The parent is fetched lazily and is loaded only when it is first accessed.
    @ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_pmetricid")
    public ExtendMetric getParentMetric() {
        return parentMetric;
    }
    public void setParentMetric(ExtendMetric parentMetric) {
        this.parentMetric = parentMetric;
    }
    // The child's parentMetric owns the join column, so updating this list alone does not reparent
    // a metric; children are returned sorted by alias, then name.
    @OneToMany(mappedBy = "parentMetric", fetch = FetchType.LAZY)
    @OrderBy("alias,name")
	public List<ExtendMetric> getSubExtMetrics() {
		return subExtMetrics;
	}
	public void setSubExtMetrics(List<ExtendMetric> subObjects) {
		this.subExtMetrics = subObjects;
	}
	// c_reportid ties each metric to one report, and every query filters on that column.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_reportid")
    public ManageReport getReport() {
        return report;
    }
    public void setReport(ManageReport reportid) {
        this.report = reportid;
    }
}
