package quararix.freequery.repository;

/**
 * A table generated from a result set.
 */
public class TempTable {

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
