package quararix.log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Runs prepared statements and writes each to the SQL log (the log4j logger quararix.log.SQLLog):
 * at INFO when it ran, at WARN with the error when it failed.
 */
public class PreparedStatementWarp {

	private static final Logger sqlLog = Logger.getLogger(SQLLog.class);

	public static ResultSet executeQuery(PreparedStatement stmt, SQLLog log) throws SQLException {
		long start = System.currentTimeMillis();
		try {
			ResultSet rs = stmt.executeQuery();
			log.setElapsed(System.currentTimeMillis() - start);
			sqlLog.info(log);
			return rs;
		} catch (SQLException e) {
			log.setElapsed(System.currentTimeMillis() - start);
			sqlLog.warn(log + " failed: " + e.getMessage());
			throw e;
		}
	}
}
