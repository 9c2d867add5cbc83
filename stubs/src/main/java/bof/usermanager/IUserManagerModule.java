/* Stand-in for the platform's user manager (bof.usermanager.IUserManagerModule, not part of this product). */
package bof.usermanager;

import bof.user.IDepartment;
import bof.user.IGroupExp;

import java.util.List;

/** Users, the department tree and data-access grants. */
public interface IUserManagerModule {

	/** The department with that code, or null. */
	IDepartment getDepartmentByCode(String code);

	/** The direct sub-departments of the department with that id (empty when none or unknown). */
	List<? extends IDepartment> getSubDepartments(String deptId);

	/** The user's data-limit grant on the department, or null when the user has none. */
	IGroupExp getDataLimitGroupExp(String userId, String deptId);
}
