package quararix.catalogtree;

/**
 * A catalog element found by a search.
 */
public interface ICatalogSearchResult {
	/**
	 * Never null in a result the catalog module returns.
	 */
	ICatalogElement getCatalogElement();
}
