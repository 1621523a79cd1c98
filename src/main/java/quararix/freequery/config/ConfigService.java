/*
 * Holds per-user and system configuration in one shared instance: a user's stored value for a key
 * overrides the system value from the module's system config service. System config changes are
 * written to the operation log, with the detail cut to fit 255 characters. clearCache closes the
 * connection pools except the repository pool, clears the catalog tree cache, empties each Ehcache
 * cache, and then runs the registered handlers. Datatype reference parameter configs are updated
 * only where a stored record already exists.
 */
package quararix.freequery.config;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.apache.commons.lang.StringUtils;

import quararix.QuararixException;
import quararix.config.ISystemConfig;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.repository.DatatypeRefParamConfig;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.UserConfig;
import quararix.freequery.repository.UserConfigKey;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.OperationType;
import quararix.freequery.util.SysParams;
import quararix.oltp.FreeQueryModule;
import quararix.util.CommonErrorCode;

public class ConfigService
{
	private static ConfigService cs = new ConfigService();

	public static ConfigService getInstance()
	{
		return cs;
	}

	/**
	 * Filled by addClearCacheHandler and run in registration order at the end of clearCache; the
	 * same handler added twice runs twice.
	 */
	private List<IClearCacheHandler> clearCacheHandlers = new ArrayList<IClearCacheHandler>();

	public void addClearCacheHandler(IClearCacheHandler handler)
	{
		clearCacheHandlers.add(handler);
	}

	/**
	 * Lookup order is the current user's stored value, then the system value by key name, then
	 * "true" for PARAMETER_DEFAULT only; throws SESSION_INVALID when no user is logged in.
	 */
	public String getConfigValue(SysParams key) {
		if (FreeQueryModule.getInstance().getStateModule().getCurrentUser() == null)
			throw new QuararixException(CommonErrorCode.SESSION_INVALID);

		UserConfig uc = FreeQueryDAOFactory.getUserConfigDAO().load(
				new UserConfigKey(FreeQueryModule.getInstance().getStateModule()
						.getCurrentUser().getId(), key));
		if (uc != null)
			return uc.getValue();

		String v = FreeQueryModule.getInstance().getSystemConfigService().getValue(
				key.name());
		// isBlank covers null, empty and whitespace-only values; keys other than PARAMETER_DEFAULT
		// return such a value unchanged.
		if (StringUtils.isBlank(v))
		{
			switch (key)
			{
				case PARAMETER_DEFAULT:
					v = "true";
					break;
				default:
					break;
			}
		}
		return v;
	}

	/**
	 * Same user-then-system order as getConfigValue but for the long value, with no session check
	 * and no fallback default.
	 */
	public String getConfigLongValue(SysParams key) {
		UserConfig uc = FreeQueryDAOFactory.getUserConfigDAO().load(
				new UserConfigKey(FreeQueryModule.getInstance().getStateModule()
						.getCurrentUser().getId(), key));
		if (uc != null)
			return uc.getLongValue();

		return FreeQueryModule.getInstance().getSystemConfigService().getLongValue(
				key.name());
	}

	public List<ISystemConfig> getSystemConfigItems() {
		return FreeQueryModule.getInstance().getSystemConfigService()
				.getSystemConfigs();
	}

	public void updateSystemConfigs(List<ISystemConfig> lsc) {
		FreeQueryModule.getInstance().getSystemConfigService().updateSystemConfigs(
				lsc);
		// Each entry adds "key=value,longValue;" to the log detail, in list order.
		String logDetail = "";
		for (ISystemConfig config : lsc)
		{
			logDetail += config.getKey() + "=" + config.getValue() + ","
					+ config.getLongValue() + ";";
		}
		// Detail is cut to its first 254 characters, so a 300-character detail keeps characters 0
		// to 253.
		if (logDetail.length() > 255)
		{
			logDetail = logDetail.substring(0, 255 - 1);
		}
		OperationLog.getInstance().addOperationLog(OperationType.SYSTEM_CONFIG,
				logDetail);
	}


	public List<UserConfig> getUserConfigItems(String userId) {
		List<UserConfig> luc = FreeQueryDAOFactory.getUserConfigDAO().getByUser(userId);

		// Entries are removed through the iterator rather than the list, so the loop does not hit
		// a ConcurrentModificationException.
		for (Iterator<UserConfig> it = luc.iterator(); it.hasNext();)
		{
			UserConfig sc = it.next();
			if (sc.getKey().name().equals("PORTAL_COMMON_LAYOUT"))
			{
				it.remove();
			}
		}

		return luc;
	}

