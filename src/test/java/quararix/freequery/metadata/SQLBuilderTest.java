package quararix.freequery.metadata;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import quararix.TestDatabase;
import quararix.TestServer;
import quararix.freequery.basicdata.JDBCTable;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.expression.NumValue;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.OrderBy;
import quararix.freequery.report.OrderByType;
import quararix.freequery.report.ReportField;
import quararix.freequery.report.SubtotalFieldDefine;
import quararix.freequery.report.SubtotalSetting;
import quararix.freequery.util.AggregateMethod;
import quararix.freequery.util.SessionUUIDGenerator;
import quararix.repository.HibernateUtil;
import quararix.util.ValueType;

/**
 * The SQL of a business view built from registered fields, with a condition on a parameter, the
 * user's filter, an order and a total, run on HSQLDB.
 */
public class SQLBuilderTest {

	@Test
	public void viewWithFilterOrderAndTotal() throws Exception {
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
		query.addCondition("^C_FIELD.model.SALES.ORDERS.AMOUNT^ > ^P_PARAM.model.MIN^");

		BusinessViewState state = new BusinessViewState();
		state.getOutputFields().add(new ReportField(customer));
		state.getOutputFields().add(new ReportField(amount));
		state.getParamValues().put("PARAM.model.MIN", new NumValue(100));
		state.getSimpleFilter().addCondition(customer.getId(), "<>", ValueType.STRING, "Bob");
		state.getOrderBys().add(new OrderBy(amount.getId(), OrderByType.DESC));
		SubtotalSetting total = new SubtotalSetting();
		total.getYAxis().add(new SubtotalFieldDefine(amount.getId(), AggregateMethod.SUM));
		state.setSubtotal(total);

		String t = SessionUUIDGenerator.buildTableTempID("TAB.model.SALES.ORDERS");
		String c = customer.getTempID(), a = amount.getTempID();
		String inner = "select " + t + ".CUSTOMER as " + c + ", " + t + ".AMOUNT as " + a + " from SALES.ORDERS " + t
				+ " where (" + t + ".AMOUNT > 100)";
		String sql = SQLBuilder.getSQL(view.getTableExpression(), state);
		assertEquals("select * from (" + inner + ") Q where " + c + " <> 'Bob' order by " + a + " DESC", sql);
		GridData rows = SQLExecutor.execute("DS.model", sql, 10);
		assertEquals(2, rows.getRowsCount());
		assertEquals("Eve", rows.get(0, 0).getStringValue());
		assertEquals("Cid", rows.get(1, 0).getStringValue());

		String totalSql = SQLBuilder.getAggregateSQL(view.getTableExpression(), state);
		assertEquals("select NULL as " + c + ", SUM(Q." + a + ") as " + a + " from (" + inner + ") Q where " + c + " <> 'Bob'",
				totalSql);
		GridData totalRow = SQLExecutor.execute("DS.model", totalSql, 1);
		assertEquals(1250.25, totalRow.get(0, 1).getDoubleValue(), 0.001);
	}
}
