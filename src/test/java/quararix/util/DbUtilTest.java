package quararix.util;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The value types of the columns a database's dictionary lists (job group 2).
 */
public class DbUtilTest {

	@Test
	public void columnTypes() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:dbutil", "SA", "");
		conn.createStatement().execute("create table T (I int, S varchar(9), D decimal(5,0), M decimal(12,2),"
				+ " B bigint, DA date, TS timestamp, BIN varbinary(9), C clob)");
		Map<String, ValueType> types = new LinkedHashMap<String, ValueType>();
		ResultSet rs = conn.getMetaData().getColumns(null, "PUBLIC", "T", "%");
		while (rs.next())
			types.put(rs.getString("COLUMN_NAME"), DbUtil.getValueType(rs.getInt("DATA_TYPE"), rs));
		assertEquals("{I=INTEGER, S=STRING, D=INTEGER, M=DOUBLE, B=LONG, DA=DATE, TS=DATETIME, BIN=BINARY, C=ASCII}",
				types.toString());
		assertEquals("VARCHAR", DbUtil.getSqlTypeName(java.sql.Types.VARCHAR));
		conn.close();
	}
}
