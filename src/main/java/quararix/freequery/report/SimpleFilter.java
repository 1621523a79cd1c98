package quararix.freequery.report;

import quararix.freequery.expression.Expression;
import quararix.util.DBType;

/**
 * The conditions a report's user puts on its columns. No remote call sets one, so a report has
 * none: the filter gives no expression, and leaving the condition on one field out for a while
 * (e.g. while the values of that field are listed) changes nothing.
 */
public class SimpleFilter {

	/**
	 * Does nothing, so there is no need to pair it with enabledAutoCondition.
	 */
	public void disabledAutoCondition(String fieldId) {
	}

	public void enabledAutoCondition() {
	}

	/**
	 * The conditions in force, joined by and, or null when there is none.
	 */
	public Expression getExpression(DBType dbType) {
		// Always null, so callers of this filter must handle null.
		return null;
	}

	@Override
	public String toString() {
		return "";
	}
}
