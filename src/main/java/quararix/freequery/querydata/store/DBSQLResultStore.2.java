package quararix.freequery.querydata.store;
import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.config.SystemConfigService;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.SQLBuilder;
import quararix.freequery.metadata.SQLSplitRegex;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SubtotalCalculator;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.SubtotalFieldDefine;
import quararix.freequery.report.SubtotalSetting;
import quararix.freequery.repository.DatasetExtractMark;
import quararix.freequery.uniondata.SQLHelper;
import quararix.freequery.util.AggregateMethod;
import quararix.freequery.util.DBSQLUtil;
import quararix.freequery.util.SessionUUIDGenerator;
import quararix.log.PreparedStatementWarp;
import quararix.oltp.FreeQueryModule;
import quararix.pool.DBSQLResultStoreKey;
import quararix.pool.hsqlcache.HSQLDBFileManager;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.ValueType;

public class DBSQLResultStore extends SQLResultStore {

	private boolean closed;

	/**
	 * 流式读取的数据列表，只支持迭代访问，不支持按下标读取。
	 */
	private class GridDataList extends ArrayList<List<CellData>> implements Closeable {
		private ResultSet rs;
		private SubtotalCalculator subtotalCalculator;
		private int[] warningRowNumbers;
		private String[] cleanupSQL;
		private boolean closed;

		/**
		 * Iteration streams rows from the store. When a subtotal calculator is present, it wraps
		 * the stream and is given the warning row numbers.
		 */
		public Iterator<List<CellData>> iterator() {
			Iterator<List<CellData>> it = DBSQLResultStore.this.createIterator();
			if (this.subtotalCalculator == null)
				return it;
			return this.subtotalCalculator.createIterator(it, this.warningRowNumbers);
		}

		/**
		 * Random access is unsupported because rows are read from a forward-only stream.
		 */
		public List<CellData> get(int index) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Closing runs on a new thread, so the caller does not block on the statement cancel or on
		 * closing the connection. Exceptions from that thread are discarded.
		 */
		public void close() {
			Thread t = new Thread("quararix_close_connection") {
				public void run() {
					try {
						DBSQLResultStore.GridDataList.this.closeInner();
						FreeQueryModule.getInstance().getDaoModule().doCommit();
					} catch (Exception ex) {
					}
				}
			};
			t.start();
		}

		/**
		 * This method is idempotent under the lock. The running statement is cancelled before its
		 * connection is fetched, then the cleanup SQL runs on that connection, and only then are
		 * the result set, statement and connection closed. The closed flag is set even if some
		 * step logged an error.
		 */
		public void closeInner() {
			synchronized (this) {
				if (this.closed)
					return;
				Connection conn = null;
				try {
					if (DBSQLResultStore.this.runningStat != null) {
						DBSQLResultStore.this.runningStat.cancel();
					}
				} catch (SQLException ex) {
					DBSQLResultStore.log.error(ex.getMessage(), ex);
				} try {
					if (DBSQLResultStore.this.runningStat != null)
						conn = DBSQLResultStore.this.runningStat.getConnection();
				} catch (SQLException ex) {
					DBSQLResultStore.log.error(ex.getMessage(), ex);
				} if ((this.cleanupSQL != null) && (conn != null)) {
					try {
						DBSQLResultStore.this.runPrepareSQL(conn, this.cleanupSQL);
					} catch (Exception ex) {
						DBSQLResultStore.log.error(ex.getMessage(), ex);
					}
				}
				DBSQLResultStore.this.closeDBObject(this.rs, DBSQLResultStore.this.runningStat, conn);
				this.closed = true;
			}
		}
	}

	private static final Logger log = Logger.getLogger(DBSQLResultStore.class);

	private static final Logger traceLog = Logger.getLogger("quararix.trace");

	private String dataTableLongId = UUIDGenerator.generate();

	private String keyIdentity;
	private static boolean hsqlUseFile;
	protected String dataTableId = "T" + SessionUUIDGenerator.getTempID(dataTableLongId);

	protected boolean tooMuchRows = true;

	protected boolean hasFilterWhenExeInDB;

