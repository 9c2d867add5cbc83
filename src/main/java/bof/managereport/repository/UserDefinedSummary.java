/*
 * Maps a named department group that belongs to one owning department code. getAll lists the
 * summaries of one owner, and getByName finds a summary by name within that owner, so names are
 * looked up per department rather than globally.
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
 * A user-defined summary (a named group of departments) owned by a department, stored in
 * tr_summaryinfo; content holds the comma-joined department codes.
 */
@Entity
@Table(name = "tr_summaryinfo")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	@NamedQuery(name = "UserDefinedSummary.getByName", query = "from UserDefinedSummary s where s.name = ? and s.departmentCode = ?"),
	@NamedQuery(name = "UserDefinedSummary.getAll", query = "from UserDefinedSummary s where s.departmentCode = ?")
})
public class UserDefinedSummary {

	private String id;
	private String name;
	private String desc;
	private String content;
	// Both queries filter on this code with an equality test, so a summary with a null department
	// code is returned by neither.
	private String departmentCode;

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

	@Column(name = "c_desc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	// Stored as a large object, so the joined list of department codes is not cut off at an
	// ordinary column length.
	@Lob
	@Column(name = "c_content")
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Column(name = "c_departmentCode")
	public String getDepartmentCode() {
		return departmentCode;
	}

	public void setDepartmentCode(String departmentCode) {
		this.departmentCode = departmentCode;
	}
}
