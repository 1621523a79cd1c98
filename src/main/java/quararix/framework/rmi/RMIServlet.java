/*
 * Handles each HTTP call of the web client. It binds the request to StateModule, parses params,
 * looks the service up by className in RMIModule, runs execute and writes the result through
 * RMIService.toJSON. Any Throwable rolls back the repository session and becomes an errorAnswer.
 * destroy stops the framework that init started.
 */
package quararix.framework.rmi;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.util.JSONUtils;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.framework.Framework;
import quararix.repository.HibernateUtil;
import quararix.state.StateModule;
import quararix.util.CommonErrorCode;

/**
 * The web client's way in: form fields className, methodName and params (a JSON array). Answers
 * {"retCode":0,"result":...}, or {"retCode":1,"errorCode":..,"message":..,"detail":..} when the
 * call fails. Its init() starts the framework.
 */
public class RMIServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(RMIServlet.class);

	public void init() throws ServletException {
		InputStream in = getServletContext().getResourceAsStream("/WEB-INF/framework.xml");
		try {
			Framework.getInstance().start(in);
		} catch (Exception e) {
			throw new ServletException("Server start failed", e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public void destroy() {
		Framework.getInstance().stop();
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Must precede getParameter, or the form fields would already be decoded with another
		// encoding.
		request.setCharacterEncoding("UTF-8");
		String answer;
		// Bound before the call and unbound in finally, so the request's state never outlives it,
		// even when the call fails.
		StateModule.getInstance().bind(request);
		try {
			String params = request.getParameter("params");
			// A missing or blank params field means a call with no arguments.
			JSONArray args = params == null || params.trim().length() == 0 ? new JSONArray() : JSONArray
					.fromString(params);
			Object result = RMIModule.getInstance().getService(request.getParameter("className"))
					.execute(request.getParameter("methodName"), args);
			answer = "{\"retCode\":0,\"result\":" + RMIService.toJSON(result) + "}";
		} catch (Throwable t) {
			HibernateUtil.rollbackSession();
			answer = errorAnswer(t);
		} finally {
			StateModule.getInstance().unbind();
		}
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(answer);
	}

	/**
	 * The answer to a call that failed: {"retCode":1,"errorCode":..,"message":..,"detail":..} of the
	 * QuararixException, or of an INVOKE_ERROR for any other error (which is logged).
	 */
	public static String errorAnswer(Throwable t) {
		QuararixException e = t instanceof QuararixException ? (QuararixException) t : new QuararixException(
				CommonErrorCode.INVOKE_ERROR, t).setDetail(t.toString());
		// Only failures other than QuararixException are logged, with their stack trace.
		if (!(t instanceof QuararixException))
			log.error("Remote call failed", t);
		// errorCode is the code's constant name and message its toString; a null detail is sent as
		// an empty string.
		return "{\"retCode\":1,\"errorCode\":" + JSONUtils.quote(e.getErrorCode().name()) + ",\"message\":"
				+ JSONUtils.quote(e.getErrorCode().toString()) + ",\"detail\":"
				+ JSONUtils.quote(e.getDetail() == null ? "" : e.getDetail()) + "}";
	}
}
