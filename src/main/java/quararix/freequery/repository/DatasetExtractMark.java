package quararix.freequery.repository;

/**
 * Marks a data set as extracted into a table of the cache database, with the state of the extract.
 */
public class DatasetExtractMark {

	private String id;

	/**
	 * Ties the mark to its data set by id string only; DatasetExtractMarkDAO looks marks up by
	 * this value.
	 */
	private String datasetId;

	private String table;

	private String state;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDatasetId() {
		return datasetId;
	}

	public void setDatasetId(String datasetId) {
		this.datasetId = datasetId;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
