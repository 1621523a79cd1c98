package quararix.freequery.metadata;

import quararix.freequery.expression.Expression;
import quararix.freequery.util.QueryType;
import quararix.util.CatalogElementType;

/**
 * A query written as SQL text, with the markers Expression parses; a script whose query has
 * statements before or after it runs them as prepare and clean-up statements.
 */
public class RawSqlQuery extends AbstractQuery {

	private final Expression expression;

	RawSqlQuery(BusinessViewBO view, String sql) {
		super(view);
		// Parsed once, with the view id. The text never changes afterwards, so the script check
		// below is fixed.
		this.expression = new Expression(sql, view.getId());
	}

	public QueryType getQueryType() {
		return QueryType.RAWSQL;
	}

	CatalogElementType getViewType() {
		return CatalogElementType.RAWSQL_BUSINESS_VIEW;
	}

	Expression getTableExpression() {
		return expression;
	}

	/**
	 * An "advanced" SQL: a script of several statements, whose columns are told from more rows.
	 */
	public boolean isComplexQuery() {
		// Decided by Expression's isMutilSql on the text given at construction.
		return expression.isMutilSql();
	}
}
