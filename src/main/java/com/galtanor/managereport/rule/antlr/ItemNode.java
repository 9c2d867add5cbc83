/*
 * Item reference node that reads its REPORT_ID, METRIC_ID and ATTRIBUTE_ID children into fields on
 * the first init() call and keeps them.
 */
package com.galtanor.managereport.rule.antlr;

public class ItemNode extends Node {

	private String reportName;

	private String metric;

	private String attribute;

	private boolean init;
	
	private boolean isGlobalReport = false;

	/**
	 * The getters only read these fields, so init() or toString() must run first or they return
	 * null.
	 */
	public void init() {
		if (init) {
			return;
		}

		for (Node node = (Node) getFirstChild(); node != null; node = node.getNextSibling()) {
			switch (node.getType()) {
			case FormulaParserTokenTypes.REPORT_ID:
				// A report named GlobalReport, in any letter case, sets the flag and leaves
				// reportName null.
				if (!node.getText().equalsIgnoreCase("GlobalReport")) {
					reportName = node.getText();
				}
				else {
					isGlobalReport = true;
				}
				break;
			case FormulaParserTokenTypes.METRIC_ID:
				metric = node.getText();
				break;
			case FormulaParserTokenTypes.ATTRIBUTE_ID:
				attribute = node.getText();
				break;
			}
		}

		init = true;
	}

	public String getReportName() {
		return reportName;
	}

	public String getMetric() {
		return metric;
	}

	public String getAttribute() {
		return attribute;
	}
	
	public String toString() {
		init();
		// A metric m with no report or attribute gives "$m.%".
		return (reportName == null ? "" : "#" + reportName + ".") + (metric == null ? "" : "$" + metric + ".") + (attribute == null ? "%" : "%" + attribute);
	}
	
	public boolean isGlobalReport() {
		return isGlobalReport;
	}
}
