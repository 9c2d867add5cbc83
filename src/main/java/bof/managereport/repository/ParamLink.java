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
 * Link of a global report parameter (Organization, Currency, Time, Interval; seeded by upgrade
 * 0.0.7) to a platform parameter (refid, path). The name is the primary key. Stored in
 * tr_globalparam.
 */
@Entity
@Table(name = "tr_globalparam")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// Takes the name as its only positional parameter. Since name is the primary key, the query
	// matches at most one row.
	@NamedQuery(name = "ParamLink.getByName", query = "from ParamLink p where p.name = ?")
})
public class ParamLink {

	private String name;
	private String alias;
	private String refid;
	private String path;

	// The mapping annotations sit on the getters, so Hibernate uses property access. Each
	// getter/setter pair, not the field, defines a persisted property and its HQL name.
	@Id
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

	@Column(name = "c_refid")
	public String getRefid() {
		return refid;
	}

	public void setRefid(String refid) {
		this.refid = refid;
	}

	@Column(name = "c_path")
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
