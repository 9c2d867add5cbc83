/*
 * Chooses the rule that computes a given metric and attribute. At construction it loads the global
 * rules and the rules of one template through the rule DAO. Each list is sorted with
 * RuleComparator and wrapped as RuleBO objects. Lookups check the template rules first and fall
 * back to the global rules only when no template rule matches.
 */
package com.galtanor.managereport.rule;

import bof.managereport.repository.ManageDAOFactory;
import bof.managereport.repository.Rule;
import bof.managereport.util.RuleType;
import bof.util.StringUtil;

import com.galtanor.managereport.metricreport.ReportTemplateBO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RuleMatcher
{
	/**
	 * Filled once by the constructor, in RuleComparator order; getMatchRule relies on that order
	 * when several partial matches exist.
	 */
	private List<RuleBO> localRules = new ArrayList<RuleBO>();
	private List<RuleBO> globalRules = new ArrayList<RuleBO>();

	public RuleMatcher(String templateId)
	{
	  RuleComparator ruleComparator = new RuleComparator();
	  List<Rule> rules = ManageDAOFactory.getRuleDAO().getGlobalRule();
	  if (rules != null)
	  {
		  Collections.sort(rules, ruleComparator);
		  for (Rule rule : rules)
                    {
                        globalRules.add(new RuleBO(rule));
                    }
	  }
	  rules = ManageDAOFactory.getRuleDAO().getTemplateRule(templateId);
	  if (rules != null)
	  {
		  Collections.sort(rules, ruleComparator);
		  for  (Rule rule : rules)
                    {
                        localRules.add(new RuleBO(rule));
                    }
	  }
	}

	/**
	 * Returns null when neither list has a match.
	 */
	public RuleBO getCalculateRule(String metric, String attribute)
	{
		RuleBO copyRule;
		if ((copyRule = getMatchRule(metric, attribute, localRules)) != null)
		{
			return copyRule;
		}
		else
		{
			return getMatchRule(metric, attribute, globalRules);
		}
	}

	/**
	 * A rule with no metric matches on attribute alone, and a rule with no attribute matches on
	 * metric alone. A rule with both set must match both, and the first such rule is returned at
	 * once. Among partial matches the last one in sorted order wins. Given [attribute-only "a",
	 * priority 1] and [metric-only "m", priority 2], a lookup of ("m", "a") returns the
	 * metric-only rule.
	 */
	private RuleBO getMatchRule(String metric, String attribute, List<RuleBO> ruleList)
	{
		RuleBO matchRule = null;

		for ( RuleBO rule : ruleList)
		{
			if (StringUtil.isNullOrEmpty(rule.getMetric()))
			{
				if (StringUtil.equals(rule.getAttribute(), attribute))
				{
					matchRule =rule;
				}
                                continue;
			}
			if (StringUtil.isNullOrEmpty(rule.getAttribute()))
			{
				if (StringUtil.equals(rule.getMetric(), metric))
				{
					matchRule =rule;
				}
                                continue;
			}
                        if (StringUtil.equals(rule.getAttribute(), attribute) && StringUtil.equals(rule.getMetric(), metric))
                        {
                                return rule;
                        }

		}

		return matchRule;
	}

	public boolean isVerifyRuleMacth(ReportTemplateBO reportTemplateBO,Rule rule)
	{
		return true;
	}

	//规则要按优先级排序
	class RuleComparator implements Comparator
	{
		/**
		 * A composition rule always sorts after other rules. Null or NaN priorities sort
		 * first, and otherwise rules are ordered ascending by priority.
		 */
		public int compare(Object arg0, Object arg1) {
			// Objects that are not both Rule instances compare as equal.
			if (arg0 instanceof Rule && arg1 instanceof Rule)
			{
				// Example: priorities 3.0, null, 1.0 and a composition rule sort as null, 1.0,
				// 3.0, composition.
				if (((Rule)arg0).getType()== RuleType.CompositionRule) return ((Rule)arg1).getType()== RuleType.CompositionRule ? 0 : 1;
				if (((Rule)arg1).getType()== RuleType.CompositionRule) return -1;
				if (((Rule)arg0).getPriority()==null || Double.isNaN(((Rule)arg0).getPriority())) return (((Rule)arg1).getPriority()==null || Double.isNaN(((Rule)arg1).getPriority())) ? 0 : -1;
				if (((Rule)arg1).getPriority()==null || Double.isNaN(((Rule)arg1).getPriority())) return 1;
				if (((Rule)arg0).getPriority() > ((Rule)arg1).getPriority()) return 1;
				// Compared as doubleValue because == on two Double objects would compare
				// references, not values.
				if (((Rule)arg0).getPriority().doubleValue() == ((Rule)arg1).getPriority().doubleValue()) return 0;
				return -1;
			}
			else
			{
				return 0;
			}

		}

	}
}
