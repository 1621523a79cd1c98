package quararix.freequery.metadata;

import quararix.freequery.expression.Expression;
import quararix.freequery.expression.SQLPart;
import quararix.freequery.repository.CalcField;
import quararix.util.ValueType;

/**
 * A stored calculated field: an expression over fields. When it is built into SQL its SQL part is
 * the expression in parentheses; otherwise the store calculates it row by row.
 */
public class CalcFieldBO extends AbstractFieldBO {

	private final CalcField field;

	public CalcFieldBO(CalcField field) {
		this.field = field;
	}

	public String getId() {
		return field.getId();
	}

	public String getName() {
		return field.getName();
	}

	public String getAlias() {
		return field.getAlias();
	}

	public ValueType getDataType() {
		return field.getDataType();
	}

	@Override
	public String getDataFormat() {
		return field.getDataFormat();
	}

	public boolean getIsBuildSql() {
		return field.getIsBuildSql();
	}

	public Expression getExpression() {
		return new Expression(field.getExpression(), null);
	}

	public SQLPart getSQLPart() {
		return new SQLPart("(" + getExpression().getSQLPart().getSqlStr() + ")");
	}
}
