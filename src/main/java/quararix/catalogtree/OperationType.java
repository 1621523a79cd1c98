package quararix.catalogtree;

/**
 * The operations on catalog resources written to the operation log.
 */
public enum OperationType {
	/**
	 * Written to the log by name, so renaming a constant changes new log entries.
	 */
	OLAP_WARNING_STYLE_CREATE
}
