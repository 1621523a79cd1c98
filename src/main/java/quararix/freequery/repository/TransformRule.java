/*
 * A stored transform rule, which maps stored values to the values shown. Its type, value and
 * definition are kept as strings that no code here interprets. The rule belongs to a data source,
 * and TransformRuleDAO can list the rules of one data source through that link.
 */
package quararix.freequery.repository;

import quararix.repository.IResource;

/**
 * A rule that maps stored values to display values.
 */
public class TransformRule implements IResource {

	private String id;

	private String name;

	private String alias;

	private String desc;

	/**
	 * The kind of rule, as a string; no allowed values are checked here.
	 */
	private String ruleType;

	private String ruleValue;

	/**
	 * The rule's definition, kept whole; it is not parsed here.
	 */
	private String ruleDefine;

	/**
	 * The owning data source, matched by id in TransformRuleDAO.getTransformRuleByDataSourceId.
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

	public String getRuleType() {
		return ruleType;
	}

	public void setRuleType(String ruleType) {
		this.ruleType = ruleType;
	}

	public String getRuleValue() {
		return ruleValue;
	}

	public void setRuleValue(String ruleValue) {
		this.ruleValue = ruleValue;
	}

	public String getRuleDefine() {
		return ruleDefine;
	}

	public void setRuleDefine(String ruleDefine) {
		this.ruleDefine = ruleDefine;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
}
