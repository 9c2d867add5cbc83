package bof.managereport;

import java.io.Serializable;
import java.util.List;

/**
 * Client-side view of a check rule (built by RuleBO.toBean): its formula content, the metric and
 * attribute it applies to, the allowed error (null = none) and the report/metric/attribute
 * references found in the formula.
 */
public class RuleBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String metric;
	private String attribute;
	private String content;
	private String describe;
	/**
	 * Boxed on purpose: null means no allowed error, while 0.0 means zero tolerance.
	 */
	private Double allowError;
	/**
	 * Setters copy nothing and compute nothing, so this list does not follow later changes to
	 * content; set both together.
	 */
	private List<RuleDesc> ruleDescs;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMetric() {
		return metric;
	}

	public void setMetric(String metric) {
		this.metric = metric;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public Double getAllowError() {
		return allowError;
	}

	public void setAllowError(Double allowError) {
		this.allowError = allowError;
	}

	public List<RuleDesc> getRuleDescs() {
		return ruleDescs;
	}

	public void setRuleDescs(List<RuleDesc> ruleDescs) {
		this.ruleDescs = ruleDescs;
	}
}
