/*
 * Describes one item a rule refers to: a report, metric and attribute, each with an alias, plus
 * display names for the metric and attribute. The JSONFields annotation lists all eight properties
 * for serialization. customEquals gives the identity used to drop duplicate descriptions, and it
 * compares only report, metric and attribute.
 */
package com.galtanor.managereport.rule;

import bof.util.JSONFields;

@JSONFields(fields={"report","reportAlias","metric","metricAlias","attribute","attrAlias","metricName","attributeName"})
public class RuleDesc
{
	private String report;
	private String reportAlias;
	private String metric;
	private String metricName;
	private String metricAlias;
	private String attribute;
	private String attributeName;
	private String attrAlias;
	
	public String getAttribute()
	{
		return attribute;
	}
	public void setAttribute(String attribute)
	{
		this.attribute = attribute;
	}
	public String getMetric()
	{
		return metric;
	}
	public void setMetric(String metric)
	{
		this.metric = metric;
	}
	public String getReport()
	{
		return report;
	}
	public void setReport(String report)
	{
		this.report = report;
	}
	public String getAttrAlias()
	{
		return attrAlias;
	}
	public void setAttrAlias(String attrAlias)
	{
		this.attrAlias = attrAlias;
	}
	public String getMetricAlias()
	{
		return metricAlias;
	}
	public void setMetricAlias(String metricAlias)
	{
		this.metricAlias = metricAlias;
	}
	public String getReportAlias()
	{
		return reportAlias;
	}
	public void setReportAlias(String reportAlias)
	{
		this.reportAlias = reportAlias;
	}
	
	// Two descriptions match when report, metric and attribute are each either equal or null on
	// both sides; aliases and display names are ignored. For example, report "R" and metric "m"
	// with attribute null does not match the same report and metric with attribute "a". A null
	// argument gives false.
	public boolean customEquals(RuleDesc desc)
	{
		boolean res = true;
		if (desc == null) res = false;
		// Each check starts with res, so once desc is null or a field differs, the remaining
		// checks fall to their else branch, keep false and never dereference desc.
		if (res && report!=null && desc.report != null)
		{
			res = report.equals(desc.report);
		}
		else if (res && report == null && desc.report == null)
		{
			res = true;
		}
		else
		{
			res = false;
		}
		if (res && metric != null && desc.metric != null)
		{
			res = metric.equals(desc.metric);
		}
		else if (res && metric == null && desc.metric == null)
		{
			res = true;
		}
		else
		{
			res = false;
		}
		if (res && attribute != null && desc.attribute != null)
		{
			res = attribute.equals(desc.attribute);
		}
		else if (res && attribute == null && desc.attribute == null)
		{
			res = true;
		}
		else
		{
			res = false;
		}
		return res;
	}
	public String getAttributeName()
	{
		return attributeName;
	}
	public void setAttributeName(String attributeName)
	{
		this.attributeName = attributeName;
	}
	public String getMetricName()
	{
		return metricName;
	}
	public void setMetricName(String metricName)
	{
		this.metricName = metricName;
	}
	
}
