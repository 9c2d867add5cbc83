/*
 * Maps a saved tab item value of a report, which is identified within the report by its key.
 * getTabItemByKey reads the items with a given report and key, deleteByKey removes them, and
 * deleteByReportId removes every item of a report in one bulk statement.
 */
package bof.managereport.repository;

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
 * Saved value of a report tab item (key, display name, value) for one snapshot of the tab
 * parameters (params: JSON array of {name, value, displayValue}). No upgrade task creates its
 * table: tr_tabitem.
 */
@Entity
@Table(name = "tr_tabitem")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// Nothing here makes the pair of report and key unique. getTabItemByKey can therefore return
	// several rows, for example one per parameter snapshot.
	@NamedQuery(name = "TabItem.getTabItemByKey", query = "from TabItem t where t.reportId = ? and t.key = ?"),
	@NamedQuery(name = "TabItem.deleteByReportId", query = "delete from TabItem t where t.reportId = ?"),
	@NamedQuery(name = "TabItem.deleteByKey", query = "delete from TabItem t where t.reportId = ? and t.key = ?")
})
public class TabItem {

	private String id;
	private String reportId;
	private String key;
	private String name;
	// Stored as a large object, so the JSON snapshot has no fixed length. None of the named
	// queries filters on it.
	private String params;
	private String value;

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

	@Lob
	@Column(name = "c_params")
	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	// The value is declared 4000 characters long for the generated schema, unlike the unbounded
	// params.
	@Column(name = "c_value", length = 4000)
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
