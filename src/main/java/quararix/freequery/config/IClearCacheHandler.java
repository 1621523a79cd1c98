package quararix.freequery.config;

/**
 * A cache that ConfigService.clearCache() also clears.
 */
public interface IClearCacheHandler {
	/**
	 * Empties this cache; ConfigService.clearCache() calls it along with its own clearing.
	 */
	void clear();
}
