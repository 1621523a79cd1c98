package quararix.freequery.querydata;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import antlr.ANTLRException;
import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.DateValue;
import quararix.freequery.expression.NumValue;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.expression.StrValue;
import quararix.freequery.metadata.AbstractFieldBO;
import quararix.freequery.metadata.BusinessAttributeBO;
import quararix.freequery.metadata.BusinessViewCalcFieldBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.CalcFieldBO;
import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.querydata.calc.CalcExprLexer;
import quararix.freequery.querydata.calc.CalcExprParser;
import quararix.freequery.querydata.handler.StringToDateHandler;
import quararix.freequery.querydata.store.SQLResultStore;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.ReportField;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * Evaluates the calculated fields that are not built into SQL (their expression's preview text,
 * parsed by CalcExprParser) on a row of a result. The row is the current row of a result store
 * (setResultStore, setRow: the row is read from the store's page that holds it), or each row of a
 * page in calculate. The parser calls back here for field values, literals, operators and
 * functions.
 * <p>
 * Values are Integer, Long, Double, java.util.Date, String or Boolean; null is SQL NULL and makes
 * arithmetic null. Integer arithmetic stays integral (Long beyond int, Double beyond long), / gives
 * a Double (null for a division by zero), text joined by + or || is concatenated, a date plus or
 * minus a number moves by days, and a date minus a date gives days.
 */
public class Calculator {

	/**
	 * The bound row and the cached page live in fields, so one instance serves one evaluation at a
	 * time.
	 */
	private SQLResultStore store;

	private int row = -1;

	/**
	 * The number of the page held in pageData; -1 with a null pageData means no page is cached.
	 */
	private int page = -1;

	private GridData pageData;

	/**
	 * The fields and cells of the row bound by calculate, else null.
	 */
	private List<ReportField> fields;

	private List<CellData> cells;

	public void setResultStore(SQLResultStore store) {
		this.store = store;
		// Clears the page cache so that a new store is never read through the old store's page.
		this.page = -1;
		this.pageData = null;
	}

	/**
	 * The row (from 0, over the whole result) whose field values expressions read.
	 */
	public void setRow(int row) {
		// Leaves the page cache alone: rowCells reloads only when the row falls on another page.
		this.row = row;
	}

	/**
	 * The text of the field's expression when it is a calculated field that SQL does not compute
	 * (a calculated field of the view, a stored calculated field or a business attribute not built
	 * into SQL), else null.
	 */
	public static String getExpressionText(ReportField field) {
		// Only fields that SQL does not compute are evaluated here. The checks run in order, and
		// the first matching field type gives the text.
		BusinessViewOutputFieldBO output = field.getBusinessViewField();
		AbstractFieldBO ref = output == null ? null : output.getReferencedField();
		if (ref instanceof BusinessViewCalcFieldBO && !((BusinessViewCalcFieldBO) ref).isBuildSql())
			return ((BusinessViewCalcFieldBO) ref).getExpression().getPreviewText();
		if (ref instanceof CalcFieldBO && !((CalcFieldBO) ref).getIsBuildSql())
			return ((CalcFieldBO) ref).getExpression().getPreviewText();
		if (ref instanceof BusinessAttributeBO && !((BusinessAttributeBO) ref).getIsBuildSql())
			return ((BusinessAttributeBO) ref).getExpression().getPreviewText();
		return null;
	}

	/**
	 * Computes the calculated fields of every row of the page (of the store's view state fields):
	 * each such cell gets the value and its display text in the field's format.
	 */
	public void calculate(SQLResultStore store, int page, GridData data) {
		setResultStore(store);
		List<ReportField> outputFields = store.getBusinessViewState().getOutputFields();
		// The texts are looked up once per page, not once per row.
		String[] texts = new String[outputFields.size()];
		boolean any = false;
		for (int i = 0; i < texts.length; i++) {
			texts[i] = getExpressionText(outputFields.get(i));
			any |= texts[i] != null;
		}
		if (!any)
			return;
		DataFormatBO format = new DataFormatBO();
		int rowsPerPage = store.getRowsPerPage();
		List<List<CellData>> rows = data.getData();
		// fields and cells are bound only during the loop; afterwards evaluate reads rows from the
		// store again.
		try {
			fields = outputFields;
			for (int r = 0; r < rows.size(); r++) {
				cells = rows.get(r);
				// Rows count over the whole result: with 50 rows per page, page 2 and r 3 give row
				// 103.
				row = page * rowsPerPage + r;
				// Fields are done from left to right on the same cells. An expression that reads
				// an earlier calculated field sees its new value, and one that reads a later field
				// sees the cell as it came. A row with fewer cells than fields is cut short.
				for (int i = 0; i < texts.length && i < cells.size(); i++) {
					if (texts[i] != null)
						setCell(cells.get(i), outputFields.get(i), evaluate(texts[i]), format);
				}
			}
		} finally {
			fields = null;
			cells = null;
		}
	}

	private static void setCell(CellData cell, ReportField field, Object value, DataFormatBO format) {
		String f = field.getDataFormat();
		if (value == null) {
			cell.setNull(true);
			cell.setDisplayValue(null);
		} else if (value instanceof Integer) {
			cell.setIntValue((Integer) value);
			cell.setDisplayValue(format.formatInteger((Integer) value, f));
		} else if (value instanceof Long) {
			cell.setLongValue((Long) value);
			cell.setDisplayValue(format.formatLong((Long) value, f));
		} else if (value instanceof Double) {
			cell.setDoubleValue((Double) value);
			cell.setDisplayValue(format.formatDouble((Double) value, f));
		} else if (value instanceof Date) {
			// Dates keep the field's DATE or TIME type; any other field type is shown as DATETIME.
			ValueType type = field.getDataType() == ValueType.DATE || field.getDataType() == ValueType.TIME ? field
					.getDataType() : ValueType.DATETIME;
			cell.setDateValue(type, (Date) value);
			cell.setDisplayValue(type == ValueType.DATE ? format.formatDate((Date) value, f)
					: type == ValueType.TIME ? format.formatTime((Date) value, f) : format.formatTimestamp((Date) value, f));
		} else {
			// Strings, Booleans and any other values are stored and formatted as text.
			cell.setStringValue(value.toString());
			cell.setDisplayValue(format.formatString(value.toString(), f));
		}
	}

	/**
	 * The value of the expression on the current row.
	 */
	public Object evaluate(String expression) {
		// A null expression is parsed as empty text.
		String text = expression == null ? "" : expression.trim();
		CalcExprParser parser = new CalcExprParser(new CalcExprLexer(new StringReader(text)));
		parser.setCalculator(this);
		parser.setExpr(text);
		try {
			return parser.expr();
		} catch (ANTLRException e) {
			// Only parse errors are wrapped; QuararixExceptions thrown from the callbacks pass
			// through as they are.
			throw new QuararixException(FreeQueryErrorCode.EXPR_PARSE_ERROR, e).setDetail(text + ": " + e.getMessage());
		}
	}

	// ~ Values of the row

	private List<ReportField> rowFields() {
		if (fields != null)
			return fields;
		// Outside calculate a store is required.
		if (store == null)
			throw new QuararixException(FreeQueryErrorCode.EXPR_PARSE_ITEM_LOST).setDetail("no row");
		return store.getBusinessViewState().getOutputFields();
	}

	private List<CellData> rowCells() {
		if (cells != null)
			return cells;
		// row < 0 means setRow was never called.
		if (store == null || row < 0)
			throw new QuararixException(FreeQueryErrorCode.EXPR_PARSE_ITEM_LOST).setDetail("no row");
		int rowsPerPage = store.getRowsPerPage();
		// rowsPerPage must be positive. With 50 rows per page, row 123 is page 2, index 23; the
		// page is fetched only when it changes.
		int p = row / rowsPerPage;
		if (p != page || pageData == null) {
			pageData = store.getGridData(p);
			page = p;
		}
		List<List<CellData>> rows = pageData.getData();
		int r = row % rowsPerPage;
		// The last page may be short.
		if (r >= rows.size())
			throw new QuararixException(FreeQueryErrorCode.EXPR_PARSE_ITEM_LOST).setDetail("row " + row);
		return rows.get(r);
	}

	private Object valueAt(int index, String ref) {
		// -1 means no field matched, which is an error; a missing or NULL cell gives null.
		if (index < 0)
			throw new QuararixException(FreeQueryErrorCode.EXPR_PARSE_ITEM_LOST).setDetail(ref);
		List<CellData> row = rowCells();
		CellData cell = index < row.size() ? row.get(index) : null;
		if (cell == null || cell.isNull())
			return null;
		return normalize(cell.getValue());
	}

	/**
	 * A field of the row by its id: the report field's, its view field's or the field it refers
	 * to.
	 */
	public Object fieldById(String id) {
		// The first field that matches any of its four ids wins. id must not be null.
		List<ReportField> list = rowFields();
		for (int i = 0; i < list.size(); i++) {
			ReportField f = list.get(i);
			BusinessViewOutputFieldBO vf = f.getBusinessViewField();
			if (id.equals(f.getId()) || id.equals(f.getRefId())
					|| (vf != null && (id.equals(vf.getId()) || id.equals(vf.getReferencedFieldId()))))
				return valueAt(i, id);
		}
		return valueAt(-1, id);
	}

	/**
	 * A field of the row by its name or alias (as written, or in [brackets]); failing that, by
	 * id.
	 */
	public Object fieldByName(String text) {
		// Brackets are taken off and the inside trimmed: "[Sales ]" becomes "Sales". Names of all
		// fields are tried before any alias, and neither is case sensitive.
		String name = text.startsWith("[") && text.endsWith("]") ? text.substring(1, text.length() - 1).trim() : text;
		List<ReportField> list = rowFields();
		for (int i = 0; i < list.size(); i++) {
			if (name.equalsIgnoreCase(list.get(i).getName()))
				return valueAt(i, name);
		}
		for (int i = 0; i < list.size(); i++) {
			if (name.equalsIgnoreCase(list.get(i).getAlias()))
				return valueAt(i, name);
		}
		return fieldById(name);
	}

	/**
	 * A marker of an expression: ^C_id^ a field, ^P_id^ the value of a parameter.
	 */
	public Object marker(String text) {
		// Takes off one character at each end: "^C_12^" gives body "C_12" and id "12". A body of
		// length 2 or less, or any other prefix letter, throws.
		String body = text.substring(1, text.length() - 1);
		if (body.length() > 2 && body.charAt(1) == '_') {
			String id = body.substring(2);
			if (body.charAt(0) == 'C')
				return fieldById(id);
			if (body.charAt(0) == 'P')
				return param(id);
		}
		throw new QuararixException(FreeQueryErrorCode.EXPR_PARSE_ERROR).setDetail(text);
	}

	private Object param(String id) {
		BusinessViewState state = store == null ? null : store.getBusinessViewState();
		ParamValue value = state == null ? null : state.getParamValues().get(id);
		// A missing parameter, or no store, reads as null.
		if (value == null)
			return null;
		if (value instanceof NumValue)
			return normalize(((NumValue) value).getNumber());
		if (value instanceof DateValue)
			return StringToDateHandler.parse(((DateValue) value).getValue());
		if (value instanceof StrValue)
			return ((StrValue) value).getValue();
		return value.toString();
	}

	// ~ Literals

	public Object number(String text) {
		// Without ., e or E the number is exact: "12" gives Integer 12, "3000000000" gives Long,
		// and anything past long gives Double. "1.0" stays a Double.
		if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0)
			return normalize(new BigDecimal(text));
		return Double.valueOf(text);
	}

	/**
	 * A quoted string: the quotes taken off, doubled quotes made single.
	 */
	public Object string(String text) {
		// The first character is the quote, either ' or ": 'it''s' gives it's.
		char q = text.charAt(0);
		return text.substring(1, text.length() - 1).replace("" + q + q, "" + q);
	}

	// ~ Operators

	public Object add(Object a, Object b) {
		// The text check comes before the null check, so 'a' + null gives "a" while 1 + null gives
		// null.
		if (a instanceof String || b instanceof String)
			return concat(a, b);
		if (a == null || b == null)
			return null;
		if (a instanceof Date && b instanceof Number)
			return plusDays((Date) a, ((Number) b).doubleValue());
		if (b instanceof Date && a instanceof Number)
			return plusDays((Date) b, ((Number) a).doubleValue());
		if (integral(a) && integral(b)) {
			try {
				// Overflowing int becomes Long through normalize: 2147483647 + 1 gives Long
				// 2147483648.
				return normalize(Math.addExact(((Number) a).longValue(), ((Number) b).longValue()));
			} catch (ArithmeticException e) {
				// beyond long: as a double
			}
		}
		return num(a) + num(b);
	}

	public Object subtract(Object a, Object b) {
		if (a == null || b == null)
			return null;
		// Days with six decimals, normalized: 36 hours gives 1.5 and 48 hours gives Integer 2.
		if (a instanceof Date && b instanceof Date)
			return normalize(BigDecimal.valueOf(((Date) a).getTime() - ((Date) b).getTime()).divide(
					BigDecimal.valueOf(86400000L), 6, RoundingMode.HALF_UP));
		if (a instanceof Date)
			return plusDays((Date) a, -num(b));
		if (integral(a) && integral(b)) {
			try {
				return normalize(Math.subtractExact(((Number) a).longValue(), ((Number) b).longValue()));
			} catch (ArithmeticException e) {
				// beyond long: as a double
			}
		}
		return num(a) - num(b);
	}

	public Object multiply(Object a, Object b) {
		if (a == null || b == null)
			return null;
		if (integral(a) && integral(b)) {
			try {
				return normalize(Math.multiplyExact(((Number) a).longValue(), ((Number) b).longValue()));
			} catch (ArithmeticException e) {
				// beyond long: as a double
			}
		}
		return num(a) * num(b);
	}

	public Object divide(Object a, Object b) {
		// The result is always a Double: 7/2 gives 3.5 and 4/2 gives 2.0. A zero divisor gives
		// null.
		if (a == null || b == null || num(b) == 0)
			return null;
		return num(a) / num(b);
	}

	public Object mod(Object a, Object b) {
		if (a == null || b == null || num(b) == 0)
			return null;
		if (integral(a) && integral(b))
			return normalize(((Number) a).longValue() % ((Number) b).longValue());
		return num(a) % num(b);
	}

	public Object negate(Object a) {
		if (a == null)
			return null;
		// Going through subtract lets Integer.MIN_VALUE negate to a Long instead of overflowing.
		return integral(a) ? subtract(0, a) : -num(a);
	}

	/**
	 * Text joined; null joins as nothing.
	 */
	public Object concat(Object a, Object b) {
		// Whole doubles join without ".0": 2.0 joins as "2".
		return text(a) + text(b);
	}

	/**
	 * =, <>, <, <=, > or >= of numbers, dates, texts or booleans; null when either side is null.
	 */
	public Object compare(String op, Object a, Object b) {
		if (a == null || b == null)
			return null;
		int c;
		if (a instanceof Number && b instanceof Number)
			c = Double.compare(num(a), num(b));
		else if (a instanceof Date && b instanceof Date)
			c = ((Date) a).compareTo((Date) b);
		else if (a instanceof Boolean && b instanceof Boolean)
			c = ((Boolean) a).compareTo((Boolean) b);
		else if ((a instanceof Number || b instanceof Number) && isNumber(text(a)) && isNumber(text(b)))
			c = Double.compare(Double.parseDouble(text(a)), Double.parseDouble(text(b)));
		else
			c = text(a).compareTo(text(b));
		switch (op) {
		case "=":
			return c == 0;
		case "<>":
			return c != 0;
		case "<":
			return c < 0;
		case "<=":
			return c <= 0;
		case ">":
			return c > 0;
		// Any other operator acts as >=.
		default:
			return c >= 0;
		}
	}

	public Object and(Object a, Object b) {
		Boolean x = bool(a), y = bool(b);
		// Three-valued: false wins over null, and the same holds for or with true.
		if (Boolean.FALSE.equals(x) || Boolean.FALSE.equals(y))
			return Boolean.FALSE;
		return x == null || y == null ? null : Boolean.TRUE;
	}

	public Object or(Object a, Object b) {
		Boolean x = bool(a), y = bool(b);
		if (Boolean.TRUE.equals(x) || Boolean.TRUE.equals(y))
			return Boolean.TRUE;
		return x == null || y == null ? null : Boolean.FALSE;
	}

	public Object not(Object a) {
		Boolean x = bool(a);
		return x == null ? null : !x;
	}

	// ~ Functions

	/**
	 * A function (its name in any case): ABS, ROUND(x[, digits]), FLOOR, CEIL/CEILING, MOD, POWER,
	 * SQRT, MIN and MAX (of their arguments); IF/IIF(condition, then, else), IFNULL/NVL/ISNULL(x,
	 * instead), COALESCE; CONCAT, LENGTH/LEN, UPPER/UCASE, LOWER/LCASE, TRIM, LTRIM, RTRIM,
	 * SUBSTRING/SUBSTR(text, from 1[, length]), LEFT, RIGHT, REPLACE; NOW, TODAY, YEAR, MONTH, DAY,
	 * HOUR, MINUTE, SECOND, DATEADD(date, days), DATEDIFF(date, date) in days, TO_DATE(text[,
	 * pattern]), TO_CHAR(value[, pattern]), TO_NUMBER(text).
	 */
	public Object call(String name, List<?> args) {
		String f = name.toUpperCase();
		// These take null or no arguments; every function in the switch below returns null when
		// its first argument is null.
		switch (f) {
		case "IF":
		case "IIF":
			arity(f, args, 3);
			// A null condition picks the else value, as false does.
			return Boolean.TRUE.equals(bool(args.get(0))) ? args.get(1) : args.get(2);
		case "IFNULL":
		case "NVL":
		case "ISNULL":
			arity(f, args, 2);
			return args.get(0) != null ? args.get(0) : args.get(1);
		case "COALESCE":
			for (Object a : args)
				if (a != null)
					return a;
			return null;
		case "CONCAT": {
			StringBuilder s = new StringBuilder();
			for (Object a : args)
				s.append(text(a));
			return s.toString();
		}
		case "MIN":
		case "MAX": {
			Object best = null;
			for (Object a : args) {
				if (a == null)
					return null;
				// Any null argument gives null, and no arguments give null. Comparing follows
				// compare, and on a tie the first value stays.
				if (best == null || Boolean.TRUE.equals(compare(f.equals("MIN") ? "<" : ">", a, best)))
					best = a;
			}
			return best;
		}
		case "NOW":
			return new Date();
		case "TODAY":
			// Midnight of today in the default time zone.
			return day(new Date());
		default:
			break;
		}
		if (args.isEmpty())
			throw new QuararixException(FreeQueryErrorCode.EXPR_PARSE_ERROR).setDetail(name + "()");
		Object x = args.get(0);
		if (x == null)
			return null;
		switch (f) {
		case "ABS":
			// Integral values stay integral.
			return integral(x) ? (num(x) < 0 ? negate(x) : x) : Math.abs(num(x));
		case "ROUND": {
			// The digits argument is cut to an int. Rounding uses the decimal text, HALF_UP: 2.675
			// gives 2.68, ROUND(2.5) gives 3, ROUND(-2.5) gives -3, and ROUND(1234, -2) gives
			// Integer 1200. With no decimals the result is Integer or Long, otherwise Double.
			int digits = args.size() > 1 && args.get(1) != null ? (int) num(args.get(1)) : 0;
			BigDecimal d = new BigDecimal(text(x)).setScale(digits, RoundingMode.HALF_UP);
			return digits <= 0 ? normalize(d) : d.doubleValue();
		}
		case "FLOOR":
			// The result is integral: FLOOR(-1.5) gives -2.
			return normalize(BigDecimal.valueOf(Math.floor(num(x))));
		case "CEIL":
		case "CEILING":
			return normalize(BigDecimal.valueOf(Math.ceil(num(x))));
		case "MOD":
			arity(f, args, 2);
			return mod(x, args.get(1));
		case "POWER":
			arity(f, args, 2);
			return args.get(1) == null ? null : Math.pow(num(x), num(args.get(1)));
		case "SQRT":
			// A negative argument gives NaN.
			return Math.sqrt(num(x));
		case "LENGTH":
		case "LEN":
			// Numbers count by their text: LENGTH(2.0) gives 1.
			return text(x).length();
		case "UPPER":
		case "UCASE":
			return text(x).toUpperCase();
		case "LOWER":
		case "LCASE":
			return text(x).toLowerCase();
		case "TRIM":
			return text(x).trim();
		case "LTRIM":
			return text(x).replaceAll("^\\s+", "");
		case "RTRIM":
			return text(x).replaceAll("\\s+$", "");
		case "SUBSTRING":
		case "SUBSTR": {
			String s = text(x);
			// from counts from 1, and values below 1 act as 1: SUBSTRING('abcdef', 2, 3) gives
			// "bcd". A start past the end or a negative length gives "".
			int from = args.size() > 1 ? Math.max((int) num(args.get(1)) - 1, 0) : 0;
			int to = args.size() > 2 ? from + (int) num(args.get(2)) : s.length();
			from = Math.min(from, s.length());
			return s.substring(from, Math.max(from, Math.min(to, s.length())));
		}
		case "LEFT": {
			arity(f, args, 2);
			String s = text(x);
			// The count is clamped to 0..length: LEFT('abc', 5) gives "abc", and RIGHT('abcdef',
			// 2) gives "ef".
			return s.substring(0, Math.max(0, Math.min((int) num(args.get(1)), s.length())));
		}
		case "RIGHT": {
			arity(f, args, 2);
			String s = text(x);
			return s.substring(s.length() - Math.max(0, Math.min((int) num(args.get(1)), s.length())));
		}
		case "REPLACE":
			arity(f, args, 3);
			return StringUtil.replace(text(x), text(args.get(1)), text(args.get(2)));
		case "YEAR":
			return field(x, Calendar.YEAR);
		case "MONTH":
			// Calendar months count from 0, so the +1 gives 1 to 12.
			return field(x, Calendar.MONTH) + 1;
		case "DAY":
			return field(x, Calendar.DAY_OF_MONTH);
		case "HOUR":
			return field(x, Calendar.HOUR_OF_DAY);
		case "MINUTE":
			return field(x, Calendar.MINUTE);
		case "SECOND":
			return field(x, Calendar.SECOND);
		case "DATEADD":
			arity(f, args, 2);
			// Fractional days move by hours: 0.5 adds 12 hours.
			return args.get(1) == null ? null : plusDays(date(x), num(args.get(1)));
		case "DATEDIFF":
			arity(f, args, 2);
			// Both dates are cut to midnight first. The result is the first minus the second, so
			// it is positive when the first date is later.
			return args.get(1) == null ? null : subtract(day(date(x)), day(date(args.get(1))));
		case "TO_DATE":
			// With a pattern, SimpleDateFormat parses the text; without one, a Date passes through
			// and text goes to StringToDateHandler.
			return date(args.size() > 1 ? parse(text(x), text(args.get(1))) : x);
		case "TO_CHAR":
			if (x instanceof Date)
				return new SimpleDateFormat(args.size() > 1 ? text(args.get(1)) : "yyyy-MM-dd HH:mm:ss").format((Date) x);
			return text(x);
		case "TO_NUMBER":
			// Number rules apply: "12" gives Integer and "1.5" gives Double. Text that is not a
			// number throws NumberFormatException.
			return number(text(x).trim());
		default:
			throw new QuararixException(FreeQueryErrorCode.EXPR_PARSE_ERROR).setDetail("unknown function " + name);
		}
	}

	private static void arity(String f, List<?> args, int n) {
		// The count must match exactly; extra arguments are an error too.
		if (args.size() != n)
			throw new QuararixException(FreeQueryErrorCode.EXPR_PARSE_ERROR).setDetail(f + " takes " + n + " arguments");
	}

	// ~ Helpers

	/**
	 * Integers as Integer where they fit, else Long; whole decimals likewise; other numbers as
	 * Double.
	 */
	private static Object normalize(Object v) {
		if (v instanceof BigDecimal) {
			BigDecimal d = (BigDecimal) v;
			// The signum check makes any zero, such as 0.00, an Integer 0. 5.00 gives Integer 5,
			// 2.5 gives Double, and 1E+20 gives Double.
			if (d.signum() == 0 || d.stripTrailingZeros().scale() <= 0) {
				try {
					return normalize(d.longValueExact());
				} catch (ArithmeticException e) {
					return d.doubleValue();
				}
			}
			return d.doubleValue();
		}
		if (v instanceof Long) {
			long l = (Long) v;
			// A long that fits in int becomes Integer, so 2 + 3 gives Integer 5 even after the
			// long arithmetic.
			return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? Integer.valueOf((int) l) : v;
		}
		if (v instanceof Short || v instanceof Byte)
			return ((Number) v).intValue();
		// Going through the float's text gives 0.1f as 0.1, not as 0.10000000149011612.
		if (v instanceof Float)
			return Double.valueOf(Float.toString((Float) v));
		// Other number types, such as BigInteger, go through their decimal text.
		if (v instanceof Number && !(v instanceof Integer) && !(v instanceof Double))
			return normalize(new BigDecimal(v.toString()));
		return v;
	}

	private static boolean integral(Object v) {
		return v instanceof Integer || v instanceof Long;
	}

	private static double num(Object v) {
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		if (v instanceof Boolean)
			return ((Boolean) v) ? 1 : 0;
		// A date counts as its epoch milliseconds.
		if (v instanceof Date)
			return ((Date) v).getTime();
		try {
			return Double.parseDouble(text(v).trim());
		} catch (NumberFormatException e) {
			throw new QuararixException(FreeQueryErrorCode.EXPR_PARSE_ERROR).setDetail("not a number: " + v);
		}
	}

	private static boolean isNumber(String s) {
		try {
			Double.parseDouble(s.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static String text(Object v) {
		if (v == null)
			return "";
		if (v instanceof Double && ((Double) v) == Math.rint((Double) v) && !((Double) v).isInfinite())
			return BigDecimal.valueOf((Double) v).stripTrailingZeros().toPlainString();
		if (v instanceof Date)
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
		return v.toString();
	}

	private static Boolean bool(Object v) {
		if (v == null || v instanceof Boolean)
			return (Boolean) v;
		if (v instanceof Number)
			return num(v) != 0;
		String s = text(v).trim();
		// Text is false when it is empty, "false" in any case, or exactly "0"; "0.0" is true.
		return s.length() > 0 && !s.equalsIgnoreCase("false") && !s.equals("0");
	}

	private static Date date(Object v) {
		if (v == null || v instanceof Date)
			return (Date) v;
		Date d = StringToDateHandler.parse(text(v));
		if (d == null)
			throw new QuararixException(FreeQueryErrorCode.EXPR_PARSE_ERROR).setDetail("not a date: " + v);
		return d;
	}

	private static Date parse(String text, String pattern) {
		try {
			// A new SimpleDateFormat on each call, because instances are not thread-safe.
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			throw new QuararixException(FreeQueryErrorCode.EXPR_PARSE_ERROR, e).setDetail(text + " / " + pattern);
		}
	}

	private static Date plusDays(Date d, double days) {
		// Days are fixed at 24 hours, rounded to the millisecond: 1.5 adds 36 hours.
		return new Date(d.getTime() + Math.round(days * 86400000.0));
	}

	private static Date day(Date d) {
		// Midnight in the default time zone.
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	private static int field(Object v, int field) {
		Calendar c = Calendar.getInstance();
		c.setTime(date(v));
		return c.get(field);
	}
}
