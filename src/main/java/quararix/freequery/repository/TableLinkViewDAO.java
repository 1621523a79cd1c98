package quararix.freequery.repository;

import quararix.repository.BaseDAO;

/**
 * The DAO of the table link views.
 */
public class TableLinkViewDAO extends BaseDAO<TableLinkView> {

	public TableLinkViewDAO() {
		super(TableLinkView.class);
	}

	/**
	 * The table link view of the data source that has the alias, or null.
	 */
	public TableLinkView getByAlias(String dataSourceId, String alias) {
		// The alias is matched only among the views of that data source. With several matches, the
		// first is returned.
		return findFirst("from TableLinkView where dataSource.id = ? and alias = ?", dataSourceId, alias);
	}
}
