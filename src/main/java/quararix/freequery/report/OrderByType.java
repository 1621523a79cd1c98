package quararix.freequery.report;

/**
 * The direction of an order.
 */
public enum OrderByType {
	/**
	 * getOrderByType returns these names as they are, so renaming one changes that string.
	 */
	ASC, DESC
}
