package quararix.freequery.client.permission;

/**
 * A user in an apply range.
 */
public class UserElement {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
