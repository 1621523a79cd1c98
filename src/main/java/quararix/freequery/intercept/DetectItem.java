package quararix.freequery.intercept;

/**
 * One query-intercept setting: queries on the named data source are stopped before they run while
 * the item is enabled.
 */
public class DetectItem {

	/**
	 * Compared by exact string match with the query's data source names.
	 */
	private String dsName;

	/**
	 * A disabled item stays in the settings but stops nothing.
	 */
	private boolean enabled;

	public String getDsName() {
		return dsName;
	}

	public void setDsName(String dsName) {
		this.dsName = dsName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
