package quararix.freequery.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;

public class GZIPFilterTest {

	public static class TextServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.setContentType("text/plain;charset=UTF-8");
			if (req.getRequestURI().contains("missing"))
				resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			resp.getWriter().write("hello " + req.getRequestURI());
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start().addServlet(TextServlet.class, "/text/*");
	}

	private HttpURLConnection get(String path, String acceptEncoding) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(TestServer.url(path)).openConnection();
		if (acceptEncoding != null)
			conn.setRequestProperty("Accept-Encoding", acceptEncoding);
		return conn;
	}

	@Test
	public void gzipsForAClientThatAcceptsIt() throws Exception {
		HttpURLConnection conn = get("/text/a.html", "gzip, deflate");
		assertEquals("gzip", conn.getHeaderField("Content-Encoding"));
		assertEquals("hello /text/a.html", new String(TestServer.read(new GZIPInputStream(conn.getInputStream())), "UTF-8"));

		conn = get("/index.html", "gzip");
		assertEquals("gzip", conn.getHeaderField("Content-Encoding"));
		String page = new String(TestServer.read(new GZIPInputStream(conn.getInputStream())), "UTF-8");
		assertEquals(true, page.contains("/RMIServlet"));
	}

	@Test
	public void aNotFoundPageWrittenByTheServletIsSentGzipped() throws Exception {
		HttpURLConnection conn = get("/text/missing.html", "gzip");
		conn.setReadTimeout(5000);
		assertEquals(404, conn.getResponseCode());
		assertEquals("gzip", conn.getHeaderField("Content-Encoding"));
		assertEquals("hello /text/missing.html", new String(TestServer.read(new GZIPInputStream(conn.getErrorStream())), "UTF-8"));
	}

	@Test
	public void plainForAnIgnoredSuffixOrAClientWithoutGzip() throws Exception {
		HttpURLConnection conn = get("/text/logo.png", "gzip");
		assertNull(conn.getHeaderField("Content-Encoding"));
		assertEquals("hello /text/logo.png", new String(TestServer.read(conn.getInputStream()), "UTF-8"));

		conn = get("/text/a.html", null);
		assertNull(conn.getHeaderField("Content-Encoding"));
		assertEquals("hello /text/a.html", new String(TestServer.read(conn.getInputStream()), "UTF-8"));
	}
}
