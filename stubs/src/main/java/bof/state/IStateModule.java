/* Stand-in for the platform's state module (bof.state.IStateModule, not part of this product). */
package bof.state;

import bof.user.IDepartment;
import bof.user.IUser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Request/session state of the current thread: the web entry points bind the request and session,
 * the module keeps its open reports as session attributes, and asks for the signed-in user.
 */
public interface IStateModule {

	Object getSessionAttribute(String key);

	void setSessionAttribute(String key, Object value);

	void removeSessionAttribute(String key);

	Object getRequestAttribute(String key);

	void setRequestAttribute(String key, Object value);

	/** The signed-in user, or null. */
	IUser getCurrentUser();

	/** The signed-in user's department, or null. */
	IDepartment getCurrentDepartment();

	HttpSession getSession();

	HttpServletRequest getRequest();

	void setSession(HttpSession session);

	void setRequest(HttpServletRequest request);
}
