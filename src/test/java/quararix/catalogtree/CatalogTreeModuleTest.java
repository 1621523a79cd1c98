/*
 * Tests catalog tree permissions through the servlet. An administrator session, logged in once for
 * the class, builds folders under DATASOURCES and assigns rights. Separate client sessions for
 * ordinary users then check what those users may see and do. The tests expect a node's rights to
 * come from the nearest node up the tree that has items of its own, and a right given to a group
 * to reach the members of groups below it.
 */
package quararix.catalogtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.user.Group;
import quararix.user.TestUsers;

public class CatalogTreeModuleTest {

	private static TestServer.Client admin = new TestServer.Client();

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		admin.call("UserManagerModule", "login", "admin", "admin");
	}

	private static JSONArray items(String assigneeId, String purview) {
		return JSONArray.fromString("[{\"assigneeId\":\"" + assigneeId + "\",\"purview\":\"" + purview + "\"}]");
	}

	/**
	 * The id also serves as name and alias, so a folder F1 shows as F1 in the tree and in paths.
	 */
	private static JSONObject folder(String id) {
		return JSONObject.fromString("{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"alias\":\"" + id + "\"}");
	}

	@Test
	public void rightsComeFromTheNearestOwnItemsAndAreRefusedWithout() throws Exception {
		admin.call("CatalogTreeModule", "createResourceNode", "DATASOURCES", folder("F1"), "DEFAULT_TREENODE");
		admin.call("CatalogTreeModule", "createResourceNode", "F1", folder("F1.A"), "DEFAULT_TREENODE");
		TestUsers.user("reader", "READERS", null);
		TestServer.Client reader = new TestServer.Client();
		reader.call("UserManagerModule", "login", "reader", "pw");

		// With no items on F1.A or any ancestor, the lookup yields JSON null rather than an error.
		// assertAccessible instead fails with NO_PERMISSION, giving the node's path of aliases as
		// detail.
		assertTrue(reader.call("CatalogTreeModule", "getCatalogElementById", "F1.A") instanceof JSONNull);
		JSONObject answer = reader.answer("CatalogTreeModule", "assertAccessible", "F1.A", "REF");
		assertEquals("NO_PERMISSION", answer.getString("errorCode"));
		assertEquals("Data sources\\F1\\F1.A", answer.getString("detail"));

		// Items on the parent F1 alone now govern F1.A: READ lets the reader see and reference it,
		// but not write to it or create a child under it.
		admin.call("CatalogTreeModule", "setAssignedPermissions", "F1", false, items("READERS", "READ"));
		assertEquals("F1.A", ((JSONObject) reader.call("CatalogTreeModule", "getCatalogElementById", "F1.A")).getString("id"));
		assertEquals(true, reader.call("CatalogTreeModule", "isAccessible", "F1.A", "REF"));
		assertEquals(false, reader.call("CatalogTreeModule", "isAccessible", "F1.A", "WRITE"));
		answer = reader.answer("CatalogTreeModule", "createResourceNode", "F1.A", folder("F1.A.X"), "DEFAULT_TREENODE");
		assertEquals("NO_PERMISSION", answer.getString("errorCode"));

		// Own items on F1.A take over from F1's. After they are set to an empty list, the reader
		// is refused even REF on F1.A although F1 still grants READ, yet the child F1.A.X the
		// reader made stays deletable.
		admin.call("CatalogTreeModule", "setAssignedPermissions", "F1.A", false, items("EVERYONE", "WRITE"));
		reader.call("CatalogTreeModule", "createResourceNode", "F1.A", folder("F1.A.X"), "DEFAULT_TREENODE");
		admin.call("CatalogTreeModule", "setAssignedPermissions", "F1.A", false, new JSONArray());
		assertEquals(true, reader.call("CatalogTreeModule", "isAccessible", "F1.A.X", "DELETE"));
		assertEquals(false, reader.call("CatalogTreeModule", "isAccessible", "F1.A", "REF"));
	}

	@Test
	public void aRightGivenToAGroupReachesTheMembersOfGroupsBelowIt() throws Exception {
		admin.call("CatalogTreeModule", "createResourceNode", "DATASOURCES", folder("F2"), "DEFAULT_TREENODE");
		// member belongs only to SUB, whose parent group is TOP. REF given to TOP on F2 is
		// expected to reach member.
		Group top = TestUsers.group("TOP", null);
		TestUsers.user("member", null, TestUsers.group("SUB", top));
		TestServer.Client member = new TestServer.Client();
		member.call("UserManagerModule", "login", "member", "pw");
		assertEquals(false, member.call("CatalogTreeModule", "isAccessible", "F2", "REF"));
		admin.call("CatalogTreeModule", "setAssignedPermissions", "F2", false, items("TOP", "REF"));
		assertEquals(true, member.call("CatalogTreeModule", "isAccessible", "F2", "REF"));
	}
}
