package quararix.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The connection of a script data source: a driver whose data comes from a script rather than a
 * database. Such connections take no SQL of the catalog's making.
 */
public interface ScriptConnection extends Connection {

	/**
	 * A script connection that serves the rows of its registered tables itself.
	 */
	interface TableDataProvider {

		/**
		 * The rows of page pageNum (from 0) of the table, rowsPerPage rows a page; the result set
		 * has the table's fields as its columns.
		 */
		ResultSet getTableData(String tableId, int pageNum, int rowsPerPage) throws SQLException;
	}
}
