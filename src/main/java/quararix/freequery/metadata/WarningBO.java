package quararix.freequery.metadata;

import java.util.List;

import quararix.freequery.expression.IExpressionItem;

/**
 * A warning of a business view: a condition on its output fields (and parameters) that marks the
 * rows meeting it.
 */
public class WarningBO {

	private final String id;

	private final String name;

	/**
	 * The condition as expression items; the constructor keeps the given list itself, so later
	 * changes by the caller show through here.
	 */
	private final List<IExpressionItem> warningExpr;

	public WarningBO(String id, String name, List<IExpressionItem> warningExpr) {
		this.id = id;
		this.name = name;
		this.warningExpr = warningExpr;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<IExpressionItem> getWarningExpr() {
		return warningExpr;
	}
}
