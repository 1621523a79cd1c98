package quararix.freequery.metadata;

/**
 * The regex that splits a script into its statements: a semicolon outside single quotes, with the
 * blanks after it.
 */
public class SQLSplitRegex {
	/**
	 * Splits only where an even number of quotes follows, i.e. outside literals.
	 */
	public static final String SPLIT_REGEX_STRING = ";\\s*(?=(?:[^']*'[^']*')*[^']*$)";
}
