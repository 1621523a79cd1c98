package quararix.cache;

/**
 * Hands out the builder of the server's named caches.
 */
public class CacheBuilderFactory {

	private static volatile CacheBuilder builder;

	public static CacheBuilder createCacheBuilder() {
		// The volatile field lets other threads see the builder fully made; only the first calls
		// take the lock.
		CacheBuilder b = builder;
		if (b == null) {
			synchronized (CacheBuilderFactory.class) {
				if (builder == null)
					builder = new CacheBuilder();
				b = builder;
			}
		}
		return b;
	}
}
