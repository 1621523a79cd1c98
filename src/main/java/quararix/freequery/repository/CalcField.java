/*
 * Stores one calculated field of a data source as a bean: the expression text with its name and
 * labels, the result type and format, a condition, two flags, and a direct reference to the owning
 * DataSource, which CalcFieldDAO.getByName filters on through dataSource.id.
 */
package quararix.freequery.repository;

import quararix.repository.IResource;
import quararix.util.ValueType;

/**
 * A calculated field of a data source: an expression over its fields.
 */
public class CalcField implements IResource {

	private String id;

	private String name;

	private String alias;

	private String desc;

	private String expression;

	private ValueType dataType;

	/**
	 * Kept as a string, the same type as the name key that DataFormatDAO.getByName takes.
	 */
	private String dataFormat;

	private String condition;

	private boolean isInGroup;

	private boolean isBuildSql;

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

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public ValueType getDataType() {
		return dataType;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}

	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	/**
	 * Named getIsInGroup rather than isInGroup, so bean introspection sees a property called
	 * isInGroup; renaming the accessor would change the property name to inGroup. Both flags
	 * default to false.
	 */
	public boolean getIsInGroup() {
		return isInGroup;
	}

	public void setIsInGroup(boolean isInGroup) {
		this.isInGroup = isInGroup;
	}

	public boolean getIsBuildSql() {
		return isBuildSql;
	}

	public void setIsBuildSql(boolean isBuildSql) {
		this.isBuildSql = isBuildSql;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
}
