package quararix.freequery.repository;

import quararix.repository.BaseDAO;
import quararix.repository.HibernateUtil;

/**
 * The DAO of the fields of registered tables.
 */
public class BasicFieldDAO extends BaseDAO<BasicField> {

	public BasicFieldDAO() {
		super(BasicField.class);
	}

	/**
	 * The field of the table that has the alias, or null.
	 */
	public BasicField getByAlias(String tableId, String alias) {
		// The parameters bind in order: first the table id, then the alias.
		return findFirst("from BasicField where table.id = ? and alias = ?", tableId, alias);
	}

	/**
	 * Commits the thread's repository session now; later calls work in a new one.
	 */
	public void doCommit() {
		// Work done through other DAOs in the same thread session is committed with it.
		HibernateUtil.commitSession();
	}
}
