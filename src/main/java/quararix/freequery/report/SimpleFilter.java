package quararix.freequery.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.SQLPart;
import quararix.freequery.expression.StrValue;
import quararix.freequery.util.SessionUUIDGenerator;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * The conditions a report's user put on its columns (e.g. from the list of a column's values): each
 * a comparison of a report field with values. They are written on the columns of the view's
 * result, named by the fields' temp ids, so the same SQL filters the result in the data source
 * (around the view's query) and in the store's own tables. The condition on one field can be left
 * out for a while, e.g. while the values of that field are listed.
 */
public class SimpleFilter {

	private static final List<String> OPERATORS = Arrays.asList("=", "<>", "<", ">", "<=", ">=", "like", "in");

	private final List<String[]> conditions = new ArrayList<String[]>();

	private final List<ValueType> types = new ArrayList<ValueType>();

	private String disabledFieldId;

	/**
	 * Adds "field operator values": operator one of = &lt;&gt; &lt; &gt; &lt;= &gt;= like in,
	 * the values numbers for a field of a number type, else text.
	 */
	public void addCondition(String fieldId, String operator, ValueType type, String... values) {
		if (!OPERATORS.contains(operator) || values.length == 0 || (values.length > 1 && !"in".equals(operator)))
			throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR).setDetail(operator);
		String[] c = new String[values.length + 2];
		c[0] = fieldId;
		c[1] = operator;
		System.arraycopy(values, 0, c, 2, values.length);
		conditions.add(c);
		types.add(type);
	}

	public void disabledAutoCondition(String fieldId) {
		disabledFieldId = fieldId;
	}

	public void enabledAutoCondition() {
		disabledFieldId = null;
	}

	/**
	 * The conditions in force, joined by and, or null when there is none.
	 */
	public Expression getExpression(DBType dbType) {
		StringBuilder sql = new StringBuilder();
		for (int i = 0; i < conditions.size(); i++) {
			String[] c = conditions.get(i);
			if (c[0].equals(disabledFieldId))
				continue;
			sql.append(sql.length() == 0 ? "" : " and ").append(SessionUUIDGenerator.buildFieldTempID(c[0])).append(' ')
					.append(c[1]).append(' ').append("in".equals(c[1]) ? "(" : "");
			for (int v = 2; v < c.length; v++)
				sql.append(v > 2 ? "," : "").append(literal(c[v], types.get(i)));
			sql.append("in".equals(c[1]) ? ")" : "");
		}
		if (sql.length() == 0)
			return null;
		final SQLPart part = new SQLPart(sql.toString());
		Expression expression = new Expression("", null);
		expression.addExpressionItem(() -> part);
		return expression;
	}

	private static String literal(String value, ValueType type) {
		if (type == ValueType.INTEGER || type == ValueType.LONG || type == ValueType.DOUBLE) {
			try {
				return new BigDecimal(value.trim()).toPlainString();
			} catch (NumberFormatException e) {
				throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR, e).setDetail(value);
			}
		}
		return new StrValue(value).toString();
	}

	@Override
	public String toString() {
		Expression e = getExpression(null);
		return e == null ? "" : e.toString();
	}
}
