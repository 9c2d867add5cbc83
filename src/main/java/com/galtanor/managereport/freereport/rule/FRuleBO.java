package com.galtanor.managereport.freereport.rule;

import bof.managereport.RuleBean;
import bof.managereport.repository.FRule;
import bof.util.JSONFields;

import java.util.ArrayList;

/**
 * A verification rule of a free (complex) report, built from the stored FRule. content is a
 * cell formula evaluated by FreeReportRuleExecutor; allowError the tolerance of its comparisons.
 */
@JSONFields(fields = {"id", "name", "content", "describe", "allowError"})
public class FRuleBO {
	private String id;
	private String name;
	private String content;
	private String describe;
	private Double allowError;

	// The fields are read once here, so later changes to the FRule are not seen.
	public FRuleBO(FRule rule) {
		this.id = rule.getId();
		this.name = rule.getName();
		this.content = rule.getContent();
		this.describe = rule.getDescribe();
		this.allowError = rule.getAllowError();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}

	public String getDescribe() {
		return describe;
	}

	public Double getAllowError() {
		return allowError;
	}

	/** The tolerance as a double, NaN when none is set. */
	public double getAllow() {
		// NaN means no tolerance is set; every ordered comparison with NaN is false, so callers
		// must check isNaN first.
		return allowError == null ? Double.NaN : allowError.doubleValue();
	}

	/** The rule as the bean handed to clients; free-report rules have no metric/attribute or descriptions. */
	public RuleBean toBean() {
		RuleBean bean = new RuleBean();
		bean.setId(id);
		bean.setName(name);
		bean.setContent(content);
		bean.setDescribe(describe);
		bean.setAllowError(allowError);
		// The list is empty rather than null, so clients can iterate the descriptions without a
		// null check.
		bean.setRuleDescs(new ArrayList<bof.managereport.RuleDesc>());
		return bean;
	}
}
