package quararix.user;

import quararix.catalogtree.IAssignee;

/**
 * A user of the server.
 */
public interface IUser extends IAssignee {
	/**
	 * The user's description; for User, its desc.
	 */
	String getDesc();
}
