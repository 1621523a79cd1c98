/*
 * Keyed access to system settings, each holding a short and a long value, with listing, bulk
 * update and single create or update calls.
 */
package quararix.config;

import java.util.List;

/**
 * The system settings kept in the repository.
 */
public interface ISystemConfigService {
	String getValue(String key);

	String getLongValue(String key);

	ISystemConfig getSystemConfig(String key);

	List<ISystemConfig> getSystemConfigs();

	void updateSystemConfigs(List<ISystemConfig> configs);

	void createSystemConfig(String key, String value, String longValue);

	void updateSystemConfig(String key, String value, String longValue);
}
