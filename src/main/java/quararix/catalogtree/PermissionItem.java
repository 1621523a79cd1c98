/*
 * One right on one node. During checks the assignee is matched against the user's id, role ids,
 * department ids and EVERYONE; a stronger purview covers the weaker ones.
 */
package quararix.catalogtree;

/**
 * One right given on a catalog node (table t_permission): to a user, a role, a group, or
 * EVERYONE.
 */
public class PermissionItem {

	private String id;

	private String nodeId;

	private String assigneeId;

	private PurviewType purview;

	public PermissionItem() {
	}

	/**
	 * Leaves id and nodeId null; setAssignedPermissions saves a copy with both filled in.
	 */
	public PermissionItem(String assigneeId, PurviewType purview) {
		this.assigneeId = assigneeId;
		this.purview = purview;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getAssigneeId() {
		return assigneeId;
	}

	public void setAssigneeId(String assigneeId) {
		this.assigneeId = assigneeId;
	}

	public PurviewType getPurview() {
		return purview;
	}

	public void setPurview(PurviewType purview) {
		this.purview = purview;
	}

	private String getPurviewName() {
		return purview.name();
	}

	/**
	 * valueOf throws IllegalArgumentException for a name that is not a PurviewType.
	 */
	private void setPurviewName(String name) {
		purview = PurviewType.valueOf(name);
	}
}
