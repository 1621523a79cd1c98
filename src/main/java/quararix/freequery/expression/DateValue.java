package quararix.freequery.expression;

/**
 * A date, time or date and time, as text: yyyy-MM-dd, HH:mm or yyyy-MM-dd HH:mm.
 */
public class DateValue extends ParamValue {

	private final String value;

	public DateValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		// Quoted like text, so the SQL gets a string, not a date literal.
		return quote(value);
	}
}
