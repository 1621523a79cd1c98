package quararix.util;

/**
 * The style sheets of the client's pages. The server keeps none, so there is nothing to clear.
 */
public class CssUtil {

	/**
	 * Empty since nothing is cached; calling it has no effect.
	 */
	public static void clearCache() {
	}
}
