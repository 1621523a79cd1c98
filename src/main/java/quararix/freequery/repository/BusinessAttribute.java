/*
 * Holds one attribute of a business object as a mutable bean: an expression text with its type,
 * format, condition, flags, time and association settings, plus links to its data source, theme
 * and owning object. All values are stored as given; nothing here parses the expression or checks
 * one setting against another.
 */
package quararix.freequery.repository;

import quararix.repository.IResource;
import quararix.util.ValueType;

/**
 * An attribute of a business object: an expression with its type, format and time settings.
 */
public class BusinessAttribute implements IResource {

	private String id;

	private String name;

	private String alias;

	private String desc;

	/**
	 * Kept as raw text; nothing here parses or validates it.
	 */
	private String expressionText;

	private ValueType dataType;

	private String dataFormat;

	/**
	 * A plain string like the expression, stored unchecked.
	 */
	private String condition;

	/**
	 * Both primitive flags default to false. Their accessors use getIs/setIs names, so bean
	 * introspection sees the properties isInGroup and isBuildSql.
	 */
	private boolean isInGroup;

	private boolean isBuildSql;

	/**
	 * An Integer rather than an int, so it can be null; unboxing a null value throws a
	 * NullPointerException, so callers must check for null first.
	 */
	private Integer asInsightCaclField;

	private String geo;

	private String transformRule;

	/**
	 * Stored as free text rather than an enum, so any string is accepted.
	 */
	private String aggregationMode;

	/**
	 * The four time settings are independent strings; nothing here requires them to be set
	 * together.
	 */
	private String timeLevel;

	private String timeCalcFunction;

	private String timeCalcLevel;

	private String timeCalcText;

	/**
	 * The id and the name of the associated property are two separate strings; setting one does
	 * not update the other.
	 */
	private String associationPropertyId;

	private String associationPropertyName;

	private DataSource dataSource;

	/**
	 * The theme and the owning object are set separately, and nothing here checks that the object
	 * belongs to the same theme.
	 */
	private BusinessTheme theme;

	private BusinessObject object;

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

	public String getExpressionText() {
		return expressionText;
	}

	public void setExpressionText(String expressionText) {
		this.expressionText = expressionText;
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

	public Integer getAsInsightCaclField() {
		return asInsightCaclField;
	}

	public void setAsInsightCaclField(Integer asInsightCaclField) {
		this.asInsightCaclField = asInsightCaclField;
	}

	public String getGeo() {
		return geo;
	}

	public void setGeo(String geo) {
		this.geo = geo;
	}

	public String getTransformRule() {
		return transformRule;
	}

	public void setTransformRule(String transformRule) {
		this.transformRule = transformRule;
	}

	public String getAggregationMode() {
		return aggregationMode;
	}

	public void setAggregationMode(String aggregationMode) {
		this.aggregationMode = aggregationMode;
	}

	public String getTimeLevel() {
		return timeLevel;
	}

	public void setTimeLevel(String timeLevel) {
		this.timeLevel = timeLevel;
	}

	public String getTimeCalcFunction() {
		return timeCalcFunction;
	}

	public void setTimeCalcFunction(String timeCalcFunction) {
		this.timeCalcFunction = timeCalcFunction;
	}

	public String getTimeCalcLevel() {
		return timeCalcLevel;
	}

	public void setTimeCalcLevel(String timeCalcLevel) {
		this.timeCalcLevel = timeCalcLevel;
	}

	public String getTimeCalcText() {
		return timeCalcText;
	}

	public void setTimeCalcText(String timeCalcText) {
		this.timeCalcText = timeCalcText;
	}

	public String getAssociationPropertyId() {
		return associationPropertyId;
	}

	public void setAssociationPropertyId(String associationPropertyId) {
		this.associationPropertyId = associationPropertyId;
	}

	public String getAssociationPropertyName() {
		return associationPropertyName;
	}

	public void setAssociationPropertyName(String associationPropertyName) {
		this.associationPropertyName = associationPropertyName;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public BusinessTheme getTheme() {
		return theme;
	}

	public void setTheme(BusinessTheme theme) {
		this.theme = theme;
	}

	public BusinessObject getObject() {
		return object;
	}

	/**
	 * Only this side of the link is set; the object's attribute list is not updated here.
	 */
	public void setObject(BusinessObject object) {
		this.object = object;
	}
}
