package quararix.freequery.querydata;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import quararix.QuararixException;
import quararix.connectionpool.ConnectionPool;
import quararix.framework.FrameworkConfiguration;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.util.DBSQLUtil;
import quararix.log.PreparedStatementWarp;
import quararix.oltp.FreeQueryModule;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.JdbcUtil;
import quararix.util.ValueType;
import java.util.Collections;
import java.util.LinkedHashMap;
import quararix.freequery.config.ConfigService;
import quararix.freequery.config.IClearCacheHandler;
import quararix.freequery.metadata.SQLSplitRegex;
import quararix.freequery.report.BusinessViewState;
import quararix.log.SQLLog;

/**
 * Runs SQL on the users' data sources (by id, through the connection pool) and turns results into
 * cells: each column is read as the value type of its JDBC type, and each cell gets the plain text
 * of its value as display value.
 */
public class SQLExecutor {

	/**
	 * Refuses unless the licence grants querying databases of the data source's type (the licence
	 * key map holds the granted type names). No licence ships, so the map is empty and this
	 * always refuses.
	 */
	public static void assertDBLicense(String dsId) {
		// This load does not go through dataSource(), so an unknown id gets LICENSE_ERROR rather
		// than META_DATASOURCE_NOT_EXIST.
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		Map<String, Integer> granted = FrameworkConfiguration.getInstance().getLicenseKeyMap();
		// The grant is looked up by the enum name of the driver type. A data source with no driver
		// type is refused as well.
		if (ds == null || ds.getDriverType() == null || !granted.containsKey(ds.getDriverType().name()))
			throw new QuararixException(FreeQueryErrorCode.LICENSE_ERROR).setDetail(dsId);
	}

	/**
	 * The number in the column as a double. DECIMAL and NUMERIC columns are read exactly (as a
	 * BigDecimal) before the conversion, which some drivers (Oracle, Teradata) would otherwise round
	 * through a float; SQL NULL gives 0, and wasNull tells it.
	 */
	public static double getDoubleValue(DBType dbType, ResultSet rs, int column) throws SQLException {
		int type = rs.getMetaData().getColumnType(column);
		if (type == Types.DECIMAL || type == Types.NUMERIC) {
			BigDecimal value = rs.getBigDecimal(column);
			return value == null ? 0 : value.doubleValue();
		}
		return rs.getDouble(column);
	}

	/**
	 * All rows of the query, run for the resource (its id is written to the SQL log).
	 */
	public static GridData execute(String dsId, String sql, String resourceId) {
		// Integer.MAX_VALUE is the "no limit" value; query then sets no setMaxRows on the
		// statement.
		return run(dsId, sql, Integer.MAX_VALUE, resourceId);
	}

	/**
	 * The first maxRows rows of the query.
	 */
	public static GridData execute(String dsId, String sql, int maxRows) {
		// An empty resource id goes to the SQL log.
		return run(dsId, sql, maxRows, "");
	}

	private static GridData run(String dsId, String sql, int maxRows, String resourceId) {
		return query(dsId, new String[] { sql }, 0, new Object[0], 0, maxRows, null, resourceId);
	}

