package quararix.freequery.metadata;

import quararix.freequery.expression.Expression;
import quararix.freequery.expression.SQLPart;
import quararix.util.ValueType;

/**
 * A calculated field defined in a business view, an expression over the view's fields (of a Java
 * query: over its fields, which the query or the store calculates). When it is built into SQL its
 * SQL part is the expression in parentheses.
 */
public class BusinessViewCalcFieldBO extends AbstractFieldBO {

	private final String id;

	private final String name;

	private final ValueType dataType;

	private final Expression expression;

	private final boolean buildSql;

	public BusinessViewCalcFieldBO(String id, String name, ValueType dataType, Expression expression, boolean buildSql) {
		this.id = id;
		this.name = name;
		this.dataType = dataType;
		this.expression = expression;
		this.buildSql = buildSql;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * This field has no separate alias, so its name serves as both.
	 */
	public String getAlias() {
		return name;
	}

	public ValueType getDataType() {
		return dataType;
	}

	public boolean isBuildSql() {
		// When false, the SQL part is not used and the value is calculated row by row.
		return buildSql;
	}

	public Expression getExpression() {
		return expression;
	}

	public SQLPart getSQLPart() {
		// Parenthesised so operators around the field bind to the whole expression. The expression
		// must not be null.
		return new SQLPart("(" + expression.getSQLPart().getSqlStr() + ")");
	}
}
