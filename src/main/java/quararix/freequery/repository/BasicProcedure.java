/*
 * Holds one registered procedure or macro as a mutable bean: where it lives (catalog, schema, data
 * source), its result index, and its lists of parameters and result columns. Each entry type of
 * those lists has its own procedure property for its owner. Two instances count as the same when
 * their ids match, as with the table and field beans.
 */
package quararix.freequery.repository;

import java.util.List;

import quararix.freequery.basicdata.JDBCTableType;
import quararix.repository.IResource;

/**
 * A stored procedure or macro of a data source registered in the repository, with its parameters
 * and result columns.
 */
public class BasicProcedure implements IResource {

	private String id;

	private String name;

	private String alias;

	private String desc;

	private String catalog;

	private String schema;

	private DataSource dataSource;

	/**
	 * Declared as an int, so it is 0 until set, and nothing here checks its range.
	 */
	private int resultIndex;

	private JDBCTableType tableType;

	private List<BasicProcedureParam> params;

	private List<BasicProcedureField> fields;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public int getResultIndex() {
		return resultIndex;
	}

	public void setResultIndex(int resultIndex) {
		this.resultIndex = resultIndex;
	}

	/**
	 * The kind of routine, or null for a stored procedure.
	 */
	public JDBCTableType getTableType() {
		return tableType;
	}

	public void setTableType(JDBCTableType tableType) {
		this.tableType = tableType;
	}

	public List<BasicProcedureParam> getParams() {
		return params;
	}

	/**
	 * Stores the caller's list itself, not a copy, so later changes to that list show through
	 * getParams(); the params' own procedure properties are not set here.
	 */
	public void setParams(List<BasicProcedureParam> params) {
		this.params = params;
	}

	public List<BasicProcedureField> getFields() {
		return fields;
	}

	/**
	 * The same holds as for params: the list is kept by reference and the fields' procedure
	 * properties are left as they are.
	 */
	public void setFields(List<BasicProcedureField> fields) {
		this.fields = fields;
	}

	/**
	 * Equal when the ids are equal (the callers remove client copies from stored lists).
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Without an id, only the same instance is equal, so two new procedures never match each
		// other.
		if (!(o instanceof BasicProcedure) || getId() == null)
			return false;
		return getId().equals(((BasicProcedure) o).getId());
	}

	@Override
	public int hashCode() {
		// A null id gives 0, which matches equals, under which id-less procedures equal only
		// themselves.
		return getId() == null ? 0 : getId().hashCode();
	}
}
