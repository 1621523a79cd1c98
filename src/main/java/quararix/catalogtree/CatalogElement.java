/*
 * Wraps one repository tree node as the element that services and the client see. Each property is
 * read straight from the node, so later changes to the node show at once. The permission view is
 * built on request from the items stored under the node's id.
 */
package quararix.catalogtree;

import java.beans.Transient;
import java.util.List;

import quararix.oltp.FreeQueryModule;
import quararix.repository.BaseDAO;

/**
 * A node of the catalog tree as the services see it.
 */
public class CatalogElement implements ICatalogElement {

	private static final BaseDAO<PermissionItem> permissionDAO = new BaseDAO<PermissionItem>(PermissionItem.class);

	private final ResourceTreeNode node;

	public CatalogElement(ResourceTreeNode node) {
		this.node = node;
	}

	/**
	 * The repository node; left out of remote answers, which would otherwise carry the whole tree.
	 */
	@Transient
	public ResourceTreeNode getNode() {
		return node;
	}

	public String getId() {
		return node.getId();
	}

	public String getName() {
		return node.getName();
	}

	public String getAlias() {
		return node.getAlias();
	}

	public String getDesc() {
		return node.getDesc();
	}

	public String getType() {
		return node.getType();
	}

	public int getOrder() {
		return node.getOrder();
	}

	public String getExtended() {
		return node.getExtended();
	}

	public boolean isShowOnPC() {
		return node.isShowOnPC();
	}

	public boolean isShowOnPad() {
		return node.isShowOnPad();
	}

	public boolean isShowOnPhone() {
		return node.isShowOnPhone();
	}

	public boolean isHasChild() {
		return !node.getChildNodes().isEmpty();
	}

	public IResourcePermission getAssignedPermission() {
		// These items are read once, when the view is made, and only from this node; an inherited
		// node's actual rights come from an ancestor and do not appear here.
		final List<PermissionItem> items = permissionDAO.find("from PermissionItem where nodeId = ?", node.getId());
		return new IResourcePermission() {
			public boolean isInherited() {
				return node.isInherited();
			}

			public List<PermissionItem> getPermissionItems() {
				return items;
			}

			public IAssignee getOwner() {
				// Looked up at each call; null when the node has no owner.
				return node.getOwnerId() == null ? null : FreeQueryModule.getInstance().getUserManagerModule()
						.getUserById(node.getOwnerId());
			}
		};
	}
}
