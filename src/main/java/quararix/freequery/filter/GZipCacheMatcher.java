package quararix.freequery.filter;

/**
 * Tells GZIPFilter which URIs have a gzipped body worth caching.
 */
public interface GZipCacheMatcher {
	/**
	 * Asked once per request URI; true lets the gzipped body be kept and reused.
	 */
	boolean match(String uri);
}
