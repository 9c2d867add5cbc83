/* Stand-in for the platform's Parameter (com.galtanor.repository.Parameter, not part of this product). */
package com.galtanor.repository;

import bof.util.ValueType;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Stand-in for the platform's global parameter definition (not part of this product): a Hibernate
 * entity on t_parameter. A parameter has a value type, the data source its values come from, an
 * optional value SQL (columns: value, display[, parent value]) listing its candidate values, a
 * default value (a literal, or a SQL text starting with "select" whose first row gives value and
 * display) and a JSON component definition for the parameter panel (e.g. {"noTitle":true}).
 */
@Entity
@Table(name = "t_parameter")
public class Parameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private ValueType type = ValueType.STRING;
	private DataSource dataSource;
	private String componentDefine;
	private Boolean display;
	private String defaultValue;
	private String valueSql;

	/** A detached copy (same data source reference); callers may change the copy's id freely. */
	public Parameter copy() {
		Parameter p = new Parameter();
		p.id = id;
		p.name = name;
		p.alias = alias;
		p.desc = desc;
		p.type = type;
		p.dataSource = dataSource;
		p.componentDefine = componentDefine;
		p.display = display;
		p.defaultValue = defaultValue;
		p.valueSql = valueSql;
		return p;
	}

	@Id
	@Column(name = "c_paramid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_alias")
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name = "c_desc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Enumerated(EnumType.STRING)
	@Column(name = "c_type")
	public ValueType getType() {
		return type;
	}

	public void setType(ValueType type) {
		this.type = type;
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "c_datasrcid")
	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Column(name = "c_componentdefine")
	public String getComponentDefine() {
		return componentDefine;
	}

	public void setComponentDefine(String componentDefine) {
		this.componentDefine = componentDefine;
	}

	/** Whether the parameter is shown on the panel; true when nothing is stored. */
	@Transient
	public boolean isDisplay() {
		return display == null || display.booleanValue();
	}

	public void setDisplay(boolean display) {
		this.display = Boolean.valueOf(display);
	}

	/** The stored display flag (c_display, may be null). */
	@Column(name = "c_display")
	protected Boolean getDisplayValue() {
		return display;
	}

	protected void setDisplayValue(Boolean display) {
		this.display = display;
	}

	@Column(name = "c_defaultvalue")
	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Column(name = "c_valuesql")
	public String getValueSql() {
		return valueSql;
	}

	public void setValueSql(String valueSql) {
		this.valueSql = valueSql;
	}
}
