/* Stand-in for the platform's group expression contract (bof.user.IGroupExp, not part of this product). */
package bof.user;

/** A user's data-access grant on a group (department); opaque to the module. */
public interface IGroupExp {
}
