package quararix.freequery.basicdata;

/**
 * The kind of a database routine that is not a plain stored procedure.
 */
public enum JDBCTableType {
	/**
	 * A Teradata macro, run with EXEC instead of CALL.
	 */
	MACRO
}
