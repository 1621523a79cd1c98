/*
 * The identifier of one user setting, made of the user id and the SysParams key. UserConfigDAO
 * uses it as the id of UserConfig.
 */
package quararix.freequery.repository;

import java.io.Serializable;

import quararix.freequery.util.SysParams;

/**
 * The identifier of a user setting: the user and the setting's key.
 */
public class UserConfigKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;

	private SysParams key;

	/**
	 * Lets a key be made empty and then filled in through the setters.
	 */
	public UserConfigKey() {
	}

	public UserConfigKey(String userId, SysParams key) {
		this.userId = userId;
		this.key = key;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public SysParams getKey() {
		return key;
	}

	public void setKey(SysParams key) {
		this.key = key;
	}

	/**
	 * Two keys are equal only when they hold the same SysParams instance, because the key is
	 * compared with ==. User ids are compared null-safely, so two null user ids count as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof UserConfigKey))
			return false;
		UserConfigKey other = (UserConfigKey) o;
		return key == other.key && (userId == null ? other.userId == null : userId.equals(other.userId));
	}

	/**
	 * Agrees with equals. For example, a null user id with a null key gives 0*31+0 = 0.
	 */
	@Override
	public int hashCode() {
		return (userId == null ? 0 : userId.hashCode()) * 31 + (key == null ? 0 : key.hashCode());
	}
}
