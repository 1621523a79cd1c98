/*
 * Tests published themes as admin and as a plain viewer: which catalogs a user is shown, in which
 * order, and whether each can be opened. The shared setup creates two catalog nodes under
 * DATASOURCES and one theme publishing both to EVERYONE, and logs a viewer in on a second client.
 * The first test puts the theme back to EVERYONE with both catalogs after changing it. So the
 * other test starts from the same catalog lists whichever runs first.
 */
package quararix.freequery.client.publish;

import static org.junit.Assert.assertEquals;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.user.TestUsers;

public class CatalogPublishServiceTest {

	private static TestServer.Client admin = new TestServer.Client();

	private static TestServer.Client viewer = new TestServer.Client();

	private static String themeId;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		admin.call("UserManagerModule", "login", "admin", "admin");
		for (String id : new String[] { "C1", "C2" })
			admin.call("CatalogTreeModule", "createResourceNode", "DATASOURCES",
					JSONObject.fromString("{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"alias\":\"Cat " + id + "\"}"), "DEFAULT_TREENODE");
		// Each entry is a string holding the catalog id and the page it relates to.
		JSONArray datas = JSONArray.fromString("[\"{catId:'C1',relatePage:'p1'}\",\"{catId:'C2',relatePage:'p2'}\"]");
		themeId = (String) admin.call("CatalogPublishService", "createPublishTheme", "PC_PUBLISH_THEMES", "t1", "Theme",
				"", "", "EVERYONE", "", "PC_PUBLISH_THEMES", datas);
		TestUsers.user("viewer", null, null);
		viewer.call("UserManagerModule", "login", "viewer", "pw");
	}

	/**
	 * One id per catalog, followed by + when it is accessible and - when not, e.g. C1+C2-.
	 */
	private static String catIds(JSONArray list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.length(); i++)
			sb.append(list.getJSONObject(i).getString("catId")).append(list.getJSONObject(i).getBoolean("accessible") ? "+" : "-");
		return sb.toString();
	}

	@Test
	public void aThemeIsPublishedToItsRolesAndOrderedPerUser() throws Exception {
		JSONObject theme = (JSONObject) admin.call("CatalogPublishService", "getPublishThemeById", themeId);
		// The full path joins the aliases of the nodes with a backslash.
		assertEquals("Data sources\\Cat C1", theme.getJSONArray("catalogs").getJSONObject(0).getString("fullPath"));
		assertEquals("EveryOne", theme.getJSONObject("id2name").getString("EVERYONE"));

		assertEquals("C1+C2+", catIds((JSONArray) admin.call("CatalogPublishService", "getPublishCatalogsOfCurrentUser")));
		// The order is changed for the current user and read back per user; resetting it below
		// returns to the theme's order.
		admin.call("CatalogPublishService", "updatePublishCatalogOrder", JSONArray.fromString("['C2','C1']"), null, null);
		assertEquals("C2+C1+", catIds((JSONArray) admin.call("CatalogPublishService", "getPublishCatalogs", "pc", "ADMIN")));
		JSONArray byDevice = (JSONArray) admin.call("CatalogPublishService", "getAllPublishCatalogsOfCurrentUser");
		// Three lists come back, the second of them empty.
		assertEquals(3, byDevice.length());
		assertEquals(0, byDevice.getJSONArray(1).length());
		admin.call("CatalogPublishService", "resetPublishCatalogOrder");
		assertEquals("C1+C2+", catIds((JSONArray) admin.call("CatalogPublishService", "getPublishCatalogsOfCurrentUser")));

		// Publishing to NOBODY leaves the viewer no catalogs, and the alias is stored with its
		// markup escaped as text.
		admin.call("CatalogPublishService", "updatePublishTheme", themeId, "<b>T</b>", "d", "", "NOBODY", "",
				"PC_PUBLISH_THEMES", JSONArray.fromString("[\"{catId:'C2',relatePage:'p2'}\"]"));
		theme = (JSONObject) admin.call("CatalogPublishService", "getPublishThemeById", themeId);
		assertEquals("&lt;b&gt;T&lt;/b&gt;", theme.getString("alias"));
		assertEquals(1, theme.getJSONArray("catalogs").length());
		assertEquals(0, ((JSONArray) admin.call("CatalogPublishService", "getPublishCatalogsByUser", "VIEWER")).getJSONArray(0).length());
		admin.call("CatalogPublishService", "updatePublishTheme", themeId, "Theme", "", "", "EVERYONE", "",
				"PC_PUBLISH_THEMES", JSONArray.fromString("[\"{catId:'C1',relatePage:'p1'}\",\"{catId:'C2',relatePage:'p2'}\"]"));

		// a new theme's alias is kept as text too
		String marked = (String) admin.call("CatalogPublishService", "createPublishTheme", "PC_PUBLISH_THEMES", "t2",
				"<b>N</b>", "", "", "", "", "PC_PUBLISH_THEMES", null);
		theme = (JSONObject) admin.call("CatalogPublishService", "getPublishThemeById", marked);
		assertEquals("&lt;b&gt;N&lt;/b&gt;", theme.getString("alias"));
	}

	@Test
	public void aUserSeesOnlyTheCatalogsTheTreeLetsHimRead() throws Exception {
		// Both catalogs are published to the viewer, but neither is readable until a REF
		// permission is assigned on C1.
		assertEquals("C1-C2-", catIds((JSONArray) viewer.call("CatalogPublishService", "getPublishCatalogsOfCurrentUser")));
		assertEquals("C1-C2-", catIds(((JSONArray) admin.call("CatalogPublishService", "getPublishCatalogsByUser", "VIEWER")).getJSONArray(0)));
		admin.call("CatalogTreeModule", "setAssignedPermissions", "C1", false,
				JSONArray.fromString("[{\"assigneeId\":\"VIEWER\",\"purview\":\"REF\"}]"));
		// After the grant, the viewer's elements are C1 and the viewer's own node USERS.VIEWER.
		JSONArray elements = (JSONArray) viewer.call("CatalogPublishService", "getPublishElementsOfCurrentUser");
		assertEquals(2, elements.length());
		assertEquals("C1", elements.getJSONObject(0).getString("id"));
		assertEquals("USERS.VIEWER", elements.getJSONObject(1).getString("id"));
	}
}
