package quararix.freequery.report;

import org.w3c.dom.Element;

import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.util.AggregateMethod;
import quararix.freequery.util.SessionUUIDGenerator;
import quararix.util.ValueType;

/**
 * A column of a report: the output field of the business view it shows (if any), with the name,
 * alias, type, format, transform rule and aggregation the report gives it. Its id is the id of the
 * output field (or of a raw SQL column, TEXT_FIELD.&lt;name&gt;).
 */
public class ReportField {

	private String id;

	private String name;

	private String alias;

	private ValueType dataType;

	private String dataFormat;

	private String transformRule;

	private AggregateMethod aggregateMethod = AggregateMethod.NULL;

	private BusinessViewOutputFieldBO businessViewField;

	/**
	 * The field as a report stores it: the attributes id, name, alias, dataType, format,
	 * transformRule and aggregate of the element (each may be missing).
	 */
	public ReportField(Element element) {
		id = attr(element, "id");
		name = attr(element, "name");
		alias = attr(element, "alias");
		// When the dataType attribute is missing, the type stays null rather than getting a
		// default.
		dataType = attr(element, "dataType") == null ? null : ValueType.valueOf(attr(element, "dataType"));
		dataFormat = attr(element, "format");
		transformRule = attr(element, "transformRule");
		// When the aggregate attribute is missing, the method stays AggregateMethod.NULL, never a
		// Java null.
		if (attr(element, "aggregate") != null)
			aggregateMethod = AggregateMethod.valueOf(attr(element, "aggregate"));
	}

	/**
	 * The column that shows an output field as the view defines it.
	 */
	public ReportField(BusinessViewOutputFieldBO field) {
		id = field.getId();
		name = field.getName();
		alias = field.getAlias();
		dataType = field.getDataType();
		dataFormat = field.getDataFormat();
		transformRule = field.getTransformRule();
		// Keeping the output field lets getTempId and getRefId answer from the view. The element
		// constructor leaves it null.
		businessViewField = field;
	}

	private static String attr(Element element, String name) {
		// Maps a missing attribute to null, so callers can tell a missing attribute from a present
		// one.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The id of a column of a raw SQL view.
	 */
	public void setRawSqlFieldId(String id) {
		// Sets the same id as setId. The class comment gives the form of raw SQL column ids,
		// TEXT_FIELD.<name>.
		this.id = id;
	}

	/**
	 * The alias of the column in the SQL of the view: the temp id of its output field.
	 */
	public String getTempId() {
		// A field without an output field, such as one read from an element, builds its temp id
		// from the id. Set the id before calling this.
		return businessViewField != null ? businessViewField.getTempID() : SessionUUIDGenerator.buildFieldTempID(id);
	}

	/**
	 * The id of the field the output field refers to, or null.
	 */
	public String getRefId() {
		return businessViewField == null ? null : businessViewField.getReferencedFieldId();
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

	public ValueType getDataType() {
		return dataType;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}

	public String getDataFormat() {
		return dataFormat;
	}

	/**
	 * Sets the value that getDataFormat returns, despite the different name.
	 */
	public void setFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	public String getTransformRule() {
		return transformRule;
	}

	public void setTransformRule(String transformRule) {
		this.transformRule = transformRule;
	}

	public AggregateMethod getAggregateMethod() {
		return aggregateMethod;
	}

	public BusinessViewOutputFieldBO getBusinessViewField() {
		return businessViewField;
	}

	public void setBusinessViewField(BusinessViewOutputFieldBO businessViewField) {
		this.businessViewField = businessViewField;
	}

	@Override
	public String toString() {
		return id + ":" + dataType + ":" + dataFormat + ":" + transformRule + ":" + aggregateMethod;
	}
}
