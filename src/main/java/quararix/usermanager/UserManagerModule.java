package quararix.usermanager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import quararix.QuararixException;
import quararix.catalogtree.ResourceTreeNodeDAO;
import quararix.framework.IModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.oltp.FreeQueryModule;
import quararix.repository.BaseDAO;
import quararix.user.Group;
import quararix.user.IUser;
import quararix.user.Role;
import quararix.user.User;

/**
 * The user manager: users, roles and groups kept in the repository. login() makes a user the
 * current user of the session. The first start of an empty repository creates the administrator
 * (name admin, password admin). No licence is installed, so getLicenses() is empty.
 */
public class UserManagerModule implements IUserManagerModule, IModule {

	/**
	 * The administrator's id; isAdmin compares ids only, not roles.
	 */
	public static final String ADMIN_ID = "ADMIN";

	/**
	 * The session attribute that keeps the password the user logged in with, for the data sources
	 * that sign on as the session's user.
	 */
	public static final String LOGIN_PASSWORD = "quararix.LoginPassword";

	private static final UserManagerModule instance = new UserManagerModule();

	private final BaseDAO<User> userDAO = new BaseDAO<User>(User.class);

	private final BaseDAO<Role> roleDAO = new BaseDAO<Role>(Role.class);

	private final BaseDAO<Group> groupDAO = new BaseDAO<Group>(Group.class);

	public static UserManagerModule getInstance() {
		return instance;
	}

	public void activate() {
		// Only a missing administrator is created; an existing one keeps its password.
		if (userDAO.load(ADMIN_ID) == null) {
			User admin = new User();
			admin.setId(ADMIN_ID);
			admin.setName("admin");
			admin.setAlias("Administrator");
			admin.setPassword("admin");
			userDAO.save(admin);
		}
	}

	/**
	 * Checks the password of the named user and makes him the session's current user; an unknown
	 * name or a wrong password is refused alike.
	 */
	public IUser login(String name, String password) {
		// Names match exactly; when several users share a name, only the first found is checked.
		List<User> users = userDAO.find("from User where name = ?", name);
		// The same error for an unknown name and a wrong password, with only the name as detail.
		if (users.isEmpty() || !users.get(0).checkPassword(password))
			throw new QuararixException(FreeQueryErrorCode.SECURITY_AUTH_FAIL).setDetail(name);
		User user = users.get(0);
		FreeQueryModule.getInstance().getStateModule().setCurrentUser(user);
		// Without a bound request this does nothing: the user is kept for the thread, the password
		// not at all.
		FreeQueryModule.getInstance().getStateModule().setSessionAttribute(LOGIN_PASSWORD, password);
		// The user's own node is made on the first login only.
		if (ResourceTreeNodeDAO.getInstance().getSelfNode(user.getId()) == null)
			ResourceTreeNodeDAO.getInstance().createSelfNode(user);
		return user;
	}

	public IUser getCurrentUser() {
		return FreeQueryModule.getInstance().getStateModule().getCurrentUser();
	}

	public User getUserById(String id) {
		return userDAO.load(id);
	}

	public Role getRoleById(String id) {
		return roleDAO.load(id);
	}

	public Group getGroupById(String id) {
		return groupDAO.load(id);
	}

	public List<Role> getAllRolesOfUser(String userId) {
		return roleDAO.find("select r from User u join u.roles r where u.id = ?", userId);
	}

	/**
	 * The user's groups and every group above them.
	 */
	public List<Group> getAllDepartmentsOfUser(String userId) {
		Set<Group> ret = new LinkedHashSet<Group>();
		for (Group group : groupDAO.find("select g from User u join u.groups g where u.id = ?", userId)) {
			// Stops at the top or at a group already listed: a user in B and C, both under A,
			// gives B, A, C.
			for (Group g = group; g != null && ret.add(g); g = g.getParent())
				;
		}
		return new ArrayList<Group>(ret);
	}

	/**
	 * The group and every group below it.
	 */
	public List<Group> getDescendDepartment(String groupId) {
		List<Group> ret = new ArrayList<Group>();
		Group group = groupDAO.load(groupId);
		if (group != null)
			ret.add(group);
		// The list grows while it is read, so each added group's children are looked up in turn;
		// an unknown id gives an empty list.
		for (int i = 0; i < ret.size(); i++)
			ret.addAll(groupDAO.find("from Group where parent.id = ?", ret.get(i).getId()));
		return ret;
	}

	public boolean hasRoleByUserId(String userId, String roleId) {
		for (Role role : getAllRolesOfUser(userId)) {
			if (role.getId().equals(roleId))
				return true;
		}
		return false;
	}

	public boolean isAdmin(String userId) {
		return ADMIN_ID.equals(userId);
	}

	/**
	 * The most rows the current user may query; Integer.MAX_VALUE for a user without a limit (0).
	 */
	public int getCurrentUserQueryMaxRow() {
		IUser user = getCurrentUser();
		User stored = user == null ? null : userDAO.load(user.getId());
		// Read from the repository on each call, so a changed limit holds without a new login; no
		// user or no stored user gives no limit.
		return stored == null || stored.getQueryMaxRow() <= 0 ? Integer.MAX_VALUE : stored.getQueryMaxRow();
	}

	public Collection<String> getLicenses() {
		return Collections.emptySet();
	}
}
