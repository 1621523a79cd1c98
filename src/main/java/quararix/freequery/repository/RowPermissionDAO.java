/*
 * Lists the row permissions of one table, matching on the tableId string through a
 * single-parameter query.
 */
package quararix.freequery.repository;

import java.util.List;

import quararix.repository.BaseDAO;

/**
 * The DAO of the row permissions.
 */
public class RowPermissionDAO extends BaseDAO<RowPermission> {

	public RowPermissionDAO() {
		super(RowPermission.class);
	}

	public List<RowPermission> findObjectsByTableID(String tableId) {
		return find("from RowPermission where tableId = ?", tableId);
	}
}
