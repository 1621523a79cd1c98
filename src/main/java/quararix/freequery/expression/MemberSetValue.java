package quararix.freequery.expression;

import java.util.List;

/**
 * Several members, as an SQL list of their texts.
 */
public class MemberSetValue extends ParamValue {

	private final List<String> value;

	public MemberSetValue(List<String> value) {
		this.value = value;
	}

	public List<String> getValue() {
		return value;
	}

	@Override
	public String toString() {
		// An empty or null list gives NULL, so IN (NULL) matches no row.
		return SQLPartBuilder.list(value);
	}
}
