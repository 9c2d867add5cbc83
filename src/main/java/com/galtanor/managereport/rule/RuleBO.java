/*
 * Wraps a repository Rule with lazily parsed formulas: the rule's content is parsed into its main
 * formula, and its metric and attribute are combined into a second "point" formula naming the cell
 * the rule targets. Both parses happen on first request and are cached in fields. toBean copies
 * the rule data, including its item descriptions, back into a RuleBean for storage.
 */
package com.galtanor.managereport.rule;

import bof.managereport.RuleBean;
import bof.managereport.repository.Rule;
import bof.sdk.managereport.IRuleBO;
import bof.util.JSONFields;
import bof.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Only these properties are serialized; the cached formulas and the priority are left out.
 */
@JSONFields(fields={"name","metric","attribute","content","allowError","id","ruleDescs","describe"})
public class RuleBO implements IRuleBO
{
    private String id;
    private String name;
    private String metric;
    private String attribute;
    private String content;
    private Double allowError;
    // Null means the content has not been parsed yet; getFormula fills it in on first use.
    private Formula formula = null;
    private Double Priority;
    private String describe;
    private Formula pointFormula;

    private List<RuleDesc> ruleDescs = null;

    // Copies the plain fields from the rule; ruleDescs and both formulas start null.
    public RuleBO(Rule rule)
    {
        this.id = rule.getId();
        this.metric = rule.getMetric();
        this.attribute = rule.getAttribute();
        this.content = rule.getContent();
        this.allowError = rule.getAllowError();
        this.Priority = rule.getPriority();
        this.describe = rule.getDescribe();
        this.name = rule.getName();
    }

    public String getMetric()
    {
        return this.metric;
    }

    public void setMetric(String metric)
    {
        this.metric = metric;
    }

    public String getAttribute()
    {
        return attribute;
    }

    public void setAttribute(String attribute)
    {
        this.attribute = attribute;
    }

    public String getContent()
    {
    	return this.content;
    }

    public void setContent(String content)
    {
    	this.content = content;
    }

    // Parses content on the first call and reuses the result afterwards; setContent does not clear
    // this cache, so after changing content a caller must reset it with setFormula(null) to see
    // the new text. A parse failure is thrown as BOFException and nothing is cached.
    public Formula getFormula()
    {
        if (formula == null)
        {
        	this.formula = Formula.parse(this.content);
        }

        return formula;
    }

    public void setFormula(Formula formula)
    {
        this.formula = formula;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	// Builds the target text from metric and attribute: metric "m" and attribute "a" give "$m.%a",
	// metric only gives "$m", attribute only gives "%a". With neither set it returns null and
	// caches nothing, so each later call rebuilds and returns null again.
	public Formula getPointFormula()
    {
        if (pointFormula != null) return pointFormula;

        String pointstr = "";
        if (!StringUtil.isNullOrEmpty(this.metric)) pointstr = "$" + this.metric;
        if (StringUtil.isNullOrEmpty(this.metric))
        {
            if (!StringUtil.isNullOrEmpty(this.attribute))
            {
                pointstr = "%" + this.attribute;
            }
        }
        else
        {
            if (!StringUtil.isNullOrEmpty(this.attribute))
            {
                pointstr += ".%" + this.attribute;
            }
        }
        // pointstr starts as "" and is only ever appended to, so the emptiness test is what
        // catches the case where neither metric nor attribute is set.
        if (pointstr==null || pointstr.isEmpty()) return null;
        pointFormula = Formula.parse(pointstr);
        return pointFormula;
    }

    public void setPointFormula(Formula formula)
    {
        pointFormula = formula;
    }

	public Double getAllowError() {
		return allowError;
	}

	public void setAllowError(Double allowError) {
		this.allowError = allowError;
	}

    public String getId()
    {
        return this.id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public List<RuleDesc> getRuleDescs() {
		return ruleDescs;
	}

	public void setRuleDescs(List<RuleDesc> ruleDescs) {
		this.ruleDescs = ruleDescs;
	}

    // Neither formula nor the priority is copied into the bean. Each local RuleDesc is copied
    // field by field into the repository RuleDesc type. A null ruleDescs list yields an empty list
    // on the bean, not null.
    public RuleBean toBean()
    {
        RuleBean ruleBean = new RuleBean();
        ruleBean.setId(this.id);
        ruleBean.setContent(this.content);
        ruleBean.setName(this.name);
        ruleBean.setMetric(this.metric);
        ruleBean.setAttribute(this.attribute);
        ruleBean.setAllowError(this.allowError);
        ruleBean.setDescribe(this.describe);
        List<bof.managereport.RuleDesc> iRuleDescList = new ArrayList<bof.managereport.RuleDesc>();
        if (ruleDescs!=null)
           for (RuleDesc ruledesc : ruleDescs)
           {
            bof.managereport.RuleDesc iRuleDesc = new bof.managereport.RuleDesc();
            iRuleDesc.setAttrAlias(ruledesc.getAttrAlias());
            iRuleDesc.setAttribute(ruledesc.getAttribute());
            iRuleDesc.setAttributeName(ruledesc.getAttributeName());
            iRuleDesc.setMetric(ruledesc.getMetric());
            iRuleDesc.setMetricAlias(ruledesc.getMetricAlias());
            iRuleDesc.setMetricName(ruledesc.getMetricName());
            iRuleDesc.setReport(ruledesc.getReport());
            iRuleDesc.setReportAlias(ruledesc.getReportAlias());
            iRuleDescList.add(iRuleDesc);
           }
        ruleBean.setRuleDescs(iRuleDescList);
        return ruleBean;
    }
}
