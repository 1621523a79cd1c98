package quararix.freequery.repository;

import java.util.List;

import quararix.repository.BaseDAO;

/**
 * The DAO of the user settings; their ids are UserConfigKeys.
 */
public class UserConfigDAO extends BaseDAO<UserConfig> {

	public UserConfigDAO() {
		super(UserConfig.class);
	}

	public List<UserConfig> getByUser(String userId) {
		// Matches the userId exactly, so settings of other users are never returned.
		return find("from UserConfig where userId = ?", userId);
	}
}
