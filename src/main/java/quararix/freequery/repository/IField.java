package quararix.freequery.repository;

import quararix.util.ValueType;

/**
 * A field of a table or a business view.
 */
public interface IField {
	/**
	 * BusinessViewOutputField implements this interface, which lets a BusinessView serve as an
	 * ITable.
	 */
	String getName();

	String getAlias();

	ValueType getDataType();
}
