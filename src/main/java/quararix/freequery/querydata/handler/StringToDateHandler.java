package quararix.freequery.querydata.handler;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;

/**
 * Reads dates that a database hands out as text.
 */
public class StringToDateHandler {

	/**
	 * Each pattern must cover the whole text, so the order only matters where two patterns could
	 * both do so. The time-only patterns leave the date at SimpleDateFormat's default day, 1
	 * January 1970.
	 */
	private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd", "HH:mm:ss", "HH:mm" };

	/**
	 * The date the whole text gives in one of the usual forms (e.g. yyyy-MM-dd, yyyy/MM/dd,
	 * yyyyMMdd, each with or without the time); null for null or blank text. Any other text is
	 * refused with DATE_FORMAT_ERROR.
	 */
	public static Date parse(String text) {
		if (text == null || text.trim().length() == 0)
			return null;
		String s = text.trim();
		for (String pattern : PATTERNS) {
			// A new format is made on every try because SimpleDateFormat keeps state while
			// parsing, and this static method may run on many threads at once.
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			// With leniency off, impossible values are refused rather than rolled over; for
			// example, 2024-02-30 does not become 1 March.
			format.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = format.parse(s, pos);
			// Parsing stops at the first character the pattern cannot take. The index check
			// therefore refuses a partial match, such as "yyyy-MM-dd" reading only the first 10
			// characters of "2024-01-01 12:00x".
			if (date != null && pos.getIndex() == s.length())
				return date;
		}
		// The detail holds the text as given, before trimming.
		throw new QuararixException(FreeQueryErrorCode.DATE_FORMAT_ERROR).setDetail(text);
	}
}
