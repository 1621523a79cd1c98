package quararix.freequery.basicdata;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Spark SQL's Thrift server answers little through DatabaseMetaData, so its databases and tables
 * are read with SHOW statements.
 */
public class SparkSQLHelper {

	/**
	 * The first column of each row is a database name. Closing the statement also closes the rows.
	 */
	public static List<String> getSchemas(Connection conn) throws SQLException {
		List<String> schemas = new ArrayList<String>();
		Statement stat = conn.createStatement();
		try {
			ResultSet rs = stat.executeQuery("show databases");
			while (rs.next())
				schemas.add(rs.getString(1));
		} finally {
			stat.close();
		}
		return schemas;
	}

	/**
	 * The tables of the database (the schema), each as a TABLE; temporary tables are left out.
	 */
	public static List<JDBCTable> getJDBCTables(Connection conn, String schema) throws SQLException {
		List<JDBCTable> tables = new ArrayList<JDBCTable>();
		// Null, empty or the text "null" all mean the current database, and the tables then carry
		// a null schema.
		if (schema == null || schema.length() == 0 || "null".equals(schema))
			schema = null;
		Statement stat = conn.createStatement();
		try {
			// a database name cannot be a parameter of SHOW: it is quoted as an identifier
			ResultSet rs = stat.executeQuery(
					schema == null ? "show tables" : "show tables in `" + schema.replace("`", "``") + "`");
			// With three columns the third flags a temporary table. The name is in the second
			// column when there are at least two, otherwise in the first. For example ("default",
			// "orders", false) gives "orders".
			boolean hasTemporary = rs.getMetaData().getColumnCount() >= 3;
			while (rs.next()) {
				if (hasTemporary && rs.getBoolean(3))
					continue;
				String name = rs.getMetaData().getColumnCount() >= 2 ? rs.getString(2) : rs.getString(1);
				tables.add(new JDBCTable(schema, name, JDBCTable.Type.TABLE, null));
			}
		} finally {
			stat.close();
		}
		return tables;
	}
}
