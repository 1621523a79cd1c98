package quararix.util;

import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * The value types of JDBC column types.
 */
public class DbUtil {

	/**
	 * The value type of a java.sql.Types code. rs, when given, is the current row of
	 * DatabaseMetaData.getColumns or getProcedureColumns: a DECIMAL or NUMERIC column of scale 0
	 * and fewer than 10 digits is then an INTEGER.
	 */
	public static ValueType getValueType(int sqlType, ResultSet rs) {
		switch (sqlType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		// BOOLEAN and BIT are read as strings, not numbers.
		case Types.BOOLEAN:
		case Types.BIT:
			return ValueType.STRING;
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return ValueType.ASCII;
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return ValueType.INTEGER;
		case Types.BIGINT:
			return ValueType.LONG;
		case Types.DECIMAL:
		case Types.NUMERIC:
			// Without rs a DECIMAL or NUMERIC is always DOUBLE.
			return rs != null && isWholeBelowTenDigits(rs) ? ValueType.INTEGER : ValueType.DOUBLE;
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return ValueType.DOUBLE;
		case Types.DATE:
			return ValueType.DATE;
		case Types.TIME:
		case Types.TIME_WITH_TIMEZONE:
			return ValueType.TIME;
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return ValueType.DATETIME;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return ValueType.BINARY;
		case Types.ARRAY:
			return ValueType.ARRAY;
		default:
			return ValueType.UNKNOWN;
		}
	}

	private static boolean isWholeBelowTenDigits(ResultSet rs) {
		// getColumns names its columns DECIMAL_DIGITS and COLUMN_SIZE, getProcedureColumns SCALE
		// and PRECISION.
		String[][] names = { { "DECIMAL_DIGITS", "COLUMN_SIZE" }, { "SCALE", "PRECISION" } };
		for (String[] n : names) {
			try {
				int scale = rs.getInt(n[0]);
				// wasNull must follow the scale read at once: a null scale reads as 0 and would
				// pass for a whole number.
				boolean noScale = rs.wasNull();
				int size = rs.getInt(n[1]);
				// NUMERIC(9,0) gives INTEGER; NUMERIC(10,0) gives DOUBLE, as 9999999999 exceeds
				// 2147483647; an unknown size of 0 gives DOUBLE.
				return !noScale && scale == 0 && size > 0 && size < 10;
			} catch (SQLException e) {
				// not a column of this result set: try the next names
			}
		}
		return false;
	}

	/**
	 * The name of a java.sql.Types code, e.g. "VARCHAR".
	 */
	public static String getSqlTypeName(int sqlType) {
		try {
			// An unknown code throws here and gives its number as text, e.g. "1234".
			return JDBCType.valueOf(sqlType).getName();
		} catch (IllegalArgumentException e) {
			return String.valueOf(sqlType);
		}
	}

	/**
	 * Closes what is given (null is skipped), quietly: a close that fails is not reported.
	 */
	public static void closeDBObject(ResultSet rs, Statement stmt, Connection conn) {
		// Each close has its own try, so one that fails does not keep the next from closing.
		try {
			if (rs != null)
				rs.close();
		} catch (SQLException e) {
		}
		try {
			if (stmt != null)
				stmt.close();
		} catch (SQLException e) {
		}
		try {
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
		}
	}

	public static boolean supportsTransactions(Connection conn) throws SQLException {
		return conn.getMetaData().supportsTransactions();
	}
}
