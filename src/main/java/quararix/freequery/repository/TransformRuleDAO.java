/*
 * Lookups of transform rules by name, alias or owning data source, and a list of them all, each a
 * single query through the base DAO.
 */
package quararix.freequery.repository;

import java.util.List;

import quararix.repository.BaseDAO;

/**
 * The DAO of the transform rules.
 */
public class TransformRuleDAO extends BaseDAO<TransformRule> {

	public TransformRuleDAO() {
		super(TransformRule.class);
	}

	/**
	 * The query has no order and nothing here keeps names unique, so with duplicate names which
	 * rule comes back is not fixed.
	 */
	public TransformRule getTransformRuleByName(String name) {
		return findFirst("from TransformRule where name = ?", name);
	}

	public TransformRule getTransformRuleByAlias(String alias) {
		return findFirst("from TransformRule where alias = ?", alias);
	}

	public List<TransformRule> getAllTransformRules() {
		return findAll();
	}

	/**
	 * Matches through the dataSource association on its id and returns every rule of that source.
	 */
	public List<TransformRule> getTransformRuleByDataSourceId(String dataSourceId) {
		return find("from TransformRule where dataSource.id = ?", dataSourceId);
	}
}
