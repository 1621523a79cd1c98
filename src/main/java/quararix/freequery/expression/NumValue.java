/*
 * Holds a parameter's number and renders it as an unquoted SQL numeric literal.
 */
package quararix.freequery.expression;

import java.math.BigDecimal;

/**
 * A number.
 */
public class NumValue extends ParamValue {

	private final double number;

	public NumValue(double number) {
		this.number = number;
	}

	public double getNumber() {
		return number;
	}

	public double getValue() {
		return number;
	}

	@Override
	public String toString() {
		// Plain notation without trailing zeros: 100.0 gives 100 rather than 1E+2, and 2.50 gives
		// 2.5.
		return BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
	}
}
