package quararix.freequery.repository;

import quararix.repository.BaseDAO;

/**
 * The DAO of the calculated fields.
 */
public class CalcFieldDAO extends BaseDAO<CalcField> {

	public CalcFieldDAO() {
		super(CalcField.class);
	}

	/**
	 * The calculated field of the data source that has the name, or null.
	 */
	public CalcField getByName(String dataSourceId, String name) {
		// Names match exactly and only within the given data source. If several match, whichever
		// comes first is returned.
		return findFirst("from CalcField where dataSource.id = ? and name = ?", dataSourceId, name);
	}
}
