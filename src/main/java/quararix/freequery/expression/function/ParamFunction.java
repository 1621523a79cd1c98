package quararix.freequery.expression.function;

import java.util.Map;

import quararix.freequery.expression.ParamValue;
import quararix.freequery.querydata.GridData;
import quararix.freequery.repository.Parameter;

/**
 * A function that gives the values of a parameter (a parameter of the FUNC type names a subclass,
 * by its name relative to this package); subclasses have a public no-argument constructor.
 */
public abstract class ParamFunction {

	/**
	 * The values of the parameter, given the values the other parameters have (by id; may be
	 * null).
	 */
	public abstract GridData getGridData(Parameter param, Map<String, ParamValue> paramValues);
}
