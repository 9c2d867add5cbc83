package bof.managereport;

import java.io.Serializable;

/**
 * A tab item of an opened free report as shown to the client: its key, display alias and (when
 * known) its value.
 */
public class TabItemBean implements ITabItem, Serializable {
	private static final long serialVersionUID = 1L;

	private String key;
	private String alias;
	/**
	 * May stay null when the value is not known. Readers must allow for that.
	 */
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
