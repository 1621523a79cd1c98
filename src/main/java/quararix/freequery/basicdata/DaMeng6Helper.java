package quararix.freequery.basicdata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import quararix.util.JdbcUtil;

/**
 * Dameng 6: the tables and views of a schema are read from the dictionary table SYSOBJECTS, where
 * user tables are of subtype UTAB and views of subtype VIEW.
 */
public class DaMeng6Helper {

	public static List<JDBCTable> getJDBCTables(Connection conn, String schema) throws SQLException {
		List<JDBCTable> tables = new ArrayList<JDBCTable>();
		// SYSOBJECTS is joined to itself: s is the schema's own row, and o are the objects whose
		// SCHID points to it.
		PreparedStatement stat = JdbcUtil.prepareStatement(conn,
				"select o.NAME, o.SUBTYPE$ from SYSOBJECTS o, SYSOBJECTS s where o.SCHID = s.ID and s.TYPE$ = 'SCH'"
						+ " and s.NAME = ? and o.TYPE$ = 'SCHOBJ' and o.SUBTYPE$ in ('UTAB', 'VIEW') order by o.NAME");
		try {
			stat.setString(1, schema);
			ResultSet rs = stat.executeQuery();
			while (rs.next()) {
				// SUBTYPE$ is trimmed before comparing, so a blank-padded value still matches;
				// anything other than VIEW counts as a table.
				JDBCTable.Type type = "VIEW".equals(rs.getString(2).trim()) ? JDBCTable.Type.VIEW : JDBCTable.Type.TABLE;
				// The schema stored is the one passed in, not one read from the row.
				tables.add(new JDBCTable(schema, rs.getString(1), type, null));
			}
		} finally {
			// Closing the statement also closes its result set.
			stat.close();
		}
		return tables;
	}
}
