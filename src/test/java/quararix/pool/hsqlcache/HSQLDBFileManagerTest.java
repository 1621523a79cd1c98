package quararix.pool.hsqlcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.Test;

import quararix.TestDatabase;
import quararix.TestServer;
import quararix.config.SystemConfigService;
import quararix.freequery.basicdata.JDBCTable;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.querydata.store.DBSQLResultStore;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.ReportField;
import quararix.pool.DBSQLResultStoreKey;
import quararix.pool.DBSQLResultStorePool;
import quararix.repository.HibernateUtil;

/**
 * The HSQL file cache, switched on by the setting HSQL_EnableHqlFileCache: a file database per
 * result key and start page under HSQL_FileCacheDirectory, at most HSQL_ResultMaxCount keys.
 */
public class HSQLDBFileManagerTest {

	private static BusinessViewBO view;

	private static BusinessViewState state(int rowsPerPage) {
		BusinessViewState state = new BusinessViewState();
		state.setDsId("DS.files");
		state.getOutputFields().add(new ReportField(view.getOutputFieldList().get(0)));
		state.setRowsPerPage(rowsPerPage);
		return state;
	}

	private static DBSQLResultStoreKey key(int rowsPerPage) {
		return new DBSQLResultStoreKey(view.getId(), state(rowsPerPage));
	}

	private static String table(DBSQLResultStore store) {
		return store.toString().replaceAll("^\\{TABLE:(\\w+),.*", "$1");
	}

	@Test
	public void databasesPerKeyAndPageTheOldestKeyEvictedAndCleared() throws Exception {
		TestServer.start();
		File dir = Files.createTempDirectory("filecache").toFile();
		SystemConfigService config = SystemConfigService.getInstance();
		config.createSystemConfig("HSQL_EnableHqlFileCache", "true", null);
		config.createSystemConfig("HSQL_FileCacheDirectory", dir.getAbsolutePath(), null);
		config.createSystemConfig("HSQL_ResultMaxCount", "2", null);
		TestDatabase.create("files");
		MetaDataServiceImpl.getInstance().addTables("DS.files",
				Arrays.asList(new JDBCTable("SALES", "ORDERS", JDBCTable.Type.TABLE, "")));
		HibernateUtil.commitSession();
		view = new BusinessViewBO();
		view.setDataSourceID("DS.files");
		view.createSQLQuery().createSelectField("FIELD.files.SALES.ORDERS.CUSTOMER");

		DBSQLResultStore store = DBSQLResultStorePool.getInstance().borrowRequestObject(key(10));
		// equal results share one table name, as they share the files
		assertEquals(table(store), table(new DBSQLResultStore(view.getId(), state(10))));
		HSQLDBFileManager manager = HSQLDBFileManager.getInstance();
		String identity = key(10).getHsqlUseFileCacheIdentity();
		String hash = manager.hashKeyIdentity(identity);
		Connection page0 = manager.getConnection(identity, store, 0);
		page0.createStatement().execute("create table T (ID int)");
		page0.createStatement().execute("insert into T values (7)");
		assertTrue(manager.getConnection(identity, store, 0) == page0);
		manager.getConnection(identity, store, 2);
		File keyDir = new File(dir, "hsql" + File.separator + hash);
		assertTrue(new File(keyDir, hash + "-0.properties").exists());
		assertTrue(new File(keyDir, hash + "-2.properties").exists());
		assertEquals(view.getId(), manager.getBusinessViewInfo(hash).getBusinessViewId());

		// a third key goes past the count of 2: the oldest key leaves, its files and pooled stores
		manager.getConnection(key(20).getHsqlUseFileCacheIdentity(), store, 0);
		manager.getConnection(key(30).getHsqlUseFileCacheIdentity(), store, 0);
		assertFalse(keyDir.exists());
		assertTrue(page0.isClosed());
		assertTrue(store.isClosed());
		assertEquals(2, manager.getMap().size());

		// the same key and page opens a fresh database
		ResultSet rs = manager.getConnection(identity, store, 0).getMetaData().getTables(null, null, "T", null);
		assertFalse(rs.next());

		manager.clear(manager.hashKeyIdentity(key(20).getHsqlUseFileCacheIdentity()));
		assertEquals(2, manager.getMap().size());
		manager.clearAll();
		assertTrue(manager.getMap().isEmpty());
		assertFalse(new File(dir, "hsql").exists());
	}
}
