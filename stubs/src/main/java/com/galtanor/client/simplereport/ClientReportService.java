/* Stand-in for the platform's ClientReportService (com.galtanor.client.simplereport.ClientReportService, not part of this product). */
package com.galtanor.client.simplereport;

import bof.BOFException;
import bof.connectionpool.ConnectionPool;
import bof.oltp.FreeQueryModule;
import bof.param.IParameterPanel;
import bof.param.IParameterPanelService;
import bof.state.IStateModule;
import bof.util.CommonErrorCode;
import bof.util.DBType;
import bof.util.ValueType;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.client.businessview.BusinessViewService;
import com.galtanor.client.datasource.DataSourceService;
import com.galtanor.client.parameter.ParamComboBean;
import com.galtanor.client.parameter.ParamService;
import com.galtanor.expression.DateValue;
import com.galtanor.expression.Expression;
import com.galtanor.expression.ParamValue;
import com.galtanor.expression.StrValue;
import com.galtanor.managereport.ManageReportService;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.querydata.SQLExecutor;
import com.galtanor.report.ReportField;
import com.galtanor.report.ReportParameterBO;
import com.galtanor.repository.DataSource;
import com.galtanor.repository.Parameter;
import com.galtanor.repository.PlatformSchema;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Stand-in for the platform's "simple query report" engine (not part of this product). A query report is
 * a row of t_query (data source id + SQL text with ^P_&lt;parameter id or name&gt;^ macros, see
 * PlatformSchema); its parameters are the global parameters its macros name (report parameter id
 * "OutputParameter.&lt;query id&gt;.&lt;parameter name&gt;"), its fields the result columns (with optional
 * t_queryfield settings). A report can also be built from a business view (createSimpleReport +
 * initFromBizView + addNewParam). Open reports are {@link ClientReportView}s held as state-module session
 * attributes under their client id; their parameters are added to a parameter panel and start with the
 * panel's default value. beforeExecute substitutes the current values into the SQL, executeQuery runs it
 * and getRawReportData pages the rows.
 */
public class ClientReportService {

	private static final Logger log = Logger.getLogger(ClientReportService.class);

	private static final String PARAM_PREFIX = "OutputParameter.";

	private static final ClientReportService INSTANCE = new ClientReportService();

	private IParameterPanelService parameterPanelService;

	private ClientReportService() {
	}

	public static ClientReportService getInstance() {
		return INSTANCE;
	}

	/** Set by the platform boot: the same service ManageReportService gets. */
	public void setParameterPanelService(IParameterPanelService parameterPanelService) {
		this.parameterPanelService = parameterPanelService;
	}

	/** The platform's parameter panel service (falls back to the one injected into ManageReportService). */
	public IParameterPanelService getParameterPanelService() {
		if (parameterPanelService != null) {
			return parameterPanelService;
		}
		return ManageReportService.getInstance().getParameterPanelService();
	}

	private static IStateModule state() {
		return FreeQueryModule.getInstance().getStateModule();
	}

	// ---------------------------------------------------------------- open / close

	/** Opens an empty report with its own parameter panel. */
	public ClientReportView createSimpleReport() {
		return newView(null, null);
	}

	/** Opens query report reportId (t_query) with its own parameter panel. */
	public ClientReportView openQuery(String reportId) {
		return openQuery(reportId, newView(null, null));
	}

	/**
	 * Opens query report reportId adding its parameters to the existing panel panelId (a state-module
	 * session attribute); the panel stays open when the report is removed.
	 */
	public ClientReportView openQueryWithParameterPanel(String reportId, String panelId) {
		Object panel = panelId == null ? null : state().getSessionAttribute(panelId);
		ClientReportView view = newView(panel instanceof IParameterPanel ? (IParameterPanel) panel : null, panelId);
		return openQuery(reportId, view);
	}

	/** Removes the report from the session (closing its panel when it opened one). */
	public void removeFromSession(String clientId) {
		Object o = clientId == null ? null : state().getSessionAttribute(clientId);
		if (o instanceof ClientReportView) {
			ClientReportView view = (ClientReportView) o;
			state().removeSessionAttribute(clientId);
			if (view.ownsPanel && view.panel != null) {
				view.panel.close();
			}
		}
	}

