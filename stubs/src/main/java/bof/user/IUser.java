/* Stand-in for the platform's user contract (bof.user.IUser, not part of this product). */
package bof.user;

/** A platform user. */
public interface IUser {
	String getId();

	String getName();

	String getAlias();
}
