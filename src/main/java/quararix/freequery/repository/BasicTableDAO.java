package quararix.freequery.repository;

import quararix.repository.BaseDAO;

/**
 * The DAO of the registered tables.
 */
public class BasicTableDAO extends BaseDAO<BasicTable> {

	public BasicTableDAO() {
		super(BasicTable.class);
	}

	/**
	 * The table of the data source that has the alias, or null.
	 */
	public BasicTable getByAlias(String dataSourceId, String alias) {
		// The data source id binds to the first placeholder and the alias to the second.
		return findFirst("from BasicTable where dataSource.id = ? and alias = ?", dataSourceId, alias);
	}
}
