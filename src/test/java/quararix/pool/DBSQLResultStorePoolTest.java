package quararix.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestDatabase;
import quararix.TestServer;
import quararix.freequery.basicdata.JDBCTable;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.SQLQuery;
import quararix.freequery.querydata.store.DBSQLResultStore;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.ReportField;
import quararix.repository.HibernateUtil;

/**
 * The pool of result stores: one store per key (view, view state, SQL and credentials).
 */
public class DBSQLResultStorePoolTest {

	private static BusinessViewBO view;

	private static final DBSQLResultStorePool pool = DBSQLResultStorePool.getInstance();

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		TestDatabase.create("pool");
		MetaDataServiceImpl.getInstance().addTables("DS.pool",
				Arrays.asList(new JDBCTable("SALES", "ORDERS", JDBCTable.Type.TABLE, "")));
		HibernateUtil.commitSession();
		view = new BusinessViewBO();
		view.setDataSourceID("DS.pool");
		view.createSQLQuery().createSelectField("FIELD.pool.SALES.ORDERS.CUSTOMER");
	}

	private static DBSQLResultStoreKey key(int rowsPerPage) {
		BusinessViewState state = new BusinessViewState();
		state.setDsId("DS.pool");
		state.getOutputFields().add(new ReportField(view.getOutputFieldList().get(0)));
		state.setRowsPerPage(rowsPerPage);
		return new DBSQLResultStoreKey(view.getId(), state);
	}

	@Test
	public void equalKeysShareAStoreOtherStatesGetTheirOwnUntilTheViewIsCleared() {
		DBSQLResultStore store = pool.borrowRequestObject(key(10));
		assertSame(store, pool.borrowRequestObject(key(10)));
		DBSQLResultStore other = pool.borrowRequestObject(key(20));
		assertNotSame(store, other);

		pool.clearInvalidateByBizViewId(view.getId());
		assertTrue(store.isClosed() && other.isClosed());
		DBSQLResultStore fresh = pool.borrowRequestObject(key(10));
		assertNotSame(store, fresh);
		assertTrue(!fresh.isClosed());
	}

	@Test
	public void aStoreHeldTooLongIsReported() {
		final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				events.add(event);
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger logger = Logger.getLogger(StuckBorrowTask.class);
		logger.addAppender(appender);
		try {
			DBSQLResultStoreKey key = key(30);
			DBSQLResultStore store = pool.borrowRequestObject(key);
			StuckBorrowTask task = new StuckBorrowTask(key, store, Thread.currentThread().getStackTrace());
			task.cancel();
			task.run();
		} finally {
			logger.removeAppender(appender);
		}
		assertEquals(1, events.size());
		assertEquals(Level.WARN, events.get(0).getLevel());
		String message = events.get(0).getRenderedMessage();
		assertTrue(message, message.startsWith("Borrowed ") && message.contains("Value:{TABLE:T")
				&& message.contains("aStoreHeldTooLongIsReported"));
	}
}
