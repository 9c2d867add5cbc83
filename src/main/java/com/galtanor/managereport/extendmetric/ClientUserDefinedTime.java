package com.galtanor.managereport.extendmetric;

import com.galtanor.managereport.metric.ICellObject;

import java.io.Serializable;

/**
 * User-defined period header cell (FreeReportUserDefinedTime): placed in the grid as a header; id identifies the user-defined time.
 */
public class ClientUserDefinedTime implements ICellObject, Serializable {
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
