/*
 * Declares the read side of user management: lookups by id, the roles and department tree around a
 * user or group, permission checks, and the current user's query limit, all typed by the
 * user-package interfaces.
 */
package quararix.usermanager;

import java.util.Collection;
import java.util.List;

import quararix.user.IDepartment;
import quararix.user.IGroup;
import quararix.user.IRole;
import quararix.user.IUser;

/**
 * Users, roles, groups and departments, and the user of the current session.
 */
public interface IUserManagerModule {
	IUser getCurrentUser();

	IUser getUserById(String id);

	IRole getRoleById(String id);

	IGroup getGroupById(String id);

	List<? extends IRole> getAllRolesOfUser(String userId);

	List<? extends IDepartment> getAllDepartmentsOfUser(String userId);

	List<? extends IDepartment> getDescendDepartment(String groupId);

	boolean hasRoleByUserId(String userId, String roleId);

	boolean isAdmin(String userId);

	int getCurrentUserQueryMaxRow();

	Collection<String> getLicenses();
}
