/*
 * Serves system settings through one shared instance backed by a BaseDAO of SystemConfig whose id
 * is the setting key. Every read goes through getSystemConfig, so getValue and getLongValue answer
 * null for a key with no row. updateSystemConfigs loads each key first to choose between create
 * and update.
 */
package quararix.config;

import java.util.ArrayList;
import java.util.List;

import quararix.repository.BaseDAO;
import quararix.repository.SystemConfig;

/**
 * The system settings, one repository row per key.
 */
public class SystemConfigService implements ISystemConfigService {

	private static final SystemConfigService instance = new SystemConfigService();

	private final BaseDAO<SystemConfig> dao = new BaseDAO<SystemConfig>(SystemConfig.class);

	public static SystemConfigService getInstance() {
		return instance;
	}

	public String getValue(String key) {
		SystemConfig config = getSystemConfig(key);
		return config == null ? null : config.getValue();
	}

	public String getLongValue(String key) {
		SystemConfig config = getSystemConfig(key);
		return config == null ? null : config.getLongValue();
	}

	public SystemConfig getSystemConfig(String key) {
		return dao.load(key);
	}

	public List<ISystemConfig> getSystemConfigs() {
		// The query result is copied into a new list of ISystemConfig, in key order.
		return new ArrayList<ISystemConfig>(dao.find("from SystemConfig order by key"));
	}

	/**
	 * Stores each given setting, creating the keys that are new.
	 */
	public void updateSystemConfigs(List<ISystemConfig> configs) {
		for (ISystemConfig config : configs) {
			// Example: given settings A (no row yet) and B (stored), A is saved as a new row and
			// B's loaded object takes the new values.
			if (getSystemConfig(config.getKey()) == null)
				createSystemConfig(config.getKey(), config.getValue(), config.getLongValue());
			else
				updateSystemConfig(config.getKey(), config.getValue(), config.getLongValue());
		}
	}

	public void createSystemConfig(String key, String value, String longValue) {
		dao.save(new SystemConfig(key, value, longValue));
	}

	public void updateSystemConfig(String key, String value, String longValue) {
		SystemConfig config = getSystemConfig(key);
		config.setValue(value);
		config.setLongValue(longValue);
	}
}
