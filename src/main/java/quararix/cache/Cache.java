package quararix.cache;

import java.util.List;

/**
 * A named cache of the server, kept in memory until its entries are removed or the cache is
 * cleared (the server's "clear cache" clears every cache).
 */
public interface Cache<K, V> {

	String getName();

	/**
	 * The value of the key, or null.
	 */
	V get(Object key);

	void put(K key, V value);

	/**
	 * Whether the key had a value.
	 */
	boolean remove(Object key);

	/**
	 * The keys present at the time of the call.
	 */
	List<K> getKeys();

	/**
	 * Only the entries go; the cache stays and can be filled again.
	 */
	void clear();
}
