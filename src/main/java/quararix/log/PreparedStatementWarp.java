package quararix.log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Runs statements and writes each to the SQL log (the log4j logger quararix.log.SQLLog): at INFO
 * when it ran, at WARN with the error when it failed. A prepared statement runs as prepared; a plain
 * statement runs the SQL text of the log entry.
 */
public class PreparedStatementWarp {

	/**
	 * Named after SQLLog, not this class, so the SQL log can be routed and levelled apart from
	 * other output.
	 */
	private static final Logger sqlLog = Logger.getLogger(SQLLog.class);

	private interface Run<T> {
		T run() throws SQLException;
	}

	/**
	 * The elapsed time is set before either log call, so both entries show it. Only SQLException
	 * gets a WARN entry and is rethrown as it is; any other exception passes without a log entry.
	 */
	private static <T> T logged(SQLLog log, Run<T> run) throws SQLException {
		long start = System.currentTimeMillis();
		try {
			T ret = run.run();
			log.setElapsed(System.currentTimeMillis() - start);
			sqlLog.info(log);
			return ret;
		} catch (SQLException e) {
			log.setElapsed(System.currentTimeMillis() - start);
			sqlLog.warn(log + " failed: " + e.getMessage());
			throw e;
		}
	}

	public static ResultSet executeQuery(final PreparedStatement stmt, SQLLog log) throws SQLException {
		return logged(log, new Run<ResultSet>() {
			public ResultSet run() throws SQLException {
				return stmt.executeQuery();
			}
		});
	}

	public static ResultSet executeQuery(final Statement stmt, final SQLLog log) throws SQLException {
		// JDBC refuses the SQL-text methods on a PreparedStatement, so one passed as a plain
		// Statement runs as prepared. Its log entry's SQL then only describes it.
		if (stmt instanceof PreparedStatement)
			return executeQuery((PreparedStatement) stmt, log);
		return logged(log, new Run<ResultSet>() {
			public ResultSet run() throws SQLException {
				return stmt.executeQuery(log.getSql());
			}
		});
	}

	/**
	 * Whether the statement gave a result set (else an update count).
	 */
	public static boolean execute(final PreparedStatement stmt, SQLLog log) throws SQLException {
		return logged(log, new Run<Boolean>() {
			public Boolean run() throws SQLException {
				return stmt.execute();
			}
		});
	}

	public static boolean execute(final Statement stmt, final SQLLog log) throws SQLException {
		if (stmt instanceof PreparedStatement)
			return execute((PreparedStatement) stmt, log);
		return logged(log, new Run<Boolean>() {
			public Boolean run() throws SQLException {
				return stmt.execute(log.getSql());
			}
		});
	}

	public static int executeUpdate(final PreparedStatement stmt, SQLLog log) throws SQLException {
		return logged(log, new Run<Integer>() {
			public Integer run() throws SQLException {
				return stmt.executeUpdate();
			}
		});
	}

	public static int executeUpdate(final Statement stmt, final SQLLog log) throws SQLException {
		if (stmt instanceof PreparedStatement)
			return executeUpdate((PreparedStatement) stmt, log);
		return executeUpdateWithSql(stmt, log);
	}

	/**
	 * Runs the SQL text of the log entry on the (plain) statement.
	 */
	public static int executeUpdateWithSql(final Statement stmt, final SQLLog log) throws SQLException {
		// The statement must be a plain Statement, since a PreparedStatement refuses
		// executeUpdate(String).
		return logged(log, new Run<Integer>() {
			public Integer run() throws SQLException {
				return stmt.executeUpdate(log.getSql());
			}
		});
	}

	/**
	 * Runs the batch the statement holds; the log entry tells its SQL.
	 */
	public static int[] executeBatch(final PreparedStatement stmt, SQLLog log) throws SQLException {
		// The whole batch makes one log entry, and its elapsed time covers every statement in it.
		return logged(log, new Run<int[]>() {
			public int[] run() throws SQLException {
				return stmt.executeBatch();
			}
		});
	}
}
