/*
 * Maps a report period kind onto a table via getter-based property access, in the shared
 * read-write "POJO" cache region, with lookups by name or by code.
 */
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
 * Report period kind (code D, F, W, T, M, Q, B, Y; seeded by the upgrade tasks), stored in
 * tr_interval.
 */
@Entity
@Table(name = "tr_interval")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// Each lookup binds one positional parameter; since this mapping puts no unique constraint on
	// name or code, a duplicate value yields several rows and callers must choose among them.
	@NamedQuery(name = "Interval.getByName", query = "from Interval i where i.name = ?"),
	@NamedQuery(name = "Interval.getByCode", query = "from Interval i where i.code = ?")
})
public class Interval {

	private String id;
	private String code;
	private String name;
	private String alias;
	private String desc;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_code")
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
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
}
