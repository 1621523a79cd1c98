package quararix.catalogtree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

import org.hibernate.Session;
import org.hibernate.metadata.ClassMetadata;

import quararix.QuararixException;
import quararix.framework.IModule;
import quararix.oltp.FreeQueryModule;
import quararix.repository.BaseDAO;
import quararix.repository.HibernateUtil;
import quararix.repository.IResource;
import quararix.state.IStateModule;
import quararix.user.IDepartment;
import quararix.user.IRole;
import quararix.user.IUser;
import quararix.usermanager.IUserManagerModule;
import quararix.util.CatalogElementType;
import quararix.util.UUIDGenerator;

/**
 * The catalog tree kept in the repository. A user may do with a node what the permission items of
 * the node (or, where it inherits, of the nearest ancestor that has its own) give to him, to one
 * of his roles or groups, or to EVERYONE; the owner of a node or of an ancestor may do anything,
 * and so may the administrator. Entries put by a caller into the request's ACCESSIBLE_MAP
 * (Map&lt;PurviewType, Map&lt;String, Boolean&gt;&gt;) grant that right for the request.
 */
public class CatalogTreeModule implements ICatalogTreeModule, IModule {

	/**
	 * The assignee id every user matches; see assignees().
	 */
	public static final String EVERYONE = "EVERYONE";

	/**
	 * The folders every repository starts with: id, type, alias.
	 */
	private static final String[][] FOLDERS = { { "DATASOURCES", "DATASOURCES", "Data sources" },
			{ "BUSINESS_THEMES", "BUSINESS_THEMES", "Business themes" },
			{ "DATAFORMATS", "DEFAULT_TREENODE", "Data formats" },
			{ "PC_PUBLISH_THEMES", "DEFAULT_TREENODE", "PC publish themes" },
			{ "PAD_PUBLISH_THEMES", "DEFAULT_TREENODE", "Pad publish themes" },
			{ "PHONE_PUBLISH_THEMES", "DEFAULT_TREENODE", "Phone publish themes" },
			{ "AP_WARNING_STYLE_SETTTING", "AP_WARNING_STYLE_SETTTING", "Warning styles" },
			{ "MASKINGRULES", "DEFAULT_TREENODE", "Masking rules" },
			{ ResourceTreeNodeDAO.USERS_FOLDER, "DEFAULT_TREENODE", "Users" } };

	private static final CatalogTreeModule instance = new CatalogTreeModule();

	private final ResourceTreeNodeDAO dao = ResourceTreeNodeDAO.getInstance();

	private final BaseDAO<PermissionItem> permissionDAO = new BaseDAO<PermissionItem>(PermissionItem.class);

	public static CatalogTreeModule getInstance() {
		return instance;
	}

	public void activate() {
		// A folder is made only when missing, so this can run at every start. The folders have no
		// owner and inherit nothing: until items are set on them, only the administrator or a
		// request grant reaches them.
		for (String[] folder : FOLDERS) {
			if (dao.load(folder[0]) == null) {
				ResourceTreeNode node = new ResourceTreeNode();
				node.setId(folder[0]);
				node.setName(folder[0]);
				node.setType(folder[1]);
				node.setAlias(folder[2]);
				node.setInherited(false);
				dao.save(node);
			}
		}
	}

	public IStateModule getStateModule() {
		return FreeQueryModule.getInstance().getStateModule();
	}

	/**
	 * A null node gives null, so the results of dao.load() can be passed straight in.
	 */
	private CatalogElement element(ResourceTreeNode node) {
		return node == null ? null : new CatalogElement(node);
	}

	/**
	 * For callers that need the node: a missing id throws CATALOG_ELEMENT_NOT_FOUND with the id as
	 * detail.
	 */
	private ResourceTreeNode node(String id) {
		ResourceTreeNode node = dao.load(id);
		if (node == null)
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(id);
		return node;
	}

	// ~ Lookup

	/**
	 * The element, or null when there is none or the current user may not refer to it.
	 */
	public CatalogElement getCatalogElementById(String id) {
		ResourceTreeNode node = dao.load(id);
		return node != null && isAccessible(node, PurviewType.REF) ? element(node) : null;
	}

