/*
 * Exercises parameters over remote calls as admin: creating and updating them, reading their
 * standby and root values from SQL, constant lists and a function class, and the SQL helpers of
 * the service. The valuesOfEachKind test shares the static admin client through call. Its create
 * helper fixes most of the long positional argument list, so only the name and the standby and
 * root sources vary. The first test uses a client of its own and watches the ParamService logger,
 * because the licence refusal is logged and not returned.
 */
package quararix.freequery.client.parameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import quararix.QuararixException;
import quararix.TestDatabase;
import quararix.TestServer;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.basicdata.JDBCTable;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.repository.HibernateUtil;

/**
 * Parameters through /RMIServlet: their standby and root values by SQL, constant list and function
 * class, and the SQL helpers. The values of an OBJECT parameter (the distinct values of a field)
 * are read through a business view and a simple report of the session, whose data the licence
 * check refuses.
 */
public class ParamServiceTest {

	/**
	 * The OBJECT parameter reads its values through a view and report whose data need a licence.
	 * The reply still reports success with a null result, and the refusal shows only as one logged
	 * error carrying LICENSE_ERROR.
	 */
	@Test
	public void objectValuesEndInTheLicenceRefusal() throws Exception {
		TestServer.start();
		TestDatabase.create("param");
		MetaDataServiceImpl.getInstance().addTables("DS.param",
				Arrays.asList(new JDBCTable("SALES", "ORDERS", JDBCTable.Type.TABLE, "")));
		// Commits the added table before the parameter refers to its field.
		HibernateUtil.commitSession();
		final List<LoggingEvent> errors = new ArrayList<LoggingEvent>();
		// Collects each event the ParamService logger passes on, so the logged exception can be
		// checked.
		Logger.getLogger(ParamService.class).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				errors.add(event);
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});

		TestServer.Client client = new TestServer.Client();
		client.call("UserManagerModule", "login", "admin", "admin");
		String id = (String) client.call("ParamService", "createParam", "DS.param", "DS.param", "CUSTOMERS", "Customers",
				"", "STRING", "OBJECT", " ^C_FIELD.param.SALES.ORDERS.CUSTOMER^ ", "CONSTLIST", "", true, false,
				"LISTDIALOG", "", "OBJECT", "", null, "", true, "system", "");
		// The id is PARAM, the short data source name and the parameter name: DS.param and
		// CUSTOMERS give PARAM.param.CUSTOMERS.
		assertEquals("PARAM.param.CUSTOMERS", id);

		JSONObject answer = client.answer("ParamService", "getParamStandbyValue", id);
		assertEquals(0, answer.getInt("retCode"));
		assertTrue(answer.get("result") instanceof JSONNull);
		assertEquals(1, errors.size());
		assertEquals(FreeQueryErrorCode.LICENSE_ERROR,
				((QuararixException) errors.get(0).getThrowableInformation().getThrowable()).getErrorCode());
	}

	/**
	 * Shared by call and valuesOfEachKind, which logs it in.
	 */
	private static final TestServer.Client admin = new TestServer.Client();

	private static Object call(String method, Object... params) throws Exception {
		return admin.call("ParamService", method, params);
	}

	/**
	 * The shown values of a row of the grid.
	 */
	private static String row(Object grid, int row) {
		// The grid's data is an array of rows, each an array of cell objects; only their
		// displayValue is kept, e.g. [L, Large].
		JSONArray cells = ((JSONObject) grid).getJSONArray("data").getJSONArray(row);
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; i < cells.length(); i++)
			values.add(cells.getJSONObject(i).get("displayValue"));
		return values.toString();
	}

	/**
	 * Every parameter made here has the same default SQL, which getParameterDefaultSQLById
	 * returns, and differs only in its standby and root type and text.
	 */
	private static String create(String name, String standByType, String standBy, String rootType, String root)
			throws Exception {
		return (String) call("createParam", "DS.kinds", "DS.kinds", name, name, "", "STRING", standByType, standBy, "SQL",
				"select NAME from HR.STAFF where ID = 1", true, false, "LISTDIALOG", "", rootType, root, null, "", false,
				"false", "");
	}

	@Test
	public void valuesOfEachKind() throws Exception {
		TestServer.start();
		TestDatabase.create("kinds");
		admin.call("UserManagerModule", "login", "admin", "admin");
		String staff = create("STAFF", "SQL", "select ID, NAME from HR.STAFF order by ID", "SQL",
				"select NAME from HR.STAFF where ID = 2");
		assertEquals("PARAM.kinds.STAFF", staff);
		// A second parameter named STAFF in the same data source is refused with a duplicate-name
		// error.
		JSONObject answer = admin.answer("ParamService", "createParam", "DS.kinds", "DS.kinds", "STAFF", "", "", "STRING",
				"SQL", "", "SQL", "", true, false, "LISTDIALOG", "", "SQL", "", null, "", false, "", "");
		assertEquals("SYSRES_DUPLICATE_NAME", answer.getString("errorCode"));
		// A constant list is value,label pairs split by semicolons, so row 1 of SIZES is L and
		// Large and the root list has the single row M and Medium.
		String sizes = create("SIZES", "CONSTLIST", "S,Small;L,Large", "CONSTLIST", "M,Medium");
		String regions = create("REGIONS", "FUNC", "Regions", "FUNC", "Regions");

		// Row 1 is the second row of the SQL ordered by ID, the staff member with ID 2; the root
		// SQL gives one row.
		assertEquals("[2, Gus]", row(call("getParamStandbyValue", staff), 1));
		assertEquals("[Gus]", row(call("getParamRootValue", staff), 0));
		assertEquals("[L, Large]", row(call("getParamStandbyValue", sizes), 1));
		assertEquals("[M, Medium]", row(call("getParamRootValue", sizes), 0));
		assertEquals("[S, South]", row(call("getParamStandbyValue", regions), 1));
		assertEquals("[N, North]", row(call("getParamRootValue", regions), 0));

		// The new constant list XL has no label part, so the value also serves as its label.
		call("updateParam", sizes, "Sizes", "", "STRING", "CONSTLIST", "XL", "SQL", "", true, false, "LISTDIALOG", "",
				"CONSTLIST", "", null, "", false, "system", "");
		assertEquals("[XL, XL]", row(call("getParamStandbyValue", sizes), 0));
		assertEquals("Sizes", ((JSONObject) call("getParamById", sizes)).get("alias"));
		assertTrue(call("getParamById", "PARAM.kinds.NONE") instanceof JSONNull);
		assertTrue(call("getParamList", "").toString().contains(
				"{\"alias\":\"STAFF\",\"id\":\"PARAM.kinds.STAFF\"},{\"alias\":\"Sizes\",\"id\":\"PARAM.kinds.SIZES\"}"));

		assertEquals("[5]", row(call("getSQLResult", "DS.kinds", "select count(*) from SALES.ORDERS", false), 0));
		// The script is split into its statements, and each is echoed back ending with a semicolon
		// and a line break, including the last one, which had none.
		assertEquals("create table X (A int);\nselect A from X;\ndrop table X;\n",
				call("runTextQuery", "create table X (A int);\nselect A from X;\ndrop table X"));
		// Each output column is a pair of its name and its select expression, so ID as CODE is
		// named CODE.
		assertEquals("[[\"CODE\",\"ID as CODE\"],[\"NAME\",\"NAME\"]]",
				call("getOutputColumns", "select ID as CODE, NAME from HR.STAFF").toString());
		assertEquals("[[\"code\",\"Code\"],[\"name\",\"Name\"]]", call("getOutputTreeColumns", "Regions").toString());
		// A function name the service does not know is refused with PARAM_VALUE_ERROR.
		assertEquals("PARAM_VALUE_ERROR", admin.answer("ParamService", "getOutputTreeColumns", "None").getString("errorCode"));
		assertEquals("[\"Regions\"]", call("getParamTreeFunction", "Regions").toString());
		assertEquals("select NAME from HR.STAFF where ID = 1", call("getParameterDefaultSQLById", staff));
		assertEquals("select ID, NAME from HR.STAFF order by ID", call("getParameterStandbySQLById", staff));
		// A constant-list parameter has no standby SQL and yields an empty string.
		assertEquals("", call("getParameterStandbySQLById", sizes));
	}
}
