package quararix.freequery.util;

/**
 * The kinds of table the client asks about.
 */
public enum TableType {
	BASIC_TABLE, BUSINESS_VIEW, UNKNOWN
}
