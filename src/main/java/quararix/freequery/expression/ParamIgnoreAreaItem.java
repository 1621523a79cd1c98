package quararix.freequery.expression;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;

/**
 * An optional part of an expression, written {[ ... ]}: it renders its inner expression, or the
 * always-true condition 1 = 1 when a parameter inside has no value, so an area is a whole
 * condition. E.g. "where {[ A = ^P_x^ ]} and B > 0" leaves A unrestricted until x has a value.
 */
public class ParamIgnoreAreaItem implements IExpressionItem {

	private final Expression expression;

	public ParamIgnoreAreaItem(Expression expression) {
		this.expression = expression;
	}

	public Expression getExpression() {
		return expression;
	}

	public SQLPart getSQLPart() {
		try {
			return new SQLPart(expression.getSQLPart().getSqlStr());
		} catch (QuararixException e) {
			// Only a missing value drops the area; any other error passes on.
			if (e.getErrorCode() != FreeQueryErrorCode.EXPR_PARAME_NULL_VALUE)
				throw e;
			// The spaces keep it apart from the text around it; a nested area falls back on its
			// own.
			return new SQLPart(" 1 = 1 ");
		}
	}
}
