/*
 * Checks warning styles as admin: creating one twice, reading its catalog path, updating it and
 * listing all styles. Each create from the same input gives the next number, and the path is built
 * from the parent's and the style's aliases. An update changes the style's properties but not its
 * name.
 */
package quararix.freequery.client.warningstyle;

import static org.junit.Assert.assertEquals;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;

public class WarningStyleServiceTest {

	private static TestServer.Client admin = new TestServer.Client();

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		admin.call("UserManagerModule", "login", "admin", "admin");
	}

	@Test
	public void stylesAreCreatedNumberedUpdatedAndListedOnlyWithALicence() throws Exception {
		JSONObject style = JSONObject.fromString("{\"name\":\"red\",\"alias\":\"Red\",\"type\":\"FONT\",\"fontColor\":\"#f00\",\"number\":99}");
		JSONObject first = (JSONObject) admin.call("WarningStyleService", "createWarningStyle", "AP_WARNING_STYLE_SETTTING", style);
		JSONObject second = (JSONObject) admin.call("WarningStyleService", "createWarningStyle", "AP_WARNING_STYLE_SETTTING", style);
		assertEquals(first.getInt("number") + 1, second.getInt("number"));
		assertEquals("Warning styles\\Red", admin.call("CatalogTreeModule", "getCatalogElementFullPath", first.getString("id")));

		JSONObject change = JSONObject.fromString("{\"id\":\"" + first.getString("id") + "\",\"name\":\"other\",\"fontColor\":\"#00f\",\"desc\":\"blue\"}");
		admin.call("WarningStyleService", "updateWarningStyle", change);
		JSONObject stored = (JSONObject) admin.call("WarningStyleService", "getWarningStyle", first.getString("id"));
		assertEquals("#00f", stored.getString("fontColor"));
		// The update asked for the name other, yet the stored name stays red.
		assertEquals("red", stored.getString("name"));

		// no licence ships, so the analysis styles are not listed
		assertEquals(0, ((JSONArray) admin.call("WarningStyleService", "getAllWarningStyle")).length());
	}
}