	/**
	 * Checks no rights.
	 */
	public CatalogElement getCatalogElementByIdIgnorePurview(String id) {
		return element(dao.load(id));
	}

	public CatalogElement getResourceNodeById(String id) {
		return element(dao.load(id));
	}

	public ICatalogSearchResult getSearchResultByElementId(String id) {
		final CatalogElement element = getCatalogElementById(id);
		if (element == null)
			return null;
		return new ICatalogSearchResult() {
			public ICatalogElement getCatalogElement() {
				return element;
			}
		};
	}

	public CatalogElement getParentCatalogElement(String id) {
		ResourceTreeNode node = dao.load(id);
		// A missing node and a root both give null.
		return node == null ? null : element(node.getParentNode());
	}

	public CatalogElement getChildElementByName(String parentId, String name) {
		for (ResourceTreeNode child : children(parentId)) {
			// The name must not be null. When siblings share a name, the one with the highest
			// order is returned.
			if (name.equals(child.getName()))
				return element(child);
		}
		return null;
	}

	public CatalogElement getChildElementByType(String parentId, String type) {
		for (ResourceTreeNode child : children(parentId)) {
			if (type.equals(child.getType()))
				return element(child);
		}
		return null;
	}

	/**
	 * A sorted copy, the highest order first; siblings of the same order keep the order of the
	 * child list. A missing parent gives an empty list.
	 */
	private List<ResourceTreeNode> children(String parentId) {
		ResourceTreeNode parent = dao.load(parentId);
		if (parent == null)
			return Collections.emptyList();
		List<ResourceTreeNode> children = new ArrayList<ResourceTreeNode>(parent.getChildNodes());
		Collections.sort(children, new Comparator<ResourceTreeNode>() {
			public int compare(ResourceTreeNode a, ResourceTreeNode b) {
				return Integer.compare(b.getOrder(), a.getOrder());
			}
		});
		return children;
	}

	/**
	 * The order that puts a new child after its siblings.
	 */
	private int lastOrder(ResourceTreeNode parent) {
		// Starting at 1 keeps the result at 0 or below. Orders 5 and 7 give min(1, 5, 7) - 1 = 0;
		// orders 3, 0 and -2 give -3; no children give 0.
		int order = 1;
		for (ResourceTreeNode child : parent.getChildNodes())
			order = Math.min(order, child.getOrder());
		return order - 1;
	}

	/**
	 * The children the current user may refer to, in their order (the highest first).
	 */
	public List<CatalogElement> getChildElements(String parentId) {
		return getChildElementsByTypes(parentId, null);
	}

	public List<CatalogElement> getChildElementsByTypes(String parentId, String[] types) {
		// Null types means every type.
		List<String> typeList = types == null ? null : Arrays.asList(types);
		List<CatalogElement> ret = new ArrayList<CatalogElement>();
		for (ResourceTreeNode child : children(parentId)) {
			// The type is tested first, so the rights are looked up only for children of a wanted
			// type.
			if ((typeList == null || typeList.contains(child.getType())) && isAccessible(child, PurviewType.REF))
				ret.add(element(child));
		}
		return ret;
	}

	/**
	 * All children, whatever the current user's rights.
	 */
	public List<CatalogElement> getAllChildren(String parentId) {
		List<CatalogElement> ret = new ArrayList<CatalogElement>();
		for (ResourceTreeNode child : children(parentId))
			ret.add(element(child));
		return ret;
	}

	/**
	 * All descendants, depth first, whatever the current user's rights.
	 */
	public List<CatalogElement> getAllChildElements(String rootId) {
		List<CatalogElement> ret = new ArrayList<CatalogElement>();
		// Each child comes before its own descendants: A with children B (under which C) and D
		// gives A, B, C, D under the root.
		for (ResourceTreeNode child : children(rootId)) {
			ret.add(element(child));
			ret.addAll(getAllChildElements(child.getId()));
		}
		return ret;
	}

	/**
	 * The parameters the current user may refer to.
	 */
	public List<CatalogElement> getParamElements() {
		List<CatalogElement> ret = new ArrayList<CatalogElement>();
		for (ResourceTreeNode node : dao.find("from ResourceTreeNode where type = ? order by order desc",
				CatalogElementType.PARAM.name())) {
			if (isAccessible(node, PurviewType.REF))
				ret.add(element(node));
		}
		return ret;
	}

