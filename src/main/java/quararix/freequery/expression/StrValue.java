/*
 * Holds a text parameter value and renders it as a quoted SQL literal.
 */
package quararix.freequery.expression;

/**
 * A text value.
 */
public class StrValue extends ParamValue {

	private final String value;

	public StrValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		// A null text gives NULL; it's gives 'it''s'.
		return quote(value);
	}
}
