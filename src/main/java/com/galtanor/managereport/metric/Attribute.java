/*
 * Attribute of the metric library. It implements IAttribute and ICellObject, so the same object
 * can sit in a template grid. Identity rests on id alone: equals and hashCode ignore name, alias,
 * type and every other field, so two attributes with the same id collapse into one entry of a set
 * or map key. toString picks the caption shown for the cell.
 */
package com.galtanor.managereport.metric;

import bof.sdk.managereport.IAttribute;
import bof.util.JSONFields;
import bof.util.ValueType;

import java.io.Serializable;

/**
 * An attribute of the metric library (a value column of the fact table), or a header cell of a
 * template bound to one. type is the ValueType name of the column. Two attributes are equal when
 * their ids are equal.
 */
@JSONFields(fields = {"id", "name", "alias", "parentId", "type", "extendAttribute"})
public class Attribute implements ICellObject, IAttribute, Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String alias;
	private String parentId;
	private String datasourceId;
	private String order;
	private ValueType orderType;
	private String type;
	private boolean extendAttribute;

	public Attribute() {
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isExtendAttribute() {
		return extendAttribute;
	}

	public void setExtendAttribute(boolean extendAttribute) {
		this.extendAttribute = extendAttribute;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Using instanceof rather than a class check lets a subclass such as
		// AttributeWithFieldName equal a plain Attribute with the same id.
		if (!(obj instanceof Attribute))
			return false;
		Attribute other = (Attribute) obj;
		// A null id equals only another null id, so all attributes without an id count as equal to
		// each other.
		return id == null ? other.id == null : id.equals(other.id);
	}

	public int hashCode() {
		// Kept in step with equals: a null id hashes to 0, otherwise the id's own hash.
		return id == null ? 0 : id.hashCode();
	}

	public String toString() {
		// Caption order is a non-empty alias, else name, else the id as text ("null" when id is
		// null too). An empty alias is skipped, but an empty name is still returned.
		return alias != null && alias.length() > 0 ? alias : (name != null ? name : String.valueOf(id));
	}
}
