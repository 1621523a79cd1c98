package quararix.freequery.querydata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import quararix.QuararixException;
import quararix.TestDatabase;
import quararix.TestServer;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.basicdata.JDBCTable;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.SQLQuery;
import quararix.freequery.querydata.store.DBSQLResultStore;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.ReportField;
import quararix.freequery.repository.CalcField;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.pool.DBSQLResultStoreKey;
import quararix.pool.DBSQLResultStorePool;
import quararix.repository.HibernateUtil;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * Calculated fields not built into SQL, evaluated through the CalcExpr grammar on the rows of a
 * page, and the expressions the grammar takes.
 */
public class CalculatorTest {

	@Test
	public void calculatedFieldOfEachRowOfAPage() throws Exception {
		TestServer.start();
		TestDatabase.create("calc");
		MetaDataServiceImpl.getInstance().addTables("DS.calc",
				Arrays.asList(new JDBCTable("SALES", "ORDERS", JDBCTable.Type.TABLE, "")));
		CalcField calc = new CalcField();
		calc.setId("CALC.calc.VALUE");
		calc.setName("VALUE");
		calc.setExpression("^C_FIELD.calc.SALES.ORDERS.AMOUNT^ * [QTY] + 1");
		calc.setDataType(ValueType.DOUBLE);
		calc.setIsBuildSql(false);
		FreeQueryDAOFactory.getCalcFieldDAO().save(calc);
		HibernateUtil.commitSession();

		BusinessViewBO view = new BusinessViewBO();
		view.setDataSourceID("DS.calc");
		SQLQuery query = view.createSQLQuery();
		BusinessViewState state = new BusinessViewState();
		state.setDsId("DS.calc");
		state.setDbType(DBType.HSQL);
		for (String id : new String[] { "FIELD.calc.SALES.ORDERS.AMOUNT", "FIELD.calc.SALES.ORDERS.QTY", calc.getId() })
			state.getOutputFields().add(new ReportField(query.createSelectField(id)));
		DBSQLResultStore store = DBSQLResultStorePool.getInstance()
				.borrowRequestObject(new DBSQLResultStoreKey(view.getId(), state));

		GridData page = new GridData();
		page.getData().add(row(50.5, 2));
		page.getData().add(row(null, 3));
		new Calculator().calculate(store, 0, page);
		assertEquals(102.0, page.get(0, 2).getDoubleValue(), 0.0001);
		assertEquals("102", page.get(0, 2).getDisplayValue());
		assertTrue(page.get(1, 2).isNull());
	}

	private static List<CellData> row(Double amount, int qty) {
		List<CellData> row = new ArrayList<CellData>();
		CellData a = new CellData();
		if (amount == null)
			a.setNull(true);
		else
			a.setDoubleValue(amount);
		row.add(a);
		CellData q = new CellData();
		q.setIntValue(qty);
		row.add(q);
		row.add(new CellData());
		return row;
	}

	@Test
	public void expressionsOfTheGrammar() throws Exception {
		Calculator c = new Calculator();
		assertEquals(7, c.evaluate("1 + 2 * 3"));
		assertEquals(-1, c.evaluate("-(1 + 2) * 3 % 4"));
		assertEquals(2.5, c.evaluate("5 / 2"));
		assertEquals(3000000000L, c.evaluate("1500000000 * 2"));
		assertEquals(1.5e3, c.evaluate("1.5E3"));
		assertEquals("IT'S 2", c.evaluate("upper('it''s') || ' ' || 2"));
		assertEquals("big", c.evaluate("IF(2 >= 1 and not 1 <> 1, \"big\", 'small')"));
		assertEquals(3.14, c.evaluate("ROUND(3.14159, 2)"));
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		assertEquals(day.parse("2024-03-05"), c.evaluate("DATEADD(TO_DATE('2024-03-04', 'yyyy-MM-dd'), 1)"));
		assertEquals(2024, c.evaluate("YEAR(TO_DATE('2024-03-04', 'yyyy-MM-dd'))"));
		assertEquals(null, c.evaluate("null + 1"));
		try {
			c.evaluate("1 +");
			fail("no operand");
		} catch (QuararixException e) {
			assertEquals(FreeQueryErrorCode.EXPR_PARSE_ERROR, e.getErrorCode());
		}
	}
}
