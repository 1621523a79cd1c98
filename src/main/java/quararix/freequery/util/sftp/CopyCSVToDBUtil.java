package quararix.freequery.util.sftp;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.repository.DAOModule;
import quararix.util.StringUtil;

/**
 * Loading CSV files into a data source: the connection it loads on.
 */
public class CopyCSVToDBUtil {

	/**
	 * A connection of its own to the data source (not one of its pool), in auto-commit mode, for
	 * statements that change the database (DDL, bulk loads); the caller closes it. A data source
	 * whose users sign on for themselves connects as the current dynamic user.
	 */
	public static Connection getConnection(String dsId) throws Exception {
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		// An unknown id fails, with the id as detail, instead of returning null.
		if (ds == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST).setDetail(dsId);
		// The driver is loaded through DAOModule's class loader and made new for each call.
		Driver driver = (Driver) DAOModule.classLoader.loadClass(ds.getDriver()).getDeclaredConstructor()
				.newInstance();
		// Only the text DYNAMIC switches to the dynamic credentials; any other type uses the
		// stored user and password.
		boolean dynamic = StringUtil.equals(ds.getAuthenticationType(), "DYNAMIC");
		String user = dynamic ? ds.getDynamicUser() : ds.getUser();
		String password = dynamic ? ds.getDynamicPassword() : ds.getPassword();
		Properties props = new Properties();
		// Null credentials are left out, since Properties rejects null values.
		if (user != null)
			props.setProperty("user", user);
		if (password != null)
			props.setProperty("password", password);
		Connection conn = driver.connect(ds.getUrl(), props);
		// Driver.connect returns null when the URL is not for this driver; this is reported as a
		// connection error.
		if (conn == null)
			throw new QuararixException(FreeQueryErrorCode.META_TEST_CONNECTION_ERROR).setDetail(ds.getUrl());
		// Set explicitly, so DDL and bulk loads take effect without a commit from the caller.
		conn.setAutoCommit(true);
		return conn;
	}
}
