/*
 * Maps a stored data set definition onto a table with getter-based property access, cached in the
 * shared read-write "POJO" region; its only named query lists the definitions of one DataSetType.
 */
package bof.managereport.repository;

import bof.managereport.util.DataSetType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Stored data set definition (type + define text), mapped on tr_dataset.
 */
@Entity
@Table(name = "tr_dataset")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// The positional "?" is bound to a DataSetType and, with the STRING mapping, matched by
	// constant name; several rows may come back since nothing here makes type unique.
	@NamedQuery(name = "DataSet.getByType", query = "from DataSet d where d.type = ?")
})
public class DataSet {

	private String id;
	private String name;
	private String alias;
	private String desc;
	private DataSetType type;
	private String define;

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

	@Enumerated(EnumType.STRING)
	@Column(name = "c_type")
	public DataSetType getType() {
		return type;
	}

	public void setType(DataSetType type) {
		this.type = type;
	}

	// @Lob maps the define text to a large-object column rather than a sized VARCHAR, so long
	// definitions are not limited by a column length.
	@Lob
	@Column(name = "c_define")
	public String getDefine() {
		return define;
	}

	public void setDefine(String define) {
		this.define = define;
	}
}
