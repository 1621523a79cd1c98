/*
 * Holds a business view as a plain bean: its identity and labels, the DataSource it belongs to,
 * and its output fields, which it exposes through the ITable contract.
 */
package quararix.freequery.repository;

import java.util.List;

/**
 * A business view (data set) of a data source, with its output fields.
 */
public class BusinessView implements ITable {

	private String id;

	private String name;

	private String alias;

	private String desc;

	private DataSource dataSource;

	/**
	 * Typed as a list of BusinessViewOutputField, which satisfies ITable's List<? extends IField>
	 * return type; it stays null until setFields is called.
	 */
	private List<BusinessViewOutputField> fields;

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

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public List<BusinessViewOutputField> getFields() {
		return fields;
	}

	public void setFields(List<BusinessViewOutputField> fields) {
		this.fields = fields;
	}
}
