package quararix.freequery.metadata;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import quararix.TestDatabase;
import quararix.TestServer;
import quararix.freequery.basicdata.JDBCTable;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.OrderBy;
import quararix.freequery.report.OrderByType;
import quararix.freequery.report.ReportField;
import quararix.freequery.util.SessionUUIDGenerator;
import quararix.repository.HibernateUtil;

/**
 * The SQL of a business view built from registered fields, in the order of the state, run on
 * HSQLDB.
 */
public class SQLBuilderTest {

	@Test
	public void viewInTheOrderOfTheState() throws Exception {
		TestServer.start();
		TestDatabase.create("model");
		MetaDataServiceImpl.getInstance().addTables("DS.model",
				Arrays.asList(new JDBCTable("SALES", "ORDERS", JDBCTable.Type.TABLE, "")));
		HibernateUtil.commitSession();

		BusinessViewBO view = new BusinessViewBO();
		view.setDataSourceID("DS.model");
		SQLQuery query = view.createSQLQuery();
		BusinessViewOutputFieldBO customer = query.createSelectField("FIELD.model.SALES.ORDERS.CUSTOMER");
		BusinessViewOutputFieldBO amount = query.createSelectField("FIELD.model.SALES.ORDERS.AMOUNT");

		BusinessViewState state = new BusinessViewState();
		state.getOutputFields().add(new ReportField(customer));
		state.getOutputFields().add(new ReportField(amount));
		state.getOrderBys().add(new OrderBy(amount.getId(), OrderByType.DESC));

		String t = SessionUUIDGenerator.buildTableTempID("TAB.model.SALES.ORDERS");
		String c = customer.getTempID(), a = amount.getTempID();
		String sql = SQLBuilder.getSQL(view.getTableExpression(), state);
		assertEquals("select " + t + ".CUSTOMER as " + c + ", " + t + ".AMOUNT as " + a + " from SALES.ORDERS " + t
				+ " order by " + a + " DESC", sql);
		GridData rows = SQLExecutor.execute("DS.model", sql, 10);
		assertEquals(5, rows.getRowsCount());
		assertEquals("Eve", rows.get(0, 0).getStringValue());
		assertEquals("Cid", rows.get(1, 0).getStringValue());
		assertEquals("Ann", rows.get(4, 0).getStringValue());
	}
}
