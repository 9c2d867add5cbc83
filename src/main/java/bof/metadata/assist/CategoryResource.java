package bof.metadata.assist;

import java.io.Serializable;

/**
 * A referenced resource that is not a catalog element (e.g. a METRIC or ATTRIBUTE of a metric
 * library): id, name, alias and type. Two resources are equal when id and type are equal.
 */
public class CategoryResource implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String alias;
	private String type;

	public CategoryResource() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CategoryResource)) {
			return false;
		}
		CategoryResource other = (CategoryResource) o;
		// Name and alias take no part in equality, so resources with the same id and type collapse
		// into one in a set.
		return (id == null ? other.id == null : id.equals(other.id))
			&& (type == null ? other.type == null : type.equals(other.type));
	}

	@Override
	public int hashCode() {
		// Uses only id and type, to stay consistent with equals.
		return 31 * (id == null ? 0 : id.hashCode()) + (type == null ? 0 : type.hashCode());
	}

	@Override
	public String toString() {
		// For example "METRIC:m1". A null part prints as "null".
		return type + ":" + id;
	}
}
