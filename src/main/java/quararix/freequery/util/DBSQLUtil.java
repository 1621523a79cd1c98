package quararix.freequery.util;

import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.repository.DataSource;
import quararix.log.SQLLog;
import quararix.state.IStateModule;
import quararix.user.IUser;

/**
 * Makes the SQL log entries of the statements run on the users' data sources.
 */
public class DBSQLUtil {

	/**
	 * The data source name of statements on the in-memory databases of results.
	 */
	public static final String MEMORY_DATABASE = "MEMDB";

	/**
	 * The entry of a statement run on the data source (by its alias) for a resource (its id or
	 * name, may be empty) by the current user of the state.
	 */
	public static SQLLog createSQLLog(String dsAlias, String resource, IStateModule state, String sql) {
		// A null state gives an entry with no user name and no address, rather than an error.
		IUser user = state == null ? null : state.getCurrentUser();
		String address = state == null ? null : state.getRemoteAddr();
		return new SQLLog(dsAlias, resource, user == null ? null : user.getName(), address, sql);
	}

	/**
	 * The entry of a statement run on the data source of the business view, for the view.
	 */
	public static SQLLog createSQLLog(BusinessViewBO view, IStateModule state, String sql) {
		DataSource ds = view == null ? null : view.getDataSource();
		// A null view logs an empty resource and no data source. A view without a data source logs
		// a null alias.
		return createSQLLog(ds == null ? null : ds.getAlias(), view == null ? "" : view.getId(), state, sql);
	}

	/**
	 * The entry of a statement run for the business view (its id) on the in-memory database that
	 * holds its result.
	 */
	public static SQLLog createSQLLog(String bizViewId, IStateModule state, String sql) {
		// These entries show MEMDB where a data source alias would be.
		return createSQLLog(MEMORY_DATABASE, bizViewId, state, sql);
	}

	/**
	 * The entry of a statement the server runs on its own behalf, e.g. to read a database's
	 * dictionary.
	 */
	public static SQLLog createSQLLogInSystem(IStateModule state, String sql) {
		// SYSTEM takes the place of the data source alias for the server's own statements, with an
		// empty resource.
		return createSQLLog("SYSTEM", "", state, sql);
	}
}
