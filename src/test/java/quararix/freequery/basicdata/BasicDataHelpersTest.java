package quararix.freequery.basicdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestDatabase;
import quararix.TestServer;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.repository.HibernateUtil;

/**
 * The helpers of registering tables and procedures (job groups 3 and 4, the re-indexing cache)
 * and of reading script data (job group 12).
 */
public class BasicDataHelpersTest {

	private static DataSource ds;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		ds = TestDatabase.create("helpers");
		BasicTable table = new BasicTable();
		table.setId("TAB.helpers.HR.STAFF");
		table.setName("STAFF");
		table.setSchema("HR");
		table.setDataSource(ds);
		table.setFields(new ArrayList<BasicField>());
		FreeQueryDAOFactory.getBasicTableDAO().save(table);
		BasicField field = new BasicField();
		field.setId("FIELD.helpers.HR.STAFF.NAME");
		field.setName("NAME");
		field.setTable(table);
		FreeQueryDAOFactory.getBasicFieldDAO().save(field);
		BasicProcedure proc = new BasicProcedure();
		proc.setId("PROC.helpers.SALES.null.ORDER_COUNT");
		proc.setName("ORDER_COUNT");
		proc.setDataSource(ds);
		proc.setTableType(JDBCTableType.MACRO);
		FreeQueryDAOFactory.getBasicProcedureDAO().save(proc);
		HibernateUtil.commitSession();
	}

	@Test
	public void cacheHoldsTheRepository() {
		ReIndexingCache cache = new ReIndexingCache();
		assertEquals("STAFF", cache.basicTablesCache.get("TAB.helpers.HR.STAFF").getName());
		assertNotNull(cache.basicFieldsCache.get("FIELD.helpers.HR.STAFF.NAME"));
		assertEquals(JDBCTableType.MACRO,
				FreeQueryDAOFactory.getBasicProcedureDAO().load("PROC.helpers.SALES.null.ORDER_COUNT").getTableType());
	}

	@Test
	public void resultSetClosesItsConnection() throws Exception {
		Connection conn = ConnectionPool.getInstance().getConnection(ds);
		ResultSet rs = new ResultSetDelegate(conn, conn.createStatement().executeQuery("select NAME from HR.STAFF"));
		assertTrue(rs.next());
		assertEquals("Flo", rs.getString(1));
		assertFalse(conn.isClosed());
		rs.close();
		assertTrue(conn.isClosed());
	}

	@Test
	public void analyticDBEngineHint() {
		assertEquals("/*+engine=MPP*/\nselect 1", AliyunAnalyticDBHelper.dealEngine("select 1", "jdbc:x?a=1&engine=MPP"));
		assertEquals("select 1", AliyunAnalyticDBHelper.dealEngine("select 1", "jdbc:x?engine=OTHER"));
	}
}
