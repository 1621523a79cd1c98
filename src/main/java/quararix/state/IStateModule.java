package quararix.state;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import quararix.user.IUser;

/**
 * The state of the call in progress: its request, its session and the session's current user.
 */
public interface IStateModule {
	HttpServletRequest getRequest();

	HttpSession getSession();

	/**
	 * The client address of the call's request.
	 */
	String getRemoteAddr();

	/**
	 * Session attributes last across the calls of a session; request attributes end with the call.
	 */
	Object getSessionAttribute(String name);

	void setSessionAttribute(String name, Object value);

	void removeSessionAttribute(String name);

	Object getRequestAttribute(String name);

	void setRequestAttribute(String name, Object value);

	IUser getCurrentUser();

	void setCurrentUser(IUser user);
}
