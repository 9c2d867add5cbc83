/*
 * Walks the parsed formulas of a rule and collects the distinct items they reference, returning
 * them as RuleDesc entries with report, metric and attribute set. A single shared instance is
 * used; it keeps no state between calls. Item nodes are found by a recursive walk over operator
 * and function nodes. They are first de-duplicated as nodes, then again as descriptions.
 */
package com.galtanor.managereport.rule;

import com.galtanor.managereport.rule.antlr.ItemNode;
import com.galtanor.managereport.rule.antlr.Node;

import java.util.ArrayList;
import java.util.List;

public class RuleDescParser
{
	private RuleDescParser()
	{
		
	}
	
	private static RuleDescParser ruleDesc = new RuleDescParser();
	
	public static RuleDescParser getInstance()
	{
		return ruleDesc;
	}
	
	/**
	 * Returns null when the rule has no content. Otherwise the point formula's items are collected
	 * first, so the rule's own target comes before the items in its expression. Items flagged as
	 * global have their report replaced with "GlobalReport". Parse errors from either formula
	 * propagate as BOFException.
	 */
	public List<RuleDesc> describeWithRule(RuleBO ruleBO)
	{
		if (ruleBO.getContent() == null) return null;
		if (ruleBO.getFormula() == null && ruleBO.getContent()!=null)
		{
			ruleBO.setFormula(Formula.parse(ruleBO.getContent()));
		}
		List<RuleDesc> descList = new ArrayList<RuleDesc>();
		// Shared by both walks, so a node reached from both formulas is kept only once, by the
		// node's own equals.
		List<ItemNode> itemNodes = new ArrayList<ItemNode>();

		if (ruleBO.getPointFormula()!=null)       
		  describeRule(ruleBO.getPointFormula().getRoot(), itemNodes);
		describeRule(ruleBO.getFormula().getRoot(), itemNodes);
		
		for (ItemNode item : itemNodes)
		{
			RuleDesc ruleDesc = new RuleDesc();
			ruleDesc.setMetric(item.getMetric());
			ruleDesc.setAttribute(item.getAttribute());
			ruleDesc.setReport(item.getReportName());
			if (item.isGlobalReport())
			{
				ruleDesc.setReport("GlobalReport");
			}
			// Different nodes can still map to the same report, metric and attribute, so
			// descriptions are de-duplicated again with customEquals, keeping the first
			// occurrence.
			if (containsRuleDesc(descList,ruleDesc))
				continue;
			descList.add(ruleDesc);
		}
		
		return descList;
	}
	
	private boolean containsRuleDesc(List<RuleDesc> descList,RuleDesc ruledesc)
	{
		for (RuleDesc desc : descList)
		{
			if (desc.customEquals(ruledesc))
				return true;
		}
		return false;
	}
	
	/**
	 * Dispatches on the parser's node type: item references are collected, the three binary
	 * operator types visit both operands, and function calls visit only the arguments listed
	 * below. Any other node type, and any unlisted function name, contributes nothing. Case 11 has
	 * no break and falls into default, which only breaks.
	 */
	private void describeRule(Node node,List<ItemNode> itemNodes)
	{
		switch (node.getType()) {
			// item reference
			case 4:
			{
				describeItem((ItemNode)node, itemNodes);
				break;
			}
		// binary operators: visit both operands
		case 8:
		{
			Node left = node.getFirstChild();
			// Each binary operator node is expected to have two children; a node without a first
			// child would fail here with a NullPointerException.
			Node right = left.getNextSibling();
	
			describeRule(left,itemNodes);
			describeRule(right,itemNodes);
	
			break;
		}
		case 9:
		{
			Node left = node.getFirstChild();
			Node right = left.getNextSibling();
	
			describeRule(left,itemNodes);
			describeRule(right,itemNodes);
	
			break;
		}
		case 10:
		{
			Node left = node.getFirstChild();
			Node right = left.getNextSibling();
	
			describeRule(left,itemNodes);
			describeRule(right,itemNodes);
	
			break;
		}
		// function call
		case 11:
		{
			// Lowercasing makes function-name matching case-insensitive; for if/iif the condition
			// and up to two further arguments are visited, and for every other listed function
			// only the first argument is.
			String funcName = node.getText().toLowerCase();
			if(funcName.equals("if")||funcName.equals("iif"))
			{
				describeRule(node.getFirstChild(),itemNodes);
	
				if(node.getFirstChild().getNextSibling()!=null)
				{
					describeRule(node.getFirstChild().getNextSibling(),itemNodes);
	
					if(node.getFirstChild().getNextSibling().getNextSibling()!=null)
					{
						describeRule(node.getFirstChild().getNextSibling().getNextSibling(),itemNodes);
					}
				}
			}
			else if(funcName.equals("previousvalue"))
			{
				describeRule(node.getFirstChild(),itemNodes);
	
			}
			else if(funcName.equals("incrementvaluetoprevious"))
			{
				describeRule(node.getFirstChild(),itemNodes);
	
			}
			else if(funcName.equals("incrementratetoprevious"))
			{
				describeRule(node.getFirstChild(),itemNodes);
	
			}
			else if(funcName.equals("parallelvalue"))
			{
				describeRule(node.getFirstChild(),itemNodes);
	
			}
			else if(funcName.equals("incrementvaluetoparallel"))
			{
				describeRule(node.getFirstChild(),itemNodes);
	
			}
			else if(funcName.equals("incrementratetoparallel"))
			{
				describeRule(node.getFirstChild(),itemNodes);
	
			}
			else if(funcName.equals("startvalueofyear"))
			{
				describeRule(node.getFirstChild(),itemNodes);
	
			}
			else if(funcName.equals("endvalueofyear"))
			{
				describeRule(node.getFirstChild(),itemNodes);
	
			}
			else if(funcName.equalsIgnoreCase("getcellvalue"))
			{
				describeRule(node.getFirstChild(),itemNodes);
			}	
		}
			
		default:
			break;
		}
	}
	
	/**
	 * init runs before the contains check on every visit, including for nodes that were already
	 * collected.
	 */
	private void describeItem(ItemNode node,List<ItemNode> itemNodes)
	{
		node.init();
		if (!itemNodes.contains(node))
		{
			itemNodes.add(node);
		}
		
	}
	
}
