/*
 * Persistent tree node whose parent link and child list together form the catalog tree; both sides
 * are changed together when a node is created or moved.
 */
package quararix.catalogtree;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the catalog tree (table t_resourcetree). Its id is the id of the resource it stands
 * for. A node whose permissions are inherited takes its parent's.
 */
public class ResourceTreeNode {

	private String id;

	private String name;

	private String alias;

	private String desc;

	private String type;

	/**
	 * Siblings are listed highest first. A node appended after them gets one less than the smaller
	 * of 1 and the lowest sibling order: siblings at 0 and -3 put it at -4, and with no siblings
	 * it gets 0.
	 */
	private int order;

	private String extended;

	/**
	 * True means the rights come from the nearest ancestor that has its own; a check walks up past
	 * inherited nodes and decides at the first node that is not inherited.
	 */
	private boolean inherited = true;

	/**
	 * The owner of this node or of any ancestor has every right on it; null means no owner.
	 */
	private String ownerId;

	private boolean showOnPC = true;

	private boolean showOnPad = true;

	private boolean showOnPhone = true;

	private ResourceTreeNode parentNode;

	/**
	 * Starts empty, so a new node reports no children.
	 */
	private List<ResourceTreeNode> childNodes = new ArrayList<ResourceTreeNode>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getExtended() {
		return extended;
	}

	public void setExtended(String extended) {
		this.extended = extended;
	}

	public boolean isInherited() {
		return inherited;
	}

	public void setInherited(boolean inherited) {
		this.inherited = inherited;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public boolean isShowOnPC() {
		return showOnPC;
	}

	public void setShowOnPC(boolean showOnPC) {
		this.showOnPC = showOnPC;
	}

	public boolean isShowOnPad() {
		return showOnPad;
	}

	public void setShowOnPad(boolean showOnPad) {
		this.showOnPad = showOnPad;
	}

	public boolean isShowOnPhone() {
		return showOnPhone;
	}

	public void setShowOnPhone(boolean showOnPhone) {
		this.showOnPhone = showOnPhone;
	}

	public ResourceTreeNode getParentNode() {
		return parentNode;
	}

	public void setParentNode(ResourceTreeNode parentNode) {
		this.parentNode = parentNode;
	}

	public List<ResourceTreeNode> getChildNodes() {
		return childNodes;
	}

	public void setChildNodes(List<ResourceTreeNode> childNodes) {
		this.childNodes = childNodes;
	}
}