	/**
	 * The rows of the query one at a time; the connection is closed when the last row has been
	 * read (or reading fails).
	 */
	public static Iterator<List<CellData>> executeIterator(String dsId, String sql) {
		DataSource ds = dataSource(dsId);
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection(ds);
			PreparedStatement stmt = JdbcUtil.prepareStatement(conn, sql);
			ResultSet rs = PreparedStatementWarp.executeQuery(stmt,
					DBSQLUtil.createSQLLog(ds.getAlias(), "", FreeQueryModule.getInstance().getStateModule(), sql));
			// From here the iterator owns the connection and closes it together with the result
			// set after the last row or on a read failure.
			return new RowIterator(rs, null, ds.getDriverType(), conn);
		} catch (QuararixException e) {
			// Only failures before the iterator exists close the connection here.
			close(conn);
			throw e;
		} catch (Exception e) {
			close(conn);
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e).setDetail(e.getMessage());
		}
	}

	/**
	 * The rows of the result set one at a time; it is closed after the last row. The fields, when
	 * given, name the columns (see getResultSet).
	 */
	public static Iterator<List<CellData>> getResultSetIterator(ResultSet rs, List<BasicField> fields, DBType dbType) {
		try {
			// With no connection given, finishing closes only the result set; the caller's
			// connection stays open.
			return new RowIterator(rs, fields, dbType, null);
		} catch (SQLException e) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e).setDetail(e.getMessage());
		}
	}

	/**
	 * The first maxRows rows of the result set, which is closed afterwards when close is set.
	 * The columns are named by their labels, or by the aliases (else names) of the fields when
	 * fields are given, one a column.
	 */
	public static GridData getResultSet(ResultSet rs, int maxRows, boolean close, List<BasicField> fields,
			DBType dbType) {
		try {
			RowIterator it = new RowIterator(rs, fields, dbType, null);
			GridData data = new GridData();
			// Names, labels and headers get three separate copies, so changing one list leaves the
			// others as they were.
			data.setColumnNames(new ArrayList<String>(it.names));
			data.setColumnLabels(new ArrayList<String>(it.names));
			data.setStringHeaders(new ArrayList<String>(it.names));
			// maxRows is checked before read(), so no row past the limit is fetched, and maxRows 0
			// reads none. Reading to the end closes the result set even when close is false.
			while (data.getRowsCount() < maxRows && it.read())
				data.getData().add(it.row());
			if (close)
				rs.close();
			return data;
		} catch (SQLException e) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e).setDetail(e.getMessage());
		}
	}

	private static DataSource dataSource(String dsId) {
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if (ds == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST).setDetail(dsId);
		return ds;
	}

	private static void close(Connection conn) {
		try {
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
			// the connection goes back to its pool or is dropped either way
		}
	}

	/**
	 * The rows of the query (all of them); the columns are named by the fields of the state's
	 * basic state when it has them (a table's data read directly), else by their labels.
	 */
	public static GridData execute(String dsId, String sql, BusinessViewState state) {
		return execute(dsId, sql, Integer.MAX_VALUE, 0, state);
	}

	/**
	 * The first maxRows rows of the query (see execute(String, String, BusinessViewState)).
	 */
	public static GridData execute(String dsId, String sql, int maxRows, BusinessViewState state) {
		return execute(dsId, sql, maxRows, 0, state);
	}

	/**
	 * At most maxRows rows of the query after its first fromRow rows, which are skipped (for paging
	 * SQL that cannot skip them itself).
	 */
	public static GridData execute(String dsId, String sql, int maxRows, int fromRow, BusinessViewState state) {
		return query(dsId, new String[] { sql }, 0, new Object[0], fromRow, maxRows, fields(state), "");
	}

	/**
	 * The rows of paging SQL whose one parameter is the row count.
	 */
	public static GridData executePrepareStatement(String dsId, String sql, BusinessViewState state, int rowCount) {
		return query(dsId, new String[] { sql }, 0, new Object[] { rowCount }, 0, Integer.MAX_VALUE, fields(state), "");
	}

	/**
	 * The rows of paging SQL whose two parameters are the first row (0-based, excluded as the
	 * paging SQL counts) and the last row.
	 */
	public static GridData executePrepareStatement(String dsId, String sql, int startRow, BusinessViewState state, int endRow) {
		return query(dsId, new String[] { sql }, 0, new Object[] { startRow, endRow }, 0, Integer.MAX_VALUE,
				fields(state), "");
	}

	/**
	 * The first maxRows rows of the query; see the overload with a state.
	 */
	public static GridData execute(String dsId, String sql, int maxRows, boolean script, boolean cacheable) {
		return execute(dsId, sql, maxRows, script, cacheable, null);
	}

	/**
	 * The first maxRows rows of the query. A script (several statements) runs on one connection:
	 * the statements before its last query first, those after it last. A cacheable result is kept
	 * (for the data source, SQL and row count) until the caches are cleared.
	 */
	public static GridData execute(String dsId, String sql, int maxRows, boolean script, boolean cacheable,
			BusinessViewState state) {
		// The state is not part of the key, so a cached grid keeps the column names of the call
		// that filled it. The newlines keep keys apart: id "a1" with 0 rows differs from id "a"
		// with 10 rows.
		String key = dsId + "\n" + maxRows + "\n" + script + "\n" + sql;
		// A cache hit returns the same GridData object, so changes a caller makes to it show in
		// later hits.
		GridData data = cacheable ? cache.get(key) : null;
		if (data == null) {
			// Only scripts are split; a plain query is sent whole, including any separators inside
			// it.
			String[] statements = script ? sql.split(SQLSplitRegex.SPLIT_REGEX_STRING) : new String[] { sql };
			// The output statement is the last one starting with select or with, case-insensitive
			// and after trimming. For [create, select, drop] it is 1, and the drop runs after the
			// query. Statement 0 is never tested and is the fallback when nothing later matches.
			int output = statements.length - 1;
			while (output > 0 && !statements[output].trim().toLowerCase().matches("(?s)(select|with)\\b.*"))
				output--;
			data = query(dsId, statements, output, new Object[0], 0, maxRows, fields(state), "");
			if (cacheable)
				cache.put(key, data);
		}
		return data;
	}

	/**
	 * Access-ordered, so reads count as use. Adding a 101st grid drops the one least recently
	 * used; the map is synchronized because it is static and shared.
	 */
	private static final Map<String, GridData> cache = Collections.synchronizedMap(new LinkedHashMap<String, GridData>(16,
			0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry<String, GridData> eldest) {
			return size() > 100;
		}
	});

	static {
		// Registered once, when the class is loaded; every cache clear of the configuration
		// empties this cache.
		ConfigService.getInstance().addClearCacheHandler(new IClearCacheHandler() {
			public void clear() {
				cache.clear();
			}
		});
	}

	private static List<BasicField> fields(BusinessViewState state) {
		// Null fields make RowIterator name the columns by their labels.
		return state == null || state.getBasicState() == null ? null : state.getBasicState().getFields();
	}

	/**
	 * Runs the statements in order on one connection of the data source: the output one (by index)
	 * as a query with the parameters, whose rows after the first fromRow give the result (at most
	 * maxRows of them, columns named by the fields if any), the others for their effect.
	 */
	private static GridData query(String dsId, String[] statements, int output, Object[] params, int fromRow, int maxRows,
			List<BasicField> fields, String resourceId) {
		DataSource ds = dataSource(dsId);
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection(ds);
			GridData data = null;
			for (int i = 0; i < statements.length; i++) {
				// Blank statements are skipped, for example the empty one after a script's
				// trailing separator. If the output statement is blank, the result is null.
				if (statements[i].trim().length() == 0)
					continue;
				PreparedStatement stmt = JdbcUtil.prepareStatement(conn, statements[i]);
				try {
					SQLLog log = DBSQLUtil.createSQLLog(ds.getAlias(), resourceId,
							FreeQueryModule.getInstance().getStateModule(), statements[i]);
					if (i != output) {
						PreparedStatementWarp.execute(stmt, log);
						continue;
					}
					for (int p = 0; p < params.length; p++)
						stmt.setObject(p + 1, params[p]);
					// The sum is a long so it cannot overflow. With fromRow 20 and maxRows 10, max
					// rows is 30, of which 20 are skipped. With maxRows Integer.MAX_VALUE no limit
					// is set.
					long limit = (long) fromRow + maxRows;
					if (maxRows > 0 && limit < Integer.MAX_VALUE)
						stmt.setMaxRows((int) limit);
					ResultSet rs = PreparedStatementWarp.executeQuery(stmt, log);
					// Skipped rows are fetched and dropped; a result shorter than fromRow leaves
					// no rows.
					for (int r = 0; r < fromRow && rs.next(); r++)
						;
					data = getResultSet(rs, maxRows, true, fields, ds.getDriverType());
				} finally {
					// The statement is closed whether or not it ran; getResultSet has already
					// closed its result set.
					stmt.close();
				}
			}
			return data;
		} catch (QuararixException e) {
			throw e;
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e).setDetail(e.getMessage());
		} finally {
			// The connection always closes here, because the whole grid has been read before the
			// return.
			close(conn);
		}
	}

	/**
	 * Reads the rows of a result set as cells.
	 */
	private static class RowIterator implements Iterator<List<CellData>> {

		private final ResultSet rs;

		private final Connection conn;

		private final ValueType[] types;

		private final List<String> names = new ArrayList<String>();

		/**
		 * Null means the next row has not been fetched yet. True or false is the answer of the
		 * last rs.next(), kept until row() uses it, so repeated hasNext calls do not advance.
		 */
		private Boolean hasRow;

		RowIterator(ResultSet rs, List<BasicField> fields, DBType dbType, Connection conn) throws SQLException {
			this.rs = rs;
			this.conn = conn;
			ResultSetMetaData meta = rs.getMetaData();
			types = new ValueType[meta.getColumnCount()];
			for (int i = 1; i <= types.length; i++) {
				int sqlType = meta.getColumnType(i);
				ValueType type = DbUtil.getValueType(sqlType, null);
				// Whole numbers of at most 9 digits fit in an int: 999,999,999 is below
				// 2,147,483,647. A precision of 0 (unknown) keeps the mapped type.
				if ((sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) && meta.getScale(i) == 0
						&& meta.getPrecision(i) > 0 && meta.getPrecision(i) < 10)
					type = ValueType.INTEGER;
				// an Oracle DATE holds a time of day as well
				if (type == ValueType.DATE && (dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI))
					type = ValueType.DATETIME;
				types[i - 1] = type;
				// Fields name the columns only when their count equals the column count; otherwise
				// every column is named by its label.
				BasicField field = fields != null && fields.size() == types.length ? fields.get(i - 1) : null;
				String name = field == null ? meta.getColumnLabel(i)
						: field.getAlias() == null || field.getAlias().length() == 0 ? field.getName() : field.getAlias();
				names.add(name);
			}
		}

		boolean read() throws SQLException {
			if (hasRow == null) {
				hasRow = rs.next();
				if (!hasRow)
					finish();
			}
			return hasRow;
		}

		List<CellData> row() throws SQLException {
			List<CellData> row = new ArrayList<CellData>(types.length);
			for (int i = 0; i < types.length; i++)
				row.add(cell(i + 1, types[i]));
			// Resetting this makes the next read() advance the result set.
			hasRow = null;
			return row;
		}

		private CellData cell(int col, ValueType type) throws SQLException {
			Object value;
			String text;
			switch (type) {
			case INTEGER:
				// getInt gives 0 for SQL NULL; the wasNull check below turns that into a null
				// value.
				value = rs.getInt(col);
				text = String.valueOf(value);
				break;
			case LONG:
				value = rs.getLong(col);
				text = String.valueOf(value);
				break;
			case DOUBLE:
				BigDecimal d = rs.getBigDecimal(col);
				value = d == null ? null : Double.valueOf(d.doubleValue());
				// 12.500 shows as "12.5" and 1E+2 as "100", with no exponent. The double value may
				// lose digits that the text keeps.
				text = d == null ? null : d.stripTrailingZeros().toPlainString();
				break;
			case DATE:
				value = rs.getDate(col);
				// A new formatter is made for each cell because SimpleDateFormat must not be
				// shared between threads.
				text = value == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(value);
				break;
			case TIME:
				value = rs.getTime(col);
				text = value == null ? null : new SimpleDateFormat("HH:mm:ss").format(value);
				break;
			case DATETIME:
				value = rs.getTimestamp(col);
				text = value == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
				break;
			case BINARY:
				value = rs.getBytes(col);
				// Only the length is shown, for example "[16 bytes]".
				text = value == null ? null : "[" + ((byte[]) value).length + " bytes]";
				break;
			case STRING:
			case ASCII:
				value = rs.getString(col);
				text = (String) value;
				break;
			default:
				value = rs.getObject(col);
				text = value == null ? null : value.toString();
				// Columns of any other JDBC type become STRING cells holding their toString text.
				type = ValueType.STRING;
				value = text;
			}
			// wasNull reports on the last get in the switch, so it must come directly after it.
			if (rs.wasNull()) {
				value = null;
				text = null;
			}
			return new CellData(type, value, text);
		}

		private void finish() {
			try {
				rs.close();
			} catch (SQLException e) {
				// nothing more is read from it
			}
			// For iterators over a given result set, conn is null and close skips it.
			SQLExecutor.close(conn);
		}

		public boolean hasNext() {
			try {
				return read();
			} catch (SQLException e) {
				finish();
				throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e).setDetail(e.getMessage());
			}
		}

		public List<CellData> next() {
			// next() also works without a prior hasNext(), since hasNext() does the fetch.
			if (!hasNext())
				throw new NoSuchElementException();
			try {
				return row();
			} catch (SQLException e) {
				finish();
				throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e).setDetail(e.getMessage());
			}
		}
	}
}
