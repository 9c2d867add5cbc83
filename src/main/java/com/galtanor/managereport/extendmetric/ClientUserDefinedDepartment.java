package com.galtanor.managereport.extendmetric;

import com.galtanor.managereport.metric.ICellObject;

import java.io.Serializable;

/**
 * User-defined department header cell (FreeReportUserDefinedDepartment): id is the department code the governed data cells are bound to.
 */
public class ClientUserDefinedDepartment implements ICellObject, Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String alias;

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

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String toString() {
		// The caption is a non-empty alias, else the name, which may itself be null; the id is
		// never shown.
		return alias != null && alias.length() > 0 ? alias : name;
	}
}
