package com.galtanor.managereport;

import bof.managereport.RuleBean;
import bof.util.StringUtil;

import com.galtanor.managereport.freereport.rule.FRuleBO;
import com.galtanor.managereport.rule.RuleBO;
import com.galtanor.managereport.rule.RuleDesc;

import java.util.Comparator;
import java.util.List;

public class RuleBOComparator implements Comparator {
	/**
	 * A rule that refers to another report sorts after one that does not: 1 when only the first
	 * argument refers to one, -1 when only the second does, else 0 (also for null or mixed types).
	 */
	public int compare(Object arg0,Object arg1){
		return firstRefersOtherReport(arg0, arg1) - firstRefersOtherReport(arg1, arg0);
	}

	/**
	 * Only the first argument is inspected. It returns 1 when it refers to another report, and 0
	 * in every other case, including null or mixed types.
	 */
	private int firstRefersOtherReport(Object arg0,Object arg1){
		//引用复杂报表或其他报表的规则排在后面
		if(arg0!=null&&arg1!=null&&arg0 instanceof RuleBO&&arg1 instanceof RuleBO){
			RuleBO rule0 = (RuleBO)arg0;
			RuleBO rule1 = (RuleBO)arg1;
			String content = rule0.getContent();
			if(!StringUtil.isNullOrEmpty(content)){
				content = content.toUpperCase();
				// The checks match case-insensitively anywhere in the content, so a function name
				// inside a longer word also counts.
				if(content.indexOf("GETCOMPLEXREPORTCELLVALUE")!=-1
				||content.indexOf("METRICABSVALUE")!=-1
				||content.indexOf("COMPLEXABSVALUE")!=-1){
					return 1;
				}
			}
			List<RuleDesc> ruleDescList = rule0.getRuleDescs();
			if(ruleDescList!=null&&ruleDescList.size()>0){
				for (RuleDesc ruleDesc : ruleDescList) {
					// A rule descriptor pointing at any report other than GlobalReport, compared
					// ignoring case, counts as a cross-report reference.
					if(!StringUtil.isNullOrEmpty(ruleDesc.getReport())&&!ruleDesc.getReport().equalsIgnoreCase("GlobalReport"))
					return 1;
				}
			}
		}else if(arg0!=null&&arg1!=null&&arg0 instanceof List&&arg1 instanceof List){
			// For lists, only the first element is examined. It is expected to be a RuleBean, and
			// an empty list fails at get(0).
			RuleBean rule0 = (RuleBean)((List)arg0).get(0);
			RuleBean rule1 = (RuleBean)((List)arg1).get(0);
			String content = rule0.getContent();
			if(!StringUtil.isNullOrEmpty(content)){
				content = content.toUpperCase();
				if(content.indexOf("GETCOMPLEXREPORTCELLVALUE")!=-1
				||content.indexOf("METRICABSVALUE")!=-1
				||content.indexOf("COMPLEXABSVALUE")!=-1){
					return 1;
				}
			}
			List<bof.managereport.RuleDesc> ruleDescList = rule0.getRuleDescs();
			if(ruleDescList!=null&&ruleDescList.size()>0){
				for (bof.managereport.RuleDesc ruleDesc : ruleDescList) {
					if(!StringUtil.isNullOrEmpty(ruleDesc.getReport())&&!ruleDesc.getReport().equalsIgnoreCase("GlobalReport"))
					return 1;
				}
			}
		}else if(arg0!=null&&arg1!=null&&arg0 instanceof FRuleBO&&arg1 instanceof FRuleBO){
			FRuleBO rule0 = (FRuleBO)arg0;
			FRuleBO rule1 = (FRuleBO)arg1;
			String content = rule0.getContent();
			if(!StringUtil.isNullOrEmpty(content)){
				content = content.toUpperCase();
				// Free-report rules check only these two function names, and their descriptors are
				// not examined.
				if(content.indexOf("METRICABSVALUE")!=-1
				||content.indexOf("COMPLEXABSVALUE")!=-1){
					return 1;
				}
			}
		}
		return 0;
	}
}
