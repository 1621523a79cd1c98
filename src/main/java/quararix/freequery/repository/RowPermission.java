/*
 * Records one row permission of a table, keyed by id and linked to the table by its id string,
 * with an integer priority.
 */
package quararix.freequery.repository;

/**
 * A row permission of a table, with its priority.
 */
public class RowPermission {

	private String id;

	private String tableId;

	/**
	 * A primitive int, so an unset priority reads as 0.
	 */
	private int priority;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
