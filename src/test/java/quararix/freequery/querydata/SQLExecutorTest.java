package quararix.freequery.querydata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.QuararixException;
import quararix.TestDatabase;
import quararix.TestServer;
import quararix.freequery.FreeQueryErrorCode;
import quararix.util.ValueType;

/**
 * Preview and paging of data (job group 12): queries on a registered HSQLDB data source.
 */
public class SQLExecutorTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		TestDatabase.create("exec");
	}

	@Test
	public void cellsAreTypedAndShownAsText() {
		GridData count = SQLExecutor.execute("DS.exec", "select count(*) from SALES.ORDERS", "TAB.exec.SALES.ORDERS");
		assertEquals(5, count.get(0, 0).getIntValue());

		GridData data = SQLExecutor.execute("DS.exec", "select ID, CUSTOMER, AMOUNT, QTY, BIG, ORDERED from SALES.ORDERS order by ID", 4);
		assertEquals(4, data.getRowsCount());
		assertEquals("[ID, CUSTOMER, AMOUNT, QTY, BIG, ORDERED]", data.getColumnNames().toString());
		List<CellData> first = data.getData().get(0);
		assertEquals(ValueType.INTEGER, first.get(0).getType());
		assertEquals("Ann", first.get(1).getStringValue());
		assertEquals(ValueType.DOUBLE, first.get(2).getType());
		assertEquals("50.5", first.get(2).getDisplayValue());
		assertEquals(ValueType.INTEGER, first.get(3).getType());
		assertEquals(ValueType.LONG, first.get(4).getType());
		assertEquals("2024-01-02", first.get(5).getDisplayValue());
		assertTrue(data.get(3, 5).isNull());
		assertNull(data.get(3, 5).getDisplayValue());

		// page 2 of 2 rows, without the first column (as after a row-number column)
		GridData page = data.getSubGridData(2, 4, 1, data.getColumnsCount() - 1);
		assertEquals("[CUSTOMER, AMOUNT, QTY, BIG, ORDERED]", page.getColumnNames().toString());
		assertEquals("Cid", page.get(0, 0).getStringValue());
		assertEquals("Dee", page.get(1, 0).getStringValue());
		assertEquals(0, data.getSubGridData(4, 10).getRowsCount());
	}

	@Test
	public void iteratorReadsEveryRowOnce() {
		Iterator<List<CellData>> it = SQLExecutor.executeIterator("DS.exec", "select NAME from HR.STAFF order by ID");
		assertEquals("Flo", it.next().get(0).getStringValue());
		assertTrue(it.hasNext());
		assertEquals("Gus", it.next().get(0).getStringValue());
		assertFalse(it.hasNext());
	}

	@Test
	public void refusals() {
		try {
			SQLExecutor.assertDBLicense("DS.exec");
			fail("no licence ships");
		} catch (QuararixException e) {
			assertEquals(FreeQueryErrorCode.LICENSE_ERROR, e.getErrorCode());
		}
		try {
			SQLExecutor.execute("DS.gone", "select 1 from HR.STAFF", 1);
			fail("no such data source");
		} catch (QuararixException e) {
			assertEquals(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST, e.getErrorCode());
		}
		try {
			SQLExecutor.execute("DS.exec", "select * from NO_SUCH_TABLE", 1);
			fail("bad SQL");
		} catch (QuararixException e) {
			assertEquals(FreeQueryErrorCode.SQL_ERROR, e.getErrorCode());
		}
	}
}
