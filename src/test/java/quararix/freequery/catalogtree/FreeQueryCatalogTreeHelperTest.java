package quararix.freequery.catalogtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.QuararixException;
import quararix.TestDatabase;
import quararix.TestServer;
import quararix.catalogtree.CatalogTreeErrorCode;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ICatalogElement;
import quararix.freequery.client.datasource.DataSourceService;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.repository.HibernateUtil;
import quararix.state.StateModule;
import quararix.user.TestUsers;
import quararix.usermanager.UserManagerModule;
import quararix.util.CatalogElementType;

/**
 * The folders of data sources and schemas (job groups 1 and 3).
 */
public class FreeQueryCatalogTreeHelperTest {

	private static DataSource ds;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		ds = TestDatabase.create("tree");
	}

	@Test
	public void dataSourceWithItsLinkViewsFolder() {
		CatalogTreeModule tree = CatalogTreeModule.getInstance();
		ICatalogElement node = tree.getCatalogElementById("DS.tree");
		assertEquals(CatalogElementType.DATASOURCE.name(), node.getType());
		assertNotNull(tree.getChildElementByType("DS.tree", CatalogElementType.LINK_VIEWS.name()));
		assertFalse(DataSourceService.getInstance().isScriptDataSource("DS.tree"));
		assertFalse(DataSourceService.getInstance().isScriptDataSource("DS.gone"));
	}

	@Test
	public void oneSchemaNodeForTablesAndProcedures() {
		FreeQueryCatalogTreeHelper helper = FreeQueryCatalogTreeHelper.getInstance();
		BasicTable table = new BasicTable();
		table.setSchema("SALES");
		table.setDataSource(ds);
		ICatalogElement schema = helper.getSchemaCatalogElement(table);
		assertEquals("SCHEMA.tree.SALES", schema.getId());
		assertEquals("SALES", schema.getName());
		BasicProcedure proc = new BasicProcedure();
		proc.setSchema("SALES");
		proc.setDataSource(ds);
		assertEquals(schema.getId(), helper.getSchemaCatalogElement(proc).getId());
		ICatalogElement temp = helper.getTempSchemaCatalogElement(table);
		assertEquals("SCHEMA.TEMP.tree.SALES", temp.getId());
		table.setSchema(null);
		assertEquals("DEFAULT", helper.getSchemaCatalogElement(table).getName());
		HibernateUtil.commitSession();
		assertEquals(4, CatalogTreeModule.getInstance().getAllChildren("DS.tree").size());
	}

	@Test
	public void noRightNoNodes() {
		StateModule.getInstance().setCurrentUser(TestUsers.user("reader", null, null));
		try {
			BasicTable table = new BasicTable();
			table.setSchema("HR");
			table.setDataSource(FreeQueryDAOFactory.getDataSourceDAO().load("DS.tree"));
			FreeQueryCatalogTreeHelper.getInstance().getSchemaCatalogElement(table);
			fail("a user without rights made a schema node");
		} catch (QuararixException e) {
			assertTrue(e.getErrorCode() == CatalogTreeErrorCode.NO_PERMISSION);
		} finally {
			HibernateUtil.commitSession();
			StateModule.getInstance().setCurrentUser(UserManagerModule.getInstance().getUserById("ADMIN"));
		}
	}
}