	/**
	 * Takes data source and SQL of business view boId into report clientId; with autoGenParams every
	 * parameter its macros name becomes a report parameter.
	 */
	public void initFromBizView(String clientId, String boId, boolean autoGenParams) {
		ClientReportView view = view(clientId);
		BusinessViewService.BusinessView bv = BusinessViewService.getInstance().getBusinessView(boId);
		if (bv == null) {
			throw new BOFException(CommonErrorCode.SESSION_INVALID).setDetail("no business view " + boId);
		}
		view.sourceId = boId;
		view.dataSourceId = bv.getDataSourceId();
		view.sql = bv.getTextQuery();
		view.getReportBean().setId(boId);
		view.data = null;
		view.preparedSql = null;
		if (autoGenParams) {
			addMacroParams(view);
		}
	}

	/**
	 * Adds parameter reportParamId ("OutputParameter.&lt;view or report id&gt;.&lt;parameter name or id&gt;")
	 * with this alias; an existing one only gets the alias.
	 */
	public void addNewParam(String clientId, String reportParamId, String alias) {
		ClientReportView view = view(clientId);
		ReportParameterBO existing = view.getReportBean().getParam(reportParamId);
		if (existing != null) {
			if (alias != null) {
				existing.setAlias(alias);
			}
			return;
		}
		String key = reportParamId;
		String prefix = PARAM_PREFIX + view.sourceId + ".";
		if (reportParamId.startsWith(prefix)) {
			key = reportParamId.substring(prefix.length());
		} else if (reportParamId.startsWith(PARAM_PREFIX)) {
			key = reportParamId.substring(reportParamId.lastIndexOf('.') + 1);
		}
		Parameter p = null;
		for (String macro : Expression.getParameterKeys(view.sql)) {
			Parameter candidate = ParamService.getInstance().getParam(macro);
			if (candidate != null && (key.equals(candidate.getName()) || key.equals(candidate.getId()))) {
				p = candidate;
				break;
			}
		}
		if (p == null) {
			p = ParamService.getInstance().getParam(key);
		}
		if (p == null) {
			throw new BOFException(GaltaNorErrorCode.UNKOWN_ERROR).setDetail("parameter not found: " + key);
		}
		addParam(view, new ReportParameterBO(reportParamId, p, alias));
	}

	/** The definition (params, fields) of report clientId. */
	public ClientReportBean getReportObject(String clientId) {
		return view(clientId).getReportBean();
	}

	// ---------------------------------------------------------------- parameters

	/** Sets value and display text (display null: the value) of parameter paramId of report clientId. */
	public void setParamValue(String clientId, String paramId, String value, String display) {
		ClientReportView view = view(clientId);
		ReportParameterBO p = view.getReportBean().getParam(paramId);
		if (p == null) {
			log.warn("report " + clientId + " has no parameter " + paramId);
			return;
		}
		p.setValue(value);
		p.setDisplayValue(display != null ? display : value);
		view.preparedSql = null;
		view.data = null;
	}

	/** The combo items (candidate values) and current value of parameter paramId of report clientId. */
	public ParamComboBean getParamComboBean(String clientId, String paramId) {
		ReportParameterBO p = view(clientId).getReportBean().getParam(paramId);
		if (p == null) {
			return null;
		}
		return new ParamComboBean(paramId, p.getValue(), p.getDisplayValue(),
				ParamService.getInstance().getStandbyValues(p.getReferencedParameter()));
	}

	// ---------------------------------------------------------------- execution

	public void setRowsPerPage(String clientId, int rowsPerPage) {
		view(clientId).rowsPerPage = rowsPerPage > 0 ? rowsPerPage : Integer.MAX_VALUE;
	}

	/** Substitutes the current parameter values into the report SQL. */
	public void beforeExecute(String clientId) {
		ClientReportView view = view(clientId);
		view.preparedSql = substitute(view, false);
		view.data = null;
	}

