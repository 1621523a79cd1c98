package quararix.freequery.repository;

/**
 * A stored jump rule.
 */
public class JumpRule {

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
