/*
 * Runs the SQL text given as the first rule argument against a data source and returns the first
 * cell of the result, typed by its cell type, or NaN when the result has no rows or no columns.
 */
package com.galtanor.managereport.rule.func;

import bof.BOFException;
import bof.util.StringUtil;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.client.datasource.DataSourceService;
import com.galtanor.expression.Expression;
import com.galtanor.managereport.rule.RuleExecutor;
import com.galtanor.managereport.rule.antlr.Node;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.querydata.SQLExecutor;
import com.galtanor.repository.DataSource;

public class SQL extends Func {

	@Override
	public Object execute(RuleExecutor ruleExecutor, Node node, boolean useOriginalData) {
		String sql = node.getFirstChild().toString();
		// The first and last characters are dropped as the literal's quotes; the optional second
		// argument is trimmed the same way.
		sql = sql.substring(1, sql.length() - 1);
		String dsId = null;
		if (node.getFirstChild().getNextSibling() != null) {
			dsId = node.getFirstChild().getNextSibling().toString();
			dsId = dsId.substring(1, dsId.length() - 1);
		}
		// A missing or empty second argument falls back to the id of the template's metric library
		// info; an unknown id throws with the node text as detail.
		if (StringUtil.isNullOrEmpty(dsId)) {
			dsId = ruleExecutor.getTemplate().getMetricLibraryInfo().getId();
		}
		DataSource ds = DataSourceService.getInstance().getDataSource(dsId);
		if (ds == null) {
			throw new BOFException(GaltaNorErrorCode.META_DATASOURCE_NOT_EXIST).setDetail(node.toString());
		}
		// Report parameter values are applied to the SQL through Expression before it runs.
		Expression expr = new Expression(sql);
		expr.setParametersValue(ruleExecutor.getTemplate().getReport().getAllParamValue());
		sql = expr.getSQLPart().getSqlStr();
		GridData data = SQLExecutor.execute(dsId, sql);
		if (data.getRowsCount() > 0 && data.getColumnsCount() > 0) {
			Object result = Double.NaN;
			CellData cell = data.get(0, 0);
			// INTEGER and DOUBLE cells come back as numbers, date and time types as the cell's
			// date value, and anything else as a string.
			switch (cell.getType()) {
			case INTEGER:
				result = cell.getIntValue();
				break;
			case DOUBLE:
				result = cell.getDoubleValue();
				break;
			case DATE:
			case DATETIME:
			case TIME:
				result = cell.getDateValue();
				break;
			default:
				result = cell.getStringValue();
				break;
			}
			return result;
		} else {
			return Double.NaN;
		}
	}

}