	/**
	 * The nodes whose name or alias holds the text and on which the current user has the right, at
	 * most limit of them, each with the path of nodes from the root down to it.
	 */
	public List<List<CatalogElement>> getNodesAndParent(String condition, String purview, int limit) {
		// A name that is not a PurviewType throws IllegalArgumentException.
		PurviewType type = purview == null ? PurviewType.REF : PurviewType.valueOf(purview);
		// A null condition matches every node.
		String like = "%" + (condition == null ? "" : condition.toLowerCase()) + "%";
		List<List<CatalogElement>> ret = new ArrayList<List<CatalogElement>>();
		for (ResourceTreeNode node : dao.find(
				"from ResourceTreeNode where lower(name) like ? or lower(alias) like ? order by order desc", like, like)) {
			// Tested before each node, so at most limit paths are returned; a limit of 0 or below
			// returns none.
			if (ret.size() >= limit)
				break;
			if (isAccessible(node, type))
				ret.add(getCatalogElementPath(node.getId()));
		}
		return ret;
	}

	/**
	 * The nodes from the root down to the element.
	 */
	public List<CatalogElement> getCatalogElementPath(String id) {
		List<CatalogElement> path = new ArrayList<CatalogElement>();
		// Each parent goes in front: C under B under A gives [A, B, C]. A missing id gives an
		// empty list.
		for (ResourceTreeNode node = dao.load(id); node != null; node = node.getParentNode())
			path.add(0, element(node));
		return path;
	}

	/**
	 * The aliases (or names) from the root down to the element, joined by backslashes.
	 */
	public String getCatalogElementFullPath(String id) {
		StringBuilder sb = new StringBuilder();
		for (CatalogElement e : getCatalogElementPath(id)) {
			// An empty alias counts as none. A root with alias "Data sources" and a child named
			// "x" with no alias give "Data sources\x".
			String alias = e.getAlias() == null || e.getAlias().length() == 0 ? e.getName() : e.getAlias();
			sb.append(sb.length() > 0 ? "\\" : "").append(alias);
		}
		return sb.toString();
	}

	/**
	 * A null name and a null or empty alias are not compared. Every child counts, whatever the
	 * user's rights.
	 */
	public boolean hasDuplicateName(String parentId, String name, String alias) {
		for (ResourceTreeNode child : children(parentId)) {
			if ((name != null && name.equals(child.getName()))
					|| (alias != null && alias.length() > 0 && alias.equals(child.getAlias())))
				return true;
		}
		return false;
	}

	// ~ Permissions

	public boolean isAccessible(String id, PurviewType purview) {
		ResourceTreeNode node = dao.load(id);
		return node != null && isAccessible(node, purview);
	}

	public void assertAccessible(String id, PurviewType purview) {
		// A missing node throws CATALOG_ELEMENT_NOT_FOUND before any right is checked.
		ResourceTreeNode node = node(id);
		if (!isAccessible(node, purview))
			throw new QuararixException(CatalogTreeErrorCode.NO_PERMISSION).setDetail(getCatalogElementFullPath(id));
	}

	@SuppressWarnings("unchecked")
	private boolean isAccessible(ResourceTreeNode node, PurviewType purview) {
		IUser user = getStateModule().getCurrentUser();
		if (user == null)
			return false;
		if (FreeQueryModule.getInstance().getUserManagerModule().isAdmin(user.getId()))
			return true;
		Map<PurviewType, Map<String, Boolean>> granted = (Map<PurviewType, Map<String, Boolean>>) getStateModule()
				.getRequestAttribute("ACCESSIBLE_MAP");
		if (granted != null && granted.get(purview) != null && Boolean.TRUE.equals(granted.get(purview).get(node.getId())))
			return true;
		Set<String> assignees = null;
		for (ResourceTreeNode n = node; n != null; n = n.getParentNode()) {
			if (user.getId().equals(n.getOwnerId()))
				return true;
			if (n.isInherited())
				continue;
			// Looked up only once a node with its own items is reached, and only once per call.
			if (assignees == null)
				assignees = assignees(user.getId());
			for (PermissionItem item : permissionDAO.find("from PermissionItem where nodeId = ?", n.getId())) {
				// A higher right includes the lower ones: an item with WRITE passes a request for
				// REF or READ.
				if (assignees.contains(item.getAssigneeId()) && item.getPurview().ordinal() >= purview.ordinal())
					return true;
			}
			// The first node with its own items decides; the owners of the ancestors above it are
			// not looked at.
			return false;
		}
		// Every node up to the root inherits: nobody but an owner on the way passes.
		return false;
	}

