package quararix.catalogtree;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import quararix.repository.BaseDAO;
import quararix.user.IUser;

/**
 * The catalog tree nodes. Ids looked up in vain are remembered (the null cache) until a node of
 * that id is made or the cache is cleared.
 */
public class ResourceTreeNodeDAO extends BaseDAO<ResourceTreeNode> {

	/**
	 * The folder that holds each user's personal folder.
	 */
	public static final String USERS_FOLDER = "USERS";

	private static final ResourceTreeNodeDAO instance = new ResourceTreeNodeDAO();

	/**
	 * A concurrent set, because the single shared instance is read and written from every request
	 * thread.
	 */
	private final Set<Serializable> nullCache = Collections.newSetFromMap(new ConcurrentHashMap<Serializable, Boolean>());

	private ResourceTreeNodeDAO() {
		super(ResourceTreeNode.class);
	}

	public static ResourceTreeNodeDAO getInstance() {
		return instance;
	}

	public ResourceTreeNode load(Serializable id) {
		// A null id is answered with null without a repository lookup, and so is an id already
		// remembered as missing.
		if (id == null || nullCache.contains(id))
			return null;
		ResourceTreeNode node = super.load(id);
		if (node == null)
			nullCache.add(id);
		return node;
	}

	public void save(ResourceTreeNode node) {
		super.save(node);
		// The id is forgotten only after the save, so a later load of it reaches the repository
		// again.
		nullCache.remove(node.getId());
	}

	public void removeFromNullCache(String id) {
		nullCache.remove(id);
	}

	public void clearNullCache() {
		nullCache.clear();
	}

	/**
	 * The personal folder of the user.
	 */
	public ResourceTreeNode getSelfNode(String userId) {
		// For example, user id "u1" gives the node id "USERS.u1".
		return load(USERS_FOLDER + "." + userId);
	}

	/**
	 * Makes the user's personal folder, which the user owns.
	 */
	public ResourceTreeNode createSelfNode(IUser user) {
		ResourceTreeNode node = new ResourceTreeNode();
		node.setId(USERS_FOLDER + "." + user.getId());
		node.setName(user.getName());
		node.setAlias(user.getAlias());
		node.setType("SELF_FOLDER");
		node.setOwnerId(user.getId());
		// The USERS folder must already exist; if it does not, the parent is null and the next
		// line but one throws.
		ResourceTreeNode parent = load(USERS_FOLDER);
		node.setParentNode(parent);
		parent.getChildNodes().add(node);
		// The save also drops the new id from the null cache, so a lookup made before the folder
		// existed no longer answers null.
		save(node);
		return node;
	}
}
