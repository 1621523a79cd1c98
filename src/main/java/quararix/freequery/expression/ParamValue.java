package quararix.freequery.expression;

/**
 * The value a parameter has in a query. toString is the value as an SQL literal, so that it can
 * stand where the parameter's marker stands; text is quoted with its quotes doubled, numbers are
 * checked to be numbers.
 */
public abstract class ParamValue {

	/**
	 * The text as an SQL string literal. A text the client already quoted ('abc') is taken without
	 * its outer quotes first.
	 */
	static String quote(String text) {
		// Null gives the SQL NULL, unquoted.
		if (text == null)
			return "NULL";
		// E.g. 'it''s' and it's both give 'it''s'; a lone ' is not taken as quoted and gives ''''.
		if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'"))
			text = text.substring(1, text.length() - 1).replace("''", "'");
		return "'" + text.replace("'", "''") + "'";
	}
}
