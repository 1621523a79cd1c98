/*
 * Drives BusinessViewScheduleService through a logged-in admin client of the test server. It
 * checks the effects in the catalog tree, the Quartz scheduler, the t_schedule table and the
 * HSQLDB cache database. The class setup starts the server, creates the cache database and a
 * catalog folder holding the BV.sales element, and builds the view map that the tests pass as the
 * data set. The tests share the server, the admin session and the cache data source. The schedule
 * test deletes what it creates, and the INFOBRIGHT case restores the HSQL driver type in a finally
 * block.
 */
package quararix.freequery.client.businessview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;
import quararix.TestDatabase;
import quararix.TestServer;
import quararix.catalogtree.CatalogTreeModule;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.DatasetExtractMark;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.repository.HibernateUtil;
import quararix.user.TestUsers;
import quararix.util.DBType;

/**
 * The extract task and schedule of a data set, and its table in the cache database
 * DS.QuararixCache (an HSQLDB database here), through /RMIServlet.
 */
public class BusinessViewScheduleServiceTest {

	/**
	 * Class name the RMI client addresses for each service call in these tests.
	 */
	private static final String SERVICE = "BusinessViewScheduleService";

	/**
	 * One client, logged in as admin in start and reused by every test.
	 */
	private static final TestServer.Client admin = new TestServer.Client();

