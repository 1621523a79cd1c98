package quararix.freequery.repository;

import java.util.List;

/**
 * A table or view of a data source registered in the repository.
 */
public class BasicTable implements ITable {

	private String id;

	private String name;

	private String alias;

	private String desc;

	private String schema;

	private DataSource dataSource;

	/**
	 * Null until set. clone leaves it unset on the copy.
	 */
	private List<BasicField> fields;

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

	public List<BasicField> getFields() {
		return fields;
	}

	public void setFields(List<BasicField> fields) {
		this.fields = fields;
	}

	/**
	 * A copy with the same properties and no field list (the caller gives the copy its own fields).
	 */
	@Override
	public BasicTable clone() {
		BasicTable table = new BasicTable();
		table.setId(id);
		table.setName(name);
		table.setAlias(alias);
		table.setDesc(desc);
		table.setSchema(schema);
		// The data source is shared with the copy, not cloned.
		table.setDataSource(dataSource);
		return table;
	}

	/**
	 * Equal when the ids are equal (the callers remove client copies from stored lists).
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// A table without an id equals only itself, so two unsaved tables are never equal.
		if (!(o instanceof BasicTable) || getId() == null)
			return false;
		return getId().equals(((BasicTable) o).getId());
	}

	@Override
	public int hashCode() {
		// Kept in step with equals: hashed on the id alone and 0 without one.
		return getId() == null ? 0 : getId().hashCode();
	}
}
