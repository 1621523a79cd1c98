package quararix.freequery.metadata;

import quararix.freequery.expression.SQLPart;
import quararix.freequery.repository.BasicProcedureField;
import quararix.util.ValueType;

/**
 * A result field of a registered procedure. Its SQL part is its name: a procedure view reads it
 * from the procedure's result, not through SQL.
 */
public class ProcedureFieldBO extends AbstractFieldBO {

	private final BasicProcedureField field;

	public ProcedureFieldBO(BasicProcedureField field) {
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

	/**
	 * The bare name, with no table prefix or quoting. Each call makes a new part.
	 */
	public SQLPart getSQLPart() {
		return new SQLPart(field.getName());
	}
}
