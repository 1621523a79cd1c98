package quararix.freequery.client.permission;

/**
 * A role in an apply range: its users belong to the range.
 */
public class RoleElement {

	/**
	 * Written as the "id" attribute of a role element.
	 */
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