	private int startPage = -1, endPage = -1;

	private List<CellData> totalCell = new ArrayList<CellData>();
	private int currentTotalRowsCount = Integer.MAX_VALUE;

	private GridData javaQuerySimpleGridData;

	private static Hashtable<String, WeakReference> storeMap;

	private GridDataList gridDataList;

	/**
	 * 是否写SQL执行日志
	 */
	private boolean isWriteSQLExecuteLog = false;

	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append("{TABLE:").append(this.dataTableId).append(",");
		ret.append("BizViewId:").append(this.bizViewId).append(",");
		ret.append("ParamValues:").append(this.viewState.getParamValues()).append(",");
		ret.append("ADDR:").append(Integer.toHexString(hashCode())).append(",");
		ret.append("}");
		return ret.toString();
	}

	// 初始化DBSQLResultStore
	public DBSQLResultStore(String bizViewId, BusinessViewState state) {
		super(bizViewId, state);
		this.tooMuchRows = true;
		DBSQLResultStoreKey key = new DBSQLResultStoreKey(bizViewId, state);
		// In file-backed mode, the table id is derived from a hash of the cache identity. Equal
		// keys therefore map to the same table name, replacing the random id from the field
		// initializer.
		if (hsqlUseFile) {
			this.keyIdentity = key.getHsqlUseFileCacheIdentity();
			this.dataTableId = ("T" + SessionUUIDGenerator
					.getTempID(HSQLDBFileManager.getInstance().hashKeyIdentity(this.keyIdentity)));
		} else {
			this.keyIdentity = key.getCacheIdentity();
		}
	}

	public static synchronized String getDebugInfo() {
		return StringUtil.getDebugMapInfo(storeMap);
	}

	/**
	 * 更新总计单元格
	 * 
	 * @return List<CellData>
	 */
	private synchronized List<CellData> updateTotalCell() {
		if (this.totalCell != null) {
			this.totalCell.clear();
		}
		SubtotalSetting setting = this.viewState.getSubtotal();
		int count = 0;
		if (setting != null) {
			for (SubtotalFieldDefine define : setting.getYAxis()) {
				if (define.getType() != AggregateMethod.NULL) {
					count++;
				}
			}
		}
		try {
			if ((setting != null) && setting.isTotal()) {
				// 判断合计计算集是否创建、获取数据
				if ((setting.isAllTotal() && (count > 0))) {
					this.totalCell = getAggregateData();
				}
			}
		} catch (SQLException e) {
			// An SQLException here is only printed, and the cleared or previous list is returned.
			e.printStackTrace();
		}
		return this.totalCell;
	}

	/**
	 * Counting alone runs a count query once, while dataRows is -1. Otherwise, and always for Java
	 * queries, the data is loaded and its row count is used.
	 */
	public int getDataRows(boolean getCountOnly) {
		BusinessViewBO view = getView();

		DatasetExtractMark extractTOMppMark = getExtractTOMppMark();
		// Raw SQL, Java query and procedure views that are marked for MPP extraction take their
		// count from MPP and skip everything below.
		if (extractTOMppMark != null && (view.isRawSqlView() || view.isJavaQuery() || view.isProcedureView()))
			return getCountFromMpp(extractTOMppMark);

		if (getCountOnly && !getView().isJavaQuery()) {
			// 仅获取数量，不获取数据
			if (this.dataRows == -1) {
				this.dataRows = getResultSetCount();
			}
		} else {
			ensureGridDataInMemDB(0);
			this.dataRows = (this.currentTotalRowsCount);
		}

		// 行数仍为最大值时(存储过程和java查询除外)，使用currentTotalRowsCount的值
		if ((this.dataRows == Integer.MAX_VALUE) && (!getView().isProcedureView()) && (!getView().isJavaQuery())) {
			this.dataRows = this.currentTotalRowsCount;
		}

		// Spark SQL counts are capped at 100000 by default. A configured value replaces the cap
		// only when it is all digits.
		if (getView().getDataSource() != null && getView().getDataSource().getDriverType() == DBType.SPARK_SQL) {
			int configMaxRow = 100000;
			String value = SystemConfigService.getInstance().getValue("SPARKSQL_LIMIT_MAXROW");
			if (StringUtils.isNumeric(value)) {
				configMaxRow = Integer.parseInt(value);
			}
			if (this.dataRows > configMaxRow) {
				this.dataRows = configMaxRow;
			}
		}

		return this.dataRows;
	}

	public GridData explain() {
		String charset = getView().getDataSource().getDbCharset();
		String tocharset = getView().getDataSource().getDbToCharset();
		if (!(SQLHelper.isSupportExplain(this.viewState.getDbType()))) {
			throw new QuararixException(FreeQueryErrorCode.SQL_UNSUPPORTED_TYPE_EXPLAIN)
					.setDetail(this.viewState.getDbType().name());
		}

		Expression expr = getView().getTableExpression();

		SQLBuilder.setParametersValue(expr, this.viewState);

		String sql = null;
		Connection dbConn = null;
		Statement dbStat = null;
		GridData data = null;
		try {
			dbConn = ConnectionPool.getInstance().getConnection(getView().getDataSourceID());
			// Auto-commit is turned off only when an isolation level is configured and the driver
			// supports transactions.
			if (getView().getDataSource().getTransactionIsolation() != 0) {
				if (DbUtil.supportsTransactions(dbConn)) {
					dbConn.setAutoCommit(false);
				}
			}

			// In multi-SQL expressions, item 0 holds the preparation statements. They run only
			// when the output statement is not item 0 itself.
			if (expr.isMutilSql() && (expr.getOutputSql() > 0)) {
				String prepareSQL = ((IExpressionItem) expr.getExpressionItems().get(0)).getSQLPart().getSqlStr();
				runPrepareSQL(dbConn, prepareSQL.split(SQLSplitRegex.SPLIT_REGEX_STRING));
			}
			Expression tmpExpr = null;
			if (expr.isMutilSql())
				tmpExpr = (Expression) expr.getExpressionItems().get(expr.getOutputSql());
			else {
				tmpExpr = expr;
			}
			if (getView().isRawSqlView())
				sql = SQLBuilder.getRawSQL(tmpExpr, this.viewState);
			else {
				sql = SQLBuilder.getSQL(tmpExpr, this.viewState);
			}
			dbStat = dbConn.createStatement();
			switch (this.viewState.getDbType()) {
			case HSQL:
				data = resultSetToGridData(PreparedStatementWarp.executeQuery(dbStat,
						DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(),
								"explain plan for " + sql)),
						charset, tocharset);
				break;
			case ORACLE:
				boolean hasRs = PreparedStatementWarp.execute(dbStat,
						DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(),
								new StringBuilder().append("explain plan for ").append(sql).toString()));
				// The explain statement may return a result set. It is closed before the plan
				// query reuses the same statement.
				if (hasRs) {
					dbStat.getResultSet().close();
				}
				data = resultSetToGridData(
						PreparedStatementWarp.executeQuery(dbStat,
								DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(),
										"select * from plan_table")),
						charset, tocharset);
				// The plan_table delete runs only after a successful read, not in a finally block.
				PreparedStatementWarp.executeUpdate(dbStat,
						DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(),
								"delete from plan_table"));
				break;

			case MSSQL:
				// This runs on the same statement object that executes the query, so the session
				// returns the plan instead of the data. The finally turns the option off even if
				// the query fails.
				dbStat.executeUpdate("set showplan_all on");
				try {
					data = resultSetToGridData(
							PreparedStatementWarp.executeQuery(dbStat,
									DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(),
											sql)),
							charset, tocharset);
				} finally {
					PreparedStatementWarp.executeUpdateWithSql(dbStat,
							DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(),
									"set showplan_all off"));
				}
				break;
			case SYBASE:
				// Sybase reports the plan as SQL warnings rather than as a result set. Each
				// warning message becomes one single-column row, and the total row count equals
				// the number of warnings.
				runPrepareSQL(dbConn, new String[] { "dbcc traceon(3604, 302, 310)", "set showplan on" });
				try {
					PreparedStatementWarp.execute(dbStat,
							DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(), sql));
					SQLWarning warning = dbStat.getWarnings();
					data = new GridData();
					data.setStringHeaders(Arrays.asList(new String[] { "Result:" }));
					List<List<CellData>> cellData = new ArrayList<List<CellData>>();
					int c = 0;
					for (; warning != null; warning = warning.getNextWarning()) {
						String info = warning.getMessage();

						List<CellData> cells = new ArrayList<CellData>();
						CellData cell = new CellData();
						cell.setType(ValueType.STRING);
						cell.setStringValue(info);
						cell.setDisplayValue(info);
						cells.add(cell);

						cellData.add(cells);
						c++;
					}
					data.setTotalRowsCount(c);
					data.setData(cellData);
				} finally {
					runPrepareSQL(dbConn, new String[] { "set showplan off", "dbcc traceoff(3604, 302, 310)" });
				}
				break;
			case DB2:
			case DB2_V9:
			case DB2_400:
				PreparedStatementWarp.executeUpdate(dbStat,
						DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(),
								"set current explain mode explain"));
				try {
					PreparedStatementWarp.execute(dbStat,
							DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(), sql));
				} catch (SQLException ex) {
					// Inside the DB2 explain mode, an exception whose simple class name is
					// BugCheckException is swallowed and the plan is still read. Any other
					// SQLException is rethrown, but the finally below still switches explain mode
					// off first.
					if (!(ex.getClass().getSimpleName().equals("BugCheckException"))) {
						throw ex;
					}
				} finally {
					PreparedStatementWarp.executeUpdate(dbStat,
							DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(),
									"set current explain mode no"));
				}
				try {
					ResultSet rs = PreparedStatementWarp.executeQuery(dbStat,
							DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(),
									"SELECT OPERATOR_ID, OPERATOR_TYPE, TOTAL_COST, IO_COST, CPU_COST, RE_TOTAL_COST, RE_IO_COST, RE_CPU_COST, COMM_COST, FIRST_COMM_COST, FIRST_ROW_COST, BUFFERS, REMOTE_TOTAL_COST, REMOTE_COMM_COST FROM EXPLAIN_OPERATOR WHERE EXPLAIN_LEVEL = 'P' ORDER BY OPERATOR_ID FOR READ ONLY"));
					data = resultSetToGridData(rs, charset, tocharset);
					GridData newSQLData = resultSetToGridData(
							PreparedStatementWarp.executeQuery(dbStat,
									DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(),
											"SELECT STATEMENT_TEXT FROM EXPLAIN_STATEMENT WHERE EXPLAIN_LEVEL = 'P' FOR READ ONLY")),
							charset, tocharset);
					// When exactly one statement text comes back, it is padded with empty cells to
					// the operator grid's column count. It is then inserted as row 0, so the
					// result shows the rewritten SQL above the operator rows.
					if (newSQLData.getRowsCount() == 1) {
						List<CellData> newSQL = (List<CellData>) newSQLData.getData().get(0);

						for (int i = 1; i < data.getColumnsCount(); i++) {
							CellData empty = new CellData();
							empty.setStringValue("");
							newSQL.add(empty);
						}

						data.getData().add(0, newSQL);
					}
					return data;
				} finally {
					// These deletes run even when the plan query fails, so the next explain on
					// this connection does not read stale operator rows. A failing delete replaces
					// any earlier exception.
					PreparedStatementWarp.executeUpdate(dbStat,
							DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(),
									"delete from EXPLAIN_ARGUMENT"));
					PreparedStatementWarp.executeUpdate(dbStat,
							DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(),
									"delete from EXPLAIN_DIAGNOSTIC"));
					PreparedStatementWarp.executeUpdate(dbStat,
							DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(),
									"delete from EXPLAIN_DIAGNOSTIC_DATA"));
					PreparedStatementWarp.executeUpdate(dbStat,
							DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(),
									"delete from EXPLAIN_INSTANCE"));
					PreparedStatementWarp.executeUpdate(dbStat,
							DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(),
									"delete from EXPLAIN_OBJECT"));
					PreparedStatementWarp.executeUpdate(dbStat,
							DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(),
									"delete from EXPLAIN_OPERATOR"));
					PreparedStatementWarp.executeUpdate(dbStat,
							DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(),
									"delete from EXPLAIN_STATEMENT"));
					PreparedStatementWarp.executeUpdate(dbStat,
							DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(),
									"delete from EXPLAIN_STREAM"));
				}
			// Any exception from the finally block above escapes the DB2 case, and a normal exit
			// leaves through the return inside the try. So control never falls through from DB2
			// into HANA, although no break appears between them.
			case HANA:
				String statName = UUIDGenerator.generate();
				String delSql = String.format("DELETE FROM explain_plan_table WHERE statement_name = '%s'",
						new Object[] { statName });
				// The plan rows are tagged with a freshly generated statement name. The delete
				// before the explain and the delete after it therefore touch only this call's rows
				// in explain_plan_table.
				String explainSql = String.format("EXPLAIN PLAN SET statement_name  = '%s' FOR %s",
						new Object[] { statName, sql });
				String resultSql = String.format(
						"SELECT operator_name, operator_details, table_name FROM explain_plan_table WHERE statement_name = '%s'",
						new Object[] { statName });

				PreparedStatementWarp.executeUpdate(dbStat,
						DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(), delSql));
				PreparedStatementWarp.execute(dbStat, DBSQLUtil.createSQLLog(getView(),
						FreeQueryModule.getInstance().getStateModule(), explainSql));
				data = resultSetToGridData(
						PreparedStatementWarp.executeQuery(dbStat, DBSQLUtil.createSQLLog(getView(),
								FreeQueryModule.getInstance().getStateModule(), resultSql)),
						charset, tocharset);
				PreparedStatementWarp.executeUpdate(dbStat,
						DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(), delSql));
				break;
			case PRESTO:
				data = resultSetToGridData(PreparedStatementWarp.executeQuery(dbStat,
						DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(),
								"explain (type distributed) " + " " + sql)),
						charset, tocharset);
				break;
			case KYLIN:
				data = resultSetToGridData(PreparedStatementWarp.executeQuery(dbStat,
						DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(),
								"explain plan for " + sql)),
						charset, tocharset);
				break;
			default:
				data = resultSetToGridData(
						PreparedStatementWarp.executeQuery(dbStat,
								DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(),
										"explain " + sql)),
						charset, tocharset);
			}
		} catch (SQLException ex) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, ex).setDetail(sql);
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e);
		} finally {
			closeDBObject(null, dbStat, null);
			// The expression item after the output SQL holds cleanup statements. It exists only
			// when the output index is below the last item. For example, with 3 items and output
			// index 1, item 2 is run. A failure is only logged, so the connection is still cleaned
			// up and closed.
			if ((expr != null) && expr.isMutilSql()
					&& (expr.getOutputSql() < expr.getExpressionItems().size() - 1)) {
				String prepareSQL = ((IExpressionItem) expr.getExpressionItems().get(expr.getOutputSql() + 1))
						.getSQLPart().getSqlStr();
				try {
					runPrepareSQL(dbConn, prepareSQL.split(SQLSplitRegex.SPLIT_REGEX_STRING));
				} catch (SQLException e) {
					log.warn("Run Clean Up fail.", e);
				}
			}
			cleanup(dbConn);
			closeDBObject(null, null, dbConn);
		}

		return data;
	}

	/**
	 * 返回结果集的字段名称
	 */
	@Override
	public Set<String> getFieldNamesBySql() {
		Set<String> lst = (Set<String>) getFieldsInfoBySql(0);
		return lst;
	}

	/**
	 * 返回结果集的字段类型
	 */
	@Override
	public List<ValueType> getFieldTypesBySql() {
		List<ValueType> lst = (List<ValueType>) getFieldsInfoBySql(1);
		return lst;
	}

	/**
	 * 返回结果集的字段，包括名称和类型
	 */
	@Override
	public Map<String, ValueType> getFieldsBySql() {
		Map<String, ValueType> result = (Map<String, ValueType>) getFieldsInfoBySql(2);
		return result;
	}
}
