package quararix.freequery.client.permission;

/**
 * A group (department) in an apply range: its users belong to the range, and with descend those
 * of the groups under it too.
 */
public class GroupElement {

	private String id;

	/**
	 * False means only the group's own users are in the range, not those of groups under it.
	 */
	private boolean descend;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isDescend() {
		return descend;
	}

	public void setDescend(boolean descend) {
		this.descend = descend;
	}
}
