/*
 * Keeps the state of each call per thread: bind() puts the request in a thread-local, and every
 * getter reaches the session and attributes through it, returning null or doing nothing when no
 * request is bound. The current user lives in a session attribute when there is a session, else in
 * a second thread-local, and unbind() clears both so a reused thread carries nothing into its next
 * call.
 */
package quararix.state;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import quararix.user.IUser;

/**
 * The state module: the servlets bind the request of each call to the thread that serves it.
 * Without a bound request there is no session; the current user is then kept for the thread.
 */
public class StateModule implements IStateModule {

	private static final String CURRENT_USER = "quararix.CurrentUser";

	private static final StateModule instance = new StateModule();

	private final ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();

	private final ThreadLocal<IUser> threadUser = new ThreadLocal<IUser>();

	public static StateModule getInstance() {
		return instance;
	}

	public void bind(HttpServletRequest req) {
		request.set(req);
	}

	public void unbind() {
		request.remove();
		threadUser.remove();
	}

	public HttpServletRequest getRequest() {
		return request.get();
	}

	public HttpSession getSession() {
		HttpServletRequest req = request.get();
		// HttpServletRequest.getSession() creates a session when the request has none, so with a
		// bound request this never returns null and the current user always goes to the session.
		return req == null ? null : req.getSession();
	}

	public String getRemoteAddr() {
		HttpServletRequest req = request.get();
		return req == null ? null : req.getRemoteAddr();
	}

	public Object getSessionAttribute(String name) {
		HttpSession session = getSession();
		return session == null ? null : session.getAttribute(name);
	}

	public void setSessionAttribute(String name, Object value) {
		HttpSession session = getSession();
		if (session != null)
			session.setAttribute(name, value);
	}

	public void removeSessionAttribute(String name) {
		HttpSession session = getSession();
		if (session != null && name != null)
			session.removeAttribute(name);
	}

	public Object getRequestAttribute(String name) {
		HttpServletRequest req = request.get();
		return req == null ? null : req.getAttribute(name);
	}

	public void setRequestAttribute(String name, Object value) {
		HttpServletRequest req = request.get();
		if (req != null)
			req.setAttribute(name, value);
	}

	public IUser getCurrentUser() {
		HttpSession session = getSession();
		// A user set while no request was bound stays in threadUser and is not seen here once a
		// request is bound, because the session branch then wins.
		return session == null ? threadUser.get() : (IUser) session.getAttribute(CURRENT_USER);
	}

	public void setCurrentUser(IUser user) {
		HttpSession session = getSession();
		if (session == null)
			threadUser.set(user);
		else
			session.setAttribute(CURRENT_USER, user);
	}
}
