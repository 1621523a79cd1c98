package quararix.pool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletRequest;

import org.apache.log4j.Logger;

import quararix.oltp.FreeQueryModule;
import quararix.state.IStateModule;

/**
 * A keyed pool of objects that are costly to make (e.g. result stores), one object per key: the
 * requests that ask for equal keys share it. A request keeps the objects it borrowed (another
 * borrow of the key in the same request gives the same object) until it ends, when they go back to
 * the pool; a watchdog (StuckBorrowTask) warns about an object held too long. The pool keeps at
 * most getMaxTotalSetting() objects (no limit below 1), dropping the least recently used one that
 * no request holds; at most getMaxActiveSetting() objects are held by requests at once (no limit
 * below 1), a borrow beyond it waiting up to a minute for a return.
 */
public abstract class BaseQuararixObjectPool {

	/**
	 * Makes, checks and frees the objects of a pool.
	 */
	public interface ObjectFactory {
		Object makeObject(Object key);

		/**
		 * Whether the pooled object may still be handed out.
		 */
		boolean validateObject(Object key, Object obj);

		void destroyObject(Object key, Object obj);
	}

	/**
	 * An object held by a request.
	 */
	public static class MyEntry {
		private final Object key;

		private final Object value;

		private final Map<Object, Object> requestObjects;

		private final StuckBorrowTask task;

		MyEntry(Object key, Object value, Map<Object, Object> requestObjects) {
			this.key = key;
			this.value = value;
			this.requestObjects = requestObjects;
			// The task gets the borrower's stack, taken here in the borrowing thread.
			this.task = new StuckBorrowTask(key, value, Thread.currentThread().getStackTrace());
		}

		public Object getKey() {
			return key;
		}

		public Object getValue() {
			return value;
		}
	}

	private static final Logger log = Logger.getLogger(BaseQuararixObjectPool.class);

	private static final long MAX_WAIT = 60000;

	/**
	 * A copy-on-write list, because returnAllRequestObjects walks it at the end of every request
	 * without a lock while new pools may add themselves.
	 */
	private static final List<BaseQuararixObjectPool> pools = new CopyOnWriteArrayList<BaseQuararixObjectPool>();

	private static final ThreadLocal<Map<Class<?>, Map<Object, Object>>> threadObjects = new ThreadLocal<Map<Class<?>, Map<Object, Object>>>();

	protected final ObjectFactory factory;

	/**
	 * The pooled objects by key, the least recently used first.
	 */
	@SuppressWarnings("rawtypes")
	protected final Map poolMap = new LinkedHashMap<Object, Object>(16, 0.75f, true);

	/**
	 * The objects the requests hold.
	 */
	protected final List<MyEntry> borrowList = new ArrayList<MyEntry>();

	protected BaseQuararixObjectPool(ObjectFactory factory) {
		this.factory = factory;
		pools.add(this);
	}

	/**
	 * The name of the request attribute that holds the objects a request borrowed from the pool.
	 */
	private String attributeName() {
		// The class name, so each pool class has one attribute per request.
		return getClass().getName();
	}

	/**
	 * The objects (by key) that the current request borrowed; without a request, those of the
	 * current thread.
	 */
	@SuppressWarnings("unchecked")
	protected Map<Object, Object> getRequestObjectMap() {
		// Without a request, each thread keeps one map per pool class, held in threadObjects.
		IStateModule state = FreeQueryModule.getInstance().getStateModule();
		if (state.getRequest() != null) {
			Map<Object, Object> map = (Map<Object, Object>) state.getRequestAttribute(attributeName());
			if (map == null) {
				map = new HashMap<Object, Object>();
				state.setRequestAttribute(attributeName(), map);
			}
			return map;
		}
		Map<Class<?>, Map<Object, Object>> all = threadObjects.get();
		if (all == null) {
			all = new HashMap<Class<?>, Map<Object, Object>>();
			threadObjects.set(all);
		}
		Map<Object, Object> map = all.get(getClass());
		if (map == null) {
			map = new HashMap<Object, Object>();
			all.put(getClass(), map);
		}
		return map;
	}

	/**
	 * The object of the key that the current request holds, or null.
	 */
	protected Object getRequestObject(Object key) {
		return getRequestObjectMap().get(key);
	}

