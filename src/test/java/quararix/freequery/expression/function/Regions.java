package quararix.freequery.expression.function;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import quararix.freequery.expression.ParamValue;
import quararix.freequery.querydata.ConstParamValue;
import quararix.freequery.querydata.GridData;
import quararix.freequery.repository.Parameter;

/**
 * A parameter function of the tests: two regions, in a tree of code and name.
 */
public class Regions extends ParamTreeFunction {

	public GridData getGridData(Parameter param, Map<String, ParamValue> paramValues) {
		return new ConstParamValue("N,North;S,South");
	}

	public List<List<String>> getSelectOptions() {
		return Arrays.asList(Arrays.asList("code", "Code"), Arrays.asList("name", "Name"));
	}
}
