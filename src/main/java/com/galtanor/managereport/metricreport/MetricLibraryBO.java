/*
 * Loads every metric and attribute of one metric library into two maps. It then stamps each entry
 * with the JDBC type of the column named as that table's order column. The constructors run init
 * at once, and clear empties both maps so the next getter sees null and reloads everything. The
 * getters build root, child or flat lists from the cached maps. The two child lookups fall back to
 * MetricLibraryDataManager when the cache has no match, and they write the parent id back into the
 * cache. Loading failures are rethrown as BOFException with the connect error code.
 */
package com.galtanor.managereport.metricreport;

import bof.BOFException;
import bof.managereport.repository.ManageDAOFactory;
import bof.managereport.repository.MetricLibraryInfo;
import bof.util.StringUtil;
import bof.util.ValueType;

import com.galtanor.ManageReportErrorCode;
import com.galtanor.client.datasource.DataSourceService;
import com.galtanor.managereport.metric.Attribute;
import com.galtanor.managereport.metric.Metric;
import com.galtanor.repository.BasicField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;

/**
 * 获取指标库中的所有指标和元数据。
 */
public class MetricLibraryBO {
	private static final Logger log = Logger.getLogger(MetricLibraryBO.class);
	/**
	 * 包含所有的指标，key为指标id。
	 */
	private Map<String,Metric> metricMap = null;
	/**
	 * 包含所有的元数据。
	 */
	private Map<String,Attribute> attributeMap = null;
	
	private MetricLibraryInfo info;
	
	/**
	 * Both order types stay STRING unless dealWith finds the order column and it has a non-null
	 * data type.
	 */
	private ValueType metricOrderType = ValueType.STRING;
	private ValueType attrOrderType = ValueType.STRING;
	
	public MetricLibraryBO(MetricLibraryInfo info){
		this.info = info;
		init();
	}
	
	/**
	 * The library info is loaded through the DAO by id, and a null result is handed to init
	 * unchanged.
	 */
	public MetricLibraryBO(String dsId){
		info = getMetricLibraryInfo(dsId);
		init();
	}

	/**
	 * 初始化
	 */
	private void init(){
		try{
			// Both maps come from the MetricLibraryDataManager singleton. dealWith must run after
			// they are filled because it walks both maps. Any exception, including one from
			// dealWith, becomes a BOFException.
			metricMap = MetricLibraryDataManager.getInstance().searchAllMetrics(info);
			
			attributeMap = MetricLibraryDataManager.getInstance().searchAllAttributes(info);
			
			dealWith();
		}catch(Exception e){
			throw new BOFException(ManageReportErrorCode.METRIC_LIBRARY_CONNECT_ERROR,e);
		}
	}

	private void dealWith(){
		try{
			List<BasicField> fields = DataSourceService.getInstance().getAllJDBCFields(info.getId(),info.getSchema(),info.getAttributeTable());
			// The order column is matched by name ignoring case, and the first match ends the
			// search. That one column decides the type for every attribute.
			for(BasicField field : fields){
				if(!StringUtil.equalsIgnoreCase(field.getName(), info.getAttributeOrder())){
					continue;
				}
				
				if(field.getDataType() != null){
					attrOrderType = field.getDataType();
				}
				
				break;
			}
			fields.clear();
			//处理元数据
			for(Entry<String, Attribute> attrEntry : attributeMap.entrySet()){
				Attribute attr = attrEntry.getValue();
				
				attr.setOrderType(attrOrderType);
			}
			
			fields = DataSourceService.getInstance().getAllJDBCFields(info.getId(),info.getSchema(),info.getMetricTable());
			
			for(BasicField field : fields){
				if(!StringUtil.equalsIgnoreCase(field.getName(), info.getMetricOrder())){
					continue;
				}
				
				if(field.getDataType() != null){
					metricOrderType = field.getDataType();
				}
				
				break;
			}
			
			//处理指标
			for(Entry<String, Metric> metricEntry : metricMap.entrySet()){
				Metric met = metricEntry.getValue();
				met.setOrderType(metricOrderType);
			}
			
			fields.clear();
		}catch(Exception e){
			throw new BOFException(ManageReportErrorCode.METRIC_LIBRARY_CONNECT_ERROR,e);
		}
	}
	
	/**
	 * 根据指标库的id获取指标库。
	 * @param dsId
	 * @return
	 */

	private MetricLibraryInfo getMetricLibraryInfo(String dsId) {
		MetricLibraryInfo mLib = (MetricLibraryInfo) ManageDAOFactory.getMetricLibraryInfoDAO().load(dsId);

		if (mLib == null) {
			return null;
		}

		return mLib;
	}

	/**
	 * 获取所有的指标。以键值对的方式存入map，key为指标id，value为指标。
	 * @return
	 */
	public Map<String,Metric> getAllMetricsMap(){
		// A null map means clear was called, so the whole library is read again here.
		if(metricMap == null){
			init();
		}
		return metricMap;
	}

