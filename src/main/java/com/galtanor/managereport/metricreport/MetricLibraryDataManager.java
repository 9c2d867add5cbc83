/*
 * Reads metric-library data from the JDBC datasource named by the library id. It loads fact rows
 * for one department, date, currency and optional interval, the fact-column-to-attribute mapping,
 * and the metric and attribute tables as flat maps, root lists or children of one parent. SQL text
 * is built from the column and table names held in MetricLibraryInfo, while filter values are
 * passed as bound parameters. getDBDataList memoises table names and result maps in request
 * attributes of the state module, and it depends on getAttributeFields, which memoises per library
 * in a session attribute. Each tree reader opens its own pooled connection and passes it, with the
 * statement and result set, to closeDBObject in a finally block.
 */
package com.galtanor.managereport.metricreport;

import bof.BOFException;
import bof.connectionpool.ConnectionPool;
import bof.managereport.ManageReportModule;
import bof.managereport.repository.MetricLibraryInfo;
import bof.state.IStateModule;
import bof.util.CommonErrorCode;
import bof.util.JdbcUtil;
import bof.util.StringUtil;
import bof.util.ValueType;

import com.galtanor.ManageReportErrorCode;
import com.galtanor.managereport.metric.Attribute;
import com.galtanor.managereport.metric.Metric;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.querydata.SQLExecutor;
import com.freereport.ObtainFactTableNameInterface;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@SuppressWarnings("unchecked")
public class MetricLibraryDataManager {
	private static final Logger log = Logger.getLogger(MetricLibraryDataManager.class);

	/**
	 * Created eagerly when the class loads; with the private constructor, getInstance always
	 * returns this one object.
	 */
	private static MetricLibraryDataManager _instance = new MetricLibraryDataManager();

	/**
	 * Request-attribute key for the map from the composite data key to metric rows; getDBDataList
	 * fills it and clearCache empties it.
	 */
	final String DB_DATA_CACHE = "MANAGE_REPORT_DB_DATA_CACHE";

	final String ARCHIVE_DATA_CACHE = "MANAGE_REPORT_ARCHIVE_DATA_CACHE";

	private MetricLibraryDataManager() {
	}

	public static MetricLibraryDataManager getInstance() {
		return _instance;
	}