	/** Runs the report SQL (after beforeExecute; runs it first when needed) and keeps the rows. */
	public void executeQuery(String clientId) {
		ClientReportView view = view(clientId);
		if (view.preparedSql == null) {
			view.preparedSql = substitute(view, false);
		}
		GridData grid = SQLExecutor.execute(view.dataSourceId, view.preparedSql);
		List<ReportField> fields = view.getReportBean().getFields();
		for (List<CellData> row : grid.getData()) {
			for (int i = 0; i < row.size() && i < fields.size(); i++) {
				String rule = fields.get(i).getTransformRule();
				if (rule != null && rule.trim().length() > 0) {
					CellData cell = row.get(i);
					cell.setDisplayValue(fields.get(i).transform(cell.toText()));
				}
			}
		}
		view.data = grid.getData();
	}

	/** Rows of page (from 0) of the last result, rowsPerPage rows a page; runs the query when there is none. */
	public List<List<CellData>> getRawReportData(String clientId, int page) {
		ClientReportView view = view(clientId);
		if (view.data == null) {
			executeQuery(clientId);
		}
		long from = (long) Math.max(page, 0) * view.rowsPerPage;
		long to = Math.min(view.data.size(), from + view.rowsPerPage);
		if (from >= view.data.size()) {
			return new ArrayList<List<CellData>>();
		}
		return new ArrayList<List<CellData>>(view.data.subList((int) from, (int) to));
	}

	// ---------------------------------------------------------------- helpers

	private ClientReportView newView(IParameterPanel panel, String panelId) {
		ClientReportView view = new ClientReportView(UUID.randomUUID().toString().replace("-", ""));
		if (panel == null && panelId == null) {
			IParameterPanelService service = getParameterPanelService();
			if (service != null) {
				panel = service.openParameterPanel();
				view.ownsPanel = true;
			}
		}
		view.panel = panel;
		view.setParameterPanelId(panel != null ? panel.getClientId() : panelId);
		state().setSessionAttribute(view.getClientId(), view);
		return view;
	}

	private ClientReportView openQuery(String reportId, ClientReportView view) {
		PlatformSchema.ensure();
		GridData def = SQLExecutor.executePrepareStatement(null,
				"select c_queryid, c_name, c_alias, c_datasrcid, c_sql from t_query where c_queryid = ?",
				new Object[] {reportId});
		if (def.getRowsCount() == 0) {
			removeFromSession(view.getClientId());
			throw new BOFException(GaltaNorErrorCode.UNKOWN_ERROR).setDetail("query report not found: " + reportId);
		}
		view.sourceId = reportId;
		view.getReportBean().setId(reportId);
		view.getReportBean().setName(def.get(0, 1).getStringValue());
		view.getReportBean().setAlias(def.get(0, 2).getStringValue());
		view.dataSourceId = def.get(0, 3).getStringValue();
		view.sql = def.get(0, 4).toText();
		try {
			addMacroParams(view);
			loadFields(view);
		} catch (RuntimeException e) {
			removeFromSession(view.getClientId());
			throw e;
		}
		return view;
	}

	private void addMacroParams(ClientReportView view) {
		for (String key : Expression.getParameterKeys(view.sql)) {
			Parameter p = ParamService.getInstance().getParam(key);
			if (p == null) {
				log.warn("no parameter " + key + " for report " + view.sourceId);
				continue;
			}
			String id = PARAM_PREFIX + view.sourceId + "." + p.getName();
			if (view.getReportBean().getParam(id) == null) {
				addParam(view, new ReportParameterBO(id, p, p.getAlias()));
			}
		}
	}

