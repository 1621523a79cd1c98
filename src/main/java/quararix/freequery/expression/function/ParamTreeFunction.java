package quararix.freequery.expression.function;

import java.util.List;

/**
 * A parameter function whose values form a tree.
 */
public abstract class ParamTreeFunction extends ParamFunction {

	/**
	 * The columns of the tree's values, each its name and alias.
	 */
	public abstract List<List<String>> getSelectOptions();
}
