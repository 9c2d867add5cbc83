/* Stand-in for the platform's department implementation (not part of this product). */
package bof.user;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A node of the department tree read from the user settings. */
public class Department implements IDepartment, Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String code;
	private final String name;
	private final String alias;
	private final String desc;
	private Department parent;
	private final List<Department> children = new ArrayList<Department>();

	public Department(String id, String code, String name, String alias, String desc) {
		this.id = id;
		this.code = code;
		this.name = name;
		this.alias = alias;
		this.desc = desc;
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

	public String getDepartmentCode() {
		return code;
	}

	public String getDesc() {
		return desc;
	}

	public Department getParent() {
		return parent;
	}

	/** The direct sub-departments. */
	public List<Department> getChildren() {
		return children;
	}

	public void addChild(Department child) {
		child.parent = this;
		children.add(child);
	}

	public String toString() {
		return alias == null ? name : alias;
	}
}
