package quararix.freequery.querydata.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import net.sf.json.JSONArray;
import quararix.QuararixException;
import quararix.TestDatabase;
import quararix.TestServer;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.ISqlChangeListener;
import quararix.freequery.basicdata.JDBCTable;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.SQLQuery;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.ReportField;
import quararix.freequery.report.SimpleReportBO;
import quararix.freequery.report.SubtotalFieldDefine;
import quararix.freequery.report.SubtotalSetting;
import quararix.freequery.util.AggregateMethod;
import quararix.pool.DBSQLResultStoreKey;
import quararix.pool.DBSQLResultStorePool;
import quararix.repository.HibernateUtil;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * The result store on a business view over SALES.ORDERS of the test database: the reads behind the
 * licence check are refused, the members without one run.
 */
public class DBSQLResultStoreTest {

	private static BusinessViewBO view;

	private static BusinessViewOutputFieldBO customer, amount;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		TestDatabase.create("store");
		MetaDataServiceImpl.getInstance().addTables("DS.store",
				Arrays.asList(new JDBCTable("SALES", "ORDERS", JDBCTable.Type.TABLE, "")));
		HibernateUtil.commitSession();
		view = new BusinessViewBO();
		view.setDataSourceID("DS.store");
		SQLQuery query = view.createSQLQuery();
		customer = query.createSelectField("FIELD.store.SALES.ORDERS.CUSTOMER");
		amount = query.createSelectField("FIELD.store.SALES.ORDERS.AMOUNT");
	}

	static BusinessViewState state() {
		BusinessViewState state = new BusinessViewState();
		state.setDsId("DS.store");
		state.setDbType(DBType.HSQL);
		state.getOutputFields().add(new ReportField(customer));
		state.getOutputFields().add(new ReportField(amount));
		return state;
	}

	private static DBSQLResultStore store(BusinessViewState state) {
		return DBSQLResultStorePool.getInstance().borrowRequestObject(new DBSQLResultStoreKey(view.getId(), state));
	}

	private static void assertLicenceRefused(Runnable read) {
		try {
			read.run();
			fail("read without a licence");
		} catch (QuararixException e) {
			assertEquals(FreeQueryErrorCode.LICENSE_ERROR, e.getErrorCode());
		}
	}

	@Test
	public void pageReadsAreRefusedWithoutLicence() {
		final SimpleReportBO report = new SimpleReportBO("REPORT.store");
		report.initFromBizView(view);
		assertLicenceRefused(new Runnable() {
			public void run() {
				report.getGridData(0);
			}
		});
		final DBSQLResultStore store = store(state());
		assertLicenceRefused(new Runnable() {
			public void run() {
				store.getGridData(0);
			}
		});
		// an SQL change listener does not get around the check either
		ISqlChangeListener listener = new ISqlChangeListener() {
			public Map<String, Object> getParamMap() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("querySql", "select 'x', 1 from SALES.ORDERS");
				return map;
			}

			public boolean isActive() {
				return true;
			}
		};
		store.addISqlChangeListeners(listener);
		try {
			assertLicenceRefused(new Runnable() {
				public void run() {
					store.getGridDataFromDatabase();
				}
			});
		} finally {
			store.removeISqlChangeListeners(listener);
		}
	}

	@Test
	public void prepareSqlRunsInOrderAndKeepsItsUpdateCounts() throws Exception {
		Connection conn = ConnectionPool.getInstance().getConnection("DS.store");
		try {
			store(state()).runPrepareSQL(conn, new String[] { "create table HR.TMP (ID int)", "",
					"insert into HR.TMP values (1)", "insert into HR.TMP select ID + 1 from HR.TMP" });
		} finally {
			conn.close();
		}
		JSONArray counts = JSONArray.fromString(store(state()).getUpdateRowCountInfo());
		assertEquals(3, counts.length());
		assertEquals(3, counts.getJSONObject(1).getInt("index"));
		assertEquals(1, counts.getJSONObject(2).getInt("count"));
		assertEquals(2, SQLExecutor.execute("DS.store", "select * from HR.TMP", 10).getRowsCount());

		// a null entry is skipped like an empty one, the first one too
		conn = ConnectionPool.getInstance().getConnection("DS.store");
		try {
			store(state()).runPrepareSQL(conn, new String[] { null, "delete from HR.TMP" });
		} finally {
			conn.close();
		}
		assertEquals(0, SQLExecutor.execute("DS.store", "select * from HR.TMP", 10).getRowsCount());
	}

	@Test
	public void grandTotalIsTheSumOfTheRows() throws Exception {
		BusinessViewState state = state();
		SubtotalSetting setting = new SubtotalSetting();
		setting.getYAxis().add(new SubtotalFieldDefine(amount.getId(), AggregateMethod.SUM));
		state.setSubtotal(setting);
		List<CellData> total = store(state).getAggregateData();
		double sum = 0;
		for (List<CellData> row : SQLExecutor.execute("DS.store", "select AMOUNT from SALES.ORDERS", 100).getData())
			sum += row.get(0).getDoubleValue();
		assertEquals(2, total.size());
		assertEquals(sum, total.get(1).getDoubleValue(), 0.001);
		assertEquals(sum, store(state).getTotalAllCellData(true).get(1).getDoubleValue(), 0.001);
	}

	@Test
	public void explainAndColumnsOfTheSql() {
		DBSQLResultStore store = store(state());
		GridData plan = store.explain();
		StringBuilder text = new StringBuilder();
		for (List<CellData> row : plan.getData())
			text.append(row.get(0).getStringValue()).append('\n');
		assertTrue(text.toString(), text.indexOf("SALES.ORDERS") >= 0);

		List<String> names = new ArrayList<String>(store.getFieldNamesBySql());
		assertEquals(Arrays.asList(customer.getTempID(), amount.getTempID()), names);
		assertEquals(Arrays.asList(ValueType.STRING, ValueType.DOUBLE), store.getFieldTypesBySql());
		assertEquals(2, store.getFieldsBySql().size());
	}

	@Test
	public void rawSqlViewColumnsBecomeReportFields() {
		BusinessViewBO raw = new BusinessViewBO();
		raw.setDataSourceID("DS.store");
		raw.createRawSqlQuery("select ID, CUSTOMER from SALES.ORDERS where ID < 3");
		BusinessViewState state = new BusinessViewState();
		state.setDsId("DS.store");
		state.setDbType(DBType.HSQL);
		state.setRawSQL(true);
		DBSQLResultStore store = DBSQLResultStorePool.getInstance()
				.borrowRequestObject(new DBSQLResultStoreKey(raw.getId(), state));
		assertEquals(Arrays.asList("ID", "CUSTOMER"), new ArrayList<String>(store.getFieldNamesBySql()));
		ReportField field = store.createRawSqlReportField("CUSTOMER", ValueType.STRING);
		assertEquals("TEXT_FIELD.CUSTOMER", field.getId());
		assertEquals("CUSTOMER", field.getAlias());
		assertEquals(ValueType.STRING, field.getDataType());
		assertNull(field.getBusinessViewField());
		assertFalse(store.isClosed());
	}
}