	/**
	 * Treats the submitted list as the user's full config set: matching stored entries are
	 * updated, new ones saved, the rest deleted except the portal layouts.
	 */
	public void updateUserConfigs(List<UserConfig> newConfigs) {
		List<UserConfig> dbConfigs = FreeQueryDAOFactory.getUserConfigDAO().getByUser(
				FreeQueryModule.getInstance().getStateModule().getCurrentUser().getId());
		for (UserConfig newConfig : newConfigs)
		{
			// The user id is set before indexOf, so UserConfig's equals compares the submitted
			// entry with the current user's id already in place.
			newConfig.setUserId(FreeQueryModule.getInstance().getStateModule()
					.getCurrentUser().getId());
			int index = dbConfigs.indexOf(newConfig);
			if (index >= 0)
			{
				// Matched entries leave dbConfigs, so after this loop it holds only stored entries
				// that were not submitted; a second submitted entry equal to one already matched
				// finds no match and is saved.
				UserConfig dbConfig = dbConfigs.remove(index);
				dbConfig.setLongValue(newConfig.getLongValue());
				dbConfig.setValue(newConfig.getValue());
				FreeQueryDAOFactory.getUserConfigDAO().update(dbConfig);
			} else
			{
				FreeQueryDAOFactory.getUserConfigDAO().save(newConfig);
			}
		}
		// remaining stored configs were not submitted; the portal layouts are kept, the common one
		// being left out of getUserConfigItems
		for (UserConfig config : dbConfigs)
		{
			// PORTAL_COMMON_LAYOUT is kept even though getUserConfigItems hides it, so a client
			// that saves back the list it read never deletes it.
			if(!config.getKey().name().equals("PORTAL_LAYOUT") && !config.getKey().name().equals("PORTAL_COMMON_LAYOUT"))
				FreeQueryDAOFactory.getUserConfigDAO().delete(config);
		}
	}

	@SuppressWarnings("unchecked")
	public void clearCache() {
		
		try
		{
			// SQLException is swallowed here, so the catalog, Ehcache and handler steps still run
			// when closing the pools fails.
			ConnectionPool.getInstance().closeAllPoolExceptRep();
		} catch (SQLException e)
		{
		}
		FreeQueryModule.getInstance().getCatalogTreeModule().clearCache();

		for (CacheManager manager : CacheManager.ALL_CACHE_MANAGERS)
		{
			for (String name : manager.getCacheNames())
			{
				Cache cache = manager.getCache(name);
				// removeAll empties the cache's entries but leaves the cache registered with its
				// manager.
				cache.removeAll();
			}
		}
		
		
		for(IClearCacheHandler handler: clearCacheHandlers){
			handler.clear();
		}
	}

	
	public void updateDatatypeRefParamConfigs(List<DatatypeRefParamConfig> ldc)
	{
		for (DatatypeRefParamConfig newConfig : ldc)
		{

			// Types with no stored record are skipped rather than created; only operation and
			// paramid are copied onto the stored record.
			DatatypeRefParamConfig cur = FreeQueryDAOFactory.getDatatypeRefParamConfigDAO()
					.getOne(newConfig.getType());
			if (cur != null)
			{
				cur.setOperation(newConfig.getOperation());
				cur.setParamid(newConfig.getParamid());
				FreeQueryDAOFactory.getDatatypeRefParamConfigDAO().update(cur);
			}
		}
	}

	public DatatypeRefParamConfig getDatatypeRefParamConfigItem(String type)
	{
		return FreeQueryDAOFactory.getDatatypeRefParamConfigDAO().getOne(type);
	}

	public String getDefaultDialogTitle()
	{
		return FreeQueryModule.getInstance().getConfiguration().getDefaultDialogTitle();
	}

	public void updateSystemConfig(ISystemConfig config)
	{
		ISystemConfig cc = getSystemConfig(config.getKey());
		// Creates the config when no stored config has the key, otherwise updates it, then logs
		// "key=value,longValue" with the same 254-character cut as updateSystemConfigs.
		if (null == cc)
		{
			FreeQueryModule
					.getInstance()
					.getSystemConfigService()
					.createSystemConfig(config.getKey(), config.getValue(),
							config.getLongValue());
		} else
		{
			FreeQueryModule
					.getInstance()
					.getSystemConfigService()
					.updateSystemConfig(config.getKey(), config.getValue(),
							config.getLongValue());
		}

		String logDetail = config.getKey() + "=" + config.getValue() + ","
				+ config.getLongValue();
		if (logDetail.length() > 255)
		{
			logDetail = logDetail.substring(0, 255 - 1);
		}
		OperationLog.getInstance().addOperationLog(OperationType.SYSTEM_CONFIG,
				logDetail);
	}

	public ISystemConfig getSystemConfig(String key)
	{
		return FreeQueryModule.getInstance().getSystemConfigService().getSystemConfig(
				key);
	}
}