	/**
	 * 获取所有的元数据。以键值对的方式存入map，value为元数据。
	 * @return
	 */
	public Map<String,Attribute> getAllAttributeMap(){
		if(attributeMap == null){
			init();
		}
		return attributeMap;
	}

	/**
	 * 获取所有的指标。
	 * @return
	 */
	public List<Metric> getAllMetrics(){
		if(metricMap == null){
			init();
		}
		// The list is new, but it holds the same Metric objects as the map, so edits to them show
		// in the cache.
		List<Metric> metricList = new ArrayList<Metric>();
		for(Entry<String, Metric> metricEntry : metricMap.entrySet()){
			Metric metric = metricEntry.getValue();
			metricList.add(metric);
		}
		return metricList;
	}

	/**
	 * 获取所有的元数据。
	 * @return
	 */
	public List<Attribute> getAllAttributes(){
		if(attributeMap == null){
			init();
		}
		List<Attribute> attributeList = new ArrayList<Attribute>();
		for(Entry<String, Attribute> attributeEntry :  attributeMap.entrySet()){
			Attribute attribute = attributeEntry.getValue();
			attributeList.add(attribute);
		}
		return attributeList;
	}

	/**
	 * 获取指标根目录。
	 * @return
	 */
	public List<Metric> getRootMetrics(){
		if(metricMap == null){
			init();
		}
		List<Metric> roots = new ArrayList<Metric>();
		for(Entry<String,Metric> metricEntry : metricMap.entrySet()){
			Metric metric = metricEntry.getValue();
			if(StringUtil.isNullOrEmpty(metric.getParentId())){
				roots.add(metric);
			}
		}
		return roots;
	}

	/**
	 * 获取指标下的子指标
	 * @param parent
	 * @return
	 */
	public List<Metric> getChildrenByMetric(Metric parent){
		if(metricMap == null){
			init();
		}

		List<Metric> child = new ArrayList<Metric>();
		for(Entry<String,Metric> metricEntry : metricMap.entrySet()){
			Metric metric = metricEntry.getValue();
			// Children are first sought in the cache by comparing each metric's parent id with the
			// parent's id.
			if(metric.getParentId() != null && metric.getParentId().equals(parent.getId())){
				child.add(metric);
			}
		}

		// With no cached children, the manager is asked directly and each result gets the parent's
		// id. The cached metric with the same id gets it too, so later scans find the child in the
		// cache.
		if(child.size()==0){
			child = MetricLibraryDataManager.getInstance().selectChildrenByMetric(info,parent);
			for(Metric metric : child){
				metric.setParentId(parent.getId());
				Metric temp = metricMap.get(metric.getId());
				temp.setParentId(parent.getId());
			}
		}

		return child;
	}

	/**
	 * 获取元数据根目录
	 * @return
	 */
	public List<Attribute> getRootAttributes(){
		if(attributeMap == null){
			init();
		}
		List<Attribute> roots = new ArrayList<Attribute>();
		for(Entry<String,Attribute> attributeEntry : attributeMap.entrySet()){
			Attribute attribute = attributeEntry.getValue();
			if(StringUtil.isNullOrEmpty(attribute.getParentId())){
				roots.add(attribute);
			}
		}
		return roots;
	}

	/**
	 * 获取元数据下的子元数据
	 * @param parent
	 * @return
	 */
	public List<Attribute> getChildrenByAttribute(Attribute parent){
		if(metricMap == null){
			init();
		}

		List<Attribute> child = new ArrayList<Attribute>();
		for(Entry<String,Attribute> attributeEntry : attributeMap.entrySet()){
			Attribute attribute = attributeEntry.getValue();
			if(attribute.getParentId() != null && attribute.getParentId().equals(parent.getId())){
				child.add(attribute);
			}
		}

		// As with metrics, an empty cache scan falls back to the manager. The parent id is set
		// before the cache key is built, so the key ends with the parent's id.
		if(child.size()==0){
			child = MetricLibraryDataManager.getInstance().selectChildrenByAttribute(info,parent);
			for(Attribute attribute : child){
				attribute.setParentId(parent.getId());

				// Cached attributes are keyed by id followed by parent id, with an empty parent id
				// adding nothing. A child added to the library after the cache was read has no entry.
				Attribute temp = attributeMap.get(attribute.getId() +
						(StringUtil.isNullOrEmpty(attribute.getParentId()) ? "" : attribute.getParentId()));
				if(temp != null){
					temp.setParentId(parent.getId());
				}
			}
		}

		return child;
	}

	/**
	 * 清空缓存的指标和元数据。
	 */
	public void clear(){
		// The map object itself is emptied before the field is nulled, so a caller still holding
		// the map from getAllMetricsMap sees it empty.
		if(metricMap != null){
			metricMap.clear();
			metricMap = null;
		}

		if(attributeMap != null ){
			attributeMap.clear();
			attributeMap = null;
		}
	}
}
