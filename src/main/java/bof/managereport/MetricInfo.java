package bof.managereport;

import java.io.Serializable;

/**
 * Id, name and alias of a metric available in an opened metric report, as returned to the client.
 */
public class MetricInfo implements Serializable {
	/**
	 * Kept fixed so serialized instances stay readable after compatible changes; change it only on
	 * an incompatible one.
	 */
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

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