	/**
	 * Returns a map from metric name to a map of attribute code to cell value for one fact table,
	 * filtered by department, date, currency and, when configured, interval. It returns null when
	 * the query yields no rows or no columns, and it throws FACT_TABLE_NOT_FOUND when no table
	 * name can be resolved.
	 */
	public Map<String, Map<String, Object>> getDBDataList(String reportId,
			MetricLibraryInfo info, String department, Date date,
			String currency, String interval) {

		// Creates the cache on first use, so every later call within the same request reads and
		// writes one shared map.
		if (ManageReportModule.getInstance().getStateModule().getRequestAttribute(DB_DATA_CACHE) == null) {
			ManageReportModule.getInstance().getStateModule().setRequestAttribute(
					DB_DATA_CACHE, new HashMap<String, Map<String, Object>>());
		}

		Map<String, Map<String, Map<String, Object>>> dataCache = (Map<String, Map<String, Map<String, Object>>>) ManageReportModule.getInstance().getStateModule().getRequestAttribute(DB_DATA_CACHE);
		
		Map<String, String> tableNameCache = (Map<String, String>) ManageReportModule.getInstance().getStateModule().getRequestAttribute("TABLENAME_CACHE");
		
		if (tableNameCache == null) {
			tableNameCache = new HashMap<String , String>();
			ManageReportModule.getInstance().getStateModule().setRequestAttribute("TABLENAME_CACHE", tableNameCache);
		}

		// Null parts concatenate as the text "null". For example, reportId "R1", prefix "LIB.",
		// department "D01", a null date, currency "USD" and interval "M" give "R1LIB.D01nullUSDM".
		String tableKey = reportId + info.getMetricLibSchemaPrefix() + department + ( date == null ? null :date.toString()) + currency + interval;
		String tableName = tableNameCache.get(tableKey);
		
		if (tableName == null) {
			// A null name is stored as well, but it reads back as null, so the lookup runs again
			// on the next call with the same key.
			tableName = ObtainFactTableNameInterface.getInstance().getTableName(reportId,info.getMetricLibSchemaPrefix(), department, date, currency, interval);
			tableNameCache.put(tableKey, tableName);
		}
		
		// Unlike tableKey, this key starts with the library id and includes the resolved table
		// name, and a null prefix contributes "" here rather than "null".
		String key = info.getId()
				+ (info.getMetricLibSchemaPrefix() == null ? ""
						: info.getMetricLibSchemaPrefix()) + tableName + department + currency
				+ interval + (date == null ? null :date.toString());

		if (dataCache.get(key) != null) {

			Map<String, Map<String, Object>> dataList = dataCache.get(key);
			return dataList;
		}

		// The map goes into the cache before it is filled and is then populated in place. Any
		// later call with the same key therefore gets this same instance, including when it stayed
		// empty.
		Map<String, Map<String, Object>> dataList = new HashMap<String, Map<String, Object>>();
		dataCache.put(key, dataList);

		if (tableName == null) {
			throw new BOFException(ManageReportErrorCode.FACT_TABLE_NOT_FOUND);
		}

		Map<String, String> attrFields = getAttributeFields(info);

		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(tableName);
		sql.append(" where ");
		// Column names come from the library configuration and are concatenated into the text.
		// Only the values are placeholders, and they are bound in the order department, date,
		// currency, interval.
		sql.append(info.getOrganizationField()).append(" = ? and ");
		sql.append(info.getTimeField()).append(" = ? and ");
		sql.append(info.getCurrencyField()).append(" = ?");
		if (StringUtil.isNullOrEmpty(info.getIntervalField()) == false) {
			sql.append(" and ").append(info.getIntervalField()).append(" = ?");
		}
		GridData data;
		// The interval value is bound only when an interval column is configured. Otherwise the
		// interval argument affects only the cache keys and the table-name lookup.
		if (StringUtil.isNullOrEmpty(info.getIntervalField()) == true) {
			data = SQLExecutor.executePrepareStatement(info.getId(), false,
					sql.toString(), new Object[] { department, date, currency });
		} else {
			data = SQLExecutor.executePrepareStatement(
					info.getId(),
					false,
					sql.toString(),
					new Object[] { department, date, currency, interval });
		}

		if (data.getRowsCount() <= 0 || data.getColumnsCount() <= 0) {
			return null;
		}

		// The metric column is matched case-insensitively, and this happens before the headers are
		// upper-cased below.
		int metricColumnIndex = -1;
		int columnCount = data.getStringHeaders().size();
		for (int i = 0; i < columnCount; i++) {
			String header = (String) data.getStringHeaders().get(i);
			if (header.equalsIgnoreCase(info.getMetricField())) {
				metricColumnIndex = i;
				break;
			}
		}

		// Headers are upper-cased so they match the keys of attrFields, which getAttributeFields
		// also upper-cases.
		for (int i = 0; i < columnCount; i++) {
			String header = (String) data.getStringHeaders().get(i);
			data.getStringHeaders().set(i, header.toUpperCase());
		}

		int rowCount = data.getData().size();
		// Rows are keyed by the metric column's string value, so a later row with the same metric
		// name replaces the earlier row's attribute map.
		for (int z = 0; z < rowCount; z++) {
			List<CellData> row = (List<CellData>) data.getData().get(z);
			String metricName = row.get(metricColumnIndex).getStringValue();

			Map<String, Object> attributeMap = new HashMap<String, Object>();
			dataList.put(metricName, attributeMap);

			for (int i = 0; i < columnCount; i++) {
				String header = (String) data.getStringHeaders().get(i);
				// Columns that have no entry in the attribute mapping are skipped and never appear
				// in attributeMap.
				String attrCode = attrFields.get(header);

				if (attrCode != null) {
					CellData cellData = (CellData) row.get(i);
					// The stored Java type follows the cell type. For example, a STRING cell "abc"
					// is stored as "abc", an INTEGER cell 5 as Integer 5, and every type other
					// than STRING, DOUBLE or INTEGER falls through to getDoubleValue.
					if (cellData.getType().equals(ValueType.STRING)) {
						String value = cellData.getStringValue();
						attributeMap.put(attrCode, value);
					} else if (cellData.getType().equals(ValueType.DOUBLE)) {
						Double value = cellData.getDoubleValue();
						attributeMap.put(attrCode, value);
					} else if (cellData.getType().equals(ValueType.INTEGER)) {
						// Only INTEGER cells are checked for null, and a null INTEGER cell is
						// stored explicitly as a null value under its attribute code.
						if (cellData.isNull()) {
							attributeMap.put(attrCode, null);
						} else {
							Integer value = cellData.getIntValue();
							attributeMap.put(attrCode, value);
						}
					} else {
						Double value = cellData.getDoubleValue();
						attributeMap.put(attrCode, value);
					}
				}
			}
		}
		return dataList;
	}

