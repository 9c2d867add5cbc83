/*
 * Loads and caches, per data source id, the attribute and metric lookup tables of a metric
 * library, reads extended attributes and extended metrics, and checks JDBC metadata for tables and
 * columns. The library record loaded by data source id supplies the column, table and schema names
 * from which init and loadMetric build a SELECT, run it through SQLExecutor and store the result
 * in the matching cache. The public getters read the cache first and call the loader only on a
 * miss. The existence checks retry once with the table name's case swapped when the first metadata
 * lookup finds nothing.
 */
package com.galtanor.managereport;

import bof.BOFException;
import bof.cache.Cache;
import bof.cache.CacheBuilderFactory;
import bof.connectionpool.ConnectionPool;
import bof.managereport.repository.ExtendAttribute;
import bof.managereport.repository.ManageDAOFactory;
import bof.managereport.repository.MetricLibraryInfo;
import bof.util.StringUtil;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.ManageReportErrorCode;
import com.galtanor.managereport.metric.Metric;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.querydata.SQLExecutor;
import com.galtanor.repository.DataSource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ResourcesUtil {
	/**
	 * Created eagerly, and the constructor is private, so getInstance returns this one shared
	 * object.
	 */
	private static ResourcesUtil ru=new ResourcesUtil();
	/**
	 * Keyed by data source id; each value maps attribute id to attribute and is written only by
	 * init.
	 */
	protected Cache<String, Map<String ,AttributeWithFieldName>> cache=CacheBuilderFactory.createCacheBuilder().getCache("ResourcesUtil");
	/**
	 * Keyed by data source id; each value maps the first metric column to a display name and is
	 * written only by loadMetric.
	 */
	protected Cache<String, Map<String,String>> cacheMetric=CacheBuilderFactory.createCacheBuilder().getCache("ResourcesUtil.Metric");
	private ResourcesUtil(){}
	public static ResourcesUtil getInstance() {
		return ru;
	}
	
	private Map<String,AttributeWithFieldName> init(String datasourceId){
		MetricLibraryInfo mli=(MetricLibraryInfo)ManageDAOFactory.getMetricLibraryInfoDAO().load(datasourceId);
		if(mli!=null){
			// When no type column is configured the SELECT has three columns and no attribute gets
			// a type.
			boolean notAttrType=StringUtil.isNullOrEmpty(mli.getAttributeType());
			
			// The read indices below rely on this order: code 0, fact field 1, name 2, type 3.
			// With schema S, table T and columns C, F, N and no type, this gives "select C, F, N
			// from S.T".
			String sql=
				"select "
					+mli.getAttributeCodeField()+", "
					+mli.getAttributeTableFieldInFact()+", "
					+mli.getAttributeNameField()
					+(notAttrType?"":(", "+mli.getAttributeType()) )
					+" from "
					+((StringUtil.isNullOrEmpty(mli.getSchema()))?"":(mli.getSchema()+".") )
					+mli.getAttributeTable();
			
			// The query runs against the library record's own id, not the id that was passed in.
			GridData attrCellList=SQLExecutor.execute(mli.getId(),sql);
			
			List<List<CellData>> attrData=attrCellList.getData();
			Map<String,AttributeWithFieldName> attrMap=new HashMap<String,AttributeWithFieldName>();
			
			for(Iterator<List<CellData>> it=attrData.iterator();it.hasNext();){
				List<CellData> data=it.next();
				AttributeWithFieldName afn=new AttributeWithFieldName();
				String id;
				// A numeric code with no string value is keyed by its int value, so 12 becomes
				// "12".
				CellData celldata=data.get(0);
				if(celldata.getStringValue() == null){
					id = String.valueOf(celldata.getIntValue());
				}else{
					id = data.get(0).getStringValue();
				}
				afn.setId(id);
				afn.setFieldName(data.get(1).getStringValue());
				afn.setName(data.get(2).getStringValue());
				if(!notAttrType)
					afn.setType(data.get(3).getStringValue());
				// Rows with the same id overwrite each other, and the last one read wins.
				attrMap.put(id,afn);
			}
			
			// If the library lookup or the query throws, this line is not reached, so nothing is
			// cached and the next call queries again.
			cache.put(datasourceId,attrMap);
			return attrMap;
		}
		else {
			throw new BOFException(ManageReportErrorCode.METRIC_LIBRARY_NOT_EXIST);
		}
	}
	
	/**
	 * Not cached; every call reads all extended attributes from the DAO and builds a new map.
	 */
	public Map<String ,AttributeWithFieldName> getAllExtAttribute(String dsId){		
		Map<String,AttributeWithFieldName> attrMap=new HashMap<String,AttributeWithFieldName>();
		List<ExtendAttribute> eal =ManageDAOFactory.getExtendAttributeDAO().findAll(); 
		AttributeWithFieldName afn;
			for(int n=0;n<eal.size();n++){
				afn=new AttributeWithFieldName();
				// The attribute name serves as both id and field name, and the alias is the
				// display name.
				afn.setId(eal.get(n).getName());
				afn.setFieldName(eal.get(n).getName());
				afn.setName(eal.get(n).getAlias());
				attrMap.put(eal.get(n).getName(),afn);
			}
		return attrMap;
	}
	
	/**
	 * Builds a map from the first selected column to the second, in the same way init builds
	 * attributes.
	 */
	private  Map<String, String> loadMetric(String datasourceId){
		MetricLibraryInfo mli=(MetricLibraryInfo)ManageDAOFactory.getMetricLibraryInfoDAO().load(datasourceId);
		if(mli!=null){
			String sql=
				"select "
					+mli.getMetricIdField()+", "
					+mli.getMetricNameField()
					+" from "
					+(StringUtil.isNullOrEmpty(mli.getSchema())?"":(mli.getSchema()+"."))
					+mli.getMetricTable();
			
			GridData metricCellList=SQLExecutor.execute(mli.getId(),sql);
			
			List<List<CellData>> metricData=metricCellList.getData();
			Map<String,String> metricMap=new HashMap<String,String>();
			
			for(Iterator<List<CellData>> it=metricData.iterator();it.hasNext();){
				List<CellData> data=it.next();
				String metricName=data.get(0).getStringValue();
				String colName=data.get(1).getStringValue();
				// An empty or null second column falls back to the first, so row ("M1","") maps M1
				// to M1 and row ("M1","Sales") maps M1 to Sales.
				metricMap.put(metricName,(colName!=null&&!colName.equals(""))?colName:metricName);
			}
			
			cacheMetric.put(datasourceId,metricMap);
			return metricMap;
		}
		else {
			throw new BOFException(ManageReportErrorCode.METRIC_LIBRARY_NOT_EXIST);
		}
	}
	
	public List<Metric> getAllExtMetric(String dsId){
		List<Metric> metricMap=new ArrayList<Metric>();
		// With distinct over all three columns, one metric name yields one Metric per report it
		// appears in.
		String sql="select distinct c_metricname, c_metricalias,c_reportid from tr_extmetric";
			
		GridData metricCellList=SQLExecutor.executePrepareStatement(null, sql,new Object[0]);
		
		List<List<CellData>> metricData=metricCellList.getData();
		
		for(Iterator<List<CellData>> it=metricData.iterator();it.hasNext();){
			List<CellData> data=it.next();
			String metricName=data.get(0).getStringValue();
			String colName=data.get(1).getStringValue();
			String reportid=data.get(2).getStringValue();
			Metric metric=new Metric();
			metric.setId(metricName);
			metric.setName(colName);
			metric.setReportid(reportid);
			metricMap.add(metric);
		}
		return metricMap;
	}
	
	/**
	 * 根据指标名称和报表id判断是否存在指标
	 * @param metricName 指标名称
	 * @param reportId 报表ID
	 */
	public boolean existExtMetric(String metricName, String reportId){
		String sql="select c_metricname, c_metricalias, c_reportid from tr_extmetric where c_metricname=? and c_reportid=?";
			
		// Name and report id are bound as parameters, and a row counts only if both match.
		GridData metricCellList=SQLExecutor.executePrepareStatement(null, sql, new Object[]{metricName, reportId});
		
		// Any number of matching rows above zero counts as existing.
		if(metricCellList.getData().size()>0)
			return true;
		return false;
	}
			
	/**
	 * 获取指标库中某库的属性集
	 * @throws BOFException
	 */
	public Map<String, AttributeWithFieldName> getAllMetricLibAttrbute(String datasourceId) throws BOFException{
		// On a miss, init both loads and stores the map, so later calls with the same id skip the
		// query.
		Map<String ,AttributeWithFieldName> ret = cache.get(datasourceId);
		if(ret==null){
			ret = init(datasourceId);
		}
		return ret;
	}
	
	public Map<String ,String> getAllMetricLibMetric(String datasourceId) throws BOFException{
		// Same cache-then-load pattern as attributes, using cacheMetric and loadMetric.
		Map<String ,String> ret = cacheMetric.get(datasourceId);
		if(ret==null){
			ret = loadMetric(datasourceId);
		}
		return ret;
	}

	/**
	 * 判断数据源是否有物理表/视图
	 * @param ds 数据源
	 * @param schema 模式
	 * @param tableName 表名
	 * @return boolean
	 */
	public boolean isTableExist(DataSource ds, String schema, String tableName){
		Connection conn=null;
		ResultSet rs=null;
		boolean isExist = false;
		try{
				// The connection is taken from the pool by data source id and closed in the
				// finally block.
				conn=ConnectionPool.getInstance().getConnection(ds.getId());
				
				DatabaseMetaData meta = conn.getMetaData();
				// Views count as well as tables.
				String types[] ={"TABLE","VIEW"};
				rs = meta.getTables(conn.getCatalog(), schema, tableName, types);
				// Any row returned sets the flag.
				while(rs.next()){
					isExist = true;
				}
				// The retry swaps the whole name's case, and the schema is passed unchanged:
				// "ORDERS" is retried as "orders", and "Orders" or "orders" as "ORDERS".
				if (!isExist) {
					if (tableName.equals(tableName.toUpperCase())) {// 如果表名大写转为小写，再查找表
						rs = meta.getTables(conn.getCatalog(), schema, tableName.toLowerCase(), types);
						while(rs.next()){
							isExist = true;
						}
					} else {// 如果表名小写转为大写，再查找表
						rs = meta.getTables(conn.getCatalog(), schema, tableName.toUpperCase(), types);
						while(rs.next()){
							isExist = true;
						}
					}
				}
		}catch(SQLException e){
			// Gets a second connection to tell a connection failure apart from a metadata failure;
			// the first case throws with a connection-error detail, the second with the SQL
			// message.
			Connection checkConn=null;
			try {
				checkConn=ConnectionPool.getInstance().getConnection(ds.getId());
			} catch (Exception ee) {
				throw new BOFException(GaltaNorErrorCode.META_GET_TABLES_ERROR,e).setDetail("获取存档库连接出错！");
			}finally{
				if(checkConn!=null)try{checkConn.close();}catch(SQLException e3){}
			}
			throw new BOFException(GaltaNorErrorCode.META_GET_TABLES_ERROR,e).setDetail("\n"+e.getMessage());
		}catch(Exception e){
			// Any other failure, such as a null argument, is wrapped with the same error code.
			throw new BOFException(GaltaNorErrorCode.META_GET_TABLES_ERROR,e).setDetail("\n"+e.getMessage());
		}finally{
			// Close errors are ignored so they cannot hide the result or the exception already
			// thrown.
			if(rs!=null)try{rs.close();}catch(SQLException e1){}
			if(conn!=null)try{conn.close();}catch(SQLException e){}
		}
		
		return isExist;
	}
	
	/**
	 * 判断数据源的表中是否有字段
	 * @param ds 数据源
	 * @param schema 模式
	 * @param tableName 表名
	 * @param columnName 字段名
	 */
	public boolean isColumnExist(DataSource ds, String schema, String tableName, String columnName){
		Connection conn=null;
		ResultSet rs=null;
		boolean isExist = false;
		try{
				conn=ConnectionPool.getInstance().getConnection(ds.getId());
				
				DatabaseMetaData meta = conn.getMetaData();
				// On the first try the column name is used exactly as given.
				rs = meta.getColumns(conn.getCatalog(), schema, tableName, columnName);
				while(rs.next()){
					isExist = true;
				}
				if (!isExist) {
					// The table name's case alone decides the retry, and the column is changed to
					// match: table "T_A", column "Amt" is retried as "t_a", "amt".
					if (tableName.equals(tableName.toUpperCase())) {// 如果表名大写转为小写，再获取列名
						rs = meta.getColumns(conn.getCatalog(), schema, tableName.toLowerCase(), columnName.toLowerCase());
						while(rs.next()){
							isExist = true;
						}
					} else {// 如果表名小写转为大写，再获取列名
						rs = meta.getColumns(conn.getCatalog(), schema, tableName.toUpperCase(), columnName.toUpperCase());
						while(rs.next()){
							isExist = true;
						}
					}
				}
		}catch(SQLException e){
			// Column failures are reported with the same error code as table lookups.
			throw new BOFException(GaltaNorErrorCode.META_GET_TABLES_ERROR,e).setDetail("\n"+e.getMessage());
		}catch(Exception e){
			throw new BOFException(GaltaNorErrorCode.META_GET_TABLES_ERROR,e).setDetail("\n"+e.getMessage());
		}finally{
			if(rs!=null)try{rs.close();}catch(SQLException e1){}
			if(conn!=null)try{conn.close();}catch(SQLException e){}
		}
		
		return isExist;
	}
	
	/**
	 * 使用已有连接判断表中是否有字段，连接不在此关闭
	 */
	public boolean isColumnExist(Connection conn, String schema, String tableName, String columnName){
		ResultSet rs=null;
		boolean isExist = false;
		try{
				DatabaseMetaData meta = conn.getMetaData();
				// Unlike the data source overload, the first try already uppercases the column and
				// keeps the table as given.
				rs = meta.getColumns(conn.getCatalog(), schema, tableName, columnName.toUpperCase());
				while(rs.next()){
					isExist = true;
				}
				if (!isExist) {
					if (tableName.equals(tableName.toUpperCase())) {// 如果表名大写转为小写，再获取列名
						rs = meta.getColumns(conn.getCatalog(), schema, tableName.toLowerCase(), columnName.toLowerCase());
						while(rs.next()){
							isExist = true;
						}
					} else {// 如果表名小写转为大写，再获取列名
						rs = meta.getColumns(conn.getCatalog(), schema, tableName.toUpperCase(), columnName.toUpperCase());
						while(rs.next()){
							isExist = true;
						}
					}
				}
		}catch(SQLException e){
			throw new BOFException(GaltaNorErrorCode.META_GET_TABLES_ERROR,e).setDetail("\n"+e.getMessage());
		}catch(Exception e){
			throw new BOFException(GaltaNorErrorCode.META_GET_TABLES_ERROR,e).setDetail("\n"+e.getMessage());
		}finally{
			// Only the result set is closed here; the caller keeps and closes the connection.
			if(rs!=null)try{rs.close();}catch(SQLException e1){}
		}
		
		return isExist;
	}

}
