package quararix.freequery.metadata;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.DataFormat;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.util.ValueType;

/**
 * Applies the display formats (stored by name) to values. A format puts its prefix before and
 * its suffix after the text. For numbers its view type is NUMBER (the default), THOUSANDS
 * (grouped by thousands) or PERCENT (times 100, with a % sign), its scale the digits after the
 * decimal separator, which its decimal names ("." when empty); for dates and times its date and
 * time are SimpleDateFormat patterns ("yyyy-MM-dd" and "HH:mm:ss" when empty). A null or unknown
 * format name gives the plain text of the value. The formats read are kept for the life of the
 * object.
 */
public class DataFormatBO {

	/**
	 * Also keeps a null result, so a name the DAO does not find is looked up only once.
	 */
	private final Map<String, DataFormat> formats = new HashMap<String, DataFormat>();

	private DataFormat format(String name) {
		// An empty name counts as no format.
		if (name == null || name.length() == 0)
			return null;
		if (!formats.containsKey(name))
			formats.put(name, FreeQueryDAOFactory.getDataFormatDAO().load(name));
		return formats.get(name);
	}

	private static String wrap(DataFormat f, String text) {
		return (f.getPrefix() == null ? "" : f.getPrefix()) + text + (f.getSuffix() == null ? "" : f.getSuffix());
	}

	public String formatString(String value, String format) {
		DataFormat f = format(format);
		// A null value stays null, with no prefix or suffix.
		return f == null || value == null ? value : wrap(f, value);
	}

	public String formatInteger(int value, String format) {
		DataFormat f = format(format);
		return f == null ? Integer.toString(value) : wrap(f, number(f, value));
	}

	/**
	 * A long is formatted as a number of the format (through a double, so beyond 2^53 digits may
	 * round); without a format, exactly.
	 */
	public String formatLong(long value, String format) {
		DataFormat f = format(format);
		return f == null ? Long.toString(value) : wrap(f, number(f, value));
	}

	public String formatDouble(double value, String format) {
		DataFormat f = format(format);
		// Without a format, gives the shortest exact decimal and never exponent form: 2.50 gives
		// "2.5" and 100.0 gives "100".
		return f == null ? BigDecimal.valueOf(value).stripTrailingZeros().toPlainString() : wrap(f, number(f, value));
	}

	private static String number(DataFormat f, double value) {
		boolean percent = "PERCENT".equalsIgnoreCase(f.getViewType());
		// For example, THOUSANDS with scale 2 builds "#,##0.00", so 1234.5 prints "1,234.50".
		StringBuilder pattern = new StringBuilder("THOUSANDS".equalsIgnoreCase(f.getViewType()) ? "#,##0" : "0");
		// A scale of 0 or less gives no decimals and no separator.
		if (f.getScale() > 0)
			pattern.append('.');
		for (int i = 0; i < f.getScale(); i++)
			pattern.append('0');
		// Locale.ROOT makes the output the same whatever the server locale.
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.ROOT);
		// Only a one-character decimal is used; an empty or longer one keeps ".".
		if (f.getDecimal() != null && f.getDecimal().length() == 1) {
			symbols.setDecimalSeparator(f.getDecimal().charAt(0));
			// With a comma decimal, grouping switches to ".", so 1234.5 prints "1.234,50" and the
			// two marks never clash.
			if (f.getDecimal().charAt(0) == ',')
				symbols.setGroupingSeparator('.');
		}
		// Percent is applied before formatting: with scale 1, 0.125 gives "12.5%". PERCENT is
		// never grouped.
		String text = new DecimalFormat(pattern.toString(), symbols).format(percent ? value * 100 : value);
		return percent ? text + "%" : text;
	}

	public String formatDate(Date value, String format) {
		DataFormat f = format(format);
		return date(f, value, f == null || empty(f.getDate()) ? "yyyy-MM-dd" : f.getDate());
	}

	public String formatTime(Date value, String format) {
		DataFormat f = format(format);
		return date(f, value, f == null || empty(f.getTime()) ? "HH:mm:ss" : f.getTime());
	}

	public String formatTimestamp(Date value, String format) {
		DataFormat f = format(format);
		String date = f == null || empty(f.getDate()) ? "yyyy-MM-dd" : f.getDate();
		String time = f == null || empty(f.getTime()) ? "HH:mm:ss" : f.getTime();
		// The date and time patterns are joined by a space, giving "yyyy-MM-dd HH:mm:ss" by
		// default.
		return date(f, value, date + " " + time);
	}

	private static String date(DataFormat f, Date value, String pattern) {
		if (value == null)
			return null;
		// A new SimpleDateFormat on each call, since instances must not be shared across threads.
		// It uses the server's default time zone.
		String text = new SimpleDateFormat(pattern).format(value);
		return f == null ? text : wrap(f, text);
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * The format that values of the type take by default: the first format of that type by name.
	 * Refuses when there is none.
	 */
	public DataFormat getDefaultFormat(ValueType type) {
		List<DataFormat> list = type == null ? null
				: FreeQueryDAOFactory.getDataFormatDAO().find("from DataFormat where type = ? order by name", type);
		if (list == null || list.isEmpty())
			throw new QuararixException(FreeQueryErrorCode.META_DATAFORMAT_NOT_EXISTS).setDetail(String.valueOf(type));
		return list.get(0);
	}
}
