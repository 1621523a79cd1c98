package quararix.freequery.basicdata;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.DelegatingResultSet;

/**
 * A result set that holds on to its connection and closes it when it is closed itself, so that a
 * pooled connection goes back to its pool once its rows have been read.
 */
public class ResultSetDelegate extends DelegatingResultSet {

	private Connection conn;

	public ResultSetDelegate(Connection conn, ResultSet rs) {
		// The rows report a wrapper as their connection. The real connection is kept apart so that
		// close() can release it.
		super(new DelegatingConnection(conn), rs);
		this.conn = conn;
	}

	/**
	 * The connection is closed even when closing the rows fails. Nulling it makes a second close()
	 * leave the connection alone.
	 */
	public void close() throws SQLException {
		try {
			super.close();
		} finally {
			if (conn != null) {
				conn.close();
				conn = null;
			}
		}
	}

	/**
	 * Typed getters are passed straight to the wrapped result set.
	 */
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return getDelegate().getObject(columnIndex, type);
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return getDelegate().getObject(columnLabel, type);
	}
}
