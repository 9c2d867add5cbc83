/* Stand-in for the platform's state module implementation (not part of this product). */
package bof.state;

import bof.user.IDepartment;
import bof.user.IUser;
import bof.user.User;
import bof.usermanager.UserManagerModule;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * IStateModule with the request and session bound to the current thread. Session attributes live
 * on the HttpSession (a shared map stands in when the thread has no session), request attributes on
 * the request (a per-thread map without one). Sign-in stand-in: the current user is the one named
 * by the session attribute "platform.user", else the system property platform.user, else the
 * currentUser of the user settings (see UserManagerModule).
 */
public class StateModule implements IStateModule {

	/** Session attribute naming the signed-in user (id or name). */
	public static final String USER_ATTRIBUTE = "platform.user";

	private static final StateModule INSTANCE = new StateModule();

	private final ThreadLocal<HttpSession> session = new ThreadLocal<HttpSession>();
	private final ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();
	private final ThreadLocal<Map<String, Object>> requestMap = new ThreadLocal<Map<String, Object>>();
	private final Map<String, Object> sessionMap = Collections.synchronizedMap(new HashMap<String, Object>());

	public static StateModule getInstance() {
		return INSTANCE;
	}

	protected StateModule() {
	}

	public Object getSessionAttribute(String key) {
		if (key == null) {
			return null;
		}
		HttpSession s = session.get();
		if (s != null) {
			try {
				return s.getAttribute(key);
			} catch (IllegalStateException e) {
				return null; // invalidated session
			}
		}
		return sessionMap.get(key);
	}

	public void setSessionAttribute(String key, Object value) {
		if (key == null) {
			return;
		}
		if (value == null) {
			removeSessionAttribute(key);
			return;
		}
		HttpSession s = session.get();
		if (s != null) {
			s.setAttribute(key, value);
		} else {
			sessionMap.put(key, value);
		}
	}

	public void removeSessionAttribute(String key) {
		if (key == null) {
			return;
		}
		HttpSession s = session.get();
		if (s != null) {
			try {
				s.removeAttribute(key);
			} catch (IllegalStateException e) {
				// invalidated session
			}
		} else {
			sessionMap.remove(key);
		}
	}

	public Object getRequestAttribute(String key) {
		if (key == null) {
			return null;
		}
		HttpServletRequest r = request.get();
		if (r != null) {
			return r.getAttribute(key);
		}
		Map<String, Object> m = requestMap.get();
		return m == null ? null : m.get(key);
	}

	public void setRequestAttribute(String key, Object value) {
		if (key == null) {
			return;
		}
		HttpServletRequest r = request.get();
		if (r != null) {
			if (value == null) {
				r.removeAttribute(key);
			} else {
				r.setAttribute(key, value);
			}
			return;
		}
		Map<String, Object> m = requestMap.get();
		if (m == null) {
			m = new HashMap<String, Object>();
			requestMap.set(m);
		}
		m.put(key, value);
	}

	public IUser getCurrentUser() {
		String id = null;
		Object attr = getSessionAttribute(USER_ATTRIBUTE);
		if (attr instanceof String) {
			id = (String) attr;
		}
		if (id == null) {
			id = System.getProperty(USER_ATTRIBUTE);
		}
		if (id == null) {
			id = UserManagerModule.getInstance().getDefaultUserId();
		}
		return UserManagerModule.getInstance().getUser(id);
	}

	public IDepartment getCurrentDepartment() {
		IUser u = getCurrentUser();
		return u instanceof User ? UserManagerModule.getInstance().getDepartmentOfUser((User) u) : null;
	}

	public HttpSession getSession() {
		return session.get();
	}

	public HttpServletRequest getRequest() {
		return request.get();
	}

	public void setSession(HttpSession s) {
		if (s == null) {
			session.remove();
		} else {
			session.set(s);
		}
	}

	/** Binds the request to the thread; the thread's own request attributes are dropped. */
	public void setRequest(HttpServletRequest r) {
		requestMap.remove();
		if (r == null) {
			request.remove();
		} else {
			request.set(r);
		}
	}
}
