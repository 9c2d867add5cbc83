/* Stand-in for the platform's ParamService (com.galtanor.client.parameter.ParamService, not part of this product). */
package com.galtanor.client.parameter;

import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.querydata.SQLExecutor;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's global parameter service (not part of this product): loads parameter
 * definitions (t_parameter) and computes their values on the parameter's data source. Returned
 * Parameters are detached copies, so callers may change them (e.g. their id) without touching the
 * stored row.
 * <ul>
 * <li>candidate values: the rows of the value SQL, columns value, display (default: value) and an
 * optional parent value (for tree parameters: roots have an empty parent);</li>
 * <li>default value: the default text as a literal (display looked up among the candidates), or, when
 * it starts with "select", the first row of that SQL (value, display).</li>
 * </ul>
 */
public class ParamService {

	private static final ParamService INSTANCE = new ParamService();

	private ParamService() {
	}

	public static ParamService getInstance() {
		return INSTANCE;
	}

	/** The parameter with this id (a detached copy), or null. */
	public Parameter getParamById(String paramId) {
		if (paramId == null || paramId.length() == 0) {
			return null;
		}
		Parameter p = (Parameter) GaltaNorDAOFactory.getParameterDAO().load(paramId);
		return p == null ? null : p.copy();
	}

	/** The parameter with this name (a detached copy), or null. */
	public Parameter getParamByName(String name) {
		Parameter p = GaltaNorDAOFactory.getParameterDAO().findByName(name);
		return p == null ? null : p.copy();
	}

	/** The parameter with this id, else the one with this name, or null. */
	public Parameter getParam(String idOrName) {
		Parameter p = getParamById(idOrName);
		return p != null ? p : getParamByName(idOrName);
	}

	/** [value, display] of the parameter's default; ["", ""] when it has none. Never null. */
	public ArrayList<String> getDefaultValue(Parameter p) {
		String def = p == null ? null : p.getDefaultValue();
		if (def == null || def.trim().length() == 0) {
			return pair("", "");
		}
		String text = def.trim();
		if (text.toLowerCase().startsWith("select")) {
			GridData data = SQLExecutor.execute(dataSourceId(p), text);
			if (data.getRowsCount() == 0 || data.getColumnsCount() == 0) {
				return pair("", "");
			}
			String value = text(data.get(0, 0));
			return pair(value, data.getColumnsCount() > 1 ? text(data.get(0, 1)) : value);
		}
		for (ArrayList<String> row : getStandbyValues(p)) {
			if (text.equals(row.get(0))) {
				return pair(text, row.get(1));
			}
		}
		return pair(text, text);
	}

	/** All candidate values as [value, display] rows; empty when the parameter has no value SQL. */
	public ArrayList<ArrayList<String>> getStandbyValues(Parameter p) {
		ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
		for (String[] row : rows(p)) {
			result.add(pair(row[0], row[1]));
		}
		return result;
	}

	/** The candidates without a parent value (all of them when the value SQL has no parent column). */
	public ArrayList<ArrayList<String>> getRootValues(Parameter p) {
		ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
		for (String[] row : rows(p)) {
			if (row[2] == null || row[2].length() == 0) {
				result.add(pair(row[0], row[1]));
			}
		}
		return result;
	}

	/** The candidates whose parent value equals parentValue. */
	public ArrayList<ArrayList<String>> getChildValues(Parameter p, String parentValue) {
		ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
		for (String[] row : rows(p)) {
			if (row[2] != null && row[2].equals(parentValue)) {
				result.add(pair(row[0], row[1]));
			}
		}
		return result;
	}

	private List<String[]> rows(Parameter p) {
		List<String[]> rows = new ArrayList<String[]>();
		String sql = p == null ? null : p.getValueSql();
		if (sql == null || sql.trim().length() == 0) {
			return rows;
		}
		GridData data = SQLExecutor.execute(dataSourceId(p), sql.trim());
		int cols = data.getColumnsCount();
		for (List<CellData> r : data.getData()) {
			String value = text(r.get(0));
			String display = cols > 1 ? text(r.get(1)) : value;
			String parent = cols > 2 ? text(r.get(2)) : null;
			rows.add(new String[] {value, display, parent});
		}
		return rows;
	}

	private static String dataSourceId(Parameter p) {
		return p.getDataSource() == null ? null : p.getDataSource().getId();
	}

	private static String text(CellData cell) {
		String s = cell.toText();
		return s == null ? "" : s;
	}

	private static ArrayList<String> pair(String value, String display) {
		ArrayList<String> list = new ArrayList<String>(2);
		list.add(value);
		list.add(display);
		return list;
	}
}
