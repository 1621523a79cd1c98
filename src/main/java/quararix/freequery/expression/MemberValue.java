package quararix.freequery.expression;

/**
 * One member (e.g. of a tree parameter), known by its text.
 */
public class MemberValue extends ParamValue {

	private final String value;

	public MemberValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		// Quoted by the same rules as StrValue.
		return quote(value);
	}
}
