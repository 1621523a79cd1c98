package quararix.freequery.util;

import java.util.regex.Pattern;

/**
 * Helpers on pieces of SQL.
 */
public class SQLPartUtil {

	private static final Pattern DDL_DML = Pattern.compile(
			"^\\s*(create|alter|drop|truncate|rename|comment|grant|revoke|insert|update|delete|merge|replace|upsert)\\b",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Whether the statement defines or changes data: DDL (create, alter, drop ...) or DML (insert,
	 * update, delete ...), told by its first word after leading blanks and comments.
	 */
	public static boolean isDDLOrDMLSql(String sql) {
		if (sql == null)
			return false;
		String s = sql.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("(?m)--.*$", " ");
		// ^ anchors at the start of the text; \b keeps "updates" or "creator" from matching.
		return DDL_DML.matcher(s).find();
	}
}
