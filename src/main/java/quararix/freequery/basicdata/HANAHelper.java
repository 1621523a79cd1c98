package quararix.freequery.basicdata;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import quararix.freequery.repository.BasicTable;

/**
 * SAP HANA calculation views take input parameters; those read for a view are kept by the view's
 * table id until the view is synchronised again.
 */
public class HANAHelper {

	/**
	 * Keyed by the view's table id and shared by all threads, hence the concurrent map.
	 */
	static final Map<String, List<String>> viewParameters = new ConcurrentHashMap<String, List<String>>();

	/**
	 * Forgets the parameters read for the view, so that they are read anew.
	 */
	public static void removeViewParameterCache(BasicTable view) {
		// Does nothing for a view with nothing kept. The id must not be null, because a
		// ConcurrentHashMap takes no null keys.
		viewParameters.remove(view.getId());
	}
}
