package quararix.freequery.repository;

/**
 * A stored order rule.
 */
public class OrderRule {

	/**
	 * Only the id is held in this class.
	 */
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
