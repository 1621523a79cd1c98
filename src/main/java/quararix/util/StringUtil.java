package quararix.util;

import java.io.UnsupportedEncodingException;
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
	 * Null-safe equality, ignoring case.
	 */
	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/**
	 * Equality that takes null and the empty string for the same.
	 */
	public static boolean equalsIgnoreNull(String a, String b) {
		return equals(a == null ? "" : a, b == null ? "" : b);
	}

	/**
	 * Text that a driver read as ISO-8859-1 from a database whose text is in the charset, decoded
	 * again in that charset. Text that holds characters beyond ISO-8859-1 was decoded right and
	 * stays as it is, as it does when the charset is empty or unknown.
	 */
	public static String changeCharsetFrom(String s, String charset) {
		if (isNullOrEmpty(s) || isNullOrEmpty(charset))
			return s;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) > 0xFF)
				return s;
		}
		try {
			return new String(s.getBytes("ISO-8859-1"), charset);
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * The text cut to its first 255 characters, the length of the repository's name columns.
	 */
	public static String limit255(String s) {
		return s == null || s.length() <= 255 ? s : s.substring(0, 255);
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
