package quararix.freequery.metadata;

import quararix.freequery.expression.SQLPart;
import quararix.freequery.repository.JavaQueryDefineField;
import quararix.util.ValueType;

/**
 * A field of a stored Java query. Its SQL part is its name: the store maps it to the column the
 * field's values have in its own tables.
 */
public class JavaQueryFieldBO extends AbstractFieldBO {

	private final JavaQueryDefineField field;

	public JavaQueryFieldBO(JavaQueryDefineField field) {
		this.field = field;
	}

	public JavaQueryDefineField getField() {
		return field;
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
	 * The bare name, with no table prefix. SimpleJavaQueryDataCalcFieldEvaluator finds a row's
	 * cell by this name among its headers. Each call makes a new part.
	 */
	public SQLPart getSQLPart() {
		return new SQLPart(field.getName());
	}
}
