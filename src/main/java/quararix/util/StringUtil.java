package quararix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import quararix.config.SystemConfigService;

/**
 * String helpers, and the texts shown to users (the bundle quararix/util/language.properties).
 */
public class StringUtil {

	/**
	 * Read when the class loads; a missing bundle makes the class fail to load.
	 */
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
		// null and "" are equal here, but " " is not.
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
			// A character above 0xFF cannot be one ISO-8859-1 byte, so the text was not read that
			// way.
			if (s.charAt(i) > 0xFF)
				return s;
		}
		try {
			// ISO-8859-1 turns each character 0 to 255 into the same byte, giving back the bytes
			// the driver read: "Ã©" in UTF-8 gives é.
			return new String(s.getBytes("ISO-8859-1"), charset);
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * Text read in the charset "from" given its meaning in the charset "to": its bytes in "from"
	 * decoded in "to". It stays as it is when either charset is empty or unknown.
	 */
	public static String changeCharsetFromTo(String s, String from, String to) {
		// Charsets equal ignoring case leave the text as it is.
		if (s == null || isNullOrEmpty(from) || isNullOrEmpty(to) || from.equalsIgnoreCase(to))
			return s;
		try {
			return new String(s.getBytes(from), to);
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * The reverse of changeCharsetFrom: text for a driver that sends each character as one
	 * ISO-8859-1 byte to a database whose text is in the charset. It stays as it is when the
	 * charset is empty or unknown.
	 */
	public static String changeCharsetTo(String s, String charset) {
		if (s == null || isNullOrEmpty(charset))
			return s;
		try {
			return new String(s.getBytes(charset), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * Null-safe replacement of every occurrence of the text.
	 */
	public static String replace(String s, String from, String to) {
		// An empty "from" would match between every two characters, so the text is returned as it
		// is.
		return s == null || isNullOrEmpty(from) ? s : s.replace(from, to);
	}

	/**
	 * The parts between the separators (plain text, not a pattern), blank parts left out: "a;;b;"
	 * on ";" gives a and b.
	 */
	public static List<String> split(String s, String separator) {
		List<String> parts = new ArrayList<String>();
		if (s == null)
			return parts;
		int from = 0;
		// Up to and including the length, so the part after the last separator is taken too.
		while (from <= s.length()) {
			int to = s.indexOf(separator, from);
			if (to < 0)
				to = s.length();
			String part = s.substring(from, to);
			// Parts are kept untrimmed: " a " stays " a ".
			if (part.trim().length() > 0)
				parts.add(part);
			from = to + separator.length();
		}
		return parts;
	}

	/**
	 * The number as plain text, without exponent or trailing zeros: 1.5E10 gives 15000000000, 2.50
	 * gives 2.5.
	 */
	public static String formatDoubleValue(double value) {
		// BigDecimal cannot hold NaN or infinity, so these keep their Double text.
		if (Double.isNaN(value) || Double.isInfinite(value))
			return Double.toString(value);
		// valueOf goes through Double.toString, so 0.1 gives 0.1, not the binary value's long
		// expansion.
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	/**
	 * The date as yyyy-MM-dd; null for null.
	 */
	public static String DateToyyyyMMdd(Date date) {
		return format(date, "yyyy-MM-dd");
	}

	/**
	 * The time of day as HH:mm:ss; null for null.
	 */
	public static String DateToHHmmss(Date date) {
		return format(date, "HH:mm:ss");
	}

	/**
	 * The date and time as yyyy-MM-dd HH:mm:ss; null for null.
	 */
	public static String DateToyyyyMMddHHmmss(Date date) {
		return format(date, "yyyy-MM-dd HH:mm:ss");
	}

	private static String format(Date date, String pattern) {
		// A new format per call, as SimpleDateFormat is not thread-safe; the JVM's default time
		// zone applies.
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * The number in the text, or the default when it is empty or not an int.
	 */
	public static int parseIntWithDefault(String s, int defaultValue) {
		if (s == null)
			return defaultValue;
		try {
			// Trimmed first: " 42 " gives 42; "4.2" or "3000000000" gives the default.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * The bytes of the stream, read to its end and closed; null for no stream.
	 */
	public static byte[] streamToByteArray(InputStream in) throws IOException {
		if (in == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			// The stream is closed even when a read fails.
			in.close();
		}
	}

	/**
	 * One line per entry of the map, key=value, for debug output.
	 */
	public static String getDebugMapInfo(Map<?, ?> map) {
		StringBuilder info = new StringBuilder();
		if (map != null) {
			for (Map.Entry<?, ?> entry : new ArrayList<Map.Entry<?, ?>>(map.entrySet()))
				info.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		return info.toString();
	}

	/**
	 * The text cut to its first 255 characters, the length of the repository's name columns.
	 */
	public static String limit255(String s) {
		// Text of 300 characters keeps its first 255.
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
		// No setting keeps it on; only "false" in lower case turns it off, "FALSE" does not.
		return !"false".equals(SystemConfigService.getInstance().getValue("CACHE_LANGUAGE_BUNDLE"));
	}
}
