/*
 * Metric of the metric library, usable as a grid cell through ICellObject and as IMetric, carrying
 * reportid and an extendMetric flag besides its name fields. Equality and hashing depend on id
 * alone, so name, alias and the other fields never affect set or map membership. toString chooses
 * the caption shown for the cell.
 */
package com.galtanor.managereport.metric;

import bof.sdk.managereport.IMetric;
import bof.util.JSONFields;
import bof.util.ValueType;

import java.io.Serializable;

/**
 * A metric of the metric library (a row dimension of the fact table), or a header cell of a
 * template bound to one. Metrics form a tree through parentId. Two metrics are equal when their
 * ids are equal.
 */
@JSONFields(fields = {"id", "name", "alias", "parentId", "reportid", "extendMetric"})
public class Metric implements ICellObject, IMetric, Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String alias;
	private String parentId;
	private String datasourceId;
	private String order;
	private ValueType orderType;
	private String reportid;
	private boolean extendMetric;

	public Metric() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setDatasourceId(String datasourceId) {
		this.datasourceId = datasourceId;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public void setOrderType(ValueType orderType) {
		this.orderType = orderType;
	}

	public String getReportid() {
		return reportid;
	}

	public void setReportid(String reportid) {
		this.reportid = reportid;
	}

	public boolean isExtendMetric() {
		return extendMetric;
	}

	public void setExtendMetric(boolean extendMetric) {
		this.extendMetric = extendMetric;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// instanceof lets a subclass compare equal to a plain Metric with the same id.
		if (!(obj instanceof Metric))
			return false;
		Metric other = (Metric) obj;
		// Two null ids count as equal, so all metrics without an id match each other.
		return id == null ? other.id == null : id.equals(other.id);
	}

	public int hashCode() {
		// Consistent with equals: 0 for a null id, otherwise the id's hash.
		return id == null ? 0 : id.hashCode();
	}

	public String toString() {
		// Caption order is a non-empty alias, else name, else the id as text. Alias "" with name
		// "Revenue" gives "Revenue"; with name null and id "M1" it gives "M1".
		return alias != null && alias.length() > 0 ? alias : (name != null ? name : String.valueOf(id));
	}
}
