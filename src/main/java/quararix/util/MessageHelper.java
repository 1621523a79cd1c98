package quararix.util;

import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Messages of one class, read from the bundle named after it (for example
 * quararix/freequery/FreeQueryErrorCode.properties).
 */
public class MessageHelper {

	/**
	 * One helper per class, kept for the life of the process.
	 */
	private static final Map<Class<?>, MessageHelper> helpers = new ConcurrentHashMap<Class<?>, MessageHelper>();

	private final ResourceBundle bundle;

	private MessageHelper(Class<?> clazz) {
		ResourceBundle b = null;
		try {
			// A missing bundle leaves bundle null, and every message is then its key.
			b = ResourceBundle.getBundle(clazz.getName());
		} catch (MissingResourceException e) {
		}
		bundle = b;
	}

	/**
	 * Synchronized so two first calls for a class do not both build a helper.
	 */
	public static synchronized MessageHelper getInstance(Class<?> clazz) {
		MessageHelper helper = helpers.get(clazz);
		if (helper == null) {
			helper = new MessageHelper(clazz);
			helpers.put(clazz, helper);
		}
		return helper;
	}

	/**
	 * The message of the key, or the key itself when the bundle has none.
	 */
	public String getMessage(String key) {
		if (bundle != null && bundle.containsKey(key))
			return bundle.getString(key);
		return key;
	}
}
