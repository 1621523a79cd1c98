package quararix.freequery.expression;

/**
 * A piece of an expression: text, a field or table reference, a parameter, an area or a whole
 * sub-expression, each rendered as SQL.
 */
public interface IExpressionItem {
	/**
	 * May throw EXPR_PARAME_NULL_VALUE when a parameter it holds has no value.
	 */
	SQLPart getSQLPart();
}
