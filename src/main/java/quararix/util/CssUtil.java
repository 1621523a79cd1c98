package quararix.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The style sheets the client's pages were served, by path, kept until clearCache().
 */
public class CssUtil {

	private static final Map<String, String> cache = new ConcurrentHashMap<String, String>();

	public static void clearCache() {
		cache.clear();
	}
}
