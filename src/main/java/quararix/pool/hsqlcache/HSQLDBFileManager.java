/*
 * Keeps local HSQLDB file databases that cache query results, grouped first by an MD5 of the
 * result's identity string and then by start page. getConnection creates the group, the database
 * entry and the JDBC connection on demand, and it caches open connections by database name. When
 * the number of groups exceeds capacity, the groups inserted earliest are cleared. Clearing a
 * group closes its connections, deletes its directory, invalidates pooled result stores of the
 * same business view and drops its page ranges. map and businessViewInfos are changed under the
 * manager's lock, while rangeMap has its own lock.
 */
package quararix.pool.hsqlcache;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quararix.QuararixException;
import quararix.cache.Cache;
import quararix.cache.CacheBuilderFactory;
import quararix.config.SystemConfigService;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.querydata.store.DBSQLResultStore;
import quararix.freequery.querydata.store.PageRangeData;
import quararix.pool.DBSQLResultStorePool;
import quararix.repository.SystemConfig;

/**
 * create local file cache use HSQLDB
 */
public class HSQLDBFileManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(HSQLDBFileManager.class);
	private int capacity = 1000;
	/**
	 * LinkedHashMap keeps insertion order, and that order decides which groups confirmCapacity
	 * evicts first.
	 */
	private final Map<String/* databaseKey */, Map<String/* startPage */, HSQLDatabase>> map;
	private final Map<String/* databaseKey */, BusinessViewInfo> businessViewInfos;// 结果集对应业务视图信息
	/**
	 * Page ranges for each group, read and written only inside synchronized (rangeMap).
	 */
	private final Map<String/* databaseKey */, List<PageRangeData>> rangeMap;
	private String path = "./fileCache";

	private static HSQLDBFileManager manager = null;

	private HSQLDBFileManager() {
		map = new LinkedHashMap<String, Map<String, HSQLDatabase>>();
		businessViewInfos = new HashMap<String, BusinessViewInfo>();
		rangeMap = new HashMap<String, List<PageRangeData>>();
		SystemConfigService configService = SystemConfigService.getInstance();
		SystemConfig config = configService.getSystemConfig("HSQL_FileCacheDirectory");
		if (config != null) {
			String value = config.getValue();
			if (StringUtils.isNotBlank(value)) {
				this.path = value;
			}
		}
		// Example: with no directory configured, results go under the absolute form of
		// ./fileCache/hsql.
		this.path = new File(this.path, "hsql").getAbsolutePath();
		config = configService.getSystemConfig("HSQL_ResultMaxCount");
		if (config != null) {
			String value = config.getValue();
			// A digit string too long for an int, such as 99999999999, passes isNumeric but fails
			// Integer.valueOf; the warning is logged and capacity keeps its earlier value.
			if (StringUtils.isNumeric(value)) {
				try {
					this.capacity = Integer.valueOf(value);
				} catch (Exception e) {
					LOGGER.warn(value + " is not a Integer value");
				}
			}
		}
	}

	public static HSQLDBFileManager getInstance() {
		if (manager != null) {
			return manager;
		}
		manager = new HSQLDBFileManager();
		return manager;
	}

	/**
	 * Stores the new limit and then runs confirmCapacity, which clears the earliest-inserted
	 * groups until map fits.
	 */
	public void changeCapacity(int capacity) {
		this.capacity = capacity;
		if (capacity <= this.capacity) {
			confirmCapacity();
		}
	}

	public synchronized Connection getConnection(String keyIdentity, DBSQLResultStore dbSqlResultStore, int startPage) {
		String key = hashKeyIdentity(keyIdentity);
		Map<String, HSQLDatabase> dbs = map.get(key);
		if (dbs == null) {
			dbs = new HashMap<String, HSQLDatabase>();
			map.put(key, dbs);
			// Runs after the new group is added, and eviction starts from the oldest end of map.
			confirmCapacity();
		}
		BusinessViewInfo viewInfo = businessViewInfos.get(key);
		if (viewInfo == null) {
			BusinessViewBO view = dbSqlResultStore.getView();
			viewInfo = new BusinessViewInfo(view.getBusinessViewId(), view.getName());
			businessViewInfos.put(key, viewInfo);
		}
		String pageNumStr = startPage + "";
		HSQLDatabase db = dbs.get(pageNumStr);
		if (db == null) {
			// Example: hash abc and startPage 2 give the database name abc-2, stored at
			// <path>/abc/abc-2, so all pages of a group share one directory.
			String name = key + "-" + pageNumStr;
			String filePath = this.path + File.separator + key + File.separator + name;
			db = new HSQLDatabase(name, filePath);
			dbs.put(pageNumStr, db);
		}
		try {
			// An open cached connection is reused. A missing or closed one is replaced by a new
			// connection to the file database with shutdown=true, cached under the same name.
			Object object = getCache().get(db.getDatabaseName());
			if (object != null && object instanceof Connection) {
				Connection conn = (Connection) object;
				if (!conn.isClosed()) {
					return conn;
				}
			}
			Class.forName("org.hsqldb.jdbcDriver");
			Properties prop = new Properties();
			prop.setProperty("user", "SA");
			prop.setProperty("password", "");
			prop.setProperty("shutdown", "true");
			Connection conn = DriverManager.getConnection("jdbc:hsqldb:file:" + db.getPath(), prop);// 创建本地HSQL file数据库
			getCache().put(db.getDatabaseName(), conn);
			return conn;
		} catch (ClassNotFoundException e) {
			// A missing HSQLDB driver and a failed connect are both reported as
			// CONNECTION_POOL_NOT_INITIAL.
			throw new QuararixException(FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
		} catch (SQLException e) {
			throw new QuararixException(FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
		}
	}

	public void confirmCapacity() {
		// The manager's lock, the one getConnection and clearAll hold while they change map.
		synchronized (this) {
			if (map.size() <= capacity) {
				return;
			}
			Set<String> keySet = map.keySet();
			// 遍历副本，clear会从map中删除元素
			Iterator<String> iterator = new ArrayList<String>(keySet).iterator();
			// Stops as soon as the size fits, so only the excess groups are cleared.
			while (map.size() > capacity && iterator.hasNext()) {
				String key = iterator.next();
				clear(key);
			}
		}
	}

	public List<PageRangeData> getPageRange(String keyIdentity) {
		synchronized (rangeMap) {
			return rangeMap.get(hashKeyIdentity(keyIdentity));
		}
	}

	public void putPageRange(String keyIdentity, PageRangeData range) {
		String hashKeyIdentity = hashKeyIdentity(keyIdentity);
		synchronized (rangeMap) {
			List<PageRangeData> list = rangeMap.get(hashKeyIdentity);
			if (list == null) {
				list = new ArrayList<PageRangeData>();
				rangeMap.put(hashKeyIdentity, list);
			}
			list.add(range);
		}
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes; all three maps and the
	 * directory names use this hash rather than the raw identity.
	 */
	public String hashKeyIdentity(String keyIdentity) {
		return DigestUtils.md5Hex(org.apache.commons.codec.binary.StringUtils.getBytesUtf8(keyIdentity));
	}

	/**
	 * Expects the hashed key from hashKeyIdentity, not the raw identity. Connections are closed
	 * before the database files are deleted.
	 */
	public synchronized void clear(String key) {
		LOGGER.debug("clear ：" + key);
		clearConnCache(key);
		Map<String, HSQLDatabase> databaseMap = map.get(key);
		if (databaseMap != null && databaseMap.size() > 0) {
			Set<String> keySet = databaseMap.keySet();
			for (String pageNumStr : keySet) {
				HSQLDatabase hsqlDatabase = databaseMap.get(pageNumStr);
				LOGGER.debug("hsqlDatabase ：" + hsqlDatabase.toString());
				deleteDatabaseFile(hsqlDatabase);
			}
		}

		BusinessViewInfo viewInfo = businessViewInfos.get(key);
		if (viewInfo != null) {
			// Invalidates every pooled result store of that business view, not only the stores
			// tied to this group.
			DBSQLResultStorePool.getInstance().clearInvalidateByBizViewId(viewInfo.getBusinessViewId());
		}
		businessViewInfos.remove(key);
		map.remove(key);
		synchronized (rangeMap) {
			rangeMap.remove(key);
		}
	}

	private void deleteDatabaseFile(HSQLDatabase hsqlDatabase) {
		String path = hsqlDatabase.getPath();
		// Deletes the page database's parent, which is the whole group directory; later pages of
		// the same group find it gone and skip the delete.
		File file = new File(path).getParentFile();
		if (file.exists()) {
			FileUtils.deleteQuietly(file);
			LOGGER.debug("delete file ：" + file.getAbsolutePath());
		}
	}

	private Cache<Object, java.sql.Connection> getCache() {
		return CacheBuilderFactory.createCacheBuilder().getCache("QUARARIX_HSQL_FILE_CONN");
	}

	private void clearConnCache(String keyMd5) {
		Map<String, HSQLDatabase> databases = map.get(keyMd5);
		if (databases == null) {
			return;
		}
		Set<String> keySet = databases.keySet();

		for (String key : keySet) {
			HSQLDatabase db = databases.get(key);
			String name = db.getDatabaseName();
			try {
				Connection connection = getCache().get(name);
				// If close throws, the remove below is skipped and the entry stays in the cache.
				if (connection != null) {
					connection.close();
				}
				getCache().remove(name);
			} catch (SQLException e) {
			}
		}
	}

	private void clearAllConnCache() {
		Cache<Object, Connection> cache = getCache();
		List<?> keys = cache.getKeys();
		for (Object key : keys) {
			Object value = cache.get(key);
			if (value instanceof Connection) {
				try {
					((Connection) value).close();
				} catch (SQLException e) {
				}
			}
		}
		// After each connection is closed, the whole named cache is emptied.
		CacheBuilderFactory.createCacheBuilder().clearCacheByName(getCache().getName());
	}

	public synchronized void clearAll() {
		clearAllConnCache();
		map.clear();
		businessViewInfos.clear();
		synchronized (rangeMap) {
			rangeMap.clear();
		}
		// Deletes the entire hsql directory, including files of groups that are no longer in map.
		File file = new File(this.path);
		FileUtils.deleteQuietly(file);
		LOGGER.debug("clear all HSQL databases file");
	}

	/**
	 * Returns the live map rather than a copy, so callers see the manager's current groups.
	 */
	public Map<String, Map<String, HSQLDatabase>> getMap() {
		return map;
	}

	public BusinessViewInfo getBusinessViewInfo(String key) {
		return businessViewInfos.get(key);
	}

	public String getPath() {
		return this.path;
	}

}