	/**
	 * Empties only the request data cache. The table-name cache and the per-library session
	 * attribute mappings are left untouched.
	 */
	public void clearCache() {
		Map<String, Map<String, Map<String, Double>>> dataCache = (Map<String, Map<String, Map<String, Double>>>) ManageReportModule
				.getInstance().getStateModule()
				.getRequestAttribute(DB_DATA_CACHE);
		dataCache.clear();
	}


	/**
	 * Maps each fact-table column name (upper-cased) to its attribute code. The map is cached in
	 * the session under a key per library, so each library keeps its own mapping.
	 */
	public Map<String, String> getAttributeFields(MetricLibraryInfo info) {
		Map<String, String> attrFields = null;

		IStateModule stateModule = ManageReportModule.getInstance()
				.getStateModule();
		// The session key appends the library id, so a library with id "L1" is cached under
		// "MANAGE_REPORT_ATTRIBUTE_FIELDS" followed by "L1".
		attrFields = (Map) stateModule
				.getSessionAttribute("MANAGE_REPORT_ATTRIBUTE_FIELDS" + info.getId());
		if (attrFields == null) {
			StringBuilder attrFieldsSQL = new StringBuilder();
			attrFieldsSQL.append("select ");
			attrFieldsSQL.append(info.getAttributeTableFieldInFact());
			attrFieldsSQL.append(",").append(info.getAttributeCodeField());
			attrFieldsSQL.append(" from ");
			// The prefix is prepended with no separator, so it must carry its own dot. Other
			// queries in this class add "." after getSchema instead.
			attrFieldsSQL.append(info.getMetricLibSchemaPrefix() == null ? "" : info.getMetricLibSchemaPrefix());
			attrFieldsSQL.append(info.getAttributeTable());

			GridData attrData = SQLExecutor.execute(info.getId(),
					attrFieldsSQL.toString(), false);

			attrFields = new HashMap<String, String>();
			for (List<CellData> row : attrData.getData()) {

				String code;

				// Column 0 is the fact-table column name and column 1 is the attribute code. When
				// a cell has no string value, its int value is used as text, so 7 becomes "7".
				if (row.get(0).getStringValue() == null) {
					code = String.valueOf(row.get(0).getIntValue());
				} else {
					code = row.get(0).getStringValue();
				}
				String id;
				if (row.get(1).getStringValue() == null) {
					id = String.valueOf(row.get(1).getIntValue());
				} else {
					id = row.get(1).getStringValue();
				}
				// The key is upper-cased to match the headers in getDBDataList. If two rows
				// upper-case to the same name, the later row wins.
				attrFields.put(code.toUpperCase(), id);
			}
			stateModule.setSessionAttribute("MANAGE_REPORT_ATTRIBUTE_FIELDS" + info.getId(),
					attrFields);
		}
		return attrFields;
	}
	
