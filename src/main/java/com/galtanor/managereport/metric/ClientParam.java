package com.galtanor.managereport.metric;

import java.io.Serializable;

/**
 * Reference to a report parameter inside a composite header cell (FreeReportCompo): id is the
 * parameter name, name the text shown.
 */
public class ClientParam implements ICellObject, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * This holds the parameter name, not the id of a global definition.
	 */
	private String id;
	private String name;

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
}
