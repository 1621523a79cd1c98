package quararix.freequery.querydata.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The paging SQL of the dialects whose syntax HSQLDB runs: page 2 (rows 3 to 5) of ten rows.
 */
public class SQLLimitsTest {

	private static final String SQL = "select ID from T order by ID";

	private static Statement stmt;

	@BeforeClass
	public static void create() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:limits", "SA", "");
		stmt = conn.createStatement();
		stmt.execute("create table T (ID int)");
		for (int i = 1; i <= 10; i++)
			stmt.execute("insert into T values (" + i + ")");
	}

	private static String ids(String sql) throws Exception {
		ResultSet rs = stmt.executeQuery(sql);
		StringBuilder sb = new StringBuilder();
		while (rs.next())
			sb.append(sb.length() > 0 ? "," : "").append(rs.getInt(rs.getMetaData().getColumnCount()));
		rs.close();
		return sb.toString();
	}

	@Test
	public void offsetAndCount() throws Exception {
		assertEquals("3,4,5", ids(SQLLimits.mysqlLimit(SQL, 2, 3)));
		assertEquals("3,4,5", ids(SQLLimits.postgreSQLLimit(SQL, 2, 3)));
		assertEquals("3,4,5", ids(SQLLimits.prestoLimit(SQL, 2, 3, null)));
		assertEquals("1,2,3", ids(SQLLimits.prestoLimit(SQL, 0, 3, "ID")));
		assertEquals("3,4,5", ids(SQLLimits.oracleLimit(SQL, 2, 3)));
		assertEquals("1,2,3", ids(SQLLimits.sqlserverLimit(SQL, 0, 3)));
	}

	@Test
	public void limitOnlyReadsThePagesBefore() throws Exception {
		assertEquals("1,2,3,4,5", ids(SQLLimits.onlySupportLimit(SQL, 2, 3)));
		assertEquals("1,2,3,4,5", ids(SQLLimits.sparkSQLLimit(SQL, 2, 3)));
	}

	@Test
	public void oracleFirstPageByRownum() throws Exception {
		stmt.execute("set database sql syntax ORA true");
		try {
			assertEquals("1,2,3", ids(SQLLimits.oracleLimit(SQL, 0, 3)));
		} finally {
			stmt.execute("set database sql syntax ORA false");
		}
	}

	@Test
	public void rowNumberColumnsComeFirst() {
		String db2 = SQLLimits.db2Limit(SQL, true);
		assertTrue(db2, db2.matches("select \\* from \\( select rownumber\\(\\) over\\(order by ID\\) as rownumber_,.*between \\?\\+1 and \\?"));
		assertTrue(SQLLimits.db2Limit(SQL, false).endsWith("rownumber_ <= ?"));
		String mssql = SQLLimits.sqlserverLimit(SQL, 2, 3);
		assertTrue(mssql, mssql.startsWith("select * from (select row_number() over (order by current_timestamp) as ROWNUM_, row_.* from (select top 100 percent ID"));
		assertTrue(mssql.endsWith("where ROWNUM_ > 2 and ROWNUM_ <= 5 order by ROWNUM_"));
	}
}
