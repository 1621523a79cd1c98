/*
 * Holds one key with a short and a long value, as a mapped entity and as the ISystemConfig view.
 * The no-argument constructor and the setters let Hibernate fill it from a row.
 */
package quararix.repository;

import quararix.config.ISystemConfig;

/**
 * One system setting (table t_systemconfig): a key with a short and a long value.
 */
public class SystemConfig implements ISystemConfig {

	private String key;

	private String value;

	private String longValue;

	public SystemConfig() {
	}

	public SystemConfig(String key, String value, String longValue) {
		this.key = key;
		this.value = value;
		this.longValue = longValue;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLongValue() {
		return longValue;
	}

	public void setLongValue(String longValue) {
		this.longValue = longValue;
	}
}
