/*
 * Checks masking rules three ways: which saved rules apply to the current user for a business
 * view, their whole lifecycle through remote service calls as admin, and the regular-expression
 * masking of strings, objects and CLOBs. The first test writes rules straight through the DAO,
 * each with a scope built as an apply range. The names helper then switches the current user in
 * StateModule and lists the rule names the service picks. The second test reads the ids out of the
 * JSON replies with the ids helper. The server must be started before any DAO, state or client
 * call.
 */
package quararix.freequery.client.maskingrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sql.rowset.serial.SerialClob;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.junit.Test;

import quararix.TestDatabase;
import quararix.TestServer;
import quararix.freequery.client.permission.GroupElement;
import quararix.freequery.client.permission.RoleElement;
import quararix.freequery.client.permission.RowPermissionApplyRange;
import quararix.freequery.client.permission.UserElement;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.mask.MaskingRule;
import quararix.freequery.repository.mask.MaskingRuleBO;
import quararix.repository.HibernateUtil;
import quararix.state.StateModule;
import quararix.user.Group;
import quararix.user.TestUsers;
import quararix.user.User;

/**
 * Masking rules through /RMIServlet, the regular-expression algorithm, and the rules that apply to
 * the current user when the data of a business view are looked at: those whose range holds the
 * user (by user, role or department, or everyone outside it).
 */
public class MaskingRuleServiceTest {

	/**
	 * Expected sets, traced: ann is user ANN in role R1, so BY_USER and BY_ROLE hold, and NOT_ANN,
	 * which applies to everyone outside its range, does not. bob sits in D2 under D1, so BY_DEPT
	 * holds for a sub-department and NOT_ANN holds too. cid matches no range and gets only
	 * NOT_ANN. OFF would match ann but is disabled, so no one gets it.
	 */
	@Test
	public void rulesWhoseRangeHoldsTheUser() throws Exception {
		TestServer.start();
		Group d1 = TestUsers.group("D1", null);
		User ann = TestUsers.user("ann", "R1", null);
		User bob = TestUsers.user("bob", null, TestUsers.group("D2", d1));
		User cid = TestUsers.user("cid", null, null);
		rule("BY_USER", range(1, "ANN", null, null), false);
		rule("BY_ROLE", range(1, null, "R1", null), false);
		rule("BY_DEPT", range(1, null, null, "D1"), false);
		rule("NOT_ANN", range(0, "ANN", null, null), false);
		rule("OFF", range(1, "ANN", null, null), true);
		// Commits the saved rules before the service is asked for them.
		HibernateUtil.commitSession();

		// The rules name no fields and the view holds only a new SQL query, yet rules are still
		// returned, so the choice here rests on the range, the disabled flag and the apply kind.
		BusinessViewBO view = new BusinessViewBO();
		view.createSQLQuery();
		assertEquals("[BY_ROLE, BY_USER]", names(ann, view));
		assertEquals("[BY_DEPT, NOT_ANN]", names(bob, view));
		assertEquals("[NOT_ANN]", names(cid, view));
	}

	/**
	 * Sets the current user as a side effect that outlasts the call, then sorts the names so the
	 * assertion does not depend on the order the service returns them in.
	 */
	private static String names(User user, BusinessViewBO view) {
		StateModule.getInstance().setCurrentUser(user);
		List<String> names = new ArrayList<String>();
		for (MaskingRuleBO rule : MaskingRuleService.getInstance().maskListWithNoDisabledAndPre(new BusinessViewState(), view))
			names.add(rule.getMaskingRule().getName());
		Collections.sort(names);
		return names.toString();
	}

	/**
	 * Builds the range a rule's scope is saved as: applicable 1 makes the rule hold for the listed
	 * members, 0 for everyone outside them. Each non-null id adds one element of its kind; a null
	 * adds none.
	 */
	private static RowPermissionApplyRange range(int applicable, String userId, String roleId, String groupId) {
		RowPermissionApplyRange range = new RowPermissionApplyRange();
		range.setApplicable(applicable);
		if (userId != null) {
			UserElement u = new UserElement();
			u.setId(userId);
			range.getUsers().add(u);
		}
		if (roleId != null) {
			RoleElement r = new RoleElement();
			r.setId(roleId);
			range.getRoles().add(r);
		}
		if (groupId != null) {
			GroupElement g = new GroupElement();
			g.setId(groupId);
			range.getGroups().add(g);
		}
		return range;
	}