	/**
	 * Returns every metric keyed by id, with parent and order filled only when those columns are
	 * configured. If two rows share an id, the later row replaces the earlier one.
	 */
	public Map<String,Metric> searchAllMetrics(MetricLibraryInfo info) {
		if (info == null) {
			throw new BOFException(ManageReportErrorCode.METRIC_LIBRARY_NOT_EXIST);
		}
		
		Map<String,Metric> metricMap = new HashMap<String,Metric>();
		Connection conn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		
		try {
			conn = ConnectionPool.getInstance().getConnection(info.getId());
			prep = JdbcUtil.prepareStatement(conn, this.buildSelectAllMetricSQL(info));
			rs = prep.executeQuery();
			
			// These flags are computed once and match the optional columns that
			// buildSelectAllMetricSQL adds, so the result set always contains the columns read
			// here.
			boolean hasParent = !StringUtil.isNullOrEmpty(info.getParentMetricField());
			boolean hasOrder  = !StringUtil.isNullOrEmpty(info.getMetricOrder());
			
			while (rs.next()) {
				Metric metric = new Metric();
				metric.setDatasourceId(info.getId());
				metric.setId(rs.getString(info.getMetricIdField()));
				metric.setName(rs.getString(info.getMetricNameField()));
				if(hasParent) {
					metric.setParentId(rs.getString(info.getParentMetricField()));
				}
				if(hasOrder) {
					metric.setOrder(rs.getString(info.getMetricOrder()));
				}
				metricMap.put(metric.getId(), metric);
			}
			return metricMap;

		} catch (SQLException sqle) {
			// SQL failures map to UNKOWN_ERROR, while any other failure, such as getting the
			// connection, maps to METRIC_LIBRARY_NOT_EXIST. Both keep the cause.
			throw new BOFException(CommonErrorCode.UNKOWN_ERROR, sqle);
		} catch (Exception e) {
			throw new BOFException(
					ManageReportErrorCode.METRIC_LIBRARY_NOT_EXIST, e);
		} finally {
			closeDBObject(rs, prep, conn);
		}
	}
	
	/**
	 * Optional columns are appended only when configured, and a blank schema is treated as absent.
	 * For example, id "MID", name "MNAME", parent "PID", no order, schema "S" and table "T" give
	 * "select MID,MNAME,PID from S.T".
	 */
	private String buildSelectAllMetricSQL(MetricLibraryInfo mLib) {
		String sql = "select "
				
				+ mLib.getMetricIdField()
				+ "," 
				+ mLib.getMetricNameField() 
				+ (StringUtil.isNullOrEmpty(mLib.getParentMetricField()) ? "" : "," + mLib.getParentMetricField())
				+ (StringUtil.isNullOrEmpty(mLib.getMetricOrder()) ? "" : "," + mLib.getMetricOrder()) + " from "
				+ ((mLib.getSchema() == null || mLib.getSchema().trim().equals("")) ? "" : mLib.getSchema() + ".")
				+ mLib.getMetricTable();
		return sql;
	}

	/**
	 * Returns metrics with only datasource, id and name set; parent and order are not read here.
	 */
	public List<Metric> selectRootMetrics(MetricLibraryInfo info) {
		if (info == null) {
			throw new BOFException(ManageReportErrorCode.METRIC_LIBRARY_NOT_EXIST);
		}

		Connection conn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		List<Metric> list = new ArrayList<Metric>();

		try {
			conn = ConnectionPool.getInstance().getConnection(info.getId());
			prep = JdbcUtil.prepareStatement(conn,
					this.buildSelectRootMetricSQL(info));
			rs = prep.executeQuery();
			while (rs.next()) {
				Metric metric = new Metric();
				metric.setDatasourceId(info.getId());
				metric.setId(rs.getString(info.getMetricIdField()));
				metric.setName(rs.getString(info.getMetricNameField()));
				list.add(metric);
			}
			return list;

		} catch (SQLException sqle) {
			throw new BOFException(CommonErrorCode.UNKOWN_ERROR, sqle).setDetail(sqle.getMessage());
		} catch (Exception e) {
			throw new BOFException(CommonErrorCode.UNKOWN_ERROR, e).setDetail(e.getMessage());
		} finally {
			closeDBObject(rs, prep, conn);
		}
	}

