/*
 * Maps a report-wide tab item onto a table with getter-based property access, in the shared
 * read-write "POJO" cache region; named queries read one item by id, read all items, or delete
 * them all.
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
 * A tab item defined for all reports (key, display name, value), edited by the client as a whole
 * list (ManageReportService.saveAllGlobalTabitem). No upgrade task creates its table:
 * tr_globaltabitem.
 */
@Entity
@Table(name = "tr_globaltabitem")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	@NamedQuery(name = "GlobalTabitem.getItemById", query = "from GlobalTabitem g where g.id = ?"),
	@NamedQuery(name = "GlobalTabitem.deleteAllItem", query = "delete from GlobalTabitem"),
	@NamedQuery(name = "GlobalTabitem.getAllItem", query = "from GlobalTabitem g order by g.key")
})
public class GlobalTabitem {

	private String id;
	private String key;
	private String name;
	private String value;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_key")
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Column(name = "c_name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	// length = 4000 only shapes generated DDL; it does not check values in Java.
	@Column(name = "c_value", length = 4000)
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
