package quararix.freequery.basicdata;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A Presto connection reaches the schemas of every catalog: they are listed as "catalog.schema".
 */
public class PrestoHelper {

	/**
	 * Each schema comes back as "catalog.schema", for example "hive.sales". Every catalog's
	 * information_schema is left out, matched in any case.
	 */
	public static List<String> getSchemas(Connection conn) throws SQLException {
		List<String> schemas = new ArrayList<String>();
		ResultSet rs = conn.getMetaData().getSchemas();
		try {
			while (rs.next()) {
				String schema = rs.getString("TABLE_SCHEM");
				if (!"information_schema".equalsIgnoreCase(schema))
					schemas.add(rs.getString("TABLE_CATALOG") + "." + schema);
			}
		} finally {
			rs.close();
		}
		return schemas;
	}
}