	/**
	 * The user, his roles and departments, and EVERYONE.
	 */
	private Set<String> assignees(String userId) {
		Set<String> ids = new HashSet<String>();
		ids.add(userId);
		ids.add(EVERYONE);
		IUserManagerModule users = FreeQueryModule.getInstance().getUserManagerModule();
		for (IRole role : users.getAllRolesOfUser(userId))
			ids.add(role.getId());
		for (IDepartment department : users.getAllDepartmentsOfUser(userId))
			ids.add(department.getId());
		return ids;
	}

	// ~ Changes

	public CatalogElement createResourceNode(String parentId, IResource resource, String type) {
		// An order of -1 puts the node after its siblings.
		return createCatalogElement(parentId, resource.getId(), resource.getName(), resource.getAlias(),
				resource.getDesc(), -1, type);
	}

	public CatalogElement createResourceNode(String parentId, IResource resource, String type, int order) {
		return createCatalogElement(parentId, resource.getId(), resource.getName(), resource.getAlias(),
				resource.getDesc(), order, type);
	}

	/**
	 * Makes a node under the parent, on which the current user needs the right to write; he owns
	 * the new node. Siblings are listed by their order, the highest first; a negative order puts
	 * the new node after its siblings.
	 */
	public CatalogElement createCatalogElement(String parentId, String id, String name, String alias, String desc,
			int order, String type) {
		// A missing parent throws CATALOG_ELEMENT_NOT_FOUND before the rights are checked.
		ResourceTreeNode parent = node(parentId);
		assertAccessible(parentId, PurviewType.WRITE);
		ResourceTreeNode node = new ResourceTreeNode();
		node.setId(id);
		node.setName(name);
		node.setAlias(alias);
		node.setDesc(desc);
		node.setType(type);
		// 0 and positive orders are kept as given, so they may tie with a sibling's.
		node.setOrder(order < 0 ? lastOrder(parent) : order);
		IUser user = getStateModule().getCurrentUser();
		// Without a current user the node has no owner.
		node.setOwnerId(user == null ? null : user.getId());
		node.setParentNode(parent);
		// Added to the parent's list as well, so children() of the parent lists the new node.
		parent.getChildNodes().add(node);
		dao.save(node);
		return element(node);
	}

	/**
	 * Checks no rights; a null alias or description is stored as null.
	 */
	public void updateCatalogElement(String id, String alias, String desc) {
		ResourceTreeNode node = node(id);
		node.setAlias(alias);
		node.setDesc(desc);
	}

	/**
	 * Sets the name, alias, description and extended data that the JSON object holds, and the
	 * type when one is given.
	 */
	public void updateCatalogNode(String id, String json, String type) {
		ResourceTreeNode node = node(id);
		// Keys that are absent leave their field as it is.
		JSONObject obj = JSONObject.fromString(json);
		if (obj.has("name"))
			node.setName(obj.getString("name"));
		if (obj.has("alias"))
			node.setAlias(obj.getString("alias"));
		if (obj.has("desc"))
			node.setDesc(obj.getString("desc"));
		if (obj.has("extended"))
			node.setExtended(obj.getString("extended"));
		if (type != null)
			node.setType(type);
	}

	public void updateCatalogElementExtended(String id, String extended) {
		node(id).setExtended(extended);
	}

	/**
	 * Deletes the node, everything below it, their permission items and the repository resources
	 * they stand for.
	 */
	public void deleteCatalogElement(String id) {
		// Removed from the parent's list first, so the parent no longer lists it. Checks no
		// rights.
		ResourceTreeNode node = node(id);
		if (node.getParentNode() != null)
			node.getParentNode().getChildNodes().remove(node);
		delete(node);
	}

