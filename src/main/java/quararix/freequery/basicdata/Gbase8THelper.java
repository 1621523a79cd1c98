package quararix.freequery.basicdata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import quararix.util.JdbcUtil;

/**
 * GBase 8t and 8s (Informix kin): tables, views and procedures are read from the system catalog
 * (systables, sysprocedures), whose owner column is the schema; ids below 100 are the catalog's
 * own tables.
 */
public class Gbase8THelper {

	/**
	 * Lists the tables and views owned by the schema, sorted by name. The owner must match
	 * exactly, and ids below 100 are left out because they are the catalog's own tables.
	 */
	public static List<JDBCTable> getJDBCTables(Connection conn, String schema) throws SQLException {
		List<JDBCTable> tables = new ArrayList<JDBCTable>();
		PreparedStatement stat = JdbcUtil.prepareStatement(conn,
				"select tabname, tabtype from systables where tabid >= 100 and tabtype in ('T', 'V') and owner = ? order by tabname");
		try {
			stat.setString(1, schema);
			ResultSet rs = stat.executeQuery();
			while (rs.next()) {
				// Type and name are trimmed because fixed-width catalog columns can come back
				// padded with blanks, and "V " would not equal "V".
				JDBCTable.Type type = "V".equals(rs.getString(2).trim()) ? JDBCTable.Type.VIEW : JDBCTable.Type.TABLE;
				tables.add(new JDBCTable(schema, rs.getString(1).trim(), type, null));
			}
		} finally {
			// Closing the statement also closes its result set.
			stat.close();
		}
		return tables;
	}

	public static List<JDBCTable> getProcedures(Connection conn, String schema) throws SQLException {
		List<JDBCTable> procs = new ArrayList<JDBCTable>();
		PreparedStatement stat = JdbcUtil.prepareStatement(conn,
				"select procname from sysprocedures where internal = 'f' and owner = ? order by procname");
		try {
			stat.setString(1, schema);
			ResultSet rs = stat.executeQuery();
			while (rs.next())
				procs.add(new JDBCTable(schema, rs.getString(1).trim(), JDBCTable.Type.PROC, null));
		} finally {
			stat.close();
		}
		return procs;
	}
}
