package quararix.user;

import quararix.catalogtree.IAssignee;

/**
 * A role users are given.
 */
public interface IRole extends IAssignee {
}
