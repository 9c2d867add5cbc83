/* Stand-in for the platform's department contract (bof.user.IDepartment, not part of this product). */
package bof.user;

/** A department (organization) of the platform's department tree. */
public interface IDepartment {
	String getId();

	String getName();

	String getAlias();

	String getDepartmentCode();
}
