package quararix.freequery.expression;

import java.util.List;

/**
 * SQL of values that are not single literals.
 */
public class SQLPartBuilder {

	/**
	 * The values as a list of SQL string literals, e.g. 'a','b' (NULL for none), to stand in an
	 * IN (...) list.
	 */
	public static SQLPart getSQLPart(MultiValue value) {
		return new SQLPart(list(value.getValues()));
	}

	static String list(List<String> values) {
		// No values give NULL, so an IN (...) list stays valid SQL.
		if (values == null || values.isEmpty())
			return "NULL";
		StringBuilder sql = new StringBuilder();
		for (String v : values)
			sql.append(sql.length() == 0 ? "" : ",").append(ParamValue.quote(v));
		return sql.toString();
	}
}
