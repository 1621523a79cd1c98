package quararix.freequery.basicdata;

/**
 * A table, view or procedure as the database's dictionary lists it, before it is registered in
 * the repository.
 */
public class JDBCTable {

	/**
	 * TABLE and VIEW come from table listings, PROC from procedure listings.
	 */
	public enum Type {
		TABLE, VIEW, PROC
	}

	private String catalog;

	private String schema;

	private String name;

	private String alias;

	private String desc;

	private Type type;

	/**
	 * Set only for routines that are not plain procedures, such as MACRO; null otherwise.
	 */
	private JDBCTableType tableType;

	/**
	 * For the client's copies, which are filled field by field.
	 */
	@SuppressWarnings("unused")
	private JDBCTable() {
	}

	public JDBCTable(String schema, String name, Type type, String desc) {
		this(null, schema, name, type, null, desc);
	}

	public JDBCTable(String schema, String name, Type type, JDBCTableType tableType, String desc) {
		this(null, schema, name, type, tableType, desc);
	}

	public JDBCTable(String catalog, String schema, String name, Type type, String desc) {
		this(catalog, schema, name, type, null, desc);
	}

	/**
	 * Every public constructor ends here. None sets the alias, so getAlias gives the name until a
	 * client copy fills one in.
	 */
	private JDBCTable(String catalog, String schema, String name, Type type, JDBCTableType tableType, String desc) {
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
		this.type = type;
		this.tableType = tableType;
		this.desc = desc;
	}

	public String getCatalog() {
		return catalog;
	}

	public String getSchema() {
		return schema;
	}

	public String getName() {
		return name;
	}

	/**
	 * The alias the table is registered under: the name unless one was set.
	 */
	public String getAlias() {
		// An empty alias counts as unset: alias "" with name "ORDERS" gives "ORDERS".
		return alias == null || alias.length() == 0 ? name : alias;
	}

	public String getDesc() {
		return desc;
	}

	public Type getType() {
		return type;
	}

	public JDBCTableType getTableType() {
		return tableType;
	}
}
