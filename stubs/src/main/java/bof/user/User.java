/* Stand-in for the platform's user implementation (not part of this product). */
package bof.user;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/** A user read from the user settings: id, name, alias, department code and catalog purviews. */
public class User implements IUser, Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String name;
	private final String alias;
	private final String departmentCode;
	private final Set<String> purviews;

	public User(String id, String name, String alias, String departmentCode, Set<String> purviews) {
		this.id = id;
		this.name = name;
		this.alias = alias;
		this.departmentCode = departmentCode;
		this.purviews = purviews == null ? Collections.<String>emptySet() : purviews;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	/** Code of the user's department, may be null. */
	public String getDepartmentCode() {
		return departmentCode;
	}

	/** Whether the user holds the catalog purview (READ, WRITE, REF, ... ; "ALL" grants every one). */
	public boolean hasPurview(String purview) {
		return purviews.contains("ALL") || (purview != null && purviews.contains(purview.toUpperCase()));
	}

	public String toString() {
		return name;
	}
}
