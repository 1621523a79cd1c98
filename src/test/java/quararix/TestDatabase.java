package quararix;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.repository.HibernateUtil;
import quararix.state.StateModule;
import quararix.usermanager.UserManagerModule;
import quararix.util.CatalogElementType;
import quararix.util.DBType;

/**
 * A user database for the tests: an in-memory HSQLDB with two schemas, SALES (ORDERS with 5 rows,
 * the view BIG_ORDERS and the procedure ORDER_COUNT) and HR (STAFF with 2 rows), registered as the
 * data source DS.&lt;name&gt; under DATASOURCES by the administrator.
 */
public class TestDatabase {

	/**
	 * These run in order: the schemas before their tables, and ORDERS before the view and
	 * procedure that read it. Row 1 holds a BIG value above the int range and row 4 a null
	 * ORDERED, for the type and null checks.
	 */
	private static final String[] SQL = { "create schema SALES authorization DBA",
			"create schema HR authorization DBA",
			"create table SALES.ORDERS (ID int primary key, CUSTOMER varchar(40), AMOUNT decimal(10,2),"
					+ " QTY decimal(5,0), BIG bigint, ORDERED date)",
			"insert into SALES.ORDERS values (1, 'Ann', 50.5, 1, 10000000000, date '2024-01-02')",
			"insert into SALES.ORDERS values (2, 'Bob', 150, 2, 2, date '2024-02-03')",
			"insert into SALES.ORDERS values (3, 'Cid', 250.25, 3, 3, date '2024-03-04')",
			"insert into SALES.ORDERS values (4, 'Dee', 99.99, 4, 4, null)",
			"insert into SALES.ORDERS values (5, 'Eve', 1000, 5, 5, date '2024-05-06')",
			"create view SALES.BIG_ORDERS as select ID, CUSTOMER, AMOUNT from SALES.ORDERS where AMOUNT > 100",
			"create procedure SALES.ORDER_COUNT(in MINAMOUNT decimal(10,2), out N int) reads sql data"
					+ " begin atomic set N = (select count(*) from SALES.ORDERS where AMOUNT >= MINAMOUNT); end",
			"create table HR.STAFF (ID int, NAME varchar(40))", "insert into HR.STAFF values (1, 'Flo')",
			"insert into HR.STAFF values (2, 'Gus')" };

	public static String url(String name) {
		// Each name is its own in-memory database and lasts until it is shut down, so creating a
		// name twice fails on the existing schemas.
		return "jdbc:hsqldb:mem:" + name;
	}

	/**
	 * Makes the database and registers it; the test thread then acts as the administrator.
	 */
	public static DataSource create(String name) throws Exception {
		Connection conn = DriverManager.getConnection(url(name), "SA", "");
		Statement stmt = conn.createStatement();
		for (String sql : SQL)
			stmt.execute(sql);
		conn.close();
		// The DAO and catalog calls below act as the current user of this thread, so ADMIN is set
		// before them.
		StateModule.getInstance().setCurrentUser(UserManagerModule.getInstance().getUserById("ADMIN"));
		DataSource ds = new DataSource();
		// The tests reach this data source by the id DS.<name>.
		ds.setId("DS." + name);
		ds.setName(name);
		ds.setAlias(name);
		ds.setDriver("org.hsqldb.jdbc.JDBCDriver");
		ds.setDriverType(DBType.HSQL);
		ds.setUrl(url(name));
		ds.setUser("SA");
		ds.setPassword("");
		FreeQueryDAOFactory.getDataSourceDAO().save(ds);
		FreeQueryCatalogTreeHelper.getInstance().createDataSource("DATASOURCES", ds,
				CatalogElementType.DATASOURCE.name());
		// Committed so the web application's later sessions see the data source and its node.
		HibernateUtil.commitSession();
		return ds;
	}
}
