/*
 * Maps table tr_extattr to a Hibernate entity for the extended attributes of a ManageReport,
 * arranged as a tree. Each row can point to a parent through c_pattrid, and the child list is the
 * inverse side of that link. Root attributes are the rows without a parent, which is what
 * getRootExtAttribute selects for a report. JSONFields limits the serialized fields to id, name,
 * alias, desc and type, which leaves out the parent, the report and the children. Annotations on
 * the getters give property access.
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
@Table(name = "tr_extattr")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
    // Every query filters on report.id through the report association. getByName takes the name
    // first and the report id second, the same order ExtendAttributeDAO.getByName passes them.
    @NamedQuery(name = "ExtendAttribute.getRootExtAttribute", query = "from ExtendAttribute r where r.report.id = ? and r.parentAttribute is null"),
    @NamedQuery(name = "ExtendAttribute.getByName", query = "from ExtendAttribute r where r.name = ? and r.report.id = ? "),
    @NamedQuery(name = "ExtendAttribute.deleteByReport", query = "delete from ExtendAttribute where report.id = ?"),
    @NamedQuery(name = "ExtendAttribute.getAllByReport", query = "from ExtendAttribute r where r.report.id = ? ")
})
@JSONFields(fields = { "id", "name", "alias" , "desc","type"})
public class ExtendAttribute implements IEditableResource, ICellObject {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String alias;
	private String desc;
	private String type;
	private ExtendAttribute parentAttribute;
	private ManageReport report;
    private List<ExtendAttribute> subExtAttributes;

	@Id
	@Column(name = "c_attrid")
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	@Column(name = "c_attrname")
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	@Column(name = "c_attralias")
    public String getAlias() {
        return alias;
    }
    public void setAlias(String alias) {
        this.alias = alias;
    }
    
    @Column(name = "c_attrdesc")
    public String getDesc() {
        return desc;
    }
    public void setDesc(String desc) {
        this.desc = desc;
    }
    // The parent is fetched lazily, so it is loaded only when it is first accessed.
    @ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_pattrid")
    public ExtendAttribute getParentAttribute() {
        return parentAttribute;
    }
    public void setParentAttribute(ExtendAttribute parentAttribute) {
        this.parentAttribute = parentAttribute;
    }
    // Because of mappedBy, the child's parentAttribute owns the c_pattrid column, so changing only
    // this list does not move a row; children are returned sorted by alias, then name.
    @OneToMany(mappedBy = "parentAttribute", fetch = FetchType.LAZY)
    @OrderBy("alias,name")
	public List<ExtendAttribute> getSubExtAttributes() {
		return subExtAttributes;
	}
	public void setSubExtAttributes(List<ExtendAttribute> subObjects) {
		this.subExtAttributes = subObjects;
	}
	// Each attribute belongs to one report through c_reportid, which is the column the
	// report-scoped queries filter on.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_reportid")
    public ManageReport getReport() {
        return report;
    }
    public void setReport(ManageReport reportid) {
        this.report = reportid;
    }
    
    @Column(name = "c_type")
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
