/*
 * Checks CommonService over the test server with an admin client. It covers repository lookups of
 * tables and catalog references, detect settings that block queries per data source, and file,
 * session, configuration, remote-text, licence and system calls. The class setup writes data
 * source DS1, table T1 and two fields directly through the DAOs and the catalog tree as the admin
 * user, then commits once. serverFilesSessionAndInformation edits the live framework configuration
 * and runs a local HTTP server, undoing both in finally blocks.
 */
package quararix.freequery.client.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Node;

import quararix.TestServer;
import quararix.catalogtree.CatalogTreeModule;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.oltp.FreeQueryModule;
import quararix.repository.HibernateUtil;
import quararix.state.StateModule;
import quararix.usermanager.UserManagerModule;

public class CommonServiceTest {

	/**
	 * Logged in as admin in start and shared by every test.
	 */
	private static TestServer.Client admin = new TestServer.Client();

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		admin.call("UserManagerModule", "login", "admin", "admin");
		// a data source with a table of two fields, the higher order listed first
		StateModule.getInstance().setCurrentUser(UserManagerModule.getInstance().getUserById("ADMIN"));
		DataSource ds = new DataSource();
		ds.setId("DS1");
		ds.setName("ds1");
		FreeQueryDAOFactory.getDataSourceDAO().save(ds);
		BasicTable table = new BasicTable();
		table.setId("T1");
		table.setName("orders");
		table.setDataSource(ds);
		table.setFields(new ArrayList<BasicField>());
		FreeQueryDAOFactory.getBasicTableDAO().save(table);
		CatalogTreeModule tree = CatalogTreeModule.getInstance();
		// Nodes chain DATASOURCES, DS1, T1 and then the fields, the parent links that
		// getReferencedResources follows.
		tree.createResourceNode("DATASOURCES", ds, "DATASOURCE");
		tree.createResourceNode("DS1", table, "BASETABLE");
		for (String name : new String[] { "id", "amount" }) {
			BasicField field = new BasicField();
			field.setId("T1." + name);
			field.setName(name);
			field.setTable(table);
			table.getFields().add(field);
			FreeQueryDAOFactory.getBasicFieldDAO().save(field);
			// Order is 10 minus the name length: id gets 8 and amount gets 4, which is why
			// getTableInfo lists T1.id before T1.amount.
			tree.createResourceNode("T1", field, "FIELD", 10 - name.length());
		}
		HibernateUtil.commitSession();
	}

	@Test
	public void tablesAndReferencesComeFromTheRepository() throws Exception {
		JSONObject info = (JSONObject) admin.call("CommonService", "getTableInfo", "T1", "BASIC_TABLE");
		assertEquals("orders", info.getString("name"));
		assertEquals("T1.id", info.getJSONArray("fields").getJSONObject(0).getString("id"));
		assertEquals("T1.amount", info.getJSONArray("fields").getJSONObject(1).getString("id"));
		// An unknown id and type give a placeholder named deleted instead of an error.
		info = (JSONObject) admin.call("CommonService", "getTableInfo", "GONE", "UNKNOWN");
		assertEquals("deleted", info.getString("name"));

		// The references of DS1 are its child T1 alone; those of T1 are its two fields.
		JSONArray refs = (JSONArray) admin.call("CommonService", "getReferencedResources", JSONArray.fromString("['DS1']"));
		assertEquals(1, refs.length());
		assertEquals("T1", refs.getJSONObject(0).getJSONObject("catalogElement").getString("id"));
		refs = (JSONArray) admin.call("CommonService", "getReferencedResources", JSONArray.fromString("['T1']"));
		assertEquals(2, refs.length());
	}

	@Test
	public void detectSettingsStopTheQueriesOfTheirDataSources() throws Exception {
		// With no settings saved, queries on ds1 may run.
		assertEquals(true, admin.call("CommonService", "beforeExecute", "ds1"));
		admin.call("CommonService", "saveDetectSettings", JSONArray.fromString("[{\"dsName\":\"ds1\",\"enabled\":true}]"));
		assertEquals(1, ((JSONArray) admin.call("CommonService", "loadDetectSettings")).length());
		// The enabled setting makes beforeExecute false for ds1, while ds2, which has no setting,
		// stays allowed.
		assertEquals(false, admin.call("CommonService", "beforeExecute", "ds1"));
		assertEquals(true, admin.call("CommonService", "beforeExecute", "ds2"));
	}

	/**
	 * Posts the RMIServlet form fields by hand, with params as an URL-encoded empty array, to a
	 * URL whose localhost is replaced by host, and returns the result field of the JSON reply.
	 */
	private static String bi3ServerAddressAt(String host) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(TestServer.url("/RMIServlet").replace("localhost", host))
				.openConnection();
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write("className=CommonService&methodName=getBI3ServerAddress&params=%5B%5D".getBytes("UTF-8"));
		out.close();
		return JSONObject.fromString(new String(TestServer.read(conn.getInputStream()), "UTF-8")).getString("result");
	}

	@Test
	public void serverFilesSessionAndInformation() throws Exception {
		File dir = Files.createTempDirectory("common").toFile();
		new File(dir, "sub").mkdir();
		// Only the subfolder is listed, as its full path.
		assertEquals(dir.getPath() + "/sub", ((JSONArray) admin.call("CommonService", "getFolderPaths", dir.getPath())).getString(0));
		String file = new File(dir, "a.properties").getPath();
		// The spaces around = are trimmed, the line without = is dropped and key b is left out by
		// the second array, so only a=1 comes back.
		admin.call("CommonService", "saveToPropFile", file, JSONArray.fromString("['a = 1','b=2','bad']"), JSONArray.fromString("['b']"));
		assertEquals("[\"a=1\"]", admin.call("CommonService", "loadFromPropFile", file).toString());

		admin.call("CommonService", "setSessionAttribute", "k", "v");
		assertEquals("v", admin.call("CommonService", "getSessionAttribute", "k"));
		// host|address pairs: each request gets the address of the host it asked for
		Node address = FreeQueryModule.getInstance().getFramework().getFrameworkConfiguraion().getDocument()
				.getElementsByTagName("address").item(0).getFirstChild();
		// Kept so the finally block can restore the running module's document.
		String configured = address.getNodeValue();
		// Listing localhost.localdomain first checks that a request for localhost does not take
		// that entry.
		address.setNodeValue("localhost.localdomain|http://one/bi3, localhost|http://two/bi3, 127.0.0.1|http://three/bi3");
		try {
			assertEquals("http://three/bi3", bi3ServerAddressAt("127.0.0.1"));
			assertEquals("http://two/bi3", bi3ServerAddressAt("localhost"));
		} finally {
			address.setNodeValue(configured);
		}
		// After the restore, the configured address is returned again.
		assertEquals("http://localhost:8080/bi3", admin.call("CommonService", "getBI3ServerAddress"));
		// the remote text, its lines fetched in one request
		final int[] requests = new int[1];
		// Port 0 lets the system pick a free port, read back below to build the URL.
		HttpServer remote = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		remote.createContext("/text", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				requests[0]++;
				byte[] body = "one\ntwo\n".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		remote.start();
		try {
			String url = "http://localhost:" + remote.getAddress().getPort() + "/text";
			// Both lines arrive in the first element as one array, and the handler counts a single
			// request.
			assertEquals("[\"one\",\"two\"]", ((JSONArray) admin.call("CommonService", "getRemoteText", url)).getString(0));
			assertEquals(1, requests[0]);
		} finally {
			remote.stop(0);
		}

		JSONObject licence = (JSONObject) admin.call("CommonService", "getLicenseInfo");
		// The test server runs without a licence, in evaluation mode.
		assertEquals(false, licence.getBoolean("hasLicense"));
		assertEquals("evaluation", admin.call("CommonService", "getLicenseAuthType"));
		JSONArray properties = (JSONArray) admin.call("CommonService", "getSystemProperties");
		assertTrue(properties.toString().contains("java.version"));
		// These last calls are checked only to return without error.
		admin.call("CommonService", "sleep", 1);
		admin.call("CommonService", "log", "hello", "WARN");
		admin.call("CommonService", "clearClientCache");
	}
}
