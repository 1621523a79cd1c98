/*
 * A stored view of the table links of one data source, with the layout of their diagram.
 * TableLinkViewDAO.getByAlias finds it by the id of its data source together with its alias, so an
 * alias only needs to pick out one view within a single data source.
 */
package quararix.freequery.repository;

import quararix.repository.IResource;

/**
 * The table links (joins) of a data source, with their diagram layout.
 */
public class TableLinkView implements IResource {

	private String id;

	private String name;

	private String alias;

	private String desc;

	/**
	 * The diagram layout as one string; nothing here reads it.
	 */
	private String layout;

	/**
	 * The owning data source, and the first part of the alias lookup in TableLinkViewDAO.
	 */
	private DataSource dataSource;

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

	public String getLayout() {
		return layout;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
}