	private static void rule(String name, RowPermissionApplyRange range, boolean disabled) {
		MaskingRule rule = new MaskingRule();
		rule.setId("MASK." + name);
		rule.setName(name);
		rule.setAlias(name);
		// APPLYLOOK makes the rule apply when view data are looked at, which is the case the
		// service call in names asks about; the content replaces every character with an asterisk.
		rule.setApply(MaskingRuleService.APPLYLOOK);
		rule.setContent("{\"regex\":\".\",\"regexChar\":\"*\"}");
		// The scope is kept as the range's XML text, the same form the service reply shows in the
		// second test.
		rule.setScope(range.toXmlString());
		rule.setDisabled(disabled);
		FreeQueryDAOFactory.getMaskingRuleDAO().save(rule);
	}

	/**
	 * Entries that carry an applyRange wrap their rule under maskingRule, so the id is read from
	 * there; any other entry, such as a rule field or a tree node, has its own id.
	 */
	private static String ids(Object array) {
		List<Object> ids = new ArrayList<Object>();
		for (int i = 0; i < ((JSONArray) array).length(); i++) {
			JSONObject o = ((JSONArray) array).getJSONObject(i);
			ids.add(o.has("applyRange") ? o.getJSONObject("maskingRule").get("id") : o.get("id"));
		}
		return ids.toString();
	}

	@Test
	public void rulesThroughTheService() throws Exception {
		TestServer.start();
		TestDatabase.create("mask");
		TestServer.Client admin = new TestServer.Client();
		admin.call("UserManagerModule", "login", "admin", "admin");
		admin.call("MetaDataService", "addTables", "DS.mask",
				JSONArray.fromString("[{\"schema\":\"SALES\",\"name\":\"ORDERS\",\"type\":\"TABLE\"}]"));
		String s = "MaskingRuleService";
		JSONObject rule = JSONObject.fromString("{\"name\":\"names\",\"apply\":1,\"content\":\"{}\","
				+ "\"maskingRuleField\":[{\"fieldId\":\"FIELD.mask.SALES.ORDERS.CUSTOMER\",\"fieldAlias\":\"Customer\"}]}");
		JSONObject range = JSONObject.fromString("{\"applicable\":1,\"users\":[{\"id\":\"ADMIN\"}]}");
		// Saving under the parent MASKINGRULES gives the id MASKINGRULES.names, and the range JSON
		// comes back stored as XML in the rule's scope.
		JSONObject saved = (JSONObject) admin.call(s, "save", rule, range, "MASKINGRULES");
		assertEquals("<applyRange applicable=\"1\"><user id=\"ADMIN\"/></applyRange>",
				saved.getJSONObject("maskingRule").get("scope"));
		// answer returns the whole reply instead of the result, so the error code for a second
		// rule with the same name can be read.
		assertEquals("SYSRES_DUPLICATE_NAME", admin.answer(s, "save", rule, range, "MASKINGRULES").get("errorCode"));
		String id = "MASKINGRULES.names";
		assertEquals("[" + id + "]", ids(admin.call(s, "maskList")));
		assertEquals("[" + id + "]", ids(admin.call(s, "maskListWithNoDisabled")));
		// With apply 1 the rule is listed for an empty export type but not for excel; after the
		// update to apply 2 it is listed for excel.
		assertEquals("[" + id + "]", ids(admin.call(s, "maskListWithNoDisabledAndPre", "")));
		assertEquals("[]", ids(admin.call(s, "maskListWithNoDisabledAndPre", "excel")));
		// A rule field's id is the rule id, a dot and the field id.
		assertEquals("Customer", ((JSONObject) admin.call("MetaDataService", "getMaskingRuleField",
				id + ".FIELD.mask.SALES.ORDERS.CUSTOMER")).get("fieldAlias"));

		// another field, and the rule applies to exports now
		JSONObject update = JSONObject.fromString("{\"id\":\"" + id + "\",\"name\":\"names\",\"alias\":\"Names\",\"apply\":2,"
				+ "\"maskingRuleField\":[{\"fieldId\":\"FIELD.mask.SALES.ORDERS.ID\"}]}");
		// The update replaces the field list: afterwards the CUSTOMER entry is gone and only the
		// ID field entry remains.
		admin.call(s, "save", update, range, "MASKINGRULES");
		assertEquals("[]", ids(admin.call("MetaDataService", "getMaskingRuleFieldByFieldId", "FIELD.mask.SALES.ORDERS.CUSTOMER")));
		assertEquals("[" + id + ".FIELD.mask.SALES.ORDERS.ID]",
				ids(admin.call("MetaDataService", "getMaskingRuleFieldByFieldId", "FIELD.mask.SALES.ORDERS.ID")));
		assertEquals("[" + id + "]", ids(admin.call(s, "maskListWithNoDisabledAndPre", "excel")));
		assertEquals("Names", ((JSONObject) admin.call(s, "getMaskingRule", id)).getJSONObject("maskingRule").get("alias"));
		assertEquals("Names", ((JSONObject) admin.call("MetaDataService", "getMaskingRule", id)).get("alias"));

		assertEquals("[[\"REGEX_REPLACE\",\"Regex replace\"]]", admin.call(s, "getMaskingArithmetic").toString());
		assertTrue(ids(admin.call(s, "getTableFields")).contains("FIELD.mask.SALES.ORDERS.CUSTOMER"));
		assertEquals("[]", ids(admin.call(s, "getThemeFields")));
		// the string fields of a table, and the paths to the fields found
		assertEquals("[FIELD.mask.SALES.ORDERS.CUSTOMER]",
				ids(admin.call(s, "getChildElements", "TAB.mask.SALES.ORDERS", null, "DATASOURCE")));
		// Searches up to 10 levels of custom nodes; the first path runs from the DATASOURCES root
		// down to the field, one node per level.
		JSONArray paths = (JSONArray) admin.call(s, "getNodesAndParentByTypes", "custom", null, 10, null, "DATASOURCE");
		assertEquals("[DATASOURCES, DS.mask, SCHEMA.mask.SALES, TAB.mask.SALES.ORDERS, FIELD.mask.SALES.ORDERS.CUSTOMER]",
				ids(paths.get(0)));

		admin.call(s, "deleteMaskingRule", id);
		assertEquals("[]", ids(admin.call(s, "maskList")));
		// deleted again: nothing is left to delete
		admin.call(s, "deleteMaskingRule", id);
		// A rule that no longer exists comes back as JSONNull rather than as an error.
		assertTrue(admin.call(s, "getMaskingRule", id) instanceof JSONNull);

		// A rule created through the metadata service with only a name takes its id from parent
		// and name, and its alias change shows in the catalog tree.
		admin.call("MetaDataService", "createMaskingRule", "MASKINGRULES", JSONObject.fromString("{\"name\":\"plain\"}"));
		admin.call("MetaDataService", "updateMaskingRule", JSONObject.fromString("{\"id\":\"MASKINGRULES.plain\",\"alias\":\"Plain\"}"));
		assertEquals("Plain", ((JSONObject) admin.call("CatalogTreeModule", "getCatalogElementById", "MASKINGRULES.plain")).get("alias"));
	}

