/*
 * Wraps a repository field and builds its column SQL from a fresh AbstractTable. For example, with
 * a double-quote identifier quote and a field named AMOUNT, the result is the table's temp id,
 * then a dot, then "AMOUNT" in quotes.
 */
package quararix.freequery.metadata;

import quararix.freequery.expression.SQLPart;
import quararix.freequery.repository.BasicField;
import quararix.util.ValueType;

/**
 * A stored field of a table: its column, qualified by the alias of its table (see AbstractTable).
 */
public class BasicFieldBO extends AbstractFieldBO {

	private final BasicField field;

	public BasicFieldBO(BasicField field) {
		this.field = field;
	}

	/**
	 * Each call returns a new wrapper around the field's table.
	 */
	public AbstractTable getTable() {
		return new AbstractTable(field.getTable());
	}

	public String getId() {
		return field.getId();
	}

	public String getName() {
		return field.getName();
	}

	public String getAlias() {
		// A null or empty alias falls back to the field's name.
		return field.getAlias() == null || field.getAlias().length() == 0 ? field.getName() : field.getAlias();
	}

	public ValueType getDataType() {
		return field.getDataType();
	}

	@Override
	public String getDataFormat() {
		return field.getDataFormat();
	}

	public SQLPart getSQLPart() {
		AbstractTable table = getTable();
		return new SQLPart(table.getTempID() + "." + table.quote(field.getName()));
	}
}
