package quararix.freequery.repository;

import java.io.Serializable;

import quararix.freequery.util.SysParams;

/**
 * A setting of one user (table t_userconfig), identified by the user and the key (UserConfigKey).
 */
public class UserConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;

	private SysParams key;

	private String value;

	private String longValue;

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

	/**
	 * Equal when user and key are equal (the callers look stored settings up with indexOf).
	 */
	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so equals(null) returns false.
		if (!(o instanceof UserConfig))
			return false;
		UserConfig other = (UserConfig) o;
		// The key is compared with ==, so keys match only as the same object. Two null users count
		// as equal.
		return key == other.key && (userId == null ? other.userId == null : userId.equals(other.userId));
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal settings hash alike. A user hash h with a
		// null key gives h*31.
		return (userId == null ? 0 : userId.hashCode()) * 31 + (key == null ? 0 : key.hashCode());
	}
}