	/**
	 * Data set description sent to create, delete, createTable and deleteTable; its id matches the
	 * BV.sales element made in start.
	 */
	private static Map<String, String> view;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// Creates the QuararixCache test database that the cache-table tests reach through
		// DS.QuararixCache.
		TestDatabase.create("QuararixCache");
		CatalogTreeModule tree = CatalogTreeModule.getInstance();
		// The folder is made before BV.sales because BV.sales is created under it; the schedule
		// test later expects a SALES_SETS_SCHEDULES node beside them.
		tree.createCatalogElement("BUSINESS_THEMES", "SALES_SETS", "SALES_SETS", "Sales sets", "", -1, "DEFAULT_TREENODE");
		tree.createCatalogElement("SALES_SETS", "BV.sales", "sales", "Sales", "", -1, "BUSINESS_VIEW");
		TestUsers.user("bob", null, null);
		// Commits the tree elements and the user so the server-side calls that follow find them.
		HibernateUtil.commitSession();
		admin.call("UserManagerModule", "login", "admin", "admin");
		view = new LinkedHashMap<String, String>();
		view.put("id", "BV.sales");
		view.put("name", "sales");
		view.put("alias", "Sales");
		view.put("desc", "");
	}

	/**
	 * Looks an element up through the server; a missing id comes back as JSONNull instead of a
	 * JSONObject, which is how the tests check deletions.
	 */
	private static Object element(String id) throws Exception {
		return admin.call("CatalogTreeModule", "getCatalogElementById", id);
	}

	@Test
	public void extractTaskAndDailyScheduleComeAndGoWithTheDataSet() throws Exception {
		// Creating the data set also makes its extract task node and a schedules folder named
		// after the parent folder, SALES_SETS.
		admin.call(SERVICE, "create", view);
		assertTrue(element("BV.sales_TASK") instanceof JSONObject);
		assertTrue(element("SALES_SETS_SCHEDULES") instanceof JSONObject);
		// The schedule is registered in the scheduler named QuararixScheduler, group QUARARIX,
		// under the data set id plus _SCHEDULE.
		Scheduler scheduler = new StdSchedulerFactory().getScheduler("QuararixScheduler");
		TriggerKey trigger = TriggerKey.triggerKey("BV.sales_SCHEDULE", "QUARARIX");
		assertEquals("0 0 1 /1 * ? *", ((CronTrigger) scheduler.getTrigger(trigger)).getCronExpression());
		// The owner of the schedule is the user who created the data set, here admin.
		assertEquals("admin", admin.call(SERVICE, "getOwnerUser", "BV.sales_SCHEDULE"));

		// creatuserauth is sent as JSON null, and the row read back must hold SQL null in
		// c_creatuserauth and etl in c_username.
		admin.call(SERVICE, "updateSchedule", "{\"id\":\"BV.sales\",\"username\":\"etl\",\"userpwd\":\"pw\",\"creatuserauth\":null}");
		Object[] stored = (Object[]) HibernateUtil.currentSession()
				.createSQLQuery("select c_username, c_creatuserauth from t_schedule where c_id = 'BV.sales_SCHEDULE'")
				.uniqueResult();
		assertEquals("etl", stored[0]);
		assertNull(stored[1]);
		// Ends the session used by the direct SQL read before more service calls.
		HibernateUtil.commitSession();

		// Deleting the data set removes both nodes and takes the trigger out of the scheduler.
		admin.call(SERVICE, "delete", view);
		assertTrue(element("BV.sales_TASK") instanceof JSONNull);
		assertTrue(element("BV.sales_SCHEDULE") instanceof JSONNull);
		assertNull(scheduler.getTrigger(trigger));

		// the task and schedule went with their nodes: made again, both nodes come back
		admin.call(SERVICE, "create", view);
		assertTrue(element("BV.sales_TASK") instanceof JSONObject);
		assertTrue(element("BV.sales_SCHEDULE") instanceof JSONObject);
		// Deleted again so the task and schedule do not outlast this test.
		admin.call(SERVICE, "delete", view);
	}

	/**
	 * Builds a field array from name/type pairs; fields("CUSTOMER", "STRING", "AMOUNT", "DOUBLE")
	 * gives two objects whose alias equals the name, and an odd count throws
	 * ArrayIndexOutOfBoundsException at nameTypes[i + 1].
	 */
	private static JSONArray fields(String... nameTypes) {
		JSONArray fields = new JSONArray();
		for (int i = 0; i < nameTypes.length; i += 2)
			fields.put(JSONObject.fromString("{\"name\":\"" + nameTypes[i] + "\",\"alias\":\"" + nameTypes[i]
					+ "\",\"dataType\":\"" + nameTypes[i + 1] + "\"}"));
		return fields;
	}

	@Test
	public void cacheTableUnderTheUsersFolder() throws Exception {
		// The table id joins TAB., the cache database name, this schema and the data set id with
		// dots, as the next assertion shows.
		assertEquals("DEFAULT", admin.call(SERVICE, "getDbMppSchema"));
		String tableId = (String) admin.call(SERVICE, "getMppTableId", "BV.sales");
		assertEquals("TAB.QuararixCache.DEFAULT.BV.sales", tableId);

		// The table goes into a folder named after the calling user, under the DEFAULT schema
		// node; each field id is the table id with TAB. swapped for FIELD. plus the field name.
		admin.call(SERVICE, "createTable", view, fields("CUSTOMER", "STRING", "AMOUNT", "DOUBLE"));
		JSONObject folder = (JSONObject) admin.call("CatalogTreeModule", "getParentCatalogElement", tableId);
		assertEquals("admin", folder.getString("name"));
		assertEquals("DEFAULT", ((JSONObject) admin.call("CatalogTreeModule", "getParentCatalogElement",
				folder.getString("id"))).getString("name"));
		assertTrue(element(tableId.replace("TAB.", "FIELD.") + ".AMOUNT") instanceof JSONObject);
		Map<String, String> user = new LinkedHashMap<String, String>();
		user.put("id", "ADMIN");
		user.put("name", "admin");
		user.put("alias", "Administrator");
		// createUserCatalog for the same user hands back the existing folder rather than a second
		// one.
		assertEquals(folder.getString("id"),
				((JSONObject) admin.call(SERVICE, "createUserCatalog", user)).getString("id"));

		// again: the table is made anew with the fields given now
		admin.call(SERVICE, "createTable", view, fields("CUSTOMER", "STRING", "QTY", "INTEGER"));
		assertTrue(element(tableId.replace("TAB.", "FIELD.") + ".QTY") instanceof JSONObject);
		// AMOUNT came only from the first call, so its node is gone.
		assertTrue(element(tableId.replace("TAB.", "FIELD.") + ".AMOUNT") instanceof JSONNull);

		admin.call(SERVICE, "deleteTable", view);
		assertTrue(element(tableId) instanceof JSONNull);

		// an INFOBRIGHT cache database has no schema in the table id, and deleteTable finds it
		DataSource cache = FreeQueryDAOFactory.getDataSourceDAO().load("DS.QuararixCache");
		cache.setDriverType(DBType.INFOBRIGHT);
		HibernateUtil.commitSession();
		try {
			tableId = (String) admin.call(SERVICE, "getMppTableId", "BV.sales");
			// For this driver the schema part of the id is the text null.
			assertEquals("TAB.QuararixCache.null.BV.sales", tableId);
			admin.call(SERVICE, "createTable", view, fields("CUSTOMER", "STRING"));
			assertTrue(element(tableId) instanceof JSONObject);
			admin.call(SERVICE, "deleteTable", view);
			assertTrue(element(tableId) instanceof JSONNull);
		} finally {
			cache = FreeQueryDAOFactory.getDataSourceDAO().load("DS.QuararixCache");
			cache.setDriverType(DBType.HSQL);
			HibernateUtil.commitSession();
		}
	}

	@Test
	public void cacheDatabaseTablesAndExtractMarks() throws Exception {
		// Connects straight to the cache database as SA to make a table in the DEFAULT schema for
		// the service to drop.
		Connection conn = DriverManager.getConnection(TestDatabase.url("QuararixCache"), "SA", "");
		conn.createStatement().execute("create schema \"DEFAULT\" authorization DBA");
		conn.createStatement().execute("create table \"DEFAULT\".X (ID int)");
		// dropMppTable takes only the table name and drops it from DEFAULT, the schema
		// getDbMppSchema reports; the metadata lookup proves X is gone.
		assertEquals(true, admin.call(SERVICE, "dropMppTable", "X"));
		assertFalse(conn.getMetaData().getTables(null, "DEFAULT", "X", null).next());
		conn.close();

		// With this mark saved, a type in extractSettings gives true; empty settings, or BV.other,
		// which has no mark and no type, give false.
		DatasetExtractMark mark = new DatasetExtractMark();
		mark.setId("MARK.sales");
		mark.setDatasetId("BV.sales");
		FreeQueryDAOFactory.getDatasetExtractMarkDAO().save(mark);
		HibernateUtil.commitSession();
		assertEquals(true, admin.call(SERVICE, "isQuararixMpp", "BV.sales", "{\"extractSettings\":{\"type\":\"FULL\"}}"));
		assertEquals(false, admin.call(SERVICE, "isQuararixMpp", "BV.sales", "{}"));
		assertEquals(false, admin.call(SERVICE, "isQuararixMpp", "BV.other", "{\"extractSettings\":{}}"));
	}

	@Test
	public void aUserWithoutTheRightOnTheCacheDatabaseIsRefused() throws Exception {
		TestServer.Client bob = new TestServer.Client();
		bob.call("UserManagerModule", "login", "bob", "pw");
		// answer returns the whole response rather than the result, so retCode and errorCode can
		// be read.
		JSONObject answer = bob.answer(SERVICE, "createTable", view, fields("CUSTOMER", "STRING"));
		assertEquals(1, answer.getInt("retCode"));
		assertEquals("NO_PERMISSION", answer.getString("errorCode"));
		// The refused call leaves no schema node for bob behind.
		assertTrue(element("SCHEMA.QuararixCache.null.bob") instanceof JSONNull);
	}
}
