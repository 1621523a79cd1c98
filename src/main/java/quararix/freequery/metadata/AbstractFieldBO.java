package quararix.freequery.metadata;

import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.expression.SQLPart;
import quararix.freequery.util.SessionUUIDGenerator;
import quararix.util.ValueType;

/**
 * A field as queries use it (a stored field, a calculated field, a business attribute, a field of a
 * Java query or an output field of a business view): its SQL part is the column SQL, its temp id
 * the alias the field's column has in the SQL of a business view.
 */
public abstract class AbstractFieldBO implements IExpressionItem {

	public abstract String getId();

	public abstract String getName();

	public abstract String getAlias();

	public abstract ValueType getDataType();

	public String getDataFormat() {
		return null;
	}

	/**
	 * Derived from the id alone, so fields with the same id share one alias.
	 */
	public String getTempID() {
		return SessionUUIDGenerator.buildFieldTempID(getId());
	}

	/**
	 * The field as an item of a select list: its column SQL with its temp id as alias.
	 */
	public SQLPart getSelectSqlPart() {
		// For column SQL x and temp id y this gives "x as y". It needs getSQLPart from the
		// subclass.
		return new SQLPart(getSQLPart().getSqlStr() + " as " + getTempID());
	}
}
