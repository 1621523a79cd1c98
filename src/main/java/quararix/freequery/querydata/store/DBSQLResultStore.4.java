package quararix.freequery.querydata.store;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.config.ISystemConfig;
import quararix.config.SystemConfigService;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.ISqlChangeListener;
import quararix.freequery.basicdata.AliyunAnalyticDBHelper;
import quararix.freequery.client.datasource.DataSourceService;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.SQLBuilder;
import quararix.freequery.metadata.SQLSplitRegex;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.DatasetExtractMark;
import quararix.freequery.util.DBSQLUtil;
import quararix.freequery.util.SysParams;
import quararix.jdbc.ScriptConnection;
import quararix.log.PreparedStatementWarp;
import quararix.oltp.FreeQueryModule;
import quararix.repository.DAOModule;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.JdbcUtil;
import quararix.util.QuararixTaskHelper;
import quararix.util.StringUtil;

public class DBSQLResultStore extends SQLResultStore{
	
	private static Set<ISqlChangeListener> listeners = new HashSet<ISqlChangeListener>();
	
	private static final Logger log = Logger.getLogger(DBSQLResultStore.class);

	private static boolean hsqlUseFile;
	protected boolean tooMuchRows;
	protected boolean hasFilterWhenExeInDB;
	private int startPage = -1;
	/**
	 * Starts at Integer.MAX_VALUE. This is the row count returned when a cached page is reused
	 * from the file.
	 */
	private int currentTotalRowsCount = Integer.MAX_VALUE;

	private GridDataList gridDataList;

	private boolean isWriteSQLExecuteLog = false;

