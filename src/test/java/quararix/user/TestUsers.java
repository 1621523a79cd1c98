package quararix.user;

import quararix.repository.HibernateUtil;

/**
 * Puts users, roles and groups into the repository of the test server.
 */
public class TestUsers {

	public static Group group(String id, Group parent) {
		Group group = new Group();
		group.setId(id);
		group.setName(id);
		group.setParent(parent);
		HibernateUtil.currentSession().save(group);
		HibernateUtil.commitSession();
		return group;
	}

	/**
	 * A user with password "pw", in the given role (when not null) and group (when not null).
	 */
	public static User user(String name, String roleId, Group group) {
		User user = new User();
		user.setId(name.toUpperCase());
		user.setName(name);
		user.setAlias(name);
		user.setPassword("pw");
		if (roleId != null) {
			Role role = (Role) HibernateUtil.currentSession().get(Role.class, roleId);
			if (role == null) {
				role = new Role();
				role.setId(roleId);
				role.setName(roleId);
				HibernateUtil.currentSession().save(role);
			}
			user.getRoles().add(role);
		}
		if (group != null)
			user.getGroups().add((Group) HibernateUtil.currentSession().load(Group.class, group.getId()));
		HibernateUtil.currentSession().save(user);
		HibernateUtil.commitSession();
		return user;
	}
}
