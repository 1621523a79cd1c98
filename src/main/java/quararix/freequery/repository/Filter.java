/*
 * Holds a stored filter as a bean: its expression text, an apply type, and its owner kept as plain
 * id strings for a data source and a business theme rather than as objects.
 */
package quararix.freequery.repository;

import quararix.repository.IResource;

/**
 * A stored filter condition of a data source or a business theme.
 */
public class Filter implements IResource {

	private String id;

	private String name;

	private String alias;

	private String desc;

	private String expression;

	private String applyType;

	/**
	 * Unlike CalcField and Parameter, which hold a DataSource reference, this holds only the id,
	 * so reaching the data source needs a separate lookup by that id.
	 */
	private String dataSourceId;

	private String themeId;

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

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getApplyType() {
		return applyType;
	}

	public void setApplyType(String applyType) {
		this.applyType = applyType;
	}

	public String getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	public String getThemeId() {
		return themeId;
	}

	public void setThemeId(String themeId) {
		this.themeId = themeId;
	}
}
