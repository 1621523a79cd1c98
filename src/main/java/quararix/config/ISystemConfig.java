package quararix.config;

/**
 * One system setting.
 */
public interface ISystemConfig {
	/**
	 * One repository row is kept per key.
	 */
	String getKey();

	String getValue();

	String getLongValue();
}
