package quararix.freequery.querydata;

import java.util.Date;

import quararix.util.ValueType;

/**
 * One cell of a result: its value, the value type it was read as, and the text shown for it.
 */
public class CellData {

	private ValueType type;

	private Object value;

	private String displayValue;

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

	public boolean isNull() {
		return value == null;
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
		return value == null ? 0 : Integer.parseInt(value.toString().trim());
	}

	/**
	 * The value as a double: text is parsed, null is 0.
	 */
	public double getDoubleValue() {
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		return value == null ? 0 : Double.parseDouble(value.toString().trim());
	}

	public String getStringValue() {
		return value == null ? null : value.toString();
	}

	/**
	 * The value of a date, time or timestamp cell, else null.
	 */
	public Date getDateValue() {
		return value instanceof Date ? (Date) value : null;
	}
}
