package bof.managereport;

import java.io.Serializable;

/**
 * Client-side view of an opened report (metric or free report): the session client id plus the
 * report's id, name, alias, description and, for metric reports, its map table. Kept as a session
 * attribute under the client id.
 */
public class ManageReportBean implements Serializable {
	/**
	 * Fixed because the bean can be serialized with the session it is stored in.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * This is the session attribute key for the bean. It differs from id, which is the report's
	 * own id.
	 */
	private String clientId;
	private String id;
	private String name;
	private String alias;
	private String desc;
	private String mapTable;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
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

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getMapTable() {
		return mapTable;
	}

	public void setMapTable(String mapTable) {
		this.mapTable = mapTable;
	}
}