	/**
	 * Deletes the element with everything below it and the resources they stand for, tables and
	 * fields among them (their repository rows go at once, so that a table of the same id can be
	 * saved again). With assertDelete the current user needs the right to delete the element.
	 */
	public void deleteCatalogElementWithTable(String id, boolean assertDelete) {
		// Without assertDelete no rights are checked.
		if (assertDelete)
			assertAccessible(id, PurviewType.DELETE);
		deleteCatalogElement(id);
	}

	private void delete(ResourceTreeNode node) {
		// Children go first, so a node is deleted only after everything under it. The loop runs
		// over a copy of the child list.
		for (ResourceTreeNode child : new ArrayList<ResourceTreeNode>(node.getChildNodes()))
			delete(child);
		for (PermissionItem item : permissionDAO.find("from PermissionItem where nodeId = ?", node.getId()))
			permissionDAO.delete(item);
		dao.delete(node);
		deleteResource(node.getId());
		// Flushed after each node, so its rows are gone before the next node is deleted.
		dao.flush();
	}

	/**
	 * Deletes the resource of the metadata repository (quararix.freequery.*) or the schedule
	 * repository (quararix.scheduletask.*: tasks and schedules) whose id is the node's.
	 */
	private void deleteResource(String id) {
		// Every entity of the two packages with a String id is looked up by the node's id; each
		// one found is deleted.
		Session session = HibernateUtil.currentSession();
		for (Object o : session.getSessionFactory().getAllClassMetadata().values()) {
			ClassMetadata meta = (ClassMetadata) o;
			if ((meta.getEntityName().startsWith("quararix.freequery.")
					|| meta.getEntityName().startsWith("quararix.scheduletask."))
					&& meta.getIdentifierType().getReturnedClass() == String.class) {
				Object resource = session.get(meta.getEntityName(), id);
				if (resource != null)
					session.delete(resource);
			}
		}
	}

	/**
	 * Checks no rights. The node's children move with it.
	 */
	public void changeParentElement(String id, String parentId) {
		ResourceTreeNode node = node(id);
		ResourceTreeNode parent = node(parentId);
		if (node.getParentNode() != null)
			node.getParentNode().getChildNodes().remove(node);
		node.setParentNode(parent);
		// Computed before the node is added, so its own order does not count; it goes after its
		// new siblings.
		node.setOrder(lastOrder(parent));
		parent.getChildNodes().add(node);
	}

	public void changeOrder(String id, int order) {
		node(id).setOrder(order);
	}

	/**
	 * Replaces all items of the node; null items leave it with none.
	 */
	public void setAssignedPermissions(String id, boolean inherited, List<PermissionItem> items) {
		ResourceTreeNode node = node(id);
		node.setInherited(inherited);
		for (PermissionItem item : permissionDAO.find("from PermissionItem where nodeId = ?", id))
			permissionDAO.delete(item);
		// The old rows are deleted in the database before the new ones are saved.
		permissionDAO.flush();
		if (items != null) {
			for (PermissionItem item : items) {
				// Each item is saved as a new copy with a new id, so the caller's objects are
				// neither saved nor changed.
				PermissionItem copy = new PermissionItem(item.getAssigneeId(), item.getPurview());
				copy.setId(UUIDGenerator.generate());
				copy.setNodeId(id);
				permissionDAO.save(copy);
			}
		}
	}

	/**
	 * Sorts resources (or elements) by the order of their nodes, the highest first.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void orderResource(List resources) {
		// Integer.compare, because subtracting orders overflows with Integer.MIN_VALUE.
		Collections.sort(resources, new Comparator<Object>() {
			public int compare(Object a, Object b) {
				return Integer.compare(nodeOrder(b), nodeOrder(a));
			}
		});
	}

	private int nodeOrder(Object r) {
		String id = r instanceof IResource ? ((IResource) r).getId()
				: r instanceof ICatalogElement ? ((ICatalogElement) r).getId() : null;
		ResourceTreeNode node = dao.load(id);
		// Objects without a node get Integer.MIN_VALUE and sort last.
		return node == null ? Integer.MIN_VALUE : node.getOrder();
	}

	public void removeCache(String id) {
		dao.removeFromNullCache(id);
	}

	public void clearCache() {
		dao.clearNullCache();
	}
}
