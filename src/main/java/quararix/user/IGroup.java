package quararix.user;

import quararix.catalogtree.IAssignee;

/**
 * A group of users.
 */
public interface IGroup extends IAssignee {
}
