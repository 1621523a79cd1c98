/*
 * Checks system and user settings over remote calls as admin. System values are set in bulk and
 * one by one, user values are merged per key, and a value is read with the user's own setting
 * ahead of the system's. Both tests write the admin's settings and do not undo them, and they
 * share one logged-in client.
 */
package quararix.freequery.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;

public class ConfigServiceTest {

	private static TestServer.Client admin = new TestServer.Client();

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		admin.call("UserManagerModule", "login", "admin", "admin");
	}

	private static JSONArray configs(String json) {
		return JSONArray.fromString(json);
	}

	@Test
	public void systemAndUserSettingsAreKept() throws Exception {
		// A bulk update may carry a longValue next to the value; the later single update of A
		// replaces its value.
		admin.call("ConfigService", "updateSystemConfigs", configs("[{\"key\":\"NULL_SHOW\",\"value\":\"-\"},{\"key\":\"A\",\"value\":\"1\",\"longValue\":\"long\"}]"));
		admin.call("ConfigService", "updateSystemConfig", JSONObject.fromString("{\"key\":\"A\",\"value\":\"2\"}"));
		assertEquals("2", ((JSONObject) admin.call("ConfigService", "getSystemConfig", "A")).getString("value"));
		assertTrue(((JSONArray) admin.call("ConfigService", "getSystemConfigItems")).length() >= 2);

		admin.call("ConfigService", "updateUserConfigs", configs("[{\"key\":\"PORTAL_LAYOUT\",\"value\":\"grid\"},{\"key\":\"PORTAL_COMMON_LAYOUT\",\"value\":\"common\"},{\"key\":\"PARAMETER_DEFAULT\",\"value\":\"false\"}]"));
		// This second update sets only PARAMETER_DEFAULT, while the first stored three keys; the
		// list read next holds two items.
		admin.call("ConfigService", "updateUserConfigs", configs("[{\"key\":\"PARAMETER_DEFAULT\",\"value\":\"true\"}]"));
		JSONArray items = (JSONArray) admin.call("ConfigService", "getUserConfigItems", "ADMIN");
		assertEquals(2, items.length());
		// the common portal layout, which the list leaves out, is kept as well
		admin.call("ConfigService", "updateUserConfigs", items);
		assertEquals("common", admin.call("ConfigService", "getConfigValue", "PORTAL_COMMON_LAYOUT"));

		// The NONE entry has no paramid, and looking it up gives JSONNull, while DATE keeps its
		// operation.
		admin.call("ConfigService", "updateDatatypeRefParamConfigs", configs("[{\"type\":\"DATE\",\"operation\":\"between\",\"paramid\":\"P1\"},{\"type\":\"NONE\",\"operation\":\"=\"}]"));
		assertEquals("between", ((JSONObject) admin.call("ConfigService", "getDatatypeRefParamConfigItem", "DATE")).getString("operation"));
		assertTrue(admin.call("ConfigService", "getDatatypeRefParamConfigItem", "NONE") instanceof JSONNull);

		assertEquals("Quararix", admin.call("ConfigService", "getDefaultDialogTitle"));
		admin.call("ConfigService", "clearCache");
	}

	@Test
	public void theUserValueComesBeforeTheSystemValue() throws Exception {
		// The system value counts only until the user stores one of his own for the same key.
		admin.call("ConfigService", "updateSystemConfig", JSONObject.fromString("{\"key\":\"QUERY_RETRIEVECOUNT\",\"value\":\"100\"}"));
		assertEquals("100", admin.call("ConfigService", "getConfigValue", "QUERY_RETRIEVECOUNT"));
		admin.call("ConfigService", "updateUserConfigs", configs("[{\"key\":\"QUERY_RETRIEVECOUNT\",\"value\":\"5\"}]"));
		assertEquals("5", admin.call("ConfigService", "getConfigValue", "QUERY_RETRIEVECOUNT"));
		// a blank PARAMETER_DEFAULT falls back to true; without a session user the value is refused
		assertEquals("true", admin.call("ConfigService", "getConfigValue", "PARAMETER_DEFAULT"));
		assertEquals("SESSION_INVALID", new TestServer.Client().answer("ConfigService", "getConfigValue", "NULL_SHOW").getString("errorCode"));
	}
}
