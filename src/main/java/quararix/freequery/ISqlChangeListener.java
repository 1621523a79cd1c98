package quararix.freequery;

import java.util.Map;

/**
 * A hook that, while active, replaces the query a result store is about to run: its parameter
 * map holds the SQL ("querySql") and the id of the data source to run it on ("dataSourceID").
 */
public interface ISqlChangeListener {
	/**
	 * The key names, including their case, must be exactly "querySql" and "dataSourceID".
	 */
	Map<String, Object> getParamMap();

	boolean isActive();
}
