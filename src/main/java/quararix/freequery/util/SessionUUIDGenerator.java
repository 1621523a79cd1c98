package quararix.freequery.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Short ids for long ones (field, table and result ids), usable as unquoted SQL identifiers in any
 * dialect: the same long id always gets the same short id until it is removed from the key cache.
 */
public class SessionUUIDGenerator {

	/**
	 * Only ever increases, so a removed long id gets a new number when asked for again.
	 */
	private static final AtomicLong counter = new AtomicLong();

	private static final Map<String, String> keyCache = new ConcurrentHashMap<String, String>();

	/**
	 * The short id of the long one: a number, unique while the long id is in the key cache.
	 */
	public static synchronized String getTempID(String id) {
		// synchronized makes the get and put one step, so two threads asking for the same new id
		// get one short id.
		String tempId = keyCache.get(id);
		if (tempId == null) {
			tempId = Long.toString(counter.incrementAndGet());
			keyCache.put(id, tempId);
		}
		return tempId;
	}

	/**
	 * The long ids with their short ids; removing a long id frees its short id.
	 */
	public static Map<String, String> getKeyCache() {
		return keyCache;
	}

	/**
	 * The column alias of a field in the SQL of a business view: F and the short id.
	 */
	public static String buildFieldTempID(String fieldId) {
		// The letter makes the number a valid identifier: short id 42 gives F42.
		return "F" + getTempID(fieldId);
	}

	/**
	 * The table alias of a table in the SQL of a business view: T and the short id.
	 */
	public static String buildTableTempID(String tableId) {
		// T keeps table aliases apart from field aliases for the same number: T42 versus F42.
		return "T" + getTempID(tableId);
	}
}
