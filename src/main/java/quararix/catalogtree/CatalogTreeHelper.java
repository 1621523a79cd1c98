package quararix.catalogtree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Permission settings that services give the catalog nodes they create.
 */
public class CatalogTreeHelper {

	/**
	 * The node no longer inherits its parent's permissions: everyone gets the right (and those it
	 * includes) on it and below.
	 */
	public static void updateEveryonePermission(CatalogElement element, PurviewType purview) {
		// Replaces every item on the node, so assignees other than EVERYONE lose their rights
		// there.
		CatalogTreeModule.getInstance().setAssignedPermissions(element.getId(), false,
				Collections.singletonList(new PermissionItem(CatalogTreeModule.EVERYONE, purview)));
	}

	/**
	 * A user's folder in the cache database: it inherits nothing, so only its owner (the user it
	 * was made for) and the administrators reach it, and those the given items name (none for
	 * null).
	 */
	public static void updateQuararixMppPermission(CatalogElement element, List<PermissionItem> items) {
		// Null becomes an empty list, so the node's old items are removed either way.
		CatalogTreeModule.getInstance().setAssignedPermissions(element.getId(), false,
				items == null ? new ArrayList<PermissionItem>() : items);
	}
}
