package quararix.freequery.uniondata;

import quararix.util.DBType;

/**
 * What the databases support.
 */
public class SQLHelper {

	/**
	 * Whether the database tells the plan of a query (the result store asks these the way each needs; MySQL, PostgreSQL, Greenplum and Vertica with "explain").
	 */
	public static boolean isSupportExplain(DBType dbType) {
		// dbType must not be null: a switch on a null enum throws NullPointerException.
		switch (dbType) {
		case HSQL:
		case ORACLE:
		case ORACLE_OCI:
		case MSSQL:
		case SYBASE:
		case DB2:
		case DB2_V9:
		case DB2_400:
		case HANA:
		case PRESTO:
		case KYLIN:
		case MYSQL:
		case POSTGRESQL:
		case GREENPLUM:
		case VERTICA:
			return true;
		// Any type not listed above returns false.
		default:
			return false;
		}
	}
}
