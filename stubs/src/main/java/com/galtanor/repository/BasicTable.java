/* Stand-in for the platform's BasicTable (com.galtanor.repository.BasicTable, not part of this product). */
package com.galtanor.repository;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Stand-in for the platform's table metadata (not part of this product): a Hibernate entity on
 * t_basictable. The id is the platform's table resource id, "TAB.&lt;dsId&gt;.&lt;schema|null&gt;.&lt;table&gt;"
 * (the form the write attributes carry); name is the bare table name, schema may be null. When no row
 * is registered the DAO derives the table from such an id ({@link #fromId(String)}).
 */
@Entity
@Table(name = "t_basictable")
public class BasicTable implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String schema;

	public BasicTable() {
	}

	/**
	 * Builds the table from an id "TAB.ds.schema.table" ("null" schema = none), "schema.table" or a
	 * bare table name; null for an empty id.
	 */
	public static BasicTable fromId(String id) {
		if (id == null || id.trim().length() == 0) {
			return null;
		}
		String rest = id.trim();
		if (rest.startsWith("TAB.")) {
			rest = rest.substring(4);
			int dot = rest.indexOf('.');
			if (dot >= 0) {
				rest = rest.substring(dot + 1);
			}
		}
		BasicTable t = new BasicTable();
		t.id = id;
		int dot = rest.indexOf('.');
		if (dot >= 0) {
			String schema = rest.substring(0, dot);
			t.schema = "null".equals(schema) || schema.length() == 0 ? null : schema;
			t.name = rest.substring(dot + 1);
		} else {
			t.name = rest;
		}
		return t;
	}

	@Id
	@Column(name = "c_tableid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_tablename")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The schema, or null for the connection's default schema. */
	@Column(name = "c_schema")
	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}
}