	/** Adds the parameter to the report and its panel, with the panel's (else the parameter's) default. */
	private void addParam(ClientReportView view, ReportParameterBO p) {
		view.getReportBean().getParams().add(p);
		ArrayList<String> value = null;
		if (view.panel != null) {
			view.panel.addParameter(p);
			value = view.panel.getParamDefaultValue(p.getId());
		}
		if (value == null || value.isEmpty() || value.get(0) == null) {
			value = ParamService.getInstance().getDefaultValue(p.getReferencedParameter());
		}
		p.setValue(value.get(0));
		p.setDisplayValue(value.size() > 1 && value.get(1) != null ? value.get(1) : value.get(0));
		view.preparedSql = null;
		view.data = null;
	}

	/** The report SQL with its macros replaced by the current values (all NULL when emptyValues). */
	private String substitute(ClientReportView view, boolean emptyValues) {
		Expression expr = new Expression(view.sql);
		Map<String, ParamValue> values = new HashMap<String, ParamValue>();
		if (!emptyValues) {
			DBType dbType = dbType(view.dataSourceId);
			for (ReportParameterBO p : view.getReportBean().getParams()) {
				ValueType type = p.getType();
				ParamValue v = type == ValueType.DATE || type == ValueType.DATETIME || type == ValueType.TIME
						? new DateValue(p.getValue(), type, dbType) : new StrValue(p.getValue());
				Parameter ref = p.getReferencedParameter();
				if (ref != null) {
					values.put(ref.getId(), v);
					values.put(ref.getName(), v);
				}
			}
		}
		expr.setParametersValue(values);
		return expr.getSQLPart().getSqlStr();
	}

	private static DBType dbType(String dsId) {
		DataSource ds = DataSourceService.getInstance().getDataSource(dsId);
		return ds == null || ds.getDriverType() == null ? DBType.MYSQL : ds.getDriverType();
	}

	/** Fields from the result columns of the SQL (macros as NULL), with the t_queryfield settings. */
	private void loadFields(ClientReportView view) {
		Map<String, List<CellData>> settings = new HashMap<String, List<CellData>>();
		GridData rows = SQLExecutor.executePrepareStatement(null, "select c_fieldname, c_alias, c_datatype,"
				+ " c_dataformat, c_transformrule from t_queryfield where c_queryid = ?", new Object[] {view.sourceId});
		for (List<CellData> row : rows.getData()) {
			if (row.get(0).getStringValue() != null) {
				settings.put(row.get(0).getStringValue().toUpperCase(), row);
			}
		}
		List<ReportField> fields = view.getReportBean().getFields();
		fields.clear();
		String sql = substitute(view, true);
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection(view.dataSourceId == null ? "res" : view.dataSourceId);
			PreparedStatement ps = conn.prepareStatement(sql);
			ResultSet rs = null;
			try {
				ResultSetMetaData md = ps.getMetaData();
				if (md == null) {
					ps.setMaxRows(1);
					rs = ps.executeQuery();
					md = rs.getMetaData();
				}
				for (int i = 1; i <= md.getColumnCount(); i++) {
					ReportField f = new ReportField(md.getColumnLabel(i),
							SQLExecutor.toValueType(md.getColumnType(i), md.getPrecision(i), md.getScale(i)));
					List<CellData> s = settings.get(f.getName().toUpperCase());
					if (s != null) {
						if (s.get(1).getStringValue() != null) {
							f.setAlias(s.get(1).getStringValue());
						}
						if (s.get(2).getStringValue() != null) {
							f.setDataType(ValueType.valueOf(s.get(2).getStringValue().trim().toUpperCase()));
						}
						f.setDataFormat(s.get(3).getStringValue());
						f.setTransformRule(s.get(4).getStringValue());
					}
					fields.add(f);
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
				ps.close();
			}
		} catch (SQLException e) {
			log.error("cannot read the fields of query report " + view.sourceId + ": " + sql, e);
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR, e).setDetail(sql);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					log.warn("close connection", e);
				}
			}
		}
	}

	private static ClientReportView view(String clientId) {
		Object o = clientId == null ? null : state().getSessionAttribute(clientId);
		if (!(o instanceof ClientReportView)) {
			throw new BOFException(CommonErrorCode.SESSION_INVALID).setDetail("no query report open under " + clientId);
		}
		return (ClientReportView) o;
	}
}
