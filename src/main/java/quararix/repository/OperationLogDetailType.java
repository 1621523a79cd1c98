package quararix.repository;

/**
 * How the value of an operation log detail is shown: as text or as SQL.
 */
public enum OperationLogDetailType {
	/**
	 * OperationLogDetail keeps the name, so renaming a constant changes stored values.
	 */
	STRING, SQL
}