	/**
	 * With parent column "PID", the filter is "where PID is null or PID = ''". Without a parent
	 * column there is no filter, and every metric is treated as a root.
	 */
	private String buildSelectRootMetricSQL(MetricLibraryInfo mLib) {
		return "select " 
				+ mLib.getMetricIdField()
                + "," 
				+ mLib.getMetricNameField() 
				+ " from "
				+ (StringUtil.isNullOrEmpty(mLib.getSchema()) ? "" : mLib.getSchema() + ".")
				+ mLib.getMetricTable()
				+ (StringUtil.isNullOrEmpty(mLib.getParentMetricField()) ? "" : " where " + mLib.getParentMetricField()	+ " is null or " + mLib.getParentMetricField() +  " = '' ");
	}

	/**
	 * Returns the metrics whose parent column equals parent.getId(), including parent id and, when
	 * configured, order.
	 */
	public List<Metric> selectChildrenByMetric(MetricLibraryInfo info, Metric parent) {
		if (info == null) {
			throw new BOFException(ManageReportErrorCode.METRIC_LIBRARY_NOT_EXIST);
		}

		Connection conn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		List<Metric> list = new ArrayList<Metric>();

		// With no parent column there is no hierarchy, so an empty list is returned before any
		// connection is opened.
		if (StringUtil.isNullOrEmpty(info.getParentMetricField())) {
			return list;
		}
		
		boolean hasOrder = !StringUtil.isNullOrEmpty(info.getMetricOrder());
		
		try {
			conn = ConnectionPool.getInstance().getConnection(info.getId());
			prep = JdbcUtil.prepareStatement(conn, buildSelectChildrenMetricSQL(info));
			// Binds the single placeholder that buildSelectChildrenMetricSQL puts at the end of
			// its where clause.
			prep.setString(1, parent.getId());
			rs = prep.executeQuery();
			while (rs.next()) {
				Metric metric = new Metric();
				metric.setDatasourceId(info.getId());
				metric.setId(rs.getString(info.getMetricIdField()));
				metric.setName(rs.getString(info.getMetricNameField()));
				metric.setParentId(rs.getString(info.getParentMetricField()));
				if (hasOrder) {
					metric.setOrder(rs.getString(info.getMetricOrder()));
				}
				list.add(metric);
			}
			return list;

		} catch (SQLException sqle) {
			throw new BOFException(
					ManageReportErrorCode.METRIC_LIBRARY_NOT_EXIST, sqle);
		} catch (Exception e) {
			throw new BOFException(
					ManageReportErrorCode.METRIC_LIBRARY_NOT_EXIST, e);
		} finally {
			closeDBObject(rs, prep, conn);
		}
	}

	private String buildSelectChildrenMetricSQL(MetricLibraryInfo mLib) {
		return "select "  
				+ mLib.getMetricIdField() 
				+ "," 
				+ mLib.getMetricNameField()
				+ "," + mLib.getParentMetricField()
				+ (StringUtil.isNullOrEmpty(mLib.getMetricOrder()) ? "" : ","
						+ mLib.getMetricOrder()) + " from "
				+ (StringUtil.isNullOrEmpty(mLib.getSchema()) ? "" : mLib.getSchema() + ".")
				+ mLib.getMetricTable() 
				+ " where " 
				+ mLib.getParentMetricField() + "= ?";
	}

