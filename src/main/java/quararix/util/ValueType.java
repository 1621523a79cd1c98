package quararix.util;

/**
 * The value types of fields, parameters and repository columns.
 */
public enum ValueType {
	/**
	 * The tests send and compare these constants by name, such as "DOUBLE" or "STRING", so
	 * renaming one changes what the services accept and answer.
	 */
	STRING, ASCII, INTEGER, LONG, DOUBLE, DATE, TIME, DATETIME, BINARY, ARRAY, UNKNOWN
}
