/*
 * Holds DBSQLResultStore objects in one process-wide pool that is built on
 * DBSQLResultStorePoolFactory and sized from system configuration. Lookups treat closed stores as
 * missing. All borrowed and idle results of a business view can be invalidated in one call.
 */
package quararix.pool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import quararix.freequery.querydata.store.DBSQLResultStore;
import quararix.freequery.util.SysParams;
import quararix.oltp.FreeQueryModule;
import quararix.util.StringUtil;

/**
 * 维护一个DBSQLResultStore对象缓存池。
 */
public class DBSQLResultStorePool extends BaseQuararixObjectPool
{
	private static DBSQLResultStorePool _instance = new DBSQLResultStorePool();
	private DBSQLResultStorePool()
	{
		super(DBSQLResultStorePoolFactory.getInstance());
	}
	public static DBSQLResultStorePool getInstance(){
		return _instance;
	}

	public synchronized void clearInvalidateByBizViewId(String bizViewid){
		// Keys come first from borrowed entries and then from idle pooled ones, and cleanup starts
		// only after both loops finish; a key found in both places is listed twice.
		List<DBSQLResultStoreKey> keys = new ArrayList<DBSQLResultStoreKey>();
		for (MyEntry entry : borrowList)
		{
			DBSQLResultStoreKey key = (DBSQLResultStoreKey)entry.getKey();
			if (key.bizViewId.equals(bizViewid)){
				keys.add(key);
			}
		}
		Iterator<DBSQLResultStoreKey> it = poolMap.keySet().iterator();
		while (it.hasNext())
		{
			DBSQLResultStoreKey key = it.next();
			if (key.bizViewId.equals(bizViewid)){
				keys.add(key);
			}
		}
		for (DBSQLResultStoreKey key : keys)
			super.cleanInvalidateObjects(key);
	}

	@Override
	protected DBSQLResultStore getRequestObject(Object key){
		DBSQLResultStore store = (DBSQLResultStore)getRequestObjectMap().get(key);
		// A closed store is reported as absent, the same as having no entry at all.
		if (store != null && store.isClosed()){
			return null;
		}
		return store;
	}

	@Override
	public synchronized DBSQLResultStore borrowRequestObject(Object key){
		return (DBSQLResultStore)super.borrowRequestObject(key);
	}

	@Override
	protected int getMaxActiveSetting(){
		String maxActive = FreeQueryModule.getInstance().getSystemConfigService().getValue(SysParams.DBSQLRESULTSTOREPOOL_MAXACTIVE.name());
		// The default handed to parseIntWithDefault is -1 here and 50 for the total limit below.
		return StringUtil.parseIntWithDefault(maxActive, -1);
	}
	@Override
	protected int getMaxTotalSetting(){
		String maxTotal = FreeQueryModule.getInstance().getSystemConfigService().getValue(SysParams.DBSQLRESULTSTOREPOOL_MAXTOTAL.name());
		return StringUtil.parseIntWithDefault(maxTotal, 50);
	}

}
