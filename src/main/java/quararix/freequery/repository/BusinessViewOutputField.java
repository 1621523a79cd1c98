/*
 * Describes one output column of a business view as a bean; getName, getAlias and getDataType
 * fulfil IField, while the id is an extra key of its own.
 */
package quararix.freequery.repository;

import quararix.util.ValueType;

/**
 * An output field of a business view.
 */
public class BusinessViewOutputField implements IField {

	private String id;

	private String name;

	private String alias;

	/**
	 * The only property that is not a string; readers going through IField see it as the field's
	 * type.
	 */
	private ValueType dataType;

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

	public ValueType getDataType() {
		return dataType;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}
}