	/**
	 * Returns every attribute keyed by its code joined with its parent id, with type, parent and
	 * order filled only when those columns are configured.
	 */
	public Map<String, Attribute> searchAllAttributes(MetricLibraryInfo info) {
		if (info == null) {
			throw new BOFException(ManageReportErrorCode.METRIC_LIBRARY_NOT_EXIST);
		}
		Map<String, Attribute> attributeMap = new HashMap<String, Attribute>();
		Connection conn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;

		try {

			conn = ConnectionPool.getInstance().getConnection(info.getId());
			prep = JdbcUtil
					.prepareStatement(conn, this.getAllAttributeSQL(info));
			rs = prep.executeQuery();

			while (rs.next()) {
				Attribute attr = new Attribute();
				attr.setDatasourceId(info.getId());
				attr.setId(rs.getString(info.getAttributeCodeField()));
				attr.setName(rs.getString(info.getAttributeNameField()));

				if (!StringUtil.isNullOrEmpty(info.getAttributeType())) {
					attr.setType(rs.getString(info.getAttributeType()));
				}
				if (!StringUtil.isNullOrEmpty(info.getParentAttributeField())) {
					attr.setParentId(rs.getString(info.getParentAttributeField()));
				}
				if (!StringUtil.isNullOrEmpty(info.getAttributeOrder())) {
					attr.setOrder(rs.getString(info.getAttributeOrder()));
				}

				// The key is the code followed by the parent id, so a code under different parents
				// is kept apart. For example, code "A1" with parent "P" gives "A1P", and with no
				// parent it gives "A1".
				attributeMap.put(attr.getId()
						+ (StringUtil.isNullOrEmpty(attr.getParentId()) ? ""
								: attr.getParentId()), attr);
			}
		} catch (SQLException sqle) {
			// Here the exception is logged and only its message is kept as the detail, unlike the
			// tree readers, which attach the cause.
			log.error(sqle.getMessage());
			throw new BOFException(CommonErrorCode.UNKOWN_ERROR).setDetail(sqle.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
			throw new BOFException(
					ManageReportErrorCode.METRIC_LIBRARY_NOT_EXIST);
		} finally {
			closeDBObject(rs, prep, conn);
		}
		return attributeMap;
	}

	/**
	 * The optional parent, type and order columns are included under the same conditions that
	 * searchAllAttributes uses to read them.
	 */
	private String getAllAttributeSQL(MetricLibraryInfo mLib) {
		String sql = "select " 
				+ mLib.getAttributeCodeField() + "," 
				+ mLib.getAttributeNameField()
				+ (StringUtil.isNullOrEmpty(mLib.getParentAttributeField()) ? "" : "," + mLib.getParentAttributeField())
				+ (StringUtil.isNullOrEmpty(mLib.getAttributeType()) ? "" : "," + mLib.getAttributeType())
				+ (StringUtil.isNullOrEmpty(mLib.getAttributeOrder()) ? "" : "," + mLib.getAttributeOrder()) + " from "
				+ (StringUtil.isNullOrEmpty(mLib.getSchema()) ? "" : mLib.getSchema() + ".")
				+ mLib.getAttributeTable();
		return sql;
	}

	public List<Attribute> selectRootAttributes(MetricLibraryInfo info) {
		if (info == null) {
			throw new BOFException(ManageReportErrorCode.METRIC_LIBRARY_NOT_EXIST);
		}

		Connection conn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		List<Attribute> list = new ArrayList<Attribute>();
		try {
			conn = ConnectionPool.getInstance().getConnection(info.getId());
			prep = JdbcUtil.prepareStatement(conn, buildSelectRootAttributeSQL(info));
			rs = prep.executeQuery();

			while (rs.next()) {
				Attribute attribute = new Attribute();
				attribute.setDatasourceId(info.getId());
				attribute.setId(rs.getString(info.getAttributeCodeField()));
				attribute.setName(rs.getString(info.getAttributeNameField()));
				list.add(attribute);
			}
			return list;

		} catch (SQLException sqle) {
			log.error(sqle.getMessage());
			throw new BOFException(ManageReportErrorCode.METRIC_LIBRARY_NOT_EXIST);
		} catch (Exception e) {
			log.error(e.getMessage());
			throw new BOFException(ManageReportErrorCode.METRIC_LIBRARY_NOT_EXIST);
		} finally {
			closeDBObject(rs, prep, conn);
		}
	}

	/**
	 * With parent column "PA", roots are the rows where PA is null or ''. Without one, every
	 * attribute is returned as a root.
	 */
	private String buildSelectRootAttributeSQL(MetricLibraryInfo mLib) {
		if (StringUtil.isNullOrEmpty(mLib.getParentAttributeField())) {
			return "select " + mLib.getAttributeCodeField() + "," + mLib.getAttributeNameField()
					+ " from "
					+ (StringUtil.isNullOrEmpty(mLib.getSchema()) ? "" : mLib.getSchema() + ".")
					+ mLib.getAttributeTable();
		} else {
			return "select " + mLib.getAttributeCodeField() + "," + mLib.getAttributeNameField()
					+ " from "
					+ (StringUtil.isNullOrEmpty(mLib.getSchema()) ? "" : mLib.getSchema() + ".")
					+ mLib.getAttributeTable() + " where " + mLib.getParentAttributeField() + " is null or " + mLib.getParentAttributeField() + " = '' ";
		}
	}

	/**
	 * Returns the attributes whose parent column equals parent.getId(), and returns an empty list
	 * without querying when no parent column is configured.
	 */
	public List<Attribute> selectChildrenByAttribute(MetricLibraryInfo info, Attribute parent) {
		if (info == null) {
			throw new BOFException(ManageReportErrorCode.METRIC_LIBRARY_NOT_EXIST);
		}

		Connection conn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		List<Attribute> list = new ArrayList<Attribute>();

		if (StringUtil.isNullOrEmpty(info.getParentAttributeField())) {
			return list;
		}
		try {
			conn = ConnectionPool.getInstance().getConnection(info.getId());
			prep = JdbcUtil.prepareStatement(conn, buildSelectChildrenAttributeSQL(info));
			prep.setString(1, parent.getId());
			rs = prep.executeQuery();
			while (rs.next()) {
				Attribute attr = new Attribute();
				attr.setDatasourceId(info.getId());
				attr.setId(rs.getString(info.getAttributeCodeField()));
				attr.setName(rs.getString(info.getAttributeNameField()));
				if (!StringUtil.isNullOrEmpty(info.getParentAttributeField())) {
					attr.setParentId(rs.getString(info.getParentAttributeField()));
				}

				if (!StringUtil.isNullOrEmpty(info.getAttributeOrder())) {
					attr.setOrder(rs.getString(info.getAttributeOrder()));
				}
				list.add(attr);
			}
			return list;

		} catch (SQLException sqle) {
			throw new BOFException(ManageReportErrorCode.METRIC_LIBRARY_NOT_EXIST, sqle);
		} catch (Exception e) {
			throw new BOFException(ManageReportErrorCode.METRIC_LIBRARY_NOT_EXIST, e);
		} finally {
			closeDBObject(rs, prep, conn);
		}
	}

	/**
	 * Columns are read by name, so the order that comes before the parent column in this list does
	 * not matter. The caller only reaches this method when a parent column is set, so the where
	 * clause always names a column.
	 */
	private String buildSelectChildrenAttributeSQL(MetricLibraryInfo mLib) {
		return "select "
				+ mLib.getAttributeCodeField()
				+ "," 
				+ mLib.getAttributeNameField()
				+ (StringUtil.isNullOrEmpty(mLib.getAttributeOrder()) ? "" : "," + mLib.getAttributeOrder())
				+ (StringUtil.isNullOrEmpty( mLib.getParentAttributeField()) ? "" : "," + mLib.getParentAttributeField())
				+ " from "
				+ (StringUtil.isNullOrEmpty(mLib.getSchema()) ? "" : mLib.getSchema() + ".")
				+ mLib.getAttributeTable() 
				+ " where " 
				+ mLib.getParentAttributeField() + "= ?";
	}

	/**
	 * Closes the result set, then the statement, then the connection. Each step swallows its own
	 * SQLException, so one failed close never stops the later ones.
	 */
	private void closeDBObject(ResultSet rs, Statement stat,
			java.sql.Connection dbConn) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
		}

		try {
			if (stat != null) {
				stat.close();
			}
		} catch (SQLException e) {
		}

		try {
			// If the driver supports transactions, pending work is committed when auto-commit is
			// off, and auto-commit is restored, so the connection is left in auto-commit mode
			// before it is closed.
			if ((dbConn != null) && dbConn.getMetaData().supportsTransactions()) {
				if (!dbConn.getAutoCommit()) {
					dbConn.commit();
				}
				dbConn.setAutoCommit(true);
			}
		} catch (SQLException e) {

		} finally {
			// The close runs in a finally block, so the connection is closed even when reading
			// metadata, committing or resetting auto-commit throws.
			try {
				if (dbConn != null) {
					dbConn.close();
				}
			} catch (SQLException e) {
			}
		}
	}
}
