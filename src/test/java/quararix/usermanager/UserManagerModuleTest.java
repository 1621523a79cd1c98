package quararix.usermanager;

import static org.junit.Assert.assertEquals;

import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;

public class UserManagerModuleTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	public void loginMakesTheSessionUserAndAWrongPasswordIsRefused() throws Exception {
		TestServer.Client client = new TestServer.Client();
		JSONObject answer = client.answer("UserManagerModule", "login", "admin", "wrong");
		assertEquals("SECURITY_AUTH_FAIL", answer.getString("errorCode"));
		answer = client.answer("UserManagerModule", "login", "nobody", "admin");
		assertEquals("SECURITY_AUTH_FAIL", answer.getString("errorCode"));
		assertEquals(true, client.call("CatalogTreeModule", "getCatalogElementById", "DATASOURCES") instanceof net.sf.json.JSONNull);

		JSONObject user = (JSONObject) client.call("UserManagerModule", "login", "admin", "admin");
		assertEquals("ADMIN", user.getString("id"));
		JSONObject element = (JSONObject) client.call("CatalogTreeModule", "getCatalogElementById", "DATASOURCES");
		assertEquals("DATASOURCES", element.getString("type"));
		assertEquals("ADMIN", ((JSONObject) client.call("UserManagerModule", "getCurrentUser")).getString("id"));
	}
}
