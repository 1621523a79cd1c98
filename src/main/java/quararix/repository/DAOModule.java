package quararix.repository;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

import quararix.util.DBType;

/**
 * The repository: an HSQLDB database in files under the data folder, reached through Hibernate
 * with one session per thread. At start the stored version is brought up to date by the upgrade
 * tasks; Hibernate then creates or updates the schema of the mapped entities.
 */
public class DAOModule {

	private static final Logger log = Logger.getLogger(DAOModule.class);

	/**
	 * Loads the classes that users name (JDBC drivers, plug-ins).
	 */
	public static ClassLoader classLoader = DAOModule.class.getClassLoader();

	private static final DAOModule instance = new DAOModule();

	private SessionFactory sessionFactory;

	private String url;

	public static DAOModule getInstance() {
		return instance;
	}

	public void start(File home, List<UpgradeTask> tasks) throws Exception {
		// HSQLDB keeps its files in home/repository under the prefix quararix.
		url = "jdbc:hsqldb:file:" + new File(home, "repository/quararix").getAbsolutePath();
		// Registers the HSQLDB driver with DriverManager before getConnection() first runs.
		Class.forName("org.hsqldb.jdbc.JDBCDriver");
		Connection conn = getConnection();
		try {
			String version = UpgradeHelper.readVersion(conn);
			// A null version means a new repository, so there is nothing to upgrade; the newest
			// version is written after seeding.
			if (version != null)
				version = UpgradeHelper.upgrade(conn, DBType.HSQL, tasks, version);
			// The session factory is built only after the upgrade tasks have run, so Hibernate
			// meets the upgraded tables.
			Configuration cfg = new Configuration().configure();
			cfg.setProperty("hibernate.connection.url", url);
			sessionFactory = cfg.buildSessionFactory();
			HibernateUtil.setSessionFactory(sessionFactory);
			// Seeding comes after the session factory, so the tables Hibernate made exist for the
			// rows of seed.sql.
			if (version == null) {
				seed(conn);
				version = UpgradeHelper.getNewestVersion(tasks);
				UpgradeHelper.writeVersion(conn, version);
			}
			log.info("Repository " + url + " at version " + version);
		} finally {
			conn.close();
		}
	}

	/**
	 * Puts the rows of quararix/repository/seed.sql into a new repository.
	 */
	private void seed(Connection conn) throws Exception {
		InputStream in = DAOModule.class.getResourceAsStream("seed.sql");
		Statement stmt = conn.createStatement();
		try {
			for (String line : IOUtils.readLines(in, "UTF-8")) {
				// Each non-blank line is one statement; only lines that begin with -- in the first
				// column are skipped.
				if (line.trim().length() > 0 && !line.startsWith("--"))
					stmt.executeUpdate(line);
			}
		} finally {
			stmt.close();
			in.close();
		}
	}

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(url, "SA", "");
	}

	public Class<?> loadClass(String name) throws ClassNotFoundException {
		return classLoader.loadClass(name);
	}

	/**
	 * Commits the thread's repository session; called at the end of each request.
	 */
	public void doCommit() {
		HibernateUtil.commitSession();
	}

	public void stop() {
		// Errors of the shutdown are only logged, so stop() does not fail on them.
		sessionFactory.close();
		try {
			Connection conn = getConnection();
			Statement stmt = conn.createStatement();
			stmt.execute("SHUTDOWN");
			conn.close();
		} catch (SQLException e) {
			log.warn("Repository shutdown: " + e.getMessage());
		}
	}
}
