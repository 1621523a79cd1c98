package quararix.freequery.querydata.store;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.dialect.DB2400Dialect;

import quararix.oltp.IDataSource;
import quararix.util.DBType;

/**
 * The paging SQL of each dialect: the query of rows fromRow (from 0) to fromRow + rows. Where a
 * dialect needs a row-number column, the callers drop it from the result: it is the first column
 * (SQL Server past the first page, DB2 always).
 */
public class SQLLimits {

	private static final Pattern SELECT = Pattern.compile("^(\\s*(?:/\\*.*?\\*/\\s*)*select)(\\s+distinct)?\\s",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * MySQL and its kin: LIMIT offset, count.
	 */
	public static String mysqlLimit(String sql, int fromRow, int rows) {
		// For example, fromRow 40 and rows 20 give "limit 40,20".
		return sql + " limit " + fromRow + "," + rows;
	}

	/**
	 * GBase 8t/8s (Informix): SELECT SKIP offset FIRST count.
	 */
	public static String gbaseLimit(String sql, int fromRow, int rows) {
		return afterSelect(sql, " skip " + fromRow + " first " + rows);
	}

	/**
	 * Spark SQL knows LIMIT but no offset: the first fromRow + rows rows, of which the caller skips
	 * fromRow.
	 */
	public static String sparkSQLLimit(String sql, int fromRow, int rows) {
		// For example, fromRow 40 and rows 20 give "limit 60"; the caller then skips the first 40
		// rows.
		return sql + " limit " + (fromRow + rows);
	}

	/**
	 * Only a LIMIT: the first fromRow + rows rows, of which the caller skips fromRow.
	 */
	public static String onlySupportLimit(String sql, int fromRow, int rows) {
		return sql + " limit " + (fromRow + rows);
	}

	/**
	 * PostgreSQL and its kin: LIMIT count OFFSET offset.
	 */
	public static String postgreSQLLimit(String sql, int fromRow, int rows) {
		return sql + " limit " + rows + " offset " + fromRow;
	}

	/**
	 * SQL Server: TOP on the first page; past it the rows are numbered in a first column
	 * ROWNUM_, which the caller drops.
	 */
	public static String sqlserverLimit(String sql, int fromRow, int rows) {
		// A fromRow of 0 or below counts as the first page and adds no row-number column.
		if (fromRow <= 0)
			return afterSelect(sql, " top " + rows);
		// current_timestamp gives row_number no order of its own, so rows are numbered as the
		// inner query delivers them. ROWNUM_ starts at 1; fromRow 40 and rows 20 keep ROWNUM_ 41
		// to 60.
		return "select * from (select row_number() over (order by current_timestamp) as ROWNUM_, row_.* from ("
				+ withTop(sql) + ") row_) page_ where ROWNUM_ > " + fromRow + " and ROWNUM_ <= " + (fromRow + rows)
				+ " order by ROWNUM_";
	}

	/**
	 * An ORDER BY inside a derived table needs a TOP in SQL Server.
	 */
	private static String withTop(String sql) {
		// Any "order by" text, including one inside a subquery, adds TOP 100 PERCENT, unless the
		// query already starts with SELECT [DISTINCT] TOP.
		return sql.toLowerCase().contains("order by") && !sql.toLowerCase().matches("(?s)\\s*select\\s+(distinct\\s+)?top\\s.*")
				? afterSelect(sql, " top 100 percent") : sql;
	}

	/**
	 * Oracle: ROWNUM on the first page, OFFSET ... FETCH (Oracle 12c on) past it; no column is
	 * added.
	 */
	public static String oracleLimit(String sql, int fromRow, int rows) {
		// ROWNUM is applied outside the query so that it counts rows after the query's own ORDER
		// BY.
		if (fromRow <= 0)
			return "select * from (" + sql + ") where rownum <= " + rows;
		return sql + " offset " + fromRow + " rows fetch next " + rows + " rows only";
	}

	/**
	 * TimesTen: SELECT ROWS m TO n (from 1).
	 */
	public static String timesTenLimit(String sql, int fromRow, int rows) {
		// TimesTen counts from 1: fromRow 40 and rows 20 give "rows 41 to 60".
		return afterSelect(sql, " rows " + (fromRow + 1) + " to " + (fromRow + rows));
	}

	/**
	 * Teradata: rows firstRow to lastRow (from 1, both included) through QUALIFY, which adds no
	 * column.
	 */
	public static String teradataLimit(String sql, int firstRow, int lastRow) {
		// Unlike the other methods, this one takes 1-based inclusive bounds, not an offset and a
		// count. "order by 1" numbers the rows by the first column.
		return "select * from (" + sql + ") page_ qualify row_number() over (order by 1) between " + firstRow + " and "
				+ lastRow;
	}

	/**
	 * Presto: OFFSET then LIMIT, in the order of orderBy (a list of expressions) when one is given,
	 * since Presto keeps no order otherwise.
	 */
	public static String prestoLimit(String sql, int fromRow, int rows, String orderBy) {
		// The query is wrapped as a derived table, so the ORDER BY, OFFSET and LIMIT apply to its
		// whole result.
		StringBuilder sb = new StringBuilder("select * from (").append(sql).append(") page_");
		if (orderBy != null && orderBy.trim().length() > 0)
			sb.append(" order by ").append(orderBy);
		if (fromRow > 0)
			sb.append(" offset ").append(fromRow);
		return sb.append(" limit ").append(rows).toString();
	}

	/**
	 * Impala: LIMIT count OFFSET offset, which Impala takes only after an ORDER BY: the order of
	 * orderField (an expression of the query) when one is given, else that of the query.
	 */
	public static String impalaLimit(String sql, int fromRow, int rows, String orderField) {
		StringBuilder sb = new StringBuilder(sql);
		if (orderField != null && orderField.trim().length() > 0)
			sb.append(" order by ").append(orderField);
		// LIMIT is written before OFFSET because Impala takes them in that order.
		sb.append(" limit ").append(rows);
		if (fromRow > 0)
			sb.append(" offset ").append(fromRow);
		return sb.toString();
	}

	/**
	 * Whether a raw SQL of the data source's dialect can be given a limit (getLimitSql): MySQL and
	 * its kin, PostgreSQL and its kin, HSQLDB, Oracle and Presto.
	 */
	public static boolean isSupportRawSQLLimit(IDataSource ds) {
		// A null data source or driver type means no raw limit.
		DBType type = ds == null ? null : ds.getDriverType();
		if (type == null)
			return false;
		switch (type) {
		case MYSQL:
		case INFOBRIGHT:
		case POSTGRESQL:
		case GREENPLUM:
		case KINGBASE:
		case VERTICA:
		case HSQL:
		case ORACLE:
		case ORACLE_OCI:
		case PRESTO:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Rows offset (from 0) to offset + limit of a raw SQL of the data source (see
	 * isSupportRawSQLLimit; the SQL of other dialects is returned as it is). A query that has a
	 * LIMIT of its own is paged as a derived table.
	 */
	public static String getLimitSql(IDataSource ds, String sql, int offset, int limit) {
		if (!isSupportRawSQLLimit(ds))
			return sql;
		String s = sql.trim();
		// Trailing semicolons are stripped; a clause appended after one would fall outside the
		// statement.
		while (s.endsWith(";"))
			s = s.substring(0, s.length() - 1).trim();
		// The word "limit" anywhere, even inside a string literal or a comment, makes the query a
		// derived table. The word boundaries leave names like "unlimited" or "time_limit" alone.
		if (s.toLowerCase().matches("(?s).*\\blimit\\b.*"))
			s = "select * from (" + s + ") raw_";
		switch (ds.getDriverType()) {
		case MYSQL:
		case INFOBRIGHT:
			return mysqlLimit(s, offset, limit);
		case ORACLE:
		case ORACLE_OCI:
			return oracleLimit(s, offset, limit);
		case PRESTO:
			return prestoLimit(s, offset, limit, null);
		// HSQLDB, PostgreSQL, Greenplum, Kingbase and Vertica all take LIMIT ... OFFSET.
		default:
			return postgreSQLLimit(s, offset, limit);
		}
	}

	/**
	 * DB2, through Hibernate's DB2 paging: the rows are numbered in a first column ROWNUMBER_,
	 * which the caller drops. The SQL takes as parameters the row count, or with an offset the
	 * first row (from 0) and the last.
	 */
	public static String db2Limit(String sql, boolean hasOffset) {
		// A new dialect is created on each call; the paging SQL comes from Hibernate's DB2/400
		// dialect.
		return new DB2400Dialect().getLimitString(sql, hasOffset);
	}

	/**
	 * The SQL with the text put right after its leading SELECT (and DISTINCT).
	 */
	private static String afterSelect(String sql, String text) {
		Matcher m = SELECT.matcher(sql);
		// SQL that does not start with SELECT, such as a WITH query, is returned as it is and so
		// is not paged.
		if (!m.find())
			return sql;
		String head = m.group(1) + (m.group(2) == null ? "" : m.group(2));
		return head + text + " " + sql.substring(m.end());
	}
}
