package quararix.freequery.expression;

import java.util.List;

/**
 * Several values of a multi-select parameter. getValue is their texts joined by commas; in SQL
 * they are a list of literals (see SQLPartBuilder).
 */
public class MultiValue extends ParamValue {

	private final List<String> values;

	public MultiValue(List<String> values) {
		this.values = values;
	}

	public List<String> getValues() {
		return values;
	}

	public String getValue() {
		// For display only: a and b'c give "a,b'c" here, and 'a','b''c' in SQL.
		return String.join(",", values);
	}

	@Override
	public String toString() {
		return SQLPartBuilder.getSQLPart(this).getSqlStr();
	}
}
