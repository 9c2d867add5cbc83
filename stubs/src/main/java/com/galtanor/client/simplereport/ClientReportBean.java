/* Stand-in for the platform's ClientReportBean (com.galtanor.client.simplereport.ClientReportBean, not part of this product). */
package com.galtanor.client.simplereport;

import com.galtanor.report.ReportField;
import com.galtanor.report.ReportParameterBO;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's query-report definition (not part of this product): id, name and alias
 * of the query report (or the business view it was built from), its parameters and its output fields.
 */
public class ClientReportBean {

	private String id;
	private String name;
	private String alias;
	private final ArrayList<ReportParameterBO> params = new ArrayList<ReportParameterBO>();
	private final List<ReportField> fields = new ArrayList<ReportField>();

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** The parameters of the report (the live list, in macro order). */
	public ArrayList<ReportParameterBO> getParams() {
		return params;
	}

	/** All parameters of the report (a copy of {@link #getParams()}; this stand-in has no hidden ones). */
	public List<ReportParameterBO> getAllParams() {
		return new ArrayList<ReportParameterBO>(params);
	}

	/** The output fields (the live list, in column order). */
	public List<ReportField> getFields() {
		return fields;
	}

	/** The parameter with this id, or null. */
	public ReportParameterBO getParam(String paramId) {
		for (ReportParameterBO p : params) {
			if (p.getId() != null && p.getId().equals(paramId)) {
				return p;
			}
		}
		return null;
	}
}
