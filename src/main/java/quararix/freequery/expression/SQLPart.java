package quararix.freequery.expression;

/**
 * The SQL an expression renders: the statement itself, with the statements to run before it
 * (prepare) and after it (clean-up); both of those are "" when there are none.
 */
public class SQLPart {

	private final String sqlStr;

	private final String prepareSqlStr;

	private final String cleanupSqlStr;

	public SQLPart(String sqlStr) {
		// Prepare and clean-up are empty, not null.
		this(sqlStr, "", "");
	}

	public SQLPart(String sqlStr, String prepareSqlStr, String cleanupSqlStr) {
		this.sqlStr = sqlStr;
		this.prepareSqlStr = prepareSqlStr;
		this.cleanupSqlStr = cleanupSqlStr;
	}

	public String getSqlStr() {
		return sqlStr;
	}

	public String getPrepareSqlStr() {
		return prepareSqlStr;
	}

	public String getCleanupSqlStr() {
		return cleanupSqlStr;
	}
}
