/*
 * Reads and writes the single-row repository version and builds the DDL strings that upgrade tasks
 * run. upgrade sorts the tasks by target version, skips those not newer than the stored version,
 * runs the rest in turn, and writes each version reached at once. A later failure therefore leaves
 * the last successful version stored. getTypeName maps each ValueType to a column type for the
 * repository's dialect.
 */
package quararix.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * The repository version (table t_version) and the DDL that upgrade tasks run, in the dialect of
 * the repository database.
 */
public class UpgradeHelper {

	private static final Logger log = Logger.getLogger(UpgradeHelper.class);

	/**
	 * columns, types and nullable are parallel arrays of the same length, and primaryKeys holds
	 * indexes into columns. For example, HSQL with columns {c_id, c_n}, types {STRING, INTEGER},
	 * nullable {false, true} and primaryKeys {0} gives "create table t (c_id varchar(255) not
	 * null, c_n integer, primary key (c_id))".
	 */
	public static String getCreateSQL(DBType type, String table, String[] columns, ValueType[] types,
			boolean[] nullable, int[] primaryKeys) {
		StringBuilder sql = new StringBuilder("create table ").append(table).append(" (");
		for (int i = 0; i < columns.length; i++) {
			if (i > 0)
				sql.append(", ");
			sql.append(columnDefinition(type, columns[i], types[i], nullable[i]));
		}
		if (primaryKeys != null && primaryKeys.length > 0) {
			sql.append(", primary key (");
			for (int i = 0; i < primaryKeys.length; i++)
				sql.append(i > 0 ? ", " : "").append(columns[primaryKeys[i]]);
			sql.append(")");
		}
		return sql.append(")").toString();
	}

	public static String getAddColumnSQL(DBType type, String table, String column, ValueType valueType,
			boolean nullable) {
		// For example, Oracle with column c_n of type LONG, nullable, gives "alter table t add c_n
		// number(19)".
		return "alter table " + table + " add " + columnDefinition(type, column, valueType, nullable);
	}

	private static String columnDefinition(DBType type, String column, ValueType valueType, boolean nullable) {
		return column + " " + getTypeName(type, valueType) + (nullable ? "" : " not null");
	}

	/**
	 * The column type of a result column of the value type: text columns take the long text type,
	 * since results hold values of any length.
	 */
	public static String getColumnTypeSQL(DBType type, ValueType valueType) {
		return getTypeName(type, valueType == ValueType.STRING ? ValueType.ASCII : valueType);
	}

	/**
	 * Oracle and Oracle OCI share one dialect. For ASCII, any database not listed gets
	 * varchar(4000), and any ValueType not listed gets the binary type: image on SQL Server, blob
	 * elsewhere.
	 */
	static String getTypeName(DBType type, ValueType valueType) {
		boolean oracle = type == DBType.ORACLE || type == DBType.ORACLE_OCI;
		switch (valueType) {
		case STRING:
			return oracle ? "varchar2(255)" : "varchar(255)";
		case ASCII:
			switch (type) {
			case HSQL:
				return "longvarchar";
			case ORACLE:
			case ORACLE_OCI:
			case DB2:
			case DB2_V9:
				return "clob";
			case MYSQL:
				return "longtext";
			case MSSQL:
			case POSTGRESQL:
				return "text";
			default:
				return "varchar(4000)";
			}
		case INTEGER:
			return oracle ? "number(10)" : "integer";
		case LONG:
			return oracle ? "number(19)" : "bigint";
		case DOUBLE:
			return oracle ? "number" : "double precision";
		case DATE:
			return "date";
		case TIME:
			return oracle ? "date" : "time";
		case DATETIME:
			return type == DBType.MSSQL ? "datetime" : "timestamp";
		default:
			return type == DBType.MSSQL ? "image" : "blob";
		}
	}

	/**
	 * The stored repository version, or null for a new repository (no t_version table yet).
	 */
	public static String readVersion(Connection conn) throws SQLException {
		// Table names are compared case-insensitively, because a database may report unquoted
		// names in upper case, such as T_VERSION.
		ResultSet rs = conn.getMetaData().getTables(null, null, "%", new String[] { "TABLE" });
		boolean found = false;
		while (rs.next())
			found |= "t_version".equalsIgnoreCase(rs.getString("TABLE_NAME"));
		rs.close();
		if (!found)
			return null;
		Statement stmt = conn.createStatement();
		try {
			rs = stmt.executeQuery("select c_version from t_version");
			// A t_version table that exists but has no row also gives null.
			return rs.next() ? rs.getString(1) : null;
		} finally {
			stmt.close();
		}
	}

	public static void writeVersion(Connection conn, String version) throws SQLException {
		Statement stmt = conn.createStatement();
		try {
			// The table is created only when readVersion finds no version. If the table exists but
			// is empty, the create fails and the error is ignored. The delete and insert that
			// follow always leave exactly one row.
			if (readVersion(conn) == null) {
				try {
					stmt.executeUpdate("create table t_version (c_version varchar(50) not null)");
				} catch (SQLException e) {
					// the table is there without a row
				}
			}
			stmt.executeUpdate("delete from t_version");
			PreparedStatement insert = conn.prepareStatement("insert into t_version (c_version) values (?)");
			insert.setString(1, version);
			insert.executeUpdate();
			insert.close();
		} finally {
			stmt.close();
		}
	}

	/**
	 * Runs, in the order of their versions, the tasks newer than the stored version, and stores the
	 * version of each one that succeeds. Stops at the first that fails.
	 */
	public static String upgrade(Connection conn, DBType type, List<UpgradeTask> tasks, String version)
			throws SQLException {
		for (UpgradeTask task : sort(tasks)) {
			// Tasks at or below the stored version are skipped. For example, with 2.2.7 stored, a
			// 2.2.85 task runs but a 2.2.7 task does not.
			if (compareVersion(task.getNewVersion(), version) <= 0)
				continue;
			log.info("Upgrading repository from " + version + " to " + task.getNewVersion());
			if (!task.doUpgrade(conn, type)) {
				log.error("Repository upgrade to " + task.getNewVersion() + " failed; it stays at " + version);
				break;
			}
			version = task.getNewVersion();
			writeVersion(conn, version);
		}
		return version;
	}

	public static String getNewestVersion(List<UpgradeTask> tasks) {
		List<UpgradeTask> sorted = sort(tasks);
		// With no tasks the newest version is "0", which is what a new repository stores.
		return sorted.isEmpty() ? "0" : sorted.get(sorted.size() - 1).getNewVersion();
	}

	private static List<UpgradeTask> sort(List<UpgradeTask> tasks) {
		List<UpgradeTask> sorted = new ArrayList<UpgradeTask>(tasks);
		Collections.sort(sorted, new Comparator<UpgradeTask>() {
			public int compare(UpgradeTask a, UpgradeTask b) {
				return compareVersion(a.getNewVersion(), b.getNewVersion());
			}
		});
		return sorted;
	}

	/**
	 * Compares dotted versions part by part as numbers: 2.2.85 is newer than 2.2.7.
	 */
	public static int compareVersion(String a, String b) {
		// The split uses a literal dot, and missing parts count as 0, so "2.2" equals "2.2.0". A
		// part that is not a number makes Integer.parseInt throw NumberFormatException.
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int x = i < pa.length ? Integer.parseInt(pa[i]) : 0;
			int y = i < pb.length ? Integer.parseInt(pb[i]) : 0;
			if (x != y)
				return x < y ? -1 : 1;
		}
		return 0;
	}
}
