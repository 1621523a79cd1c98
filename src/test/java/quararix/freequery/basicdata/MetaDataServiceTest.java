/*
 * Drives the metadata service end to end over HTTP. The server starts once for the class, and one
 * administrator session makes every call unless a test logs in another user. Each test builds its
 * own HSQLDB database with TestDatabase, registers data sources, tables, procedures, themes and
 * other resources through the service, then checks the results by reading tree children, stored
 * beans and error codes. Some steps go around the service: they write to the user database over
 * plain JDBC or save beans through the DAOs, and each batch of DAO saves is followed by
 * HibernateUtil.commitSession.
 */
package quararix.freequery.basicdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestDatabase;
import quararix.TestServer;
import quararix.config.SystemConfigService;
import quararix.freequery.metadata.IJavaQueryData;
import quararix.freequery.metadata.JavaQueryCatalogElement;
import quararix.freequery.metadata.JavaQueryConfig;
import quararix.freequery.metadata.JavaQueryOutputField;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.JumpRule;
import quararix.freequery.repository.TableLinkView;
import quararix.freequery.repository.URLLink;
import quararix.freequery.repository.UserProperty;
import quararix.presto.PrestoHttpUtil;
import quararix.presto.stub.PrestoCatalogStub;
import quararix.repository.HibernateUtil;
import quararix.user.TestUsers;
import quararix.util.ValueType;

/**
 * The jobs of the metadata service (MetaDataService) through /RMIServlet, each on an HSQLDB
 * database of its own (see TestDatabase), and the refusals the service checks.
 */
public class MetaDataServiceTest {

