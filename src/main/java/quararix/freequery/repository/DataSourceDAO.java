/*
 * Looks up a data source by exact name, case-insensitive name or alias, each through a query with
 * one positional parameter.
 */
package quararix.freequery.repository;

import quararix.repository.BaseDAO;

/**
 * The DAO of the data sources.
 */
public class DataSourceDAO extends BaseDAO<DataSource> {

	public DataSourceDAO() {
		super(DataSource.class);
	}

	public DataSource getByName(String name) {
		return findFirst("from DataSource where name = ?", name);
	}

	public DataSource getByNameIgnoreCase(String name) {
		// Lower-cases both sides, so "Sales" finds a source stored as "SALES".
		return findFirst("from DataSource where lower(name) = lower(?)", name);
	}

	public DataSource getByAlias(String alias) {
		return findFirst("from DataSource where alias = ?", alias);
	}
}
