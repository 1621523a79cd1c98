package quararix.pool;

import quararix.freequery.querydata.store.DBSQLResultStore;

/**
 * Makes the result store of a key (its view and view state), and frees it by closing it; a closed
 * store is not handed out again.
 */
public class DBSQLResultStorePoolFactory implements BaseQuararixObjectPool.ObjectFactory {

	private static final DBSQLResultStorePoolFactory instance = new DBSQLResultStorePoolFactory();

	public static DBSQLResultStorePoolFactory getInstance() {
		return instance;
	}

	public Object makeObject(Object key) {
		// Every key of this pool must be a DBSQLResultStoreKey; any other key fails the cast.
		DBSQLResultStoreKey k = (DBSQLResultStoreKey) key;
		return new DBSQLResultStore(k.bizViewId, k.businessViewState);
	}

	public boolean validateObject(Object key, Object obj) {
		// A closed store is rejected, so the pool frees it and makes a new one.
		return !((DBSQLResultStore) obj).isClosed();
	}

	public void destroyObject(Object key, Object obj) {
		((DBSQLResultStore) obj).close();
	}
}
