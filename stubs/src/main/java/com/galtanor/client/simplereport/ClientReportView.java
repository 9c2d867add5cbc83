/* Stand-in for the platform's ClientReportView (com.galtanor.client.simplereport.ClientReportView, not part of this product). */
package com.galtanor.client.simplereport;

import bof.param.IParameterPanel;

import com.galtanor.querydata.CellData;

import java.util.List;

/**
 * Stand-in for the platform's open query report (not part of this product): the handle of a query
 * report opened by {@link ClientReportService}, kept as a session attribute under its client id. It
 * carries the report bean, the id of its parameter panel and the run state (data source, SQL text,
 * rows per page, SQL ready to run, last result).
 */
public class ClientReportView {

	private final String clientId;
	private final ClientReportBean reportBean = new ClientReportBean();
	private String parameterPanelId;

	/** The panel the parameters are added to (may be null), and whether closing the view closes it. */
	IParameterPanel panel;
	boolean ownsPanel;
	/** Id of the query report or business view the view was built from. */
	String sourceId;
	String dataSourceId;
	String sql;
	int rowsPerPage = Integer.MAX_VALUE;
	String preparedSql;
	List<List<CellData>> data;

	ClientReportView(String clientId) {
		this.clientId = clientId;
	}

	public String getClientId() {
		return clientId;
	}

	public String getParameterPanelId() {
		return parameterPanelId;
	}

	void setParameterPanelId(String parameterPanelId) {
		this.parameterPanelId = parameterPanelId;
	}

	public ClientReportBean getReportBean() {
		return reportBean;
	}
}
