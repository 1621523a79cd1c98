package quararix.catalogtree;

/**
 * Whom a permission of the catalog tree is given to: a user, a role or a group.
 */
public interface IAssignee {
	/**
	 * getOwner() of a node's permission gives its owning user as this.
	 */
	String getId();

	String getName();

	String getAlias();
}