	/**
	 * The lookahead matches each digit that has at least two more digits after it, so all but the
	 * last two digits of a run become the replacement: 12345 gives $$$45, and the ten digits of
	 * the card text keep only 90. The replacement $ is taken literally, and a non-string object
	 * yields null.
	 */
	@Test
	public void regexReplaceMasksStringsObjectsAndClobs() throws Exception {
		MaskingRule rule = new MaskingRule();
		rule.setContent("{\"regex\":\"[0-9](?=[0-9]{2})\",\"regexChar\":\"$\"}");
		RegexReplaceImpl mask = new RegexReplaceImpl(new MaskingRuleBO(rule), null, null, null);
		assertEquals("$$$45", mask.executeString(1, "12345"));
		assertEquals("$67", mask.executeObject(1, "567"));
		assertEquals(null, mask.executeObject(1, Integer.valueOf(567)));
		SerialClob clob = new SerialClob("card 1234567890".toCharArray());
		assertEquals("card $$$$$$$$90", mask.executeClob(1, clob).getSubString(1, 15));
		// The content is changed after the masker was built and the next call uses it, so the
		// content is read at each call. Here the whole digit run becomes one #, which shortens the
		// CLOB from 15 to 6 characters.
		rule.setContent("{\"regex\":\"[0-9]+\",\"regexChar\":\"#\"}");
		// shorter than the value: no tail of it stays
		clob = new SerialClob("card 1234567890".toCharArray());
		mask.executeClob(1, clob);
		assertEquals("card #", clob.getSubString(1, (int) clob.length()));
	}
}
