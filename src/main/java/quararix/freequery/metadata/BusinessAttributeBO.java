package quararix.freequery.metadata;

import quararix.freequery.expression.Expression;
import quararix.freequery.expression.SQLPart;
import quararix.freequery.repository.BusinessAttribute;
import quararix.util.ValueType;

/**
 * An attribute of a business theme: an expression over fields, built into SQL (in parentheses) or
 * calculated row by row like a calculated field.
 */
public class BusinessAttributeBO extends AbstractFieldBO {

	private final BusinessAttribute attr;

	public BusinessAttributeBO(BusinessAttribute attr) {
		this.attr = attr;
	}

	public String getId() {
		return attr.getId();
	}

	public String getName() {
		return attr.getName();
	}

	public String getAlias() {
		return attr.getAlias();
	}

	public ValueType getDataType() {
		return attr.getDataType();
	}

	@Override
	public String getDataFormat() {
		return attr.getDataFormat();
	}

	public boolean getIsBuildSql() {
		return attr.getIsBuildSql();
	}

	public Expression getExpression() {
		// Built anew from the stored text on every call.
		return new Expression(attr.getExpressionText(), null);
	}

	public SQLPart getSQLPart() {
		// The parentheses keep the expression one operand when it is joined into larger SQL, so an
		// a+b attribute multiplied by c stays (a+b)*c.
		return new SQLPart("(" + getExpression().getSQLPart().getSqlStr() + ")");
	}
}
