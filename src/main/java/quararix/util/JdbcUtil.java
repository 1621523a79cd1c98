package quararix.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * JDBC helpers.
 */
public class JdbcUtil {

	/**
	 * A read-only, forward-only statement of the SQL, as every query of the users' data sources
	 * is prepared.
	 */
	public static PreparedStatement prepareStatement(Connection conn, String sql) throws SQLException {
		return conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}
}
