package quararix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application of src/main/webapp in an embedded Jetty, on a data folder of the test's own,
 * and a client that calls its services through /RMIServlet in one session.
 */
public class TestServer {

	private static Server server;

	private static WebAppContext context;

	public static synchronized WebAppContext start() throws Exception {
		// Each call makes a new temporary folder, but only the first call's folder is used,
		// because the server starts only once.
		return start(Files.createTempDirectory("quararix-test").toFile());
	}

	public static synchronized WebAppContext start(File home) throws Exception {
		if (server == null) {
			// Set before the start so the web application finds its data folder. Once the server
			// runs, a later home is ignored.
			System.setProperty("quararix.home", home.getAbsolutePath());
			// Port 0 lets the system choose a free port; url() reads the port actually bound.
			server = new Server(0);
			context = new WebAppContext("src/main/webapp", "/");
			// Parent-first class loading lets the tests and the web application share one copy of
			// each class, so the tests see the same module singletons as the server.
			context.setParentLoaderPriority(true);
			server.setHandler(context);
			server.start();
			// A failed deployment does not make start() throw; the failure is only recorded here.
			if (context.getUnavailableException() != null)
				throw new IllegalStateException(context.getUnavailableException());
		}
		return context;
	}

	public static String url(String path) {
		// Only valid after start(). It uses the first connector's bound port.
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
	}

	public static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// The loop ends at end of stream (-1). A read into a non-empty buffer never returns 0.
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	/**
	 * One session of the web client.
	 */
	public static class Client {
		/**
		 * The "name=value" part of the last Set-Cookie received. It is sent on every later
		 * request, so all calls of a client share one server session.
		 */
		private String cookie;

		/**
		 * The whole answer of the call.
		 */
		public JSONObject answer(String className, String methodName, Object... params) throws Exception {
			HttpURLConnection conn = (HttpURLConnection) new URL(url("/RMIServlet")).openConnection();
			conn.setDoOutput(true);
			if (cookie != null)
				conn.setRequestProperty("Cookie", cookie);
			// The body is form-encoded. params is the JSON array of the arguments in order, and
			// their count takes part in finding the method (see METHOD_NOT_FOUND in
			// RMIServletTest).
			String body = "className=" + URLEncoder.encode(className, "UTF-8") + "&methodName="
					+ URLEncoder.encode(methodName, "UTF-8") + "&params="
					+ URLEncoder.encode(JSONArray.fromObject(params).toString(), "UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			String setCookie = conn.getHeaderField("Set-Cookie");
			if (setCookie != null)
				cookie = setCookie.split(";")[0];
			// Service errors also come back as a JSON answer with retCode 1, so answer() returns
			// them instead of throwing.
			return JSONObject.fromString(new String(read(conn.getInputStream()), "UTF-8"));
		}

		/**
		 * The body of a GET of the path (with its query) in the session.
		 */
		public byte[] get(String path) throws Exception {
			return read(open(path).getInputStream());
		}

		/**
		 * A GET of the path in the session, to read as it comes.
		 */
		public HttpURLConnection open(String path) throws Exception {
			HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
			if (cookie != null)
				conn.setRequestProperty("Cookie", cookie);
			return conn;
		}

		/**
		 * The result of a call that must succeed.
		 */
		public Object call(String className, String methodName, Object... params) throws Exception {
			JSONObject answer = answer(className, methodName, params);
			// Any retCode other than 0 fails the test, with the whole answer in the message.
			if (answer.getInt("retCode") != 0)
				throw new AssertionError(className + "." + methodName + ": " + answer);
			return answer.get("result");
		}
	}
}