	@Override
	public GridData getGridDataFromDatabase() {
		SQLExecutor.assertDBLicense(viewState.getDsId());

		String sql = null;

		String charset = getView().getDataSource() == null ? null : getView().getDataSource().getDbCharset();

		boolean isProcedureView = getView().isProcedureView();

		CatalogElementType queryType = getView().getQueryType();

		Expression expr = getView().getTableExpression();

		// 设置要替换的参数
		SQLBuilder.setParametersValue(expr, viewState);

		Connection dbConn = null;
		Statement dbStat = null;
		ResultSet dbRs = null;
		long startTime = System.currentTimeMillis();
		try {
			dbConn = ConnectionPool.getInstance().getConnection(getView().getDataSourceID());
			// 如果数据集不是系统知识库数据集，则在统计查询耗时
			if(!"DS.SYSTEM知识库".equals(getView().getDataSourceID())){
				isWriteSQLExecuteLog = true;
			}

			// Auto-commit is turned off only when the data source sets an isolation level and the
			// driver supports transactions.
			if(getView().getDataSource().getTransactionIsolation() != 0 && DbUtil.supportsTransactions(dbConn)){
				//当前数据源配置了事务级别，并且连接支持事务
				dbConn.setAutoCommit(false);
			}

			boolean isNosql = false;
			// The pool must allow access to underlying connections; otherwise getInnermostDelegate
			// gives no delegate and a script connection could not be detected.
			PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
			Connection c = dbConn;
			if (c instanceof DelegatingConnection) {
				c = ((DelegatingConnection) c).getInnermostDelegate();
			}
			if (c instanceof ScriptConnection) {
				isNosql = true;
			}

			if (!isProcedureView && !isNosql) {
				// 执行前处理SQL
				String prepareSQL = expr.getSQLPart().getPrepareSqlStr();
				runPrepareSQL(dbConn, prepareSQL.split(SQLSplitRegex.SPLIT_REGEX_STRING));
			}

			if (!isProcedureView) {
				// 取数SQL处理
				if (queryType == CatalogElementType.RAWSQL_BUSINESS_VIEW) {
					PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
					if(isNosql){//作脚本解析
						dbStat = c.createStatement();
						String script = expr.getSQLPart().getPrepareSqlStr();// 拿管理页面自定义的脚本
						
						// Every active listener overwrites the script with its querySql, so the
						// last active one in iteration order wins. Null entries are removed while
						// iterating. An active listener without querySql causes a
						// NullPointerException.
						for (Iterator<ISqlChangeListener> it=listeners.iterator(); it.hasNext();){//触发SQL改变监听器
							ISqlChangeListener listener = it.next();
							if(listener!=null){
								Map<String,Object> paramMap = listener.getParamMap();
								if(listener.isActive()){
									script = new StringBuilder(paramMap.get("querySql").toString()).toString();
								}
							}else{
								it.remove();
							}
						}
						commitRepoConnection();
						dbRs = PreparedStatementWarp.executeQuery(dbStat,DBSQLUtil.createSQLLog(getView(),FreeQueryModule.getInstance().getStateModule(),script));

					}else {
						sql = SQLBuilder.getRawSQL(expr, viewState);
						
						for (Iterator<ISqlChangeListener> it=listeners.iterator(); it.hasNext();){//触发SQL改变监听器
							ISqlChangeListener listener = it.next();
							if(listener!=null){
								Map<String,Object> paramMap = listener.getParamMap();
								if(listener.isActive()){
									sql=new StringBuilder(paramMap.get("querySql").toString()).toString();
								}
							}else{
								it.remove();
							}
						}
						if (viewState.getDbType() == DBType.ALIYUN_ANALYTIC_DB) {// 阿里云独立分析版引擎
							DataSource ds = getView().getDataSource();
							sql = AliyunAnalyticDBHelper.dealEngine(sql, ds.getUrl());
						}
						// A fetch size of 1000 is only a hint. Drivers that reject it throw, and
						// that is ignored so the query still runs.
						setRunningStat(JdbcUtil.prepareStatement(dbConn, sql));
						try {
							runningStat.setFetchSize(1000);
						} catch (Exception e) {
						}
						QuararixTaskHelper.startTask("Execute SQL", sql);
						
						commitRepoConnection();
						
						long t1 = System.currentTimeMillis();
						
						dbRs = PreparedStatementWarp.executeQuery((PreparedStatement)runningStat,DBSQLUtil.createSQLLog(getView(),FreeQueryModule.getInstance().getStateModule(),sql));
						
						JdbcUtil.logSqlInfo("executeQuery: " + (System.currentTimeMillis() - t1) + "ms. --> " + sql);
					}
					resetDetectOutputFields(dbRs);
				} else {
					sql = SQLBuilder.getSQL(expr, viewState);
					
					for (Iterator<ISqlChangeListener> it=listeners.iterator(); it.hasNext();){//触发SQL改变监听器
						ISqlChangeListener listener = it.next();
						if(listener!=null){
							Map<String,Object> paramMap = listener.getParamMap();
							if(listener.isActive()){
								sql=new StringBuilder(paramMap.get("querySql").toString()).toString();
							}
						}else{
							it.remove();
						}
					}
					if (viewState.getDbType() == DBType.ALIYUN_ANALYTIC_DB) {// 阿里云独立分析版引擎
						DataSource ds = getView().getDataSource();
						sql = AliyunAnalyticDBHelper.dealEngine(sql, ds.getUrl());
					}
					setRunningStat(JdbcUtil.prepareStatement(dbConn, sql));
					try {
						runningStat.setFetchSize(1000);
					} catch (Exception e) {
						// 防止一些方法不支持抛出异常
					}
					QuararixTaskHelper.startTask("Execute SQL", sql);
					
					commitRepoConnection();
					
					long t1 = System.currentTimeMillis();
					
					dbRs = PreparedStatementWarp.executeQuery((PreparedStatement)runningStat,DBSQLUtil.createSQLLog(getView(),FreeQueryModule.getInstance().getStateModule(),sql));
					
					JdbcUtil.logSqlInfo("executeQuery: " + (System.currentTimeMillis() - t1) + "ms. --> " + sql);
					
				}
			} else {
				dbRs = runProcedure(dbConn, viewState.getDbType(), 0, Integer.MAX_VALUE);
			}


			// The statement is read back from the wrapped result set, so the failure path closes
			// the statement that actually produced the rows.
			dbRs = ResultSetDecorator.resultSetWarp(dbRs, viewState,getView());
			dbStat = dbRs.getStatement();

			GridData result = new GridData();
			result.setHeaders(viewState.getOutputFields());
			result.setOrderBys(viewState.getOrderBys());
			// On success the connection and result set stay open, because GridDataList reads rows
			// from them later. For the same reason the cleanup SQL is handed to GridDataList
			// instead of being run here.
			gridDataList = new GridDataList(result, dbRs);
			
			//  使用cleanupSQL 还原dbConn中的与prepareSQL对应的设置
			if (expr != null && dbConn != null ) {
				String cleanupSQL = expr.getSQLPart().getCleanupSqlStr();
				gridDataList.cleanupSQL = cleanupSQL.split(SQLSplitRegex.SPLIT_REGEX_STRING);				
			}
			
			result.setData(gridDataList);

			long runningTime = System.currentTimeMillis() - startTime;
			if(isWriteSQLExecuteLog){
				writeSQLExecuteLog(runningTime, sql);
			}
			return result;
		} catch (Exception e) {
			// Database objects are closed only on failure. On success GridDataList holds them.
			closeDBObject(dbRs, dbStat, dbConn);
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e).setDetail(sql + ";" + e.getMessage());
		}finally{
			
			QuararixTaskHelper.endTask();
		}
	}


	/**
	 * Swaps in the DAO module's class loader for the whole query and always restores the caller's
	 * loader in finally, even when the query throws.
	 */
	private synchronized int executeInDatabase(int pageNum) {
		ClassLoader prevLoader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(DAOModule.getInstance().classLoader);
			return executeInDatabaseInner(pageNum);
		} finally {
			Thread.currentThread().setContextClassLoader(prevLoader);
		}
	}

	private synchronized int executeInDatabaseInner(int pageNum) {
		BusinessViewBO view = getView();

		// Java views return before tooMuchRows and startPage are reset, so those keep their
		// earlier values.
		if (view.getQueryType() == CatalogElementType.JAVA_BUSINESS_VIEW) {
			return executeInJavaQuery(pageNum);
		}
		tooMuchRows = false;
		this.hasFilterWhenExeInDB = viewState.getSimpleFilter() != null
				&& viewState.getSimpleFilter().getExpression(viewState.getDbType()) != null;

		startPage = pageNum;

		String sql = null;

		String dsId = viewState.getDsId();
		DBType dbType = viewState.getDbType();
		boolean isProcedureView = view.isProcedureView();

		CatalogElementType queryType = view.getQueryType();

		Expression expr = view.getTableExpression();

		SQLBuilder.setParametersValue(expr, viewState);

		Connection dbConn = null;
		Statement dbStat = null;
		ResultSet dbRs = null;

		int rowsCount;
		try {
			int maxRows = viewState.getRowsPerPage();
			if (view.isEnabledCache()) {
				ISystemConfig config = FreeQueryModule.getInstance().getSystemConfigService().getSystemConfig(SysParams.MEMDB_MAXROW.name());
				// When the memory-db row limit is not configured, 1000 is used. A non-numeric
				// value throws NumberFormatException, which ends up as SQL_ERROR_FOR_GET_DATA.
				maxRows = config == null ? 1000 : Integer.parseInt(config.getValue());
				
			}
			// maxRows is never below one page. For example, a limit of 1000 with 2000 rows per
			// page gives 2000.
			maxRows = Math.max(maxRows, viewState.getRowsPerPage());
			dbConn = ConnectionPool.getInstance().getConnection(view.getDataSourceID());

			PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
			Connection c = dbConn;
			if (c instanceof DelegatingConnection) {
				c = ((DelegatingConnection) c).getInnermostDelegate();
			}
			if (c instanceof ScriptConnection) {// 脚本连接
				dbStat = c.createStatement();
				String script = expr.getSQLPart().getPrepareSqlStr();// 拿管理页面自定义的脚本
				// With no custom script, the script is taken only from a single nested expression
				// that holds more than two items, using its second item. Any other shape is
				// rejected as unsupported.
				if(StringUtil.isNullOrEmpty(script)){
					List<IExpressionItem> expressionItemList = expr.getExpressionItems();
					if (expressionItemList.size() == 1) {
						IExpressionItem iEx = expressionItemList.get(0);
						if(iEx instanceof Expression){
							Expression exp = (Expression) iEx;	
							if (exp.getExpressionItems().size() > 2) {
						        IExpressionItem iExpList2 = (IExpressionItem) exp.getExpressionItems().get(1);
						        if(iExpList2 instanceof Expression){
						        	Expression exp2 = (Expression) iExpList2;	
						        	script = exp2.getSQLPart().getSqlStr();
						        }
						    }else{
						    	throw new QuararixException(FreeQueryErrorCode.SQL_NONSUPPORT_EXCEPTION);
						    }
						}
					}else{
						throw new QuararixException(FreeQueryErrorCode.SQL_NONSUPPORT_EXCEPTION);
					}
				}
				dbRs = PreparedStatementWarp.executeQuery(dbStat,DBSQLUtil.createSQLLog(getView(),FreeQueryModule.getInstance().getStateModule(),script));
				resetDetectOutputFields(dbRs);
				// 跳过前面各页的行
				int ct = 0;
				boolean b = true;
				int to = getRowsPerPage() * pageNum;
				while (++ct <= to) {
					if ((b = dbRs.next()) == false)
						break;
				}
			}else{
			
			// 如果数据集不是系统知识库数据集，则在统计查询耗时
			if(!"DS.SYSTEM知识库".equals(view.getDataSourceID())){
				isWriteSQLExecuteLog = true;
			}

			if(getView().getDataSource().getTransactionIsolation() != 0 && DbUtil.supportsTransactions(dbConn)){
				//当前数据源配置了事务级别，并且连接支持事务
				dbConn.setAutoCommit(false);
			}

			if (!isProcedureView) {
				// 执行前处理SQL
				String prepareSQL = expr.getSQLPart().getPrepareSqlStr();
				runPrepareSQL(dbConn, prepareSQL.split(SQLSplitRegex.SPLIT_REGEX_STRING));
			}
			
			if (!isProcedureView) {
				StuckSQLTask task = null;
				try {
					// 取数SQL处理
					if (queryType == CatalogElementType.RAWSQL_BUSINESS_VIEW) {
						sql = SQLBuilder.getRawSQL(expr, viewState);
						task = new StuckSQLTask(sql);
						dbRs = runRawSQL(dbConn, sql, pageNum);
						resetDetectOutputFields(dbRs);
					} else {
						// 判断是否需要改变数据源
						DatasetExtractMark extractTOMppMark = getExtractTOMppMark();
						if (extractTOMppMark != null) {
							expr = getMppExpr(extractTOMppMark, viewState);
							// 关闭老连接
							closeDBObject(null, null, dbConn);
							String destDSId = "DS.QuararixCache";
							DataSource dataSource = DataSourceService.getInstance().getDataSource(destDSId);
							dbConn = ConnectionPool.getInstance().getConnection(destDSId);
							// 临时将数据集的数据库类型替换
							viewState.setDbType(dataSource.getDriverType());
							// 临时将数据集的数据源ID替换
							viewState.setDsId(destDSId);
							// 临时将数据集的数据源替换
							getView().setTempDataSource(dataSource);

						}

						sql = SQLBuilder.getSQL(expr, viewState);
						task = new StuckSQLTask(sql);
						if (view.isUseSQLPage()) {
							dbRs = runSQL(dbConn, sql, pageNum, maxRows);
						} else {
							dbRs = runRawSQL(dbConn, sql, pageNum);
						}
						
					}
					// Cancelled on success here. The finally block also cancels it if building or
					// running the SQL throws, so the stuck-SQL timer never outlives the query.
					task.cancel();
					task = null;
				} finally {
					if (task != null) {
						task.cancel();
					}
				}
			} else {
				dbRs = runProcedure(dbConn, viewState.getDbType(), pageNum, maxRows);
			}
			dbStat = dbRs.getStatement();
			}
			dbRs = ResultSetDecorator.resultSetWarp(dbRs, viewState,getView());
			Connection memConn = getCurrentConnection(); // 获得内存数据连接

			if (!hsqlUseFile) { // 不用文件
				PageRangeData rangeData = insertIntoHsql(dbRs, memConn, maxRows, pageNum);
				rowsCount = rangeData.getRowsCount();
			} else { // 把结果存到文件里
				// Loading into the file-backed memory database is serialized per memory
				// connection. Cached rows are reused only when the page is already in the file and
				// the view has caching enabled; otherwise the page is reloaded.
				synchronized (memConn) {
					if (ensureInHsqlFile(pageNum) && 
							view.isEnabledCache()) {
						rowsCount = this.currentTotalRowsCount;
					} else {
						PageRangeData rangeData = insertIntoHsql(dbRs, memConn, maxRows, pageNum);
						rowsCount = rangeData.getRowsCount();
					}
				}
			}
		} catch (QuararixException ex) {
			throw ex;
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR_FOR_GET_DATA, e).setDetail(sql + ";" + e.getMessage());
		} finally {
			// Undoes the temporary switch to the cache data source made during the query. Without
			// this, the db type, data-source id and temp data source would leak into later calls
			// on the same viewState and view.
			viewState.setDbType(dbType);
			viewState.setDsId(dsId);

			getView().setTempDataSource(null);
			
			QuararixTaskHelper.endTask();

			// The result set and statement are closed first. The cleanup SQL then runs on the
			// still-open connection, so the session settings from the prepare SQL are reverted
			// before the connection goes back to the pool.
			try {
				closeDBObject(dbRs, dbStat, null);
				// 执行清理SQL
				// 如：在oracle中，prepare sql 为 alter session set nls date format)
				if (expr != null && dbConn != null ) {
					try {
						String cleanupSQL = expr.getSQLPart().getCleanupSqlStr();
						runPrepareSQL(dbConn, cleanupSQL.split(SQLSplitRegex.SPLIT_REGEX_STRING));
					} catch (SQLException e) {
						log.warn("Run Clean Up fail.", e);
					}
				}
				cleanup(dbConn);
			} finally {
				closeDBObject(null, null, dbConn);
				isWriteSQLExecuteLog = false;
			}
		}
		return rowsCount;
	}
	
	private int getMemedbMaxCells(){
		// 读取内存库的最大单元格数
		int maxCells = 200000; // 默认20万的单元格数
		String maxCellStr=SystemConfigService.getInstance().getValue("MEMDB_MAXCELLS");
		if (StringUtils.isNotBlank(maxCellStr)) {// 自定义的缓存参数
			try {
				maxCells = Integer.parseInt(maxCellStr);
			} catch (Exception e) {
				log.warn(e.getMessage(),e);
			}
		}
		return maxCells;
	}
 
}
