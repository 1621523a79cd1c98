package quararix.connectionpool;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;

import org.apache.commons.dbcp.DriverConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.impl.GenericObjectPool;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.oltp.IDataSource;
import quararix.repository.DAOModule;
import quararix.util.StringUtil;

/**
 * The JDBC connections of the users' data sources: one pool per data source (per data source and
 * user where it signs on as the session's user), registered in the commons-dbcp PoolingDriver. A
 * URL "JNDI:name" takes its connections from the container's data source of that name.
 */
public class ConnectionPool {

	/**
	 * The pool named "ds1" is reached through the URL "jdbc:apache:commons:dbcp:ds1".
	 */
	private static final String POOL_URL = "jdbc:apache:commons:dbcp:";

	private static final ConnectionPool instance = new ConnectionPool();

	/**
	 * DriverManager.getConnection finds the pools registered here through POOL_URL.
	 */
	private final PoolingDriver driver = new PoolingDriver();

	public static ConnectionPool getInstance() {
		return instance;
	}

	public Connection getConnection(String dsId) throws Exception {
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if (ds == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST).setDetail(dsId);
		return getConnection(ds);
	}

	public Connection getConnection(IDataSource ds) throws Exception {
		if (ds.getUrl().startsWith("JNDI:"))
			return ((javax.sql.DataSource) new InitialContext().lookup(ds.getUrl().substring(5))).getConnection();
		String name = poolName(ds);
		// The check and the creation share one lock, so two threads asking at the same moment
		// create only one pool.
		synchronized (this) {
			if (!registered(name))
				createPool(name, ds);
		}
		return DriverManager.getConnection(POOL_URL + name);
	}

	private String poolName(IDataSource ds) {
		// With DYNAMIC sign-on, data source "ds1" and user "u1" give the pool "ds1.u1", so each
		// user gets a pool of their own.
		return StringUtil.equals(ds.getAuthenticationType(), "DYNAMIC") ? ds.getId() + "." + ds.getDynamicUser()
				: ds.getId();
	}

	private boolean registered(String name) {
		for (String n : driver.getPoolNames()) {
			if (n.equals(name))
				return true;
		}
		return false;
	}

	private void createPool(String name, IDataSource ds) throws Exception {
		// The driver class is loaded through DAOModule.classLoader, not through this class's
		// loader.
		Driver jdbcDriver = (Driver) DAOModule.classLoader.loadClass(ds.getDriver()).getDeclaredConstructor()
				.newInstance();
		Properties props = new Properties();
		boolean dynamic = StringUtil.equals(ds.getAuthenticationType(), "DYNAMIC");
		String user = dynamic ? ds.getDynamicUser() : ds.getUser();
		String password = dynamic ? ds.getDynamicPassword() : ds.getPassword();
		// A null user or password is left out of the properties rather than set to null.
		if (user != null)
			props.setProperty("user", user);
		if (password != null)
			props.setProperty("password", password);
		GenericObjectPool pool = new GenericObjectPool(null);
		// Zero or a negative value keeps the pool's default maximum.
		if (ds.getMaxConnection() > 0)
			pool.setMaxActive(ds.getMaxConnection());
		// Connections are tested on borrow only when a validation query is set.
		pool.setTestOnBorrow(!StringUtil.isNullOrEmpty(ds.getValidationQuery()));
		// The factory is not kept, because its constructor sets itself as the pool's factory.
		// Connections are not read-only and use auto-commit; an isolation of zero or less gives
		// -1, which leaves the driver's own isolation.
		new PoolableConnectionFactory(new DriverConnectionFactory(jdbcDriver, ds.getUrl(), props), pool, null,
				StringUtil.isNullOrEmpty(ds.getValidationQuery()) ? null : ds.getValidationQuery(), false, true,
				ds.getTransactionIsolation() > 0 ? ds.getTransactionIsolation() : -1);
		driver.registerPool(name, pool);
	}

	/**
	 * Closes the pools of the data source, so that the next connection is made with its current
	 * settings.
	 */
	public void closePool(IDataSource ds) throws SQLException {
		for (String name : driver.getPoolNames()) {
			// The "." prefix also closes the per-user pools ("ds1.u1") but not the pools of
			// another source such as "ds10".
			if (name.equals(ds.getId()) || name.startsWith(ds.getId() + "."))
				driver.closePool(name);
		}
	}

	/**
	 * Closes every pool; the repository has its own connections, which stay.
	 */
	public void closeAllPoolExceptRep() throws SQLException {
		for (String name : driver.getPoolNames())
			driver.closePool(name);
	}
}
