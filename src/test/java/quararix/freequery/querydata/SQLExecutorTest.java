package quararix.freequery.querydata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestDatabase;
import quararix.TestServer;

/**
 * The rows of a query on a registered HSQLDB data source, read one at a time (job group 12).
 */
public class SQLExecutorTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		TestDatabase.create("exec");
	}

	@Test
	public void iteratorReadsEveryRowOnce() {
		Iterator<List<CellData>> it = SQLExecutor.executeIterator("DS.exec", "select NAME from HR.STAFF order by ID");
		assertEquals("Flo", it.next().get(0).getStringValue());
		assertTrue(it.hasNext());
		assertEquals("Gus", it.next().get(0).getStringValue());
		assertFalse(it.hasNext());
	}
}