	/**
	 * The object of the key: the one the current request holds, else the pooled one, else a new
	 * one; the request holds it until it ends.
	 */
	@SuppressWarnings("unchecked")
	public synchronized Object borrowRequestObject(Object key) {
		// A repeat borrow in the same request returns here, before waitForActive. It neither waits
		// nor adds a second borrowList entry.
		Object obj = getRequestObject(key);
		if (obj != null)
			return obj;
		// Waiting releases this pool's monitor, so returns and cleanups from other requests can
		// run meanwhile.
		waitForActive();
		// In the access-ordered map a get counts as a use, so this key moves last in evict's
		// order.
		obj = poolMap.get(key);
		// A pooled object the factory rejects (e.g. a closed store) is freed and replaced by a new
		// one.
		if (obj != null && !factory.validateObject(key, obj)) {
			poolMap.remove(key);
			destroy(key, obj);
			obj = null;
		}
		if (obj == null) {
			obj = factory.makeObject(key);
			poolMap.put(key, obj);
			evict();
		}
		Map<Object, Object> requestObjects = getRequestObjectMap();
		requestObjects.put(key, obj);
		borrowList.add(new MyEntry(key, obj, requestObjects));
		return obj;
	}

	private void waitForActive() {
		int maxActive = getMaxActiveSetting();
		long end = System.currentTimeMillis() + MAX_WAIT;
		// A maxActive of 0 or less means no limit. The count is checked again after every wake,
		// because notifyAll wakes all waiters and another may take the freed slot. The deadline is
		// fixed once, so the minute counts from the first wait. Once it passes, the borrow goes
		// ahead with a warning.
		while (maxActive > 0 && borrowList.size() >= maxActive) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				log.warn(getClass().getSimpleName() + ": more than " + maxActive + " objects borrowed");
				return;
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				// Keeps the interrupt status for the caller. The borrow then goes ahead without
				// waiting.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Drops the least recently used objects no request holds while the pool has more than its
	 * total.
	 */
	private void evict() {
		// Walks a copy of the keys, because removing through the live key set while walking it
		// would fail. Held objects are skipped, so the pool may stay above its total.
		int maxTotal = getMaxTotalSetting();
		if (maxTotal <= 0)
			return;
		for (Iterator<?> it = new ArrayList<Object>(poolMap.keySet()).iterator(); it.hasNext()
				&& poolMap.size() > maxTotal;) {
			Object key = it.next();
			if (!isBorrowed(key)) {
				Object obj = poolMap.remove(key);
				destroy(key, obj);
			}
		}
	}

	private boolean isBorrowed(Object key) {
		for (MyEntry entry : borrowList) {
			if (entry.key.equals(key))
				return true;
		}
		return false;
	}

	/**
	 * A failing destroy is logged, not thrown, so an eviction or cleanup carries on with the other
	 * objects.
	 */
	private void destroy(Object key, Object obj) {
		try {
			factory.destroyObject(key, obj);
		} catch (RuntimeException e) {
			log.warn("Cannot free " + obj, e);
		}
	}

	/**
	 * The object of the key is dropped from the pool and freed, also when requests hold it (they
	 * stop holding it).
	 */
	public synchronized void cleanInvalidateObjects(Object key) {
		// The object is taken from the pool, or else from a borrow entry, and freed only once.
		Object obj = poolMap.remove(key);
		for (Iterator<MyEntry> it = borrowList.iterator(); it.hasNext();) {
			MyEntry entry = it.next();
			if (entry.key.equals(key)) {
				it.remove();
				entry.task.cancel();
				// The holding request's next borrow of the key then gets a fresh object instead of
				// the freed one.
				entry.requestObjects.remove(key);
				if (obj == null)
					obj = entry.value;
			}
		}
		if (obj != null)
			destroy(key, obj);
		// The borrowed count may have fallen, so waiting borrowers are woken.
		notifyAll();
	}

	private synchronized void returnObjects(Map<Object, Object> requestObjects) {
		if (requestObjects == null)
			return;
		for (Iterator<MyEntry> it = borrowList.iterator(); it.hasNext();) {
			MyEntry entry = it.next();
			// Compared by identity: only the entries of this request's own map go back.
			if (entry.requestObjects == requestObjects) {
				it.remove();
				entry.task.cancel();
			}
		}
		// Emptied, so any later borrow through this map goes through the pool and is counted
		// again.
		requestObjects.clear();
		notifyAll();
	}

	/**
	 * At the end of a request: the objects it borrowed from every pool go back.
	 */
	@SuppressWarnings("unchecked")
	public static void returnAllRequestObjects(ServletRequest request) {
		// A pool the request never borrowed from has no attribute; returnObjects ignores the null.
		for (BaseQuararixObjectPool pool : pools)
			pool.returnObjects((Map<Object, Object>) request.getAttribute(pool.attributeName()));
	}

	/**
	 * The most objects borrowed at once; none below 1.
	 */
	protected int getMaxActiveSetting() {
		// No limit by default; subclasses override this to set one.
		return -1;
	}

	/**
	 * The most objects the pool keeps; no limit below 1.
	 */
	protected int getMaxTotalSetting() {
		return -1;
	}
}
