/*
 * Maps a check rule on a metric, and optionally an attribute, with its content, allowed error,
 * priority, type and catalog. A rule's scope comes from its template link. getGlobalRule returns
 * rules with no template, and getTemplateRule returns the rules of one template. getReportRule
 * follows template to report to collect the rules of all of a report's templates.
 * deleteByTemplateId removes a template's rules in one bulk statement.
 */
package bof.managereport.repository;

import bof.managereport.util.RuleCatalog;
import bof.managereport.util.RuleType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Check rule of a metric report, stored in tr_rule. A rule without a template is a global rule;
 * otherwise it belongs to one template (and through it to one report). The priority has no column
 * in the upgrade tasks and is kept in c_priority, which the schema update adds.
 */
@Entity
@Table(name = "tr_rule")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// The path in getReportRule forms an inner join through template, so rules with a null
	// template never appear in its results; getGlobalRule is the only query here that returns
	// them.
	@NamedQuery(name = "Rule.getGlobalRule", query = "from Rule r where r.template is null"),
	@NamedQuery(name = "Rule.getTemplateRule", query = "from Rule r where r.template.id = ?"),
	@NamedQuery(name = "Rule.deleteByTemplateId", query = "delete from Rule r where r.template.id = ?"),
	@NamedQuery(name = "Rule.getReportRule", query = "select r from Rule r where r.template.report.id = ?")
})
public class Rule {

	private String id;
	private String name;
	private String metric;
	private String attribute;
	private String content;
	private String describe;
	// Boxed Double, so a missing value stays null through a save and load instead of turning into
	// 0.0.
	private Double allowError;
	// Also boxed, so a rule without a priority keeps null. None of the named queries here orders
	// by priority.
	private Double priority;
	// Type and catalog are stored by constant name, so renaming a RuleType or RuleCatalog constant
	// leaves stored rules with names that no longer map to the enum.
	private RuleType type;
	private RuleCatalog catalog;
	private ReportTemplate template;

	@Id
	@Column(name = "c_ruleid")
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

	@Column(name = "c_metricid")
	public String getMetric() {
		return metric;
	}

	public void setMetric(String metric) {
		this.metric = metric;
	}

	@Column(name = "c_attr")
	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	// Stored as a large object, so the rule content is not bounded by an ordinary column length.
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

	// null means "no allowed error".
	@Column(name = "c_allowerror")
	public Double getAllowError() {
		return allowError;
	}

	public void setAllowError(Double allowError) {
		this.allowError = allowError;
	}

	@Column(name = "c_priority")
	public Double getPriority() {
		return priority;
	}

	public void setPriority(Double priority) {
		this.priority = priority;
	}

	@Enumerated(EnumType.STRING)
	@Column(name = "c_type")
	public RuleType getType() {
		return type;
	}

	public void setType(RuleType type) {
		this.type = type;
	}

	@Enumerated(EnumType.STRING)
	@Column(name = "c_catalog")
	public RuleCatalog getCatalog() {
		return catalog;
	}

	public void setCatalog(RuleCatalog catalog) {
		this.catalog = catalog;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_templateid")
	public ReportTemplate getTemplate() {
		// Fetched lazily. Setting the template to null moves the rule into the set that
		// getGlobalRule returns.
		return template;
	}

	public void setTemplate(ReportTemplate template) {
		this.template = template;
	}
}