	/**
	 * Static, so the login made in start() holds for every test; the client keeps the session
	 * cookie between calls.
	 */
	private static final TestServer.Client admin = new TestServer.Client();

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		admin.call("UserManagerModule", "login", "admin", "admin");
	}

	/**
	 * Shorthand for an administrator call on MetaDataService; any nonzero retCode becomes an
	 * AssertionError.
	 */
	private static Object call(String method, Object... params) throws Exception {
		return admin.call("MetaDataService", method, params);
	}

	/**
	 * optString gives an empty string when the answer has no errorCode, so a call that succeeds
	 * fails the assert, and the whole answer is shown as the message.
	 */
	private static void refused(String errorCode, TestServer.Client client, String service, String method,
			Object... params) throws Exception {
		JSONObject answer = client.answer(service, method, params);
		assertEquals(answer.toString(), errorCode, answer.optString("errorCode"));
	}

	private static void refused(String errorCode, String method, Object... params) throws Exception {
		refused(errorCode, admin, "MetaDataService", method, params);
	}

	/**
	 * A JSON object written with single quotes.
	 */
	private static JSONObject json(String text) {
		// Lets JSON be written in Java strings without escapes: {'id':'X'} becomes {"id":"X"}.
		// Every apostrophe is replaced, so no value written this way can hold one.
		return JSONObject.fromString(text.replace('\'', '"'));
	}

	/**
	 * The table description that addTables and addTableToTempTableSpace take. The alias repeats
	 * the name, and LinkedHashMap keeps the keys in this order in the sent JSON.
	 */
	private static Map<String, Object> table(String schema, String name, String type) {
		Map<String, Object> t = new LinkedHashMap<String, Object>();
		t.put("schema", schema);
		t.put("name", name);
		t.put("alias", name);
		t.put("type", type);
		return t;
	}

	/**
	 * The values of the key in the objects of the array.
	 */
	private static String values(Object array, String key) {
		// opt gives null for a missing key, so such an object shows as null. List.toString formats
		// the result, e.g. [ORDERS, BIG_ORDERS], which is the form the assertions compare against.
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; i < ((JSONArray) array).length(); i++)
			values.add(((JSONArray) array).getJSONObject(i).opt(key));
		return values.toString();
	}

	private static Object node(String id) throws Exception {
		return admin.call("CatalogTreeModule", "getCatalogElementById", id);
	}

	/**
	 * Names of the node's children as the tree returns them, e.g. [ID, CUSTOMER] for a table node.
	 */
	private static String children(String id) throws Exception {
		return values(admin.call("CatalogTreeModule", "getChildElements", id), "name");
	}

	/**
	 * Changes the user database directly, as another program would, so the service only learns of
	 * the change on a later call.
	 */
	private static void sql(String db, String sql) throws Exception {
		DriverManager.getConnection(TestDatabase.url(db), "SA", "").createStatement().execute(sql);
	}

	/**
	 * Registers SALES.ORDERS alone, with the id TAB.<db>.SALES.ORDERS.
	 */
	private static void addOrders(String db) throws Exception {
		call("addTables", "DS." + db, Arrays.asList(table("SALES", "ORDERS", "TABLE")));
	}

	@Test
	public void dataSources() throws Exception {
		Map<String, Object> ds = new LinkedHashMap<String, Object>();
		ds.put("name", "shop");
		ds.put("driver", "org.hsqldb.jdbc.JDBCDriver");
		ds.put("driverType", "HSQL");
		ds.put("url", TestDatabase.url("shop"));
		ds.put("user", "SA");
		ds.put("password", "");
		// The expected id is DS. followed by the name. A second create with the same name is
		// refused with META_DATASOURCE_EXIST.
		assertEquals("DS.shop", ((JSONObject) call("createDataSource", "DATASOURCES", ds)).getString("id"));
		refused("META_DATASOURCE_EXIST", "createDataSource", "DATASOURCES", ds);
		assertEquals("shop", ((JSONObject) call("getDataSource", "DS.shop")).getString("alias"));
		assertTrue(values(call("getAllDataSource"), "id").contains("DS.shop"));
		ds.put("id", "DS.shop");
		ds.put("alias", "Shop");
		ds.put("desc", "the shop");
		call("updateDataSource", ds);
		// updateDataSource is expected to carry the new alias to the tree node and the description
		// to the stored bean.
		assertEquals("Shop", ((JSONObject) node("DS.shop")).getString("alias"));
		assertEquals("the shop", ((JSONObject) call("getDataSource", "DS.shop")).getString("desc"));
		// The connection test is expected to pass with an empty password and with none at all. It
		// fails with CONNECTION_POOL_NOT_INITIAL for a wrong password or for a server URL with
		// nothing listening.
		call("testConnection", ds);
		ds.remove("password");
		call("testConnection", ds);
		ds.put("password", "wrong");
		refused("CONNECTION_POOL_NOT_INITIAL", "testConnection", ds);
		ds.put("url", "jdbc:hsqldb:hsql://localhost:1/none");
		refused("CONNECTION_POOL_NOT_INITIAL", "testConnection", ds);
		call("deleteDataSource", "DS.shop");
		// After deleteDataSource, both the bean and its tree node read back as JSON null.
		assertTrue(call("getDataSource", "DS.shop") instanceof JSONNull);
		assertTrue(node("DS.shop") instanceof JSONNull);

		// a catalog of the union data source: sent to the coordinator, and dropped with it
		PrestoCatalogStub presto = new PrestoCatalogStub(0);
		presto.start();
		try {
			// The coordinator address is pointed at the stub, committed, and reloaded, so the next
			// data source creation talks to the stub.
			SystemConfigService.getInstance().createSystemConfig(PrestoHttpUtil.PRESTO_ADDRESS,
					"http://localhost:" + presto.getPort(), null);
			HibernateUtil.commitSession();
			PrestoHttpUtil.reloadPrestoDriverUri();
			TestDatabase.create("stock");
			// ds still holds the dead URL set above. The test expects the catalog sent for
			// QuararixUnionDB.stock to carry the URL of the registered stock database instead.
			ds.put("name", "QuararixUnionDB.stock");
			ds.remove("id");
			ds.remove("alias");
			call("createDataSource", "DATASOURCES", ds);
			// The stub lists the catalogs it holds. The list is expected to hold one catalog named
			// stock, and to become [] once the union data source is deleted.
			URL catalogs = new URL("http://localhost:" + presto.getPort() + "/v1/catalog");
			JSONArray sent = JSONArray.fromString(new String(TestServer.read(catalogs.openStream()), "UTF-8"));
			assertEquals("[stock]", values(sent, "catalogName"));
			assertEquals(TestDatabase.url("stock"), sent.getJSONObject(0).getJSONObject("properties").get("connection-url"));
			call("deleteDataSource", "DS.QuararixUnionDB.stock");
			assertEquals("[]", new String(TestServer.read(catalogs.openStream()), "UTF-8"));
		} finally {
			// Runs even when an assertion fails, so the stub's port is released.
			presto.stop();
		}
	}

	@Test
	public void liveDiscovery() throws Exception {
		TestDatabase.create("live");
		// The schema list includes the database's own schemas. contains checks that the four names
		// appear in sorted order.
		assertTrue(call("getSchemas", "DS.live").toString().contains("\"HR\",\"INFORMATION_SCHEMA\",\"PUBLIC\",\"SALES\""));
		JSONArray tables = (JSONArray) call("getTables", "DS.live", "SALES");
		// The live listing shows tables, then views, then procedures, typed TABLE, VIEW or PROC.
		assertEquals("[ORDERS, BIG_ORDERS, ORDER_COUNT]", values(tables, "name"));
		assertEquals("[TABLE, VIEW, PROC]", values(tables, "type"));
		assertEquals("VIEW", ((JSONObject) call("getJDBCTable", "DS.live", "SALES", "BIG_ORDERS")).get("type"));
		// getJDBCTable matches the name exactly, so lower case finds nothing; the IgnoreCase
		// variant finds the view.
		assertTrue(call("getJDBCTable", "DS.live", "SALES", "big_orders") instanceof JSONNull);
		assertEquals("BIG_ORDERS", ((JSONObject) call("getJDBCTableIgnoreCase", "DS.live", "SALES", "big_orders")).get("name"));
		JSONArray fields = (JSONArray) call("getAllJDBCFields", "DS.live", "SALES", "ORDERS");
		assertEquals("[ID, CUSTOMER, AMOUNT, QTY, BIG, ORDERED]", values(fields, "name"));
		// Expected type mapping: DECIMAL(10,2) and BIGINT become DOUBLE, DECIMAL(5,0) becomes
		// INTEGER, VARCHAR becomes STRING, and DATE stays DATE.
		assertEquals("[INTEGER, STRING, DOUBLE, INTEGER, DOUBLE, DATE]", values(fields, "dataType"));
	}

	@Test
	public void registering() throws Exception {
		TestDatabase.create("reg");
		// Ids follow TAB.<db>.<schema>.<table>. SALES lists only ORDERS, because STAFF goes under
		// its own schema node HR.
		call("addTables", "DS.reg", Arrays.asList(table("SALES", "ORDERS", "TABLE"), table("HR", "STAFF", "TABLE")));
		assertEquals("[ORDERS]", children("SCHEMA.reg.SALES"));
		assertEquals("[ID, CUSTOMER, AMOUNT, QTY, BIG, ORDERED]", children("TAB.reg.SALES.ORDERS"));
		// The temporary table space inserts TEMP after each prefix. The view's node is
		// TAB.TEMP.reg.SALES.BIG_ORDERS, under SCHEMA.TEMP.reg.SALES, with the view's three
		// columns as fields.
		assertEquals("TAB.TEMP.reg.SALES.BIG_ORDERS",
				((JSONObject) call("addTableToTempTableSpace", "DS.reg", table("SALES", "BIG_ORDERS", "VIEW"))).get("id"));
		assertEquals("[ID, CUSTOMER, AMOUNT]", children("TAB.TEMP.reg.SALES.BIG_ORDERS"));
		assertEquals("[BIG_ORDERS]", children("SCHEMA.TEMP.reg.SALES"));

		// With catalog PUBLIC, the procedure's id becomes PROC.reg.SALES.PUBLIC.ORDER_COUNT and
		// its tree name PUBLIC.ORDER_COUNT.
		Map<String, Object> proc = table("SALES", "ORDER_COUNT", "PROC");
		proc.put("catalog", "PUBLIC");
		call("addProcedures", "DS.reg", Arrays.asList(proc));
		assertEquals("[ORDERS, PUBLIC.ORDER_COUNT]", children("SCHEMA.reg.SALES"));
		// The id alone is enough to remove it. Afterwards the stored bean also reads back as null.
		call("removeProcedures", "DS.reg", Arrays.asList(json("{'id':'PROC.reg.SALES.PUBLIC.ORDER_COUNT'}")));
		assertEquals("[ORDERS]", children("SCHEMA.reg.SALES"));
		assertTrue(call("getProcedure", "PROC.reg.SALES.PUBLIC.ORDER_COUNT") instanceof JSONNull);

		// A column is added in the database. syncTable answers true and appends NOTE as the
		// seventh field.
		sql("reg", "alter table SALES.ORDERS add column NOTE varchar(20)");
		assertEquals(true, call("syncTable", "TAB.reg.SALES.ORDERS"));
		assertEquals("[ID, CUSTOMER, AMOUNT, QTY, BIG, ORDERED, NOTE]", children("TAB.reg.SALES.ORDERS"));
		// STAFF is dropped and ROOMS created in HR. syncSchema is expected to answer [1,0,1],
		// leave only ROOMS under the schema, and remove the stored STAFF bean.
		sql("reg", "drop table HR.STAFF");
		sql("reg", "create table HR.ROOMS (ID int)");
		assertEquals("[1,0,1]", call("syncSchema", "SCHEMA.reg.HR").toString());
		assertEquals("[ROOMS]", children("SCHEMA.reg.HR"));
		assertTrue(call("getTable", "TAB.reg.HR.STAFF") instanceof JSONNull);

		// A clone stays in the same schema as REF.ORDERS, with TABREF and FIELDREF ids and all
		// seven fields, NOTE included. Removing it also removes the beans of its fields.
		JSONObject clone = (JSONObject) call("cloneTable", "TAB.reg.SALES.ORDERS");
		assertEquals("TABREF.reg.SALES.ORDERS", clone.get("id"));
		assertEquals("[ORDERS, REF.ORDERS]", children("SCHEMA.reg.SALES"));
		assertEquals(7, ((JSONArray) admin.call("CatalogTreeModule", "getChildElements", clone.get("id"))).length());
		call("removeTables", "DS.reg", Arrays.asList(json("{'id':'TABREF.reg.SALES.ORDERS'}")));
		assertEquals("[ORDERS]", children("SCHEMA.reg.SALES"));
		assertTrue(call("getTable", "TABREF.reg.SALES.ORDERS") instanceof JSONNull);
		assertTrue(call("getField", "FIELDREF.reg.SALES.ORDERS.ID") instanceof JSONNull);

		// a copy whose name another node of the schema has: the table and its fields take the next number
		admin.call("CatalogTreeModule", "createCatalogElement", "SCHEMA.reg.SALES", "NOTE.reg", "REF.ORDERS", "REF.ORDERS", "",
				-1, "DEFAULT_TREENODE");
		// The NOTE node made just before holds the name REF.ORDERS, so here the number is 0. The
		// clone becomes TABREF0.reg.SALES.ORDERS, and its fields become
		// FIELDREF0.reg.SALES.ORDERS.<column>, in column order.
		clone = (JSONObject) call("cloneTable", "TAB.reg.SALES.ORDERS");
		assertEquals("TABREF0.reg.SALES.ORDERS", clone.get("id"));
		assertTrue(values(admin.call("CatalogTreeModule", "getChildElements", clone.get("id")), "id")
				.startsWith("[FIELDREF0.reg.SALES.ORDERS.ID, FIELDREF0.reg.SALES.ORDERS.CUSTOMER,"));

		// a table stored without a node is not copied
		BasicTable lost = new BasicTable();
		// Saved through the DAO with a reference to the registered source, and no tree node made
		// for it. commitSession commits the test thread's session before the service is called.
		lost.setId("TAB.reg.SALES.LOST");
		lost.setName("LOST");
		lost.setSchema("SALES");
		lost.setDataSource(FreeQueryDAOFactory.getDataSourceDAO().load("DS.reg"));
		FreeQueryDAOFactory.getBasicTableDAO().save(lost);
		HibernateUtil.commitSession();
		refused("META_BASE_TABLE_NOT_EXIST", "cloneTable", "TAB.reg.SALES.LOST");
	}

	@Test
	public void procedures() throws Exception {
		TestDatabase.create("proc");
		// A procedure that returns one dynamic result set of ID and CUSTOMER for the orders at or
		// above the given amount.
		sql("proc", "create procedure SALES.TOP_ORDERS(in MINAMOUNT decimal(10,2)) reads sql data dynamic result sets 1"
				+ " begin atomic declare result cursor with return for select ID, CUSTOMER from SALES.ORDERS"
				+ " where AMOUNT >= MINAMOUNT; open result; end");
		// The live listing returns the procedures of the schema by name, including the one made
		// just now.
		assertEquals("[ORDER_COUNT, TOP_ORDERS]", values(call("getProcedures", "DS.proc", "SALES"), "name"));
		Map<String, Object> proc = table("SALES", "TOP_ORDERS", "PROC");
		proc.put("catalog", "PUBLIC");
		call("addProcedures", "DS.proc", Arrays.asList(proc));
		String id = "PROC.proc.SALES.PUBLIC.TOP_ORDERS";
		// The parameters are read from the database. The DECIMAL MINAMOUNT is reported as DOUBLE.
		JSONArray params = (JSONArray) call("autoDetectProcedure", id);
		assertEquals("[MINAMOUNT]", values(params, "name"));
		assertEquals("[DOUBLE]", values(params, "dataType"));
		JSONObject bean = json("{'id':'" + id + "','alias':'Top orders'}");
		bean.put("params", params);
		// The bean carries the detected params, and the argument list is ["100"]. One result set
		// is expected, whose columns become the procedure's fields.
		JSONArray results = (JSONArray) call("autoDetectProcedureResultSet", bean, Arrays.asList("100"));
		assertEquals(1, results.length());
		assertEquals("[ID, CUSTOMER]", values(results.get(0), "name"));
		bean.put("fields", results.get(0));
		// updateProcedure stores the alias, fields and params together. The fields also appear as
		// children of the procedure's node.
		call("updateProcedure", bean);
		JSONObject stored = (JSONObject) call("getProcedure", id);
		assertEquals("Top orders", stored.get("alias"));
		assertEquals("[ID, CUSTOMER]", values(stored.get("fields"), "name"));
		assertEquals("[MINAMOUNT]", values(stored.get("params"), "name"));
		assertEquals("[ID, CUSTOMER]", children(id));
	}

	@Test
	public void storedMetadata() throws Exception {
		TestDatabase.create("meta");
		addOrders("meta");
		// With one argument, getTables lists the registered beans, not the live tables.
		assertEquals("[TAB.meta.SALES.ORDERS]", values(call("getTables", "DS.meta"), "id"));
		assertEquals("ORDERS", ((JSONObject) call("getTable", "TAB.meta.SALES.ORDERS")).get("name"));
		assertEquals("[ID, CUSTOMER, AMOUNT, QTY, BIG, ORDERED]", values(call("getFields", "TAB.meta.SALES.ORDERS"), "name"));
		String amount = "FIELD.meta.SALES.ORDERS.AMOUNT";
		// The alias goes to the field bean and the description to its tree node. Giving QTY the
		// alias Amount, already taken by AMOUNT in the same table, is refused with
		// META_FIELD_EXIST.
		call("updateField", json("{'id':'" + amount + "','alias':'Amount','desc':'in EUR'}"), true);
		assertEquals("Amount", ((JSONObject) call("getField", amount)).get("alias"));
		assertEquals("in EUR", ((JSONObject) node(amount)).get("desc"));
		refused("META_FIELD_EXIST", "updateField", json("{'id':'FIELD.meta.SALES.ORDERS.QTY','alias':'Amount'}"), false);
		call("updateTable", json("{'id':'TAB.meta.SALES.ORDERS','alias':'Orders','desc':'all'}"));
		assertEquals("Orders", ((JSONObject) node("TAB.meta.SALES.ORDERS")).get("alias"));
		// The attribute comes back as a JSON string and is parsed here. It reports DECIMAL under
		// the key dateType and the scale 2 as decimalDigits.
		JSONObject attribute = JSONObject.fromString((String) call("getFieldAttribute", amount));
		assertEquals("DECIMAL", attribute.get("dateType"));
		assertEquals(2, attribute.getInt("decimalDigits"));

		// while the fields are cached, the getters answer from the cache
		call("cacheBasicFields");
		// Trace: the cache holds the alias Amount, so after the update to Sum getField still
		// answers Amount until the cache is cleared.
		call("updateField", json("{'id':'" + amount + "','alias':'Sum'}"), false);
		assertEquals("Amount", ((JSONObject) call("getField", amount)).get("alias"));
		call("clearBasicFieldsCache");
		assertEquals("Sum", ((JSONObject) call("getField", amount)).get("alias"));
	}

	/**
	 * The shown values of a column of a grid (or of rows of cells).
	 */
	private static String column(Object grid, int column) {
		// Accepts either a bare array of rows or an object whose data key holds them. Each row is
		// an array of cells, and the cell's displayValue is taken; for column 0 of the first two
		// orders this gives [1, 2].
		List<Object> values = new ArrayList<Object>();
		JSONArray rows = grid instanceof JSONArray ? (JSONArray) grid : ((JSONObject) grid).getJSONArray("data");
		for (int i = 0; i < rows.length(); i++)
			values.add(rows.getJSONArray(i).getJSONObject(column).get("displayValue"));
		return values.toString();
	}

	@Test
	public void tableData() throws Exception {
		TestDatabase.create("rows");
		call("addTables", "DS.rows", Arrays.asList(table("SALES", "ORDERS", "TABLE"), table("HR", "STAFF", "TABLE")));
		String orders = "TAB.rows.SALES.ORDERS";
		// Pages are numbered from 0: page 0 of size 2 holds ids 1 and 2, and page 1 of size 2
		// holds ids 3 and 4.
		assertEquals(5, call("getTableRowCount", orders));
		assertEquals("[1, 2]", column(call("getTableDataByPage", orders, 0, 2), 0));
		assertEquals("[Cid, Dee]", column(call("getTableDataByPage", orders, 1, 2), 1));
		// The sample takes the first three rows. The field sample of QTY with a limit of 10
		// returns all five values, 1 to 5.
		assertEquals("[Ann, Bob, Cid]", column(call("getSampleTableData", orders, 3), 1));
		assertEquals("[1, 2, 3, 4, 5]", column(call("getSampleFieldData", "FIELD.rows.SALES.ORDERS.QTY", true, 10), 0));
		// Page 1 of size 1 in ID order returns only the second staff name.
		assertEquals("[Gus]", column(call("getDataByQuerySql", "DS.rows", "select NAME from HR.STAFF order by ID", 1, 1), 0));
		assertEquals("[Flo, Gus]", column(call("getTableDataIterator", "TAB.rows.HR.STAFF"), 1));

		// number fields whose columns became text with an empty value since they were registered
		sql("rows", "alter table HR.STAFF alter column ID varchar(10)");
		sql("rows", "insert into HR.STAFF values ('', 'Hal')");
		sql("rows", "drop view SALES.BIG_ORDERS");
		sql("rows", "drop procedure SALES.ORDER_COUNT");
		sql("rows", "alter table SALES.ORDERS alter column AMOUNT varchar(10)");
		sql("rows", "insert into SALES.ORDERS (ID, AMOUNT) values (6, '')");
		// The registered fields still say INTEGER and DOUBLE while the columns now hold text. The
		// empty value is expected to come out as an empty display value, giving [1, 2, ] from each
		// reader, rather than an error.
		assertEquals("[1, 2, ]", column(call("getTableDataIterator", "TAB.rows.HR.STAFF"), 0));
		assertEquals("[1, 2, ]", column(call("getTableDataByPage", "TAB.rows.HR.STAFF", 0, 5), 0));
		assertEquals("[1, 2, ]", column(call("getSampleFieldData", "FIELD.rows.HR.STAFF.ID", false, 10), 0));
		assertTrue(column(call("getSampleFieldData", "FIELD.rows.SALES.ORDERS.AMOUNT", false, 10), 0).endsWith(", ]"));

		// a field in a folder of its table
		admin.call("CatalogTreeModule", "createCatalogElement", "TAB.rows.HR.STAFF", "FOLDER.rows", "names", "names", "", -1,
				"DEFAULT_TREENODE");
		// After NAME is moved into a folder under its table, the iterator still returns it as the
		// second column.
		admin.call("CatalogTreeModule", "changeParentElement", "FIELD.rows.HR.STAFF.NAME", "FOLDER.rows");
		assertEquals("[Flo, Gus, Hal]", column(call("getTableDataIterator", "TAB.rows.HR.STAFF"), 1));
	}

	/**
	 * A business attribute of theme sales on DS.biz. Its expression names a schema, table and
	 * column of the user database.
	 */
	private static JSONObject attribute(String name, String expression) {
		return json("{'name':'" + name + "','alias':'" + name + "','expressionText':'" + expression
				+ "','dataType':'STRING','theme':{'name':'sales','dataSource':{'id':'DS.biz','name':'biz'}},"
				+ "'dataSource':{'id':'DS.biz'}}");
	}

	private static JSONObject object(String name, JSONObject... children) {
		JSONObject o = json("{'name':'" + name + "','alias':'" + name
				+ "','theme':{'name':'sales','dataSource':{'id':'DS.biz','name':'biz'}},'dataSource':{'id':'DS.biz'},"
				+ "'attributes':[],'childObjects':[]}");
		// A child with expressionText is filed as an attribute; any other child is filed as a
		// child object.
		for (JSONObject child : children)
			o.getJSONArray(child.has("expressionText") ? "attributes" : "childObjects").put(child);
		return o;
	}

	@Test
	public void businessThemes() throws Exception {
		TestDatabase.create("biz");
		JSONObject theme = json("{'name':'sales','alias':'Sales','dataSource':{'id':'DS.biz','name':'biz'}}");
		assertEquals(false, call("isThemeNameExist", theme));
		theme.put("rootObjects", JSONArray.fromArray(new Object[] {
				object("orders", attribute("customer", "SALES.ORDERS.CUSTOMER"), attribute("amount", "SALES.ORDERS.AMOUNT")),
				object("people", attribute("staff", "HR.STAFF.NAME")) }));
		// The expected id is THEME.<db>.<theme name>, and a FILTERS node sits first among the root
		// objects. Saving again under the same name is refused with META_BIZ_THEME_EXIST.
		assertEquals("THEME.biz.sales", call("saveBizTheme", "BUSINESS_THEMES", theme, null));
		refused("META_BIZ_THEME_EXIST", "saveBizTheme", "BUSINESS_THEMES", theme, null);
		assertEquals(true, call("isThemeNameExist", theme));
		assertEquals(true, call("isBusinessObjectNameExist", theme, "people"));
		assertEquals(true, call("isBusinessAttributeNameExist", theme, "amount"));
		assertEquals(false, call("isBusinessAttributeNameExist", theme, "qty"));
		assertEquals("[FILTERS, orders, people]", children("THEME.biz.sales"));
		assertEquals("[customer, amount]", children("BIZOBJ.biz.sales.orders"));
		// openBizTheme returns the root objects in the order they were saved.
		assertEquals("[orders, people]", values(((JSONObject) call("openBizTheme", "THEME.biz.sales")).get("rootObjects"), "name"));

		// amount goes, qty comes, people moves under orders, extra is new
		theme = json("{'id':'THEME.biz.sales','name':'sales','alias':'Sales 2','dataSource':{'id':'DS.biz','name':'biz'}}");
		theme.put("rootObjects", JSONArray.fromArray(new Object[] {
				object("orders", attribute("customer", "SALES.ORDERS.CUSTOMER"), attribute("qty", "SALES.ORDERS.QTY"),
						object("people", attribute("staff", "HR.STAFF.NAME"))),
				object("extra") }));
		// The update is matched by id and applied as a diff: amount's bean reads back null, qty is
		// added, people keeps BIZOBJ.biz.sales.people but now has orders as parent, and extra is
		// created.
		assertEquals("THEME.biz.sales", call("updateBizTheme", theme));
		assertEquals("[FILTERS, orders, extra]", children("THEME.biz.sales"));
		assertEquals("[customer, qty, people]", children("BIZOBJ.biz.sales.orders"));
		assertEquals("Sales 2", ((JSONObject) call("getBusinessTheme", "THEME.biz.sales")).get("alias"));
		assertEquals("orders",
				((JSONObject) call("getBusinessObject", "BIZOBJ.biz.sales.people")).getJSONObject("parentObject").get("name"));
		assertEquals("SALES.ORDERS.QTY", ((JSONObject) call("getBusinessAttribute", "BIZATTR.biz.sales.qty")).get("expressionText"));
		assertTrue(call("getBusinessAttribute", "BIZATTR.biz.sales.amount") instanceof JSONNull);
		JSONArray attributes = (JSONArray) call("getBusinessAttributeByThemeId", "THEME.biz.sales");
		// The names are sorted because the order is not asserted. staff still appears after its
		// object moved.
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < attributes.length(); i++)
			names.add(attributes.getJSONObject(i).getString("name"));
		Collections.sort(names);
		assertEquals("[customer, qty, staff]", names.toString());
	}

	@Test
	public void resourcesOfADataSource() throws Exception {
		TestDatabase.create("res");
		addOrders("res");
		JSONObject calc = json("{'name':'TOTAL','expression':'AMOUNT*QTY','dataType':'DOUBLE'}");
		// The expected id is CALCFIELD.<db>.<name>. A second create with the same name is refused,
		// and updateCalcField replaces the expression.
		assertEquals("CALCFIELD.res.TOTAL", ((JSONObject) call("createCalcField", "DS.res", "DS.res", calc)).get("id"));
		refused("META_CALC_FIELD_EXIST", "createCalcField", "DS.res", "DS.res", calc);
		call("updateCalcField", json("{'id':'CALCFIELD.res.TOTAL','alias':'Total','expression':'AMOUNT*2'}"));
		assertEquals("AMOUNT*2", ((JSONObject) call("getCalcField", "CALCFIELD.res.TOTAL")).get("expression"));

		JSONObject param = json("{'name':'P1','alias':'P one','type':'STRING','standByType':'SQL','standByValue':'select NAME from HR.STAFF'}");
		// The expected id is PARAM.res.P1. The updated alias reaches both the bean and the tree
		// node.
		call("createParameter", "DS.res", "DS.res", param);
		refused("SYSRES_DUPLICATE_NAME", "createParameter", "DS.res", "DS.res", param);
		call("updateParameter", json("{'id':'PARAM.res.P1','alias':'P uno','type':'STRING','standByType':'CONSTLIST','standByValue':'a'}"));
		assertEquals("P uno", ((JSONObject) call("getParameter", "PARAM.res.P1")).get("alias"));
		assertEquals("P uno", ((JSONObject) node("PARAM.res.P1")).get("alias"));

		// the default parameters of a field, calculated field, view output field and attribute
		String customer = "FIELD.res.SALES.ORDERS.CUSTOMER";
		// The default parameter's id is the field id followed by .defaultparameter. Its
		// componentDefine JSON records NAME, the SQL's column alias, as standby_value. A second
		// one for the same field is refused even with an empty SQL.
		JSONObject p = (JSONObject) call("createFieldDefaultParameter", "DS.res", customer, "CUSTOMER", "Customer",
				"STRING", "SQL", "select distinct CUSTOMER as NAME from SALES.ORDERS");
		assertEquals(customer + ".defaultparameter", p.get("id"));
		assertEquals("NAME", JSONObject.fromString(p.getString("componentDefine")).get("standby_value"));
		refused("SYSRES_DUPLICATE_NAME", "createFieldDefaultParameter", "DS.res", customer, "CUSTOMER", "Customer",
				"STRING", "SQL", "");
		// No SQL is passed here. The stored standByValue is a distinct query built from the field
		// and table ids, in the form the next assertion shows.
		call("createBasicFieldParameter", json("{'id':'TAB.res.SALES.ORDERS'}"),
				json("{'id':'FIELD.res.SALES.ORDERS.QTY','name':'QTY','alias':'Qty','dataType':'INTEGER'}"), "DS.res");
		assertEquals("select distinct ^C_FIELD.res.SALES.ORDERS.QTY^ from ^T_TAB.res.SALES.ORDERS^",
				((JSONObject) call("getParameter", "FIELD.res.SALES.ORDERS.QTY.defaultparameter")).get("standByValue"));
		call("createCalcFieldParameter", json("{'id':'CALCFIELD.res.TOTAL','name':'TOTAL','dataType':'DOUBLE'}"), "DS.res");
		// Only tree nodes are made for BV.res.F and BIZATTR.res.A, with no beans behind them.
		for (String id : new String[] { "BV.res.F", "BIZATTR.res.A" })
			admin.call("CatalogTreeModule", "createCatalogElement", "DS.res", id, id, id, "", -1, "DEFAULT_TREENODE");
		// The third argument maps output field ids to types: DATE for BV.res.F is expected to give
		// the component DATETIMEPICK. The three parameters checked below all come out with
		// standByType OBJECT.
		call("createBusinessViewOutputFieldParameter", json("{'dataSource':{'id':'DS.res'}}"),
				json("{'id':'BV.res.F','name':'F'}"), json("{'BV.res.F':'DATE'}"));
		call("createBusinessAttributeParameter", json("{'id':'BIZATTR.res.A','name':'A','dataType':'STRING'}"), "DS.res");
		for (String id : new String[] { "CALCFIELD.res.TOTAL", "BV.res.F", "BIZATTR.res.A" })
			assertEquals("OBJECT", ((JSONObject) call("getParameter", id + ".defaultparameter")).get("standByType"));
		assertEquals("DATETIMEPICK", ((JSONObject) call("getParameter", "BV.res.F.defaultparameter")).get("componentType"));

		JSONObject rule = json("{'name':'R1','alias':'Rule 1','ruleType':'SQL','ruleValue':'select 1 from HR.STAFF'}");
		// The expected id is TRANSFORMRULE.res.R1. It is listed both among all rules and among
		// those of DS.res.
		call("createTransformRule", "DS.res", "DS.res", rule);
		refused("SYSRES_DUPLICATE_NAME", "createTransformRule", "DS.res", "DS.res", rule);
		call("updateTransformRule", json("{'id':'TRANSFORMRULE.res.R1','alias':'Rule one','ruleType':'SQL'}"));
		assertEquals("Rule one", ((JSONObject) call("getTransformRule", "TRANSFORMRULE.res.R1")).get("alias"));
		assertEquals("[TRANSFORMRULE.res.R1]", values(call("getAllTransformRules"), "id"));
		assertEquals("[TRANSFORMRULE.res.R1]", values(call("getAllTransformRulesByDataSourceId", "DS.res"), "id"));

		JSONObject task = json("{'name':'S1','alias':'Nightly','status':'ON','define':'<task/>'}");
		// Schedule task ids carry no data source name: SCHEDULETASK.S1.
		call("createScheduleTask", "DS.res", task);
		refused("SYSRES_DUPLICATE_NAME", "createScheduleTask", "DS.res", task);
		call("updateScheduleTask", json("{'id':'SCHEDULETASK.S1','alias':'Weekly','status':'OFF'}"));
		assertEquals("OFF", ((JSONObject) call("getScheduleTask", "SCHEDULETASK.S1")).get("status"));
		assertEquals("[Weekly]", values(call("getAllScheduleTasks"), "alias"));

		JSONObject format = json("{'name':'money','type':'DOUBLE','prefix':'$','suffix':'','scale':2}");
		// Data formats are keyed by name. existDataFormat refuses a taken name with
		// META_DATAFORMAT_EXIST and passes a free one. After the delete, the lookup reads back
		// null.
		call("createDataFormat", format);
		refused("META_DATAFORMAT_EXIST", "createDataFormat", format);
		refused("META_DATAFORMAT_EXIST", "existDataFormat", "money");
		call("existDataFormat", "euro");
		call("updateDataFormat", json("{'name':'money','type':'DOUBLE','prefix':'EUR ','suffix':'','scale':1}"));
		assertEquals("[EUR ]", values(call("getDataFormatByType", "DOUBLE"), "prefix"));
		assertEquals(1, ((JSONObject) call("getDataFormatByName", "money")).getInt("scale"));
		call("deleteDataFormat", "money");
		assertTrue(call("getDataFormatByName", "money") instanceof JSONNull);

		JSONObject filter = json("{'name':'F1','expression':'AMOUNT > 100'}");
		// With null as the third argument, the id holds the literal text null: FILTER.res.null.F1.
		assertEquals("FILTER.res.null.F1", ((JSONObject) call("createFilter", "DS.res", "DS.res", null, filter)).get("id"));
		refused("SYSRES_DUPLICATE_NAME", "createFilter", "DS.res", "DS.res", null, filter);
		call("updateFilter", json("{'id':'FILTER.res.null.F1','alias':'Big','expression':'AMOUNT > 200'}"));
		assertEquals("AMOUNT > 200", ((JSONObject) call("getFilterById", "FILTER.res.null.F1")).get("expression"));

		// stored resources that other editors make
		TableLinkView view = new TableLinkView();
		// These beans are saved through the DAOs. Only the link view gets a tree node, made under
		// LINKVIEWS.res after the commit, and updateTableLinkView then sets its alias, description
		// and layout.
		view.setId("LINKVIEW.res");
		view.setName("links");
		view.setAlias("Links");
		view.setDataSource(FreeQueryDAOFactory.getDataSourceDAO().load("DS.res"));
		FreeQueryDAOFactory.getTableLinkViewDAO().save(view);
		UserProperty property = new UserProperty();
		property.setId("UP.res");
		FreeQueryDAOFactory.getUserPropertyDAO().save(property);
		JumpRule jump = new JumpRule();
		jump.setId("JR.res");
		FreeQueryDAOFactory.getJumpRuleDAO().save(jump);
		URLLink link = new URLLink();
		link.setId("URL.res");
		FreeQueryDAOFactory.getUrlLinkDAO().save(link);
		HibernateUtil.commitSession();
		admin.call("CatalogTreeModule", "createCatalogElement", "LINKVIEWS.res", "LINKVIEW.res", "links", "Links", "", -1,
				"TABLE_LINK_VIEW");
		call("updateTableLinkView", json("{'id':'LINKVIEW.res','alias':'Links 2','desc':'d','layout':'<links/>'}"));
		JSONObject stored = (JSONObject) call("getTableLinkView", "LINKVIEW.res");
		assertEquals("d", stored.get("desc"));
		assertEquals("<links/>", ((JSONObject) call("getTableLinkViewBO", "LINKVIEW.res")).get("layout"));
		// Both builders are expected to return new objects that carry the given source id.
		assertEquals("DS.res", ((JSONObject) call("createTableLinkViewBO", "DS.res")).get("dataSourceId"));
		assertEquals("DS.res", ((JSONObject) call("createThemeTableLinkViewBO", "DS.res")).get("dataSourceId"));
		assertEquals("UP.res", ((JSONObject) call("getUserProperty", "UP.res")).get("id"));
		assertEquals("JR.res", ((JSONObject) call("getJumpRule", "JR.res")).get("id"));
		assertEquals("URL.res", ((JSONObject) call("getURLLink", "URL.res")).get("id"));
	}

	/**
	 * A Java query plug-in whose fields lie in a folder per table: ID at the top, NAME&lt;table&gt;
	 * in the folder.
	 */
	public static class FolderPlugin implements IJavaQueryData, IJavaQueryData.ICatalogFieldSupport {
		/**
		 * The table the plug-in serves. It shows up in the folder id JF.<table> and in the field
		 * name NAME<table>.
		 */
		private String table = "T";

		/**
		 * The key is ignored: any config value becomes the table, the plug-in's only config.
		 */
		public void setConfigValue(String key, String value) {
			table = value;
		}

		public String saveConfigs() {
			return "{\"table\":\"" + table + "\"}";
		}

		public void loadConfigs(String configs) {
			// Reads back the {"table":...} text that saveConfigs writes.
			table = JSONObject.fromString(configs).getString("table");
		}

		public List<JavaQueryConfig> getConfigs() {
			return Arrays.asList(new JavaQueryConfig("table", "Table", null, table));
		}

		public void init() {
		}

		public List<JavaQueryOutputField> getOutputFields() {
			return getOutputFields(null);
		}

		public List<quararix.freequery.repository.Parameter> getParameters() {
			return new ArrayList<quararix.freequery.repository.Parameter>();
		}

		public void close() {
		}

		public List<JavaQueryCatalogElement> getCatalogElements(String parentId) {
			// Only the root, with a null parent, has children: one folder JF.<table>, named by the
			// table. Any other parent gives null, not an empty list.
			return parentId == null ? Arrays.asList(new JavaQueryCatalogElement("JF." + table, table, table, null)) : null;
		}

		public List<JavaQueryOutputField> getOutputFields(String parentId) {
			// The root yields ID, and a folder yields NAME<table>, e.g. NAMEA for table A.
			// getOutputFields() without an argument gives the root's fields.
			return Arrays.asList(new JavaQueryOutputField(parentId == null ? "ID" : "NAME" + table, "", ValueType.INTEGER, null));
		}
	}

	@Test
	public void javaQueries() throws Exception {
		String plugin = FolderPlugin.class.getName();
		// Java data sources get ids JAVADS.<name>, and a repeated name is refused with
		// META_DATASOURCE_EXIST.
		assertEquals("JAVADS.jq", call("createJavaDataSource", "DATASOURCES", "jq", "Java queries", ""));
		refused("META_DATASOURCE_EXIST", "createJavaDataSource", "DATASOURCES", "jq", "Java queries", "");
		Map<String, String> configs = Collections.singletonMap("table", "A");
		String id = (String) call("createJavaQueryDefine", "JAVADS.jq", "q1", "Query 1", "", plugin, configs);
		assertEquals("JAVAQUERYDEFINE.jq.q1", id);
		// With table=A, the define's node holds folder A and field ID, and NAMEA lies under JF.A.
		assertEquals("[A, ID]", children(id));
		assertEquals("[NAMEA]", children("JF.A"));
		assertEquals("[table]", values(call("getJavaQueryDataConfigs", plugin), "name"));
		refused("JAVA_QUERY_DEFINE_CLASS_ERROR", "getJavaQueryDataConfigs", "no.such.Plugin");

		// The test reads index 1 as a client id for the opened plug-in, index 2 as the root
		// catalog elements and index 3 as the root fields.
		JSONArray opened = (JSONArray) call("getJavaQueryDataParamsAndFields", plugin, configs, "JAVADS.jq");
		assertEquals("[JF.A]", values(opened.get(2), "id"));
		assertEquals("[ID]", values(opened.get(3), "name"));
		String clientId = opened.getString(1);
		assertEquals("[NAMEA]", values(((JSONArray) call("getJavaQueryDataCatalogsAndFields", clientId, "JF.A")).get(1), "name"));
		call("closeJavaQueryData", clientId);
		// Once closed, the client id is expected to answer an empty array instead of an error.
		assertEquals(0, ((JSONArray) call("getJavaQueryDataCatalogsAndFields", clientId, "JF.A")).length());

		// Changing table to B rebuilds the tree with folder B and stores the fields ID and NAMEB
		// and the config value B.
		call("updateJavaQueryDefine", id, "Query one", "", plugin, Collections.singletonMap("table", "B"));
		assertEquals("[B, ID]", children(id));
		JSONObject define = (JSONObject) call("getJavaQueryDefine", id);
		assertEquals("Query one", define.get("alias"));
		assertEquals("[ID, NAMEB]", values(define.get("fields"), "name"));
		assertEquals("[B]", values(define.get("javaQueryConfigs"), "value"));
	}

	@Test
	public void prestoUnionSource() throws Exception {
		TestDatabase.create("lake");
		addOrders("lake");
		// The union source is registered with a URL holding placeholders. The sync is given its
		// bean, the registered tables of DS.lake and that source's id.
		call("createDataSource", "DATASOURCES", json("{'name':'QuararixUnionDB','driverType':'PRESTO',"
				+ "'url':'jdbc:presto://<servername>:38080/<database>','user':'u','password':''}"));
		call("syncTablesPrestoToDatasource", call("getDataSource", "DS.QuararixUnionDB"), call("getTables", "DS.lake"),
				"DS.lake");
		// The copy's id puts the source name lake before the schema, its schema becomes
		// lake.SALES, and it hangs under SCHEMA.QuararixUnionDB.lake.SALES with all six fields.
		String id = "TAB.QuararixUnionDB.lake.SALES.ORDERS";
		JSONObject copy = (JSONObject) call("getTable", id);
		assertEquals("lake.SALES", copy.get("schema"));
		assertEquals("DS.QuararixUnionDB", copy.getJSONObject("dataSource").get("id"));
		assertEquals("[ORDERS]", children("SCHEMA.QuararixUnionDB.lake.SALES"));
		assertEquals("[ID, CUSTOMER, AMOUNT, QTY, BIG, ORDERED]", children(id));
	}

	@Test
	public void refusals() throws Exception {
		TestDatabase.create("locked");
		addOrders("locked");
		// A user made with neither group argument, so holding no rights. Each call is refused with
		// NO_PERMISSION, and the refused createDataSource leaves no DS.mine behind.
		TestUsers.user("bob", null, null);
		TestServer.Client bob = new TestServer.Client();
		bob.call("UserManagerModule", "login", "bob", "pw");
		String service = "MetaDataService";
		refused("NO_PERMISSION", bob, service, "getSchemas", "DS.locked");
		refused("NO_PERMISSION", bob, service, "createDataSource", "DATASOURCES", json("{'name':'mine'}"));
		assertTrue(call("getDataSource", "DS.mine") instanceof JSONNull);
		refused("NO_PERMISSION", bob, service, "updateTable", json("{'id':'TAB.locked.SALES.ORDERS','alias':'x'}"));
		refused("NO_PERMISSION", bob, service, "testConnection", json("{'id':'DS.locked','name':'locked',"
				+ "'driver':'org.hsqldb.jdbc.JDBCDriver','driverType':'HSQL','url':'" + TestDatabase.url("locked") + "','user':'SA'}"));

		// Administrator calls on missing ids. Unlike the getters above that read back JSON null,
		// each of these is refused with its own error code.
		refused("META_DATASOURCE_NOT_EXIST", "getTables", "DS.gone");
		refused("META_BASE_TABLE_NOT_EXIST", "getFields", "TAB.gone");
		refused("META_PROC_NOT_EXISTS", "autoDetectProcedureResultSet", json("{'id':'PROC.gone'}"), new ArrayList<String>());
		refused("CATALOG_ELEMENT_NOT_FOUND", "updateTable", json("{'id':'TAB.gone'}"));
		refused("DATAFORMAT_NOT_EXIST_NAME", "deleteDataFormat", "gone");
		refused("META_FILTER_NOT_EXIST", "updateFilter", json("{'id':'FILTER.gone'}"));
	}
}
