package quararix.user;

/**
 * A department: the groups of users form the department tree.
 */
public interface IDepartment {
	/**
	 * For a Group, the same id as the group's.
	 */
	String getId();
}
