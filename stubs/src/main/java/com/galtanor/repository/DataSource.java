/* Stand-in for the platform's DataSource (com.galtanor.repository.DataSource, not part of this product). */
package com.galtanor.repository;

import bof.repository.IResource;
import bof.util.DBType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Stand-in for the platform's JDBC data source definition (not part of this product): a Hibernate
 * entity on the platform table t_datasource (see {@link PlatformSchema}). The id is the data source id
 * that ConnectionPool.getConnection(String) and SQLExecutor take; a metric library shares its id. It is a
 * catalog resource (type METRICDATASOURCE).
 */
@Entity
@Table(name = "t_datasource")
public class DataSource implements IResource {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String driver;
	private String url;
	private String user;
	private String password;
	private DBType driverType;
	private String dbCharset;
	private String validationQuery;
	private Integer maxConnection;

	@Id
	@Column(name = "c_datasrcid")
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

	@Column(name = "c_driver")
	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	@Column(name = "c_url")
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Column(name = "c_user")
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	@Column(name = "c_password")
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** The database kind, stored as the DBType name in c_drivertype. */
	@Enumerated(EnumType.STRING)
	@Column(name = "c_drivertype")
	public DBType getDriverType() {
		return driverType;
	}

	public void setDriverType(DBType driverType) {
		this.driverType = driverType;
	}

	@Column(name = "c_dbcharset")
	public String getDbCharset() {
		return dbCharset;
	}

	public void setDbCharset(String dbCharset) {
		this.dbCharset = dbCharset;
	}

	@Column(name = "c_validationquery")
	public String getValidationQuery() {
		return validationQuery;
	}

	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}

	/** The pool size; 10 when none is stored. */
	@Transient
	public int getMaxConnection() {
		return maxConnection == null ? 10 : maxConnection.intValue();
	}

	public void setMaxConnection(int maxConnection) {
		this.maxConnection = Integer.valueOf(maxConnection);
	}

	/** The stored pool size (c_maxconnection, may be null). */
	@Column(name = "c_maxconnection")
	protected Integer getMaxConnectionValue() {
		return maxConnection;
	}

	protected void setMaxConnectionValue(Integer maxConnection) {
		this.maxConnection = maxConnection;
	}
}
