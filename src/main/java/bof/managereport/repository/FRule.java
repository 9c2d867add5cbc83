/*
 * Maps a free report's check rule onto a table via getter-based property access in the shared
 * read-write "POJO" cache region; named queries find one rule by id, the rules of a report, or
 * rules by name, and bulk-delete a report's rules.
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
 * Check rule of a free (complex) report, stored in tr_frule (no upgrade task creates the table;
 * 0.0.41 only adds c_desc, the other column names are chosen here).
 */
@Entity
@Table(name = "tr_frule")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	@NamedQuery(name = "FRule.findFRule", query = "from FRule r where r.id = ?"),
	@NamedQuery(name = "FRule.findFRulesByReportId", query = "from FRule r where r.reportid = ?"),
	@NamedQuery(name = "FRule.findFRulesByRuleName", query = "from FRule r where r.name = ?"),
	@NamedQuery(name = "FRule.deleteByReportId", query = "delete from FRule r where r.reportid = ?")
})
public class FRule {

	private String id;
	private String reportid;
	private String name;
	private String content;
	private String describe;
	private Double allowError;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_reportid")
	public String getReportid() {
		return reportid;
	}

	public void setReportid(String reportid) {
		this.reportid = reportid;
	}

	@Column(name = "c_name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Lob
	@Column(name = "c_content")
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Column(name = "c_desc")
	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	// A nullable Double, unlike AllowError's primitive, so a NULL column loads as null instead of
	// failing.
	@Column(name = "c_allowerror")
	public Double getAllowError() {
		return allowError;
	}

	public void setAllowError(Double allowError) {
		this.allowError = allowError;
	}
}
