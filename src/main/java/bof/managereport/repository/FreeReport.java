/*
 * Maps a free report as an editable catalog resource onto a table with getter-based property
 * access, cached in the shared read-write "POJO" region; its column names match those of
 * ManageReport, but the two entities use separate tables.
 */
package bof.managereport.repository;

import bof.repository.IEditableResource;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Free (complex) report: a catalog resource of type FREE_REPORT whose content is the template XML,
 * stored in tr_freereport.
 */
@Entity
@Table(name = "tr_freereport")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// Binds the report name as one positional parameter; nothing in this mapping makes the name
	// unique, so the query can return several rows.
	@NamedQuery(name = "FreeReport.getByName", query = "from FreeReport r where r.name = ?")
})
public class FreeReport implements IEditableResource {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String content;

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

	// @Lob lets the template XML exceed any sized column.
	@Lob
	@Column(name = "c_content")
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
