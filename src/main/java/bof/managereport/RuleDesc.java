/*
 * Holds the identifiers, aliases and display names that describe what a rule points at: a report,
 * a metric and an attribute. Setters and getters just store and return these values, and
 * customEquals compares two descriptions by their identifiers alone.
 */
package bof.managereport;

/**
 * 规则的描述信息
 */
public class RuleDesc {
	public RuleDesc() {
	}
	private String report;// 报表
	// 指标的标识
	private String metric;

	//属性的标识
	private String attribute;
	// 显示属性别名
	private String attrAlias;
	// 显示指标别名
	private String metricAlias;
	// 显示报表别名
	private String reportAlias;

	private String attributeName;

	private String metricName;

	/**
	 * 属性的标识
	 */
	public String getAttribute() {
		return attribute;
	}
	/**
	 * 属性的标识
	 */
	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}
	public String getMetric() {
		return metric;
	}
	public void setMetric(String metric) {
		this.metric = metric;
	}
	public String getReport() {
		return report;
	}
	public void setReport(String report) {
		this.report = report;
	}
	public String getAttrAlias() {
		return attrAlias;
	}
	public void setAttrAlias(String attrAlias) {
		this.attrAlias = attrAlias;
	}
	public String getMetricAlias() {
		return metricAlias;
	}
	public void setMetricAlias(String metricAlias) {
		this.metricAlias = metricAlias;
	}
	public String getReportAlias() {
		return reportAlias;
	}
	public void setReportAlias(String reportAlias) {
		this.reportAlias = reportAlias;
	}
	/**
	 * Compares report, metric and attribute in turn and stops at the first mismatch. Two nulls
	 * count as equal, one null as unequal, and aliases and names are ignored. For example, report
	 * "R", metric null and attribute "A" match another with the same three values, but not one
	 * whose metric is "M". A null argument gives false.
	 */
	public boolean customEquals(RuleDesc desc){
		boolean res = true;
		if(desc == null){
			res = false;
		}
		if(res){
			if(report!=null && desc.report!=null){
				res = report.equals(desc.report);
			}else if(res && report==null && desc.report==null){
				res = true;
			}else{
				res = false;
			}
		}
		if(res){
			if(metric!=null && desc.metric!=null){
				res = metric.equals(desc.metric);
			}else if(res && metric==null && desc.metric==null){
				res = true;
			}else{
				res = false;
			}
		}
		if(res){
			if(attribute!=null && desc.attribute!=null){
				res = attribute.equals(desc.attribute);
			}else if(res && attribute==null && desc.attribute==null){
				res = true;
			}else{
				res = false;
			}
		}
		
		return res;
	}
	public String getAttributeName() {
		return attributeName;
	}
	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}
	public String getMetricName() {
		return metricName;
	}
	public void setMetricName(String metricName) {
		this.metricName = metricName;
	}

}
