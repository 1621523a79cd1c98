package quararix.freequery.querydata;

import java.util.Date;

import quararix.util.ValueType;

/**
 * One cell of a result: its value, the value type it was read as, and the text shown for it.
 */
public class CellData {

	/**
	 * Set only when the cell is built or changed; the numeric setters give it a type only while it
	 * is still null.
	 */
	private ValueType type;

	private Object value;

	private String displayValue;

	private boolean nullValue;

	private boolean useTransformRule;

	private byte[] byteArrayValue;

	public CellData() {
	}

	public CellData(ValueType type, Object value, String displayValue) {
		this.type = type;
		this.value = value;
		this.displayValue = displayValue;
	}

	public ValueType getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	public void setType(ValueType type) {
		this.type = type;
	}

	/**
	 * The value as it is; a value set this way keeps the type the cell has.
	 */
	public void setValue(Object value) {
		this.value = value;
		// Setting a value clears an earlier setNull(true). A null value still reads as null
		// through isNull.
		this.nullValue = false;
	}

	public boolean isNull() {
		// A cell built with a null value counts as null even though the flag was never set.
		return nullValue || value == null;
	}

	/**
	 * Marks the cell as SQL NULL (its value is dropped), or as holding its value again.
	 */
	public void setNull(boolean isNull) {
		this.nullValue = isNull;
		if (isNull)
			this.value = null;
	}

	/**
	 * Whether the display text comes from a transform rule, not from the data format.
	 */
	public boolean isUseTransformRule() {
		return useTransformRule;
	}

	public void setUseTransformRule(boolean useTransformRule) {
		this.useTransformRule = useTransformRule;
	}

	/**
	 * The bytes of a binary cell, whose string value is their Base64 text.
	 */
	public byte[] getByteArrayValue() {
		return byteArrayValue;
	}

	public void setByteArrayValue(byte[] byteArrayValue) {
		this.byteArrayValue = byteArrayValue;
	}

	public void setIntValue(int value) {
		set(Integer.valueOf(value), ValueType.INTEGER);
	}

	public void setLongValue(long value) {
		set(Long.valueOf(value), ValueType.LONG);
	}

	public void setDoubleValue(double value) {
		set(Double.valueOf(value), ValueType.DOUBLE);
	}

	public void setStringValue(String value) {
		set(value, ValueType.STRING);
	}

	/**
	 * A date, time or timestamp value, of that type.
	 */
	public void setDateValue(ValueType type, Date value) {
		this.type = type;
		setValue(value);
	}

	/**
	 * Sets the value; a cell that has no type yet takes the value's.
	 */
	private void set(Object value, ValueType typeOfValue) {
		setValue(value);
		// This only fills a missing type. A cell already typed, for example as DATE, keeps that
		// type when setIntValue is called.
		if (type == null)
			type = typeOfValue;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	/**
	 * The value as an int: numbers are cut to an int, text is parsed, null is 0.
	 */
	public int getIntValue() {
		if (value instanceof Number)
			return ((Number) value).intValue();
		// A Long past the int range wraps, so 2^32 + 5 gives 5. Text that is not an integer, such
		// as "1.5", throws NumberFormatException.
		return value == null ? 0 : Integer.parseInt(value.toString().trim());
	}

	/**
	 * The value as a double: text is parsed, null is 0.
	 */
	public double getDoubleValue() {
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		// Text that does not parse, such as "abc", throws NumberFormatException.
		return value == null ? 0 : Double.parseDouble(value.toString().trim());
	}

	public String getStringValue() {
		return value == null ? null : value.toString();
	}

	/**
	 * The value of a date, time or timestamp cell, else null.
	 */
	public Date getDateValue() {
		// java.sql Date, Time and Timestamp values are Date subclasses, so they are returned as
		// they are.
		return value instanceof Date ? (Date) value : null;
	}
}
