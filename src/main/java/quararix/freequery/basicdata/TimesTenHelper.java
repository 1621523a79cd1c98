/*
 * Reads TimesTen procedures and their arguments with plain SQL against the SYS catalog views and
 * turns them into JDBCTable and BasicProcedureParam objects. getProcedures lists the PROCEDURE and
 * FUNCTION names of one owner in name order. getProcedureParams reads the arguments of one
 * procedure name and maps each declared data type through valueType. Each method closes its
 * prepared statement in finally, whether the query succeeds or throws.
 */
package quararix.freequery.basicdata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import quararix.freequery.repository.BasicProcedureParam;
import quararix.util.JdbcUtil;
import quararix.util.ValueType;

/**
 * TimesTen: procedures and their arguments are read from SYS.ALL_PROCEDURES and SYS.ALL_ARGUMENTS,
 * as its driver's DatabaseMetaData does not list PL/SQL procedures.
 */
public class TimesTenHelper {

	public static List<JDBCTable> getProcedures(Connection conn, String schema) throws SQLException {
		List<JDBCTable> procs = new ArrayList<JDBCTable>();
		PreparedStatement stat = JdbcUtil.prepareStatement(conn, "select OBJECT_NAME from SYS.ALL_PROCEDURES"
				+ " where OWNER = ? and OBJECT_TYPE in ('PROCEDURE', 'FUNCTION') order by OBJECT_NAME");
		try {
			// The schema is bound as OWNER and compared with =, so it must match the dictionary's
			// spelling and case exactly.
			stat.setString(1, schema);
			ResultSet rs = stat.executeQuery();
			while (rs.next())
				procs.add(new JDBCTable(schema, rs.getString(1), JDBCTable.Type.PROC, null));
		} finally {
			stat.close();
		}
		return procs;
	}

	/**
	 * The arguments of the procedure in their order (from 1); OUT and IN/OUT ones are marked with
	 * the id "OUT". A function's return value (position 0) is not an argument.
	 */
	public static List<BasicProcedureParam> getProcedureParams(Connection conn, String procName) throws SQLException {
		List<BasicProcedureParam> params = new ArrayList<BasicProcedureParam>();
		PreparedStatement stat = JdbcUtil.prepareStatement(conn, "select ARGUMENT_NAME, POSITION, DATA_TYPE, IN_OUT"
				+ " from SYS.ALL_ARGUMENTS where OBJECT_NAME = ? and POSITION > 0 order by POSITION");
		try {
			stat.setString(1, procName);
			ResultSet rs = stat.executeQuery();
			while (rs.next()) {
				BasicProcedureParam param = new BasicProcedureParam();
				param.setName(rs.getString(1));
				param.setAlias(rs.getString(1));
				// POSITION is kept as the index, so the first argument has index 1.
				param.setIndex(rs.getInt(2));
				param.setDataType(valueType(rs.getString(3)));
				// String.valueOf turns a null IN_OUT into "null", which holds no "OUT", so such an
				// argument stays an input; both "OUT" and "IN/OUT" match.
				if (String.valueOf(rs.getString(4)).contains("OUT"))
					param.setId("OUT");
				params.add(param);
			}
		} finally {
			stat.close();
		}
		return params;
	}

	private static ValueType valueType(String type) {
		// A null type becomes "" and falls through to STRING; upper-casing makes every test below
		// case-insensitive.
		type = type == null ? "" : type.toUpperCase();
		// Tested first, so VARCHAR2 or NCLOB give STRING before any numeric rule is tried.
		if (type.contains("CHAR") || type.contains("CLOB"))
			return ValueType.STRING;
		// TT_INTEGER starts with TT_INT, but TT_BIGINT does not, so it reaches the LONG rule
		// below.
		if (type.startsWith("TT_INT") || type.startsWith("TT_SMALLINT") || type.startsWith("TT_TINYINT")
				|| type.equals("BINARY_INTEGER") || type.equals("PLS_INTEGER"))
			return ValueType.INTEGER;
		if (type.equals("TT_BIGINT"))
			return ValueType.LONG;
		// NUMBER(10,2) or BINARY_DOUBLE give DOUBLE.
		if (type.startsWith("NUMBER") || type.contains("FLOAT") || type.contains("DOUBLE"))
			return ValueType.DOUBLE;
		// TIMESTAMP(6) matches by prefix.
		if (type.equals("DATE") || type.startsWith("TIMESTAMP"))
			return ValueType.DATETIME;
		if (type.equals("TIME"))
			return ValueType.TIME;
		if (type.equals("REF CURSOR"))
			return ValueType.UNKNOWN;
		// Any other type, such as BLOB, is treated as text.
		return ValueType.STRING;
	}
}
