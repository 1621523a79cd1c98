package quararix.cache;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

/**
 * The named caches of the server, held by an Ehcache manager of its own ("quararix"): in memory
 * only, with no limit on entries, kept until removed.
 */
public class CacheBuilder {

	private static final String MANAGER = "quararix";

	private final CacheManager manager;

	CacheBuilder() {
		// Locked on the class so that builders made at the same time share one manager of the name
		// instead of each making one.
		synchronized (CacheBuilder.class) {
			CacheManager m = CacheManager.getCacheManager(MANAGER);
			if (m == null) {
				// A maximum of 0 entries means no limit, and eternal entries never expire.
				Configuration config = new Configuration().name(MANAGER).updateCheck(false)
						.defaultCache(new CacheConfiguration("default", 0).eternal(true));
				m = CacheManager.newInstance(config);
			}
			manager = m;
		}
	}

	/**
	 * The cache of the name, made empty when there is none yet.
	 */
	public <K, V> Cache<K, V> getCache(String name) {
		Ehcache cache = manager.getEhcache(name);
		// If another thread has added a cache of the name in the meantime, addCacheIfAbsent
		// returns that one, so both callers share it.
		if (cache == null)
			cache = manager.addCacheIfAbsent(new net.sf.ehcache.Cache(new CacheConfiguration(name, 0).eternal(true)));
		// Each call makes a new wrapper, but wrappers of one name share the same entries.
		return new EhcacheCache<K, V>(cache);
	}

	/**
	 * Empties the cache of the name, if there is one.
	 */
	public void clearCacheByName(String name) {
		Ehcache cache = manager.getEhcache(name);
		if (cache != null)
			cache.removeAll();
	}

	private static class EhcacheCache<K, V> implements Cache<K, V> {
		private final Ehcache cache;

		EhcacheCache(Ehcache cache) {
			this.cache = cache;
		}

		public String getName() {
			return cache.getName();
		}

		@SuppressWarnings("unchecked")
		public V get(Object key) {
			Element e = cache.get(key);
			return e == null ? null : (V) e.getObjectValue();
		}

		public void put(K key, V value) {
			cache.put(new Element(key, value));
		}

		public boolean remove(Object key) {
			return cache.remove(key);
		}

		@SuppressWarnings("unchecked")
		public List<K> getKeys() {
			// A copy, so the list does not change as entries are added or removed later.
			return new ArrayList<K>(cache.getKeys());
		}

		public void clear() {
			cache.removeAll();
		}
	}
}
