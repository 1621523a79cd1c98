package quararix.freequery.metadata;

import quararix.freequery.repository.IField;
import quararix.util.ValueType;

/**
 * An output column of a Java query.
 */
public class JavaQueryOutputField implements IField {

	private String name;

	private String alias;

	private ValueType dataType;

	private String dataFormat;

	/**
	 * Set once here, with no setters. dataFormat may be null when the column has no display
	 * format.
	 */
	public JavaQueryOutputField(String name, String alias, ValueType dataType, String dataFormat) {
		this.name = name;
		this.alias = alias;
		this.dataType = dataType;
		this.dataFormat = dataFormat;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public ValueType getDataType() {
		return dataType;
	}

	/**
	 * The name of the field's display format, or null.
	 */
	public String getDataFormat() {
		return dataFormat;
	}
}
