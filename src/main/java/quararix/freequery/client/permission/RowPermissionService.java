package quararix.freequery.client.permission;

/**
 * Whom the row permissions of a table apply to. The repository keeps a table's row permissions
 * with their priority only, without an apply range, so they apply to every user.
 */
public class RowPermissionService {

	private static final RowPermissionService instance = new RowPermissionService();

	public static RowPermissionService getInstance() {
		return instance;
	}

	/**
	 * Whether the row permissions of the table have no apply range (then they apply to everyone).
	 */
	public boolean isApplyRangeEmpty(String tableId, String userId) {
		// Always true for every table and user, as the repository keeps no apply ranges.
		return true;
	}

	/**
	 * Whether the user (the current one for null) is in the apply range of the table's row
	 * permissions; everyone is in an empty range.
	 */
	public boolean checkCurrentUserInApplyRange(String tableId, String userId) {
		// Because every range counts as empty, every user is in it.
		return isApplyRangeEmpty(tableId, userId);
	}
}
