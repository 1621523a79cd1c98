package quararix.catalogtree;

import java.util.List;

/**
 * The permissions assigned to a catalog node: inherited from its parent, or its own items; and its
 * owner.
 */
public interface IResourcePermission {
	boolean isInherited();

	List<PermissionItem> getPermissionItems();

	/**
	 * Null when the node has no owner.
	 */
	IAssignee getOwner();
}
