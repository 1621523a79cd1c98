package quararix.util;

import java.util.ResourceBundle;

import quararix.config.SystemConfigService;

/**
 * String helpers, and the texts shown to users (the bundle quararix/util/language.properties).
 */
public class StringUtil {

	private static final ResourceBundle language = ResourceBundle.getBundle("quararix.util.language");

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Null-safe equality.
	 */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * The text of the key in the language bundle, or the key when the bundle has none.
	 */
	public static String getLanguageValue(String key) {
		return language.containsKey(key) ? language.getString(key) : key;
	}

	public static ResourceBundle getLanguageBundle() {
		return language;
	}

	/**
	 * Escapes the angle brackets so that the text shows as it is in HTML.
	 */
	public static String replaceLTGTHTML(String s) {
		return s == null ? null : s.replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Whether the gzipped language bundle pages may be cached: the system setting
	 * CACHE_LANGUAGE_BUNDLE, on unless it is "false".
	 */
	public static boolean isCacheLanguageBundle() {
		return !"false".equals(SystemConfigService.getInstance().getValue("CACHE_LANGUAGE_BUNDLE"));
	}
}
