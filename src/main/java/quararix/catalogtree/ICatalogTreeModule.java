/*
 * Catalog tree operations that services call to find, check, change and order resource nodes.
 */
package quararix.catalogtree;

import java.util.List;

import quararix.repository.IResource;

/**
 * The catalog tree: every resource is a node with a parent, a type, an order and the rights
 * assigned on it.
 */
public interface ICatalogTreeModule {
	/**
	 * Null when the node is missing or the current user lacks REF on it; the IgnorePurview form
	 * skips that check.
	 */
	CatalogElement getCatalogElementById(String id);

	CatalogElement getCatalogElementByIdIgnorePurview(String id);

	CatalogElement getResourceNodeById(String id);

	ICatalogSearchResult getSearchResultByElementId(String id);

	CatalogElement getParentCatalogElement(String id);

	CatalogElement getChildElementByName(String parentId, String name);

	CatalogElement getChildElementByType(String parentId, String type);

	/**
	 * Highest order first, and only the children the current user may refer to; getAllChildren
	 * keeps every child.
	 */
	List<CatalogElement> getChildElements(String parentId);

	List<CatalogElement> getAllChildren(String parentId);

	String getCatalogElementFullPath(String id);

	boolean hasDuplicateName(String parentId, String name, String alias);

	boolean isAccessible(String id, PurviewType purview);

	/**
	 * Throws CATALOG_ELEMENT_NOT_FOUND for a missing id, and NO_PERMISSION with the node's full
	 * path when the right is lacking.
	 */
	void assertAccessible(String id, PurviewType purview);

	/**
	 * With no order given, the node goes after all its siblings.
	 */
	CatalogElement createResourceNode(String parentId, IResource resource, String type);

	CatalogElement createResourceNode(String parentId, IResource resource, String type, int order);

	CatalogElement createCatalogElement(String parentId, String id, String name, String alias, String desc,
			int order, String type);

	void updateCatalogElement(String id, String alias, String desc);

	void updateCatalogNode(String id, String json, String type);

	void updateCatalogElementExtended(String id, String extended);

	void deleteCatalogElement(String id);

	void changeParentElement(String id, String parentId);

	void changeOrder(String id, int order);

	/**
	 * Replaces the node's items with copies that get new ids.
	 */
	void setAssignedPermissions(String id, boolean inherited, List<PermissionItem> items);

	@SuppressWarnings("rawtypes")
	void orderResource(List resources);

	void clearCache();
}
