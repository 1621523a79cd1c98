package quararix.freequery.util;

/**
 * The kind of the main query of a business view: a query built from fields and tables, a raw SQL,
 * a stored procedure or a Java query.
 */
public enum QueryType {
	SQL, RAWSQL, PROC, JAVA
}
