package quararix.presto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import quararix.QuararixException;
import quararix.TestServer;
import quararix.config.SystemConfigService;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.DataSource;
import quararix.presto.catalog.HadoopHiveCatalog;
import quararix.presto.catalog.QuaraRixCommonCatalog;
import quararix.presto.stub.PrestoCatalogStub;
import quararix.repository.HibernateUtil;
import quararix.util.DBType;

/**
 * The catalogs of the union data source's Presto coordinator (job group 1, addToPresto), sent to
 * the catalog API stand-in.
 */
public class PrestoHttpUtilTest {

	private static PrestoCatalogStub presto;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		presto = new PrestoCatalogStub(0);
		presto.start();
	}

	@AfterClass
	public static void stop() {
		presto.stop();
	}

	private static JSONArray catalogs() throws Exception {
		return JSONArray.fromString(new String(TestServer.read(
				new URL("http://localhost:" + presto.getPort() + "/v1/catalog").openStream()), "UTF-8"));
	}

	private static DataSource ds(String name, DBType type, String url, String extendProp) {
		DataSource ds = new DataSource();
		ds.setId("DS." + name);
		ds.setName(name);
		ds.setDriverType(type);
		ds.setUrl(url);
		ds.setUser("u");
		ds.setPassword("p");
		ds.setExtendProp(extendProp);
		return ds;
	}

	@Test
	public void catalogsAreSentAndDropped() throws Exception {
		PrestoHttpUtil.reloadPrestoDriverUri();
		try {
			PrestoHttpUtil.deleteCatalog("sales");
			fail("no coordinator is set");
		} catch (QuararixException e) {
			assertEquals(FreeQueryErrorCode.META_TEST_CONNECTION_ERROR, e.getErrorCode());
		}
		SystemConfigService.getInstance().createSystemConfig(PrestoHttpUtil.PRESTO_ADDRESS,
				"http://localhost:" + presto.getPort(), null);
		HibernateUtil.commitSession();
		PrestoHttpUtil.reloadPrestoDriverUri();

		assertTrue(PrestoHttpUtil.isPrestoCatalogDatasource("DS.QuararixUnionDB.sales"));
		assertEquals("sales", PrestoHttpUtil.getCatalogName("QuararixUnionDB.sales"));
		DataSource sales = ds("sales", DBType.MYSQL, "jdbc:mysql://db/sales", null);
		PrestoHttpUtil.deleteCatalog("sales");
		PrestoHttpUtil.addCatalog(PrestoHttpUtil.toJson(new QuaraRixCommonCatalog(sales)));
		DataSource hive = ds("QuararixUnionDB.lake", DBType.HADOOP_HIVE, "jdbc:hive2://h/",
				"{\"metastore\":\"thrift://meta:9083\"}");
		assertTrue(PrestoHttpUtil.hasThrift(hive));
		PrestoHttpUtil.addCatalog(PrestoHttpUtil.toJson(new HadoopHiveCatalog(hive)));

		JSONArray list = catalogs();
		assertEquals(2, list.length());
		JSONObject lake = list.getJSONObject(0);
		assertEquals("lake", lake.getString("catalogName"));
		assertEquals("hive-hadoop2", lake.getString("connectorName"));
		assertEquals("thrift://meta:9083", lake.getJSONObject("properties").getString("hive.metastore.uri"));
		JSONObject mysql = list.getJSONObject(1);
		assertEquals("mysql", mysql.getString("connectorName"));
		assertEquals("jdbc:mysql://db/sales", mysql.getJSONObject("properties").getString("connection-url"));

		PrestoHttpUtil.deleteCatalog("sales");
		PrestoHttpUtil.deleteCatalog("sales");
		assertEquals(1, catalogs().length());
	}
}
