package quararix.freequery.util;

/**
 * How a field is aggregated in a total or a grouped query. Except for NULL (no aggregation) and
 * DISTINCT_COUNT (COUNT(DISTINCT ...)), the name is the SQL aggregate function.
 */
public enum AggregateMethod {
	/**
	 * NULL is a constant here, not a Java null reference.
	 */
	NULL, SUM, COUNT, DISTINCT_COUNT, AVG, MAX, MIN
}
