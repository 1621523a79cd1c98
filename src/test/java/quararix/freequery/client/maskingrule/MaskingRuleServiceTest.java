package quararix.freequery.client.maskingrule;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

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
 * The masking rules that apply to the current user when the data of a business view are looked
 * at: those whose range holds the user (by user, role or department, or everyone outside it).
 */
public class MaskingRuleServiceTest {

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
		HibernateUtil.commitSession();

		BusinessViewBO view = new BusinessViewBO();
		view.createSQLQuery();
		assertEquals("[BY_ROLE, BY_USER]", names(ann, view));
		assertEquals("[BY_DEPT, NOT_ANN]", names(bob, view));
		assertEquals("[NOT_ANN]", names(cid, view));
	}

	private static String names(User user, BusinessViewBO view) {
		StateModule.getInstance().setCurrentUser(user);
		List<String> names = new ArrayList<String>();
		for (MaskingRuleBO rule : MaskingRuleService.getInstance().maskListWithNoDisabledAndPre(new BusinessViewState(), view))
			names.add(rule.getMaskingRule().getName());
		Collections.sort(names);
		return names.toString();
	}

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
		rule.setApply(MaskingRuleService.APPLYLOOK);
		rule.setContent("{\"regex\":\".\",\"regexChar\":\"*\"}");
		rule.setScope(range.toXmlString());
		rule.setDisabled(disabled);
		FreeQueryDAOFactory.getMaskingRuleDAO().save(rule);
	}
}
