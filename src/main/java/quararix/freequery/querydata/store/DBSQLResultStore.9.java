package quararix.freequery.querydata.store;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.regex.Pattern;

import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.config.ISystemConfig;
import quararix.config.ISystemConfigService;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.basicdata.AliyunAnalyticDBHelper;
import quararix.freequery.basicdata.JDBCTableType;
import quararix.freequery.client.datasource.DataSourceService;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.metadata.ProcedureQuery;
import quararix.freequery.metadata.SQLBuilder;
import quararix.freequery.metadata.SQLSplitRegex;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.DatasetExtractMark;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.util.DBSQLUtil;
import quararix.freequery.util.SysParams;
import quararix.jdbc.ScriptConnection;
import quararix.log.PreparedStatementWarp;
import quararix.oltp.FreeQueryModule;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.JdbcUtil;
import quararix.util.QuararixTaskHelper;
import quararix.util.StringUtil;

/**
 * sql结果存储实现类
 * 
 *
 */
public class DBSQLResultStore extends SQLResultStore {

	private static final Logger log = Logger.getLogger(DBSQLResultStore.class);
	protected boolean tooMuchRows;
	private boolean isWriteSQLExecuteLog = false;
	/**
	 * 获取存储行数
	 */
	private int getResultSetCount() {
		//授权判定，未授权则不继续
		SQLExecutor.assertDBLicense(viewState.getDsId());
		
		String sql = null;
		boolean isProcedureView = getView().isProcedureView();
		boolean isRawSqlView = getView().isRawSqlView();
		Expression expr = getView().getTableExpression();
		SQLBuilder.setParametersValue(expr, viewState);
		Connection dbConn = null;
		Statement dbStat = null;
		ResultSet dbRs = null;
		String dsId = viewState.getDsId();
		DBType dbType = viewState.getDbType();
		try{
			if("DS.SYSTEM知识库".equals(getView().getDataSourceID())){
				
			}else{
				isWriteSQLExecuteLog = true;
			}
			if(getView().getDataSource() == null){
				// Integer.MAX_VALUE means the row count is unknown or unlimited throughout this
				// method.
				return Integer.MAX_VALUE;//数据源未初始化时无法计算行数
			}
			dbConn = ConnectionPool.getInstance().getConnection(getView().getDataSourceID());
			PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
			// Unwrap the pool wrapper to find the real driver connection; access to it was enabled
			// just above.
			Connection c = dbConn instanceof DelegatingConnection ? 
					((DelegatingConnection)dbConn).getInnermostDelegate() : dbConn;
			// Script data sources cannot run a count query, so the row count is reported as
			// unlimited.
			if((c instanceof ScriptConnection)) return Integer.MAX_VALUE; //JS数据源无法获取行数
			if (getView().getDataSource().getTransactionIsolation() != Connection.TRANSACTION_NONE && DbUtil.supportsTransactions(dbConn)) {
				dbConn.setAutoCommit(false);
			}
			
			if(isProcedureView){
				ISystemConfigService configSerivce = FreeQueryModule.getInstance().getSystemConfigService();
				ISystemConfig config = configSerivce.getSystemConfig(SysParams.MEMDB_MAXROW.name());
				// The default is 1000 when the system setting is absent; a non-numeric setting
				// makes parseInt throw.
				int maxRows = config == null ? 1000 : Integer.parseInt(config.getValue());
				dbRs = runProcedure(dbConn, viewState.getDbType(), 0, maxRows);
        		int count = 0;
        		tooMuchRows = false;
        		while(dbRs.next()){
        			// Counting stops at maxRows + 1 rows, so a huge procedure result is not read
        			// fully. For example, with the default 1000, the 1001st row sets tooMuchRows
        			// and the count becomes Integer.MAX_VALUE.
        			if(++count > maxRows){
        				tooMuchRows = true;
        				break;
        			}
        		}
        		if(tooMuchRows){
        			return Integer.MAX_VALUE;
        		}
        		rowsCount = count;
        		return rowsCount;
			}
			// In a multi-SQL expression, item 0 is a preparation script when the output statement
			// comes after it. It must run on the same connection before counting.
			if(expr.isMutilSql() && expr.getOutputSql() > 0){
	   			String prepareSQL = ((IExpressionItem) expr.getExpressionItems().get(0)).getSQLPart().getSqlStr();
	   			runPrepareSQL(dbConn, prepareSQL.split(SQLSplitRegex.SPLIT_REGEX_STRING));
	   		}
			Expression tmpExpr = null;
			if(expr.isMutilSql()){
				tmpExpr = (Expression) expr.getExpressionItems().get(expr.getOutputSql());
			}else{
				tmpExpr = expr;
			}
			if(isRawSqlView){//如果是自定义SQL视图，直接取出SQL并运行，不经过后续处理。
				sql = SQLBuilder.getRawSQL(tmpExpr, viewState);
			}else{
				DatasetExtractMark extractTOMppMark = getExtractTOMppMark();
				if(extractTOMppMark != null){
					tmpExpr = getMppExpr(extractTOMppMark, viewState);
					// The original connection is closed before the cache connection replaces it.
					// Otherwise it would never be closed, since only the last dbConn is released
					// in finally.
					closeDBObject(null,null,dbConn);
					//替换掉dsId为缓存库
					String destDSId = "DS.QuararixCache";
					DataSource dataSource = DataSourceService.getInstance().getDataSource(destDSId);
					dbConn = ConnectionPool.getInstance().getConnection(destDSId);
					viewState.setDbType(dataSource.getDriverType());
					viewState.setDsId(destDSId);
					getView().setTempDataSource(dataSource);
				}
				sql = SQLBuilder.getSQL(tmpExpr,viewState);
			}
			// These types get no select count(*) wrapper; rows are counted by iterating the full
			// result set.
			if(viewState.getDbType() == DBType.INFORMIX || viewState.getDbType() == DBType.KYLIN){//INFORMIX、KYLIN逐行计数
				dbStat = dbConn.createStatement();
				JdbcUtil.logSqlInfo("Get row count:"+sql);
				QuararixTaskHelper.startTask("Execute SQL", sql);
				commitRepoConnection();
				long startTime = System.currentTimeMillis();
				dbRs = PreparedStatementWarp.executeQuery(dbStat, DBSQLUtil.createSQLLog(getView(),
							FreeQueryModule.getInstance().getStateModule(),sql));
				long runningTime = System.currentTimeMillis()-startTime;
				JdbcUtil.logSqlInfo("executeQuery: "+runningTime+"ms. --> "+sql);
				if(isWriteSQLExecuteLog){
					writeSQLExecuteLog(runningTime, sql);
				}
				rowsCount = 0;
				while(dbRs.next()){
					rowsCount++;
				}
				log.debug("Get row count result: " + rowsCount);
				return rowsCount;
			}
			dbStat = dbConn.createStatement();
			setRunningCountStat(dbStat);//设置执行对象dbStat
			// The alias is given because many databases require derived tables to be named.
			String countSQL ="select count(*) from (" + sql + ") tcounttable";
			String userName = null;
			String sessionId = null;
			try {
				userName = FreeQueryModule.getInstance().getStateModule().getCurrentUser().getName();
				sessionId = FreeQueryModule.getInstance().getStateModule().getSession().getId();
			} catch (Exception e) {
			}
			JdbcUtil.logSqlInfo("SessionId:"+sessionId+",User:"+userName+" Get row count:"+countSQL);
			long startTime = System.currentTimeMillis();

			try {
				commitRepoConnection();
				if(viewState.getDbType() == DBType.ALIYUN_ANALYTIC_DB) {
					DataSource ds = getView().getDataSource();
					countSQL = AliyunAnalyticDBHelper.dealEngine(countSQL, ds.getUrl());
				}
				dbRs = PreparedStatementWarp.executeQuery(dbStat, DBSQLUtil.createSQLLog(getView(),
						FreeQueryModule.getInstance().getStateModule(),countSQL));
			}catch(SQLException e){
				try {
					//PG/Greenplum 出错后需先回滚事务才能继续执行
					if((dbType == DBType.GREENPLUM || dbType == DBType.POSTGRESQL) && getView().getDataSource().getTransactionIsolation() != Connection.TRANSACTION_NONE){
						dbConn.rollback();
					}
					//尝试去掉ORDER BY再来一遍，看看是不是对方处理不规范的原因
					String tmpSql = removeOrderByClause(sql);
					countSQL ="select count(*) from (" + tmpSql + ") tcounttable";
					if(viewState.getDbType() == DBType.ALIYUN_ANALYTIC_DB) {
						DataSource ds = getView().getDataSource();
						countSQL = AliyunAnalyticDBHelper.dealEngine(countSQL, ds.getUrl());
					}
					JdbcUtil.logSqlInfo("Retry get row count:"+countSQL);
					commitRepoConnection();
					dbRs = PreparedStatementWarp.executeQuery(dbStat, DBSQLUtil.createSQLLog(getView(),
								FreeQueryModule.getInstance().getStateModule(),countSQL));
				}catch(SQLException e1){
					//PG/Greenplum 出错后需先回滚事务才能继续执行
					if((dbType == DBType.GREENPLUM || dbType == DBType.POSTGRESQL) && getView().getDataSource().getTransactionIsolation() != Connection.TRANSACTION_NONE){
						dbConn.rollback();
					}
					//去ORDER BY错误，比如对函数的参数进行排序（order by contact(obj, field_name) 这个应该去除）
					log.debug("executeQuery error after remove ORDER BY: "+e1.getMessage());
					//尝试去掉ORDER BY(包括右括号内的)再来一遍，看看是不是对方处理不规范的原因
					String tmpSql = removeOrderByClause2(sql);
					countSQL ="select count(*) from (" + tmpSql + ") tcounttable";
					if(viewState.getDbType() == DBType.ALIYUN_ANALYTIC_DB) {
						DataSource ds = getView().getDataSource();
						countSQL = AliyunAnalyticDBHelper.dealEngine(countSQL, ds.getUrl());
					}
					JdbcUtil.logSqlInfo("Retry get row count:"+countSQL);
					commitRepoConnection();
					startTime = System.currentTimeMillis();
					dbRs = PreparedStatementWarp.executeQuery(dbStat, DBSQLUtil.createSQLLog(getView(),
								FreeQueryModule.getInstance().getStateModule(),countSQL));
				}
			}
			long runningTime = System.currentTimeMillis()-startTime;
			JdbcUtil.logSqlInfo("executeQuery: "+runningTime+"ms. --> "+countSQL);

			if(isWriteSQLExecuteLog){
				writeSQLExecuteLog(runningTime,countSQL);
			}
			// No row from the count query is reported as unlimited, not as zero.
			if (dbRs.next()) {
				rowsCount = dbRs.getInt(1);
				log.debug("Get row count result: " + rowsCount);
				return rowsCount;
			} else {
				log.debug("Get row count result: " + Integer.MAX_VALUE);
				return Integer.MAX_VALUE;
			}
		} catch (QuararixException ex) {
			throw ex;
		} catch (Exception e) {
			// sql may still be null here if the failure happened before it was built.
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR_FOR_GET_TOTAL_ROW, e).setDetail(sql);
		} finally {
			//恢复
			viewState.setDbType(dbType);
			viewState.setDsId(dsId);
			getView().setTempDataSource(null);
			QuararixTaskHelper.endTask();
			try{
				closeDBObject(dbRs, dbStat, null);
				// Statements after the output SQL are a cleanup script. It runs even when counting
				// failed, and its errors are only logged.
				if(expr != null && expr.isMutilSql() && expr.getOutputSql() < expr.getExpressionItems().size() - 1){//SQL已经执行完毕，运行收尾脚本
		   			String prepareSQL = ((IExpressionItem) expr.getExpressionItems().get(expr.getOutputSql() + 1)).getSQLPart().getSqlStr();
		   			try{
		   				runPrepareSQL(dbConn, prepareSQL.split(SQLSplitRegex.SPLIT_REGEX_STRING));
		   			}catch(SQLException e){//运行收尾脚本出错，仅记录在日志中
		   				log.warn("Run Clean Up fail.", e);
		   			}
				}
				// cleanup runs before the connection is closed, because the temp tables it drops
				// live in that session.
				cleanup(dbConn);
			}finally{
				closeDBObject(null, null, dbConn);
				// Reset so the next call logs SQL execution unless it detects the system
				// repository again.
				isWriteSQLExecuteLog = true;
			}
		}
	}

	private String removeOrderByClause(String sql) {
		if(sql == null) return null;
		//ORDER BY <字段>
		//[ASC | DESC] [NULLS {FIRST | LAST}] 
		//[, ...]
		String regex = "\\s+ORDER\\s+BY\\s+[^\\s,]+(\\s+(ASC|DESC))?"
				+ "(\\s+NULLS\\s+(FIRST|LAST))?(\\s*,\\s*[^\\s,]+(\\s+(ASC|DESC))?(\\s+NULLS\\s+(FIRST|LAST))?)*"
				+ "\\b";
		sql = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(sql).replaceAll(" ");
		return sql;
	}

	private String removeOrderByClause2(String sql) {
		if(sql == null) return null;
		// Same pattern without \b, so trailing symbols such as ")" are removed with the clause.
		// This is the last fallback when the first removal still fails.
		String regex = "\\s+ORDER\\s+BY\\s+[^\\s,]+(\\s+(ASC|DESC))?"
				+ "(\\s+NULLS\\s+(FIRST|LAST))?(\\s*,\\s*[^\\s,]+(\\s+(ASC|DESC))?(\\s+NULLS\\s+(FIRST|LAST))?)*";
		sql = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(sql).replaceAll(" ");
		return sql;
	}

	private void cleanup(Connection dbConn){
		if(dbConn == null)
			return;
		Statement stat = null;
		try {
			if(getView().isProcedureView()){
				return;//存储过程视图原则上不支持使用临时表
			}else{
				switch(viewState.getDbType()){
				case MSSQL:
					stat = dbConn.createStatement();
					// Temp tables created by the query are dropped so the pooled connection can be
					// reused. A failure, for example when the table was never created, is ignored.
					stat.executeUpdate("drop table #tb");
					break;
				case INFORMIX:
					stat = dbConn.createStatement();
					stat.executeUpdate("drop table FQIfxTemp");
					break;
				default:break;
				}
			}
		}catch(SQLException e){
		}finally{
			if(stat != null){
				try {
					stat.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * 执行存储过程视图，返回已跳过前 pageNum 页的结果集
	 * @param dbConn
	 * @param dbType
	 * @param pageNum
	 * @param maxRows
	 * @return
	 * @throws SQLException
	 * @throws ParseException
	 */
	private ResultSet runProcedure(Connection dbConn, DBType dbType, int pageNum, int maxRows) throws SQLException, ParseException{
		ProcedureQuery query = (ProcedureQuery)getView().getMainQuery();
		BasicProcedure proc = (BasicProcedure)FreeQueryDAOFactory.getBasicProcedureDAO().load(query.getProcedureId());
		if(proc == null)
			throw new QuararixException(FreeQueryErrorCode.META_PROC_NOT_EXISTS).setDetail(query.getProcedureId()); 
		boolean isPgSQL = ((dbType == DBType.POSTGRESQL) || (dbType ==DBType.GREENPLUM));
		String sql ="";
		if(proc.getTableType()!=null && proc.getTableType()==JDBCTableType.MACRO)
			sql = getExecableSQL(proc,dbType);
		else
			sql = getCallableSQL(proc,dbType);
		if ((dbType == DBType.ORACLE || dbType == DBType.TIMESTEN) && proc.getDesc()!=null && proc.getDesc().indexOf("function")!=-1){
			// For an Oracle or TimesTen function, the leading "{" is replaced with "{ ? = ". This
			// makes the return value parameter 1, which is registered and read as the cursor
			// below.
			sql = "{ ? = " + sql.substring(1);
		}
		JdbcUtil.logSqlInfo("Proc:"+sql);
		int resultIndex = proc.getResultIndex();
		// A result index above zero names an output parameter that holds a cursor. Zero or below
		// gives the position among the returned result sets, counted from 0, so a stored -2
		// becomes 2 and selects the third result set.
		resultIndex = resultIndex * -1;
		String params = "";
		if(dbType == DBType.TERADATA_V12){
			PreparedStatement prep = dbConn.prepareStatement(sql);
			setRunningStat(prep);
			params = setProcedureParams(query, proc, prep);
			ResultSet rs = null;
			
			commitRepoConnection();
			long t1 = System.currentTimeMillis();
			boolean hasResultSet = PreparedStatementWarp.execute(prep, DBSQLUtil.createSQLLog(getView(),
						FreeQueryModule.getInstance().getStateModule(), sql));
			JdbcUtil.logSqlInfo("executeQuery: "+(System.currentTimeMillis()-t1)+"ms. --> "+sql);

            int rsCount = 0;
            // JDBC signals the end of results only when there is no result set and the update
            // count is -1. Loop until then or until the wanted result set is found.
            while(hasResultSet || prep.getUpdateCount() != -1) {
                if(hasResultSet){
                	rs = prep.getResultSet();
                	// If the wanted index is never reached, rs keeps the last result set seen.
                	if(rsCount == resultIndex) break;
                	rsCount++ ;
                }
                hasResultSet = prep.getMoreResults();
            }

            if(rs!=null){
            	int i = 0;
            	int to = getRowsPerPage() * pageNum;
	        	while(++i <= to && rs.next()); 
				return rs;
            }else
            	throw new QuararixException(FreeQueryErrorCode.SQL_ERROR).setDetail(StringUtil.getLanguageValue("Noresultset")); 
		}else{
			CallableStatement call = dbConn.prepareCall(sql);
			setRunningStat(call);
			if(proc.getResultIndex() > 0){
				//游标作为输出参数，按数据库类型注册输出类型
				int resultSetType = getResultSetType(viewState.getDbType());
				call.registerOutParameter(proc.getResultIndex(), resultSetType);
				
			}else if(isPgSQL){ //PgSQL特殊：返回第1个参数,固定为游标类型。
				// PostgreSQL procedures here return their cursor as parameter 1, so it is
				// registered as OTHER and read with getObject(1).
				call.registerOutParameter(1, java.sql.Types.OTHER);
			}else if((dbType == DBType.ORACLE || dbType == DBType.TIMESTEN) && proc.getDesc()!=null && proc.getDesc().indexOf("function")!=-1){
				int resultSetType = getResultSetType(viewState.getDbType());
				call.registerOutParameter(1, resultSetType);
				resultIndex =1;
			}
			params = setProcedureParams(query, proc, call);
			ResultSet rs = null;
			if(proc.getTableType()!=null && proc.getTableType()==JDBCTableType.MACRO){
				int rsCount = 0;
				
				commitRepoConnection();
				long t1 = System.currentTimeMillis();
				rs = PreparedStatementWarp.executeQuery(call, DBSQLUtil.createSQLLog(getView(),
						FreeQueryModule.getInstance().getStateModule(),sql));
				JdbcUtil.logSqlInfo("executeQuery: "+(System.currentTimeMillis()-t1)+"ms. --> "+sql);

				// executeQuery already gave result set 0, so the counter starts at 1 while
				// advancing with getMoreResults.
				if(rsCount != resultIndex){ 
					rsCount++;
					while(call.getMoreResults()){
						rs = call.getResultSet();
						if(rsCount == resultIndex) break;
						rsCount++;
					}
				}
				int i = 0;
            	int to = getRowsPerPage() * pageNum;
	        	while(++i <= to && rs.next());
				return rs;
			}
			long startTime = System.currentTimeMillis();
			commitRepoConnection();
			boolean hasResultSet = PreparedStatementWarp.execute(call, 
					DBSQLUtil.createSQLLog(getView(),
							FreeQueryModule.getInstance().getStateModule(), sql));
			long runningTime = System.currentTimeMillis()-startTime;
			JdbcUtil.logSqlInfo("executeQuery: "+runningTime+"ms. --> "+sql+params);
			if(isWriteSQLExecuteLog){
				writeSQLExecuteLog(runningTime,sql+params,0);
			}
			if(dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI || dbType == DBType.TIMESTEN){
				if(proc.getResultIndex() > 0){
					rs = (ResultSet)call.getObject(proc.getResultIndex());
					int i = 0;
					int to = getRowsPerPage() * pageNum;
					while(++i <= to && rs.next());
					return rs;
				}else if(proc.getDesc()!=null && proc.getDesc().indexOf("function")!=-1){
					rs = (ResultSet)call.getObject(1);
					int i = 0;
					int to = getRowsPerPage() * pageNum;
		        	while(++i <= to && rs.next());
					return rs;
				}
			}else if(isPgSQL){
				rs = (ResultSet)call.getObject(1);
				int i = 0;
            	int to = getRowsPerPage() * pageNum;
	        	while(++i <= to && rs.next());
				return rs;
			}
			int rsCount = 0;
			while(true) {
	            if(hasResultSet){
	            	rs = call.getResultSet();
	            	if(rsCount == resultIndex){
	            		int i = 0;
	                	int to = getRowsPerPage() * pageNum;
	    	        	while(++i <= to && rs.next()); 
	    	        	break;
	            	}
	                rsCount ++ ;
	            }else if(call.getUpdateCount() < 0){
	            	 throw new QuararixException(FreeQueryErrorCode.SQL_ERROR).setDetail(StringUtil.getLanguageValue("Noresultset")); 
	            }
	            hasResultSet = call.getMoreResults();
	        }
			return rs;
		}		
	}
	

}
