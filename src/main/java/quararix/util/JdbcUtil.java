package quararix.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * JDBC helpers.
 */
public class JdbcUtil {

	/**
	 * A named logger, so SQL logging is switched on apart from the rest.
	 */
	private static final Logger sqlLog = Logger.getLogger("quararix.sql");

	/**
	 * A read-only, forward-only statement of the SQL, as every query of the users' data sources
	 * is prepared.
	 */
	public static PreparedStatement prepareStatement(Connection conn, String sql) throws SQLException {
		// TYPE_FORWARD_ONLY and CONCUR_READ_ONLY are also what prepareStatement(sql) gives by
		// default.
		return conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * A statement of the SQL with the given result set type and concurrency.
	 */
	public static PreparedStatement prepareStatement(Connection conn, String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		return conn.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	/**
	 * Writes a line about an SQL run (its text, how long it took) to the log quararix.sql, at
	 * DEBUG.
	 */
	public static void logSqlInfo(String info) {
		if (sqlLog.isDebugEnabled())
			sqlLog.debug(info);
	}
}
