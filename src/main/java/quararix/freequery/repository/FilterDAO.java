package quararix.freequery.repository;

import quararix.repository.BaseDAO;

/**
 * The DAO of the filters.
 */
public class FilterDAO extends BaseDAO<Filter> {

	/**
	 * Adds no queries of its own; only the base DAO operations apply.
	 */
	public FilterDAO() {
		super(Filter.class);
	}
}
