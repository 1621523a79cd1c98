package quararix.freequery.repository;

/**
 * A stored URL link.
 */
public class URLLink {

	/**
	 * The id is the only state this class holds.
	 */
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
