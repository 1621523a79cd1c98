package quararix.freequery.util;

/**
 * The role of a query inside a business view.
 */
public enum QueryRelationType {
	MAIN
}
