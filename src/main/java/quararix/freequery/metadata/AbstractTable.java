package quararix.freequery.metadata;

import quararix.freequery.expression.Expression;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.expression.SQLPart;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.util.SessionUUIDGenerator;

/**
 * A stored table as queries use it: its SQL part is the table, qualified by its schema, with its
 * alias (T and the table's short id), and its columns are named through that alias. Names are
 * quoted with the identifier quote of the data source, if it has one (unquoted names are taken as
 * the database folds them, e.g. upper case in HSQLDB).
 */
public class AbstractTable implements IExpressionItem {

	private final BasicTable table;

	public AbstractTable(BasicTable table) {
		this.table = table;
	}

	public String getId() {
		return table.getId();
	}

	/**
	 * The table alias, derived from the table id. BasicFieldBO qualifies its columns with this
	 * same value.
	 */
	String getTempID() {
		return SessionUUIDGenerator.buildTableTempID(table.getId());
	}

	String quote(String name) {
		// With no data source or no quote string, names go in unquoted. Spaces around the quote
		// are dropped.
		String q = table.getDataSource() == null ? null : table.getDataSource().getIdentifierQuoteString();
		q = q == null ? "" : q.trim();
		return q + name + q;
	}

	/**
	 * For a reference table only the text after the first dot is kept. A name without a dot is
	 * kept whole, since indexOf then gives -1.
	 */
	public SQLPart getSQLPart() {
		// a reference table (TABREF...) is named REF<n>.<table>
		String name = table.getId().startsWith("TABREF") ? table.getName().substring(table.getName().indexOf('.') + 1)
				: table.getName();
		// A null or empty schema leaves the name unqualified. With schema S, name N, quote " and
		// alias A the part is "S"."N" A.
		String schema = table.getSchema() == null || table.getSchema().length() == 0 ? "" : quote(table.getSchema()) + ".";
		return new SQLPart(schema + quote(name) + " " + getTempID());
	}

	/**
	 * The condition that limits the rows of the table for the query's user, or null. The
	 * repository keeps no conditions with the row permissions of a table (only its priority), so
	 * there is none.
	 */
	public Expression getRowPermissionExp(BusinessViewState state) {
		return null;
	}
}
