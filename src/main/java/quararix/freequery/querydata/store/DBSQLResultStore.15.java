package quararix.freequery.querydata.store;

import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.client.businessview.BusinessViewScheduleService;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.metadata.AbstractFieldBO;
import quararix.freequery.metadata.BusinessAttributeBO;
import quararix.freequery.metadata.BusinessViewCalcFieldBO;
import quararix.freequery.metadata.CalcFieldBO;
import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.metadata.SQLBuilder;
import quararix.freequery.metadata.SQLSplitRegex;
import quararix.freequery.metadata.TransformRuleBO;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.report.ReportField;
import quararix.freequery.repository.DatasetExtractMark;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.util.AggregateMethod;
import quararix.freequery.util.DBSQLUtil;
import quararix.freequery.util.GridDataUtil;
import quararix.freequery.util.SessionUUIDGenerator;
import quararix.log.PreparedStatementWarp;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.JdbcUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.ValueType;

public class DBSQLResultStore extends SQLResultStore{

	private boolean closed;

	private static final Logger log = Logger.getLogger(DBSQLResultStore.class);
	private String dataTableLongId = UUIDGenerator.generate();
	private static boolean hsqlUseFile;    //hsql使用文件模式
	protected String dataTableId = "T" + SessionUUIDGenerator.getTempID(dataTableLongId);
	protected boolean tooMuchRows;         //数据量是否超过最大限制
	protected boolean hasFilterWhenExeInDB;  //查询时是否增加上了过滤条件

	private static Hashtable<String,WeakReference> storeMap;
	private GridDataList gridDataList;

	private Connection memConnection = null;   // for hsql

	@Override
	public List<CellData> getDistinctValue(String reportFieldId, int maxLength) {
        List<CellData> values = null;
        if (maxLength < 1) {
        	// A non-positive limit means no limit. MAX_VALUE - 1 is used so that dataLength below
        	// (maxLength + 1) still fits in an int instead of overflowing to a negative number.
        	maxLength = Integer.MAX_VALUE - 1;
        }
        // One extra row is requested so that truncation can be detected later without a separate
        // count query. With maxLength 100 the query asks for 101 rows; if 101 come back, the last
        // one becomes the "More" marker.
        int dataLength = maxLength + 1;
        //有过滤条件时在源库执行去重
        hasFilterWhenExeInDB = (viewState.getSimpleFilter() != null && viewState.getSimpleFilter().getExpression(viewState.getDbType()) != null);
		// The in-memory copy can only answer when it holds every row and no filter had to be
		// pushed down to the source; otherwise distinct values are computed in the source
		// database.
		if (!tooMuchRows && !hasFilterWhenExeInDB) {

			Connection memConn = getCurrentConnection();
	        Statement memStat = null;
	        ResultSet memRs = null;
			
	        boolean useCalculator = false;
	        int index = -1;
	        for(int i=0;i<viewState.getOutputFields().size();i++){
	        	if(!(viewState.getOutputFields().get(i)).getId().equals(reportFieldId)){
	        		continue;
	        	}
	        	index = i;
	        	AbstractFieldBO innerField = (viewState.getOutputFields().get(i)).getBusinessViewField().getReferencedField();
	        	// Only the first matching output field decides useCalculator; the loop breaks
	        	// right after it.
	        	if(!useCalculator){
					if(innerField instanceof BusinessViewCalcFieldBO){
						useCalculator = !((BusinessViewCalcFieldBO)innerField).isBuildSql();
					}else if(innerField instanceof CalcFieldBO){
						useCalculator = !((CalcFieldBO)innerField).getIsBuildSql();
					}else if(innerField instanceof BusinessAttributeBO){
						useCalculator = !((BusinessAttributeBO)innerField).getIsBuildSql();
					}
				}
	        	break;
	        }

	        try {
				StringBuilder sql = new StringBuilder();
				// The in-memory query is built with the field's temp column id and this store's
				// table id, so it only works against the table created for this store.
				sql.append("select limit 0 ").append(dataLength).append(" distinct ");
	        	sql.append(SessionUUIDGenerator.buildFieldTempID(reportFieldId));
	        	sql.append(" from ").append(dataTableId);
				memStat = memConn.createStatement();
				List<CellData> result = new ArrayList<CellData>();
				setRunningStat(memStat);
				long t1 = System.currentTimeMillis();
				memRs = PreparedStatementWarp.executeQuery(memStat, DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule.getInstance().getStateModule(), sql.toString()));
				long t2 = System.currentTimeMillis();
				JdbcUtil.logSqlInfo("executeQuery: " + (t2-t1) + "ms. --> " + sql.toString());
				// index stays -1 when no output field has reportFieldId, and this lookup then
				// throws.
				ValueType dataType = (viewState.getOutputFields().get(index)).getDataType();
				TransformRuleBO ruleBO = new TransformRuleBO();					//数据转换规则
				DataFormatBO format = new DataFormatBO();
				String ruleId = null;
				while (memRs.next()) {
					CellData data = new CellData();
					switch (dataType) {
						case INTEGER:
							data.setIntValue(memRs.getInt(1));
							if (memRs.wasNull()) {
								data.setNull(true);
							} else {
								//应用数据转换规则
								ruleId = (viewState.getOutputFields().get(index)).getTransformRule();
								if(ruleBO.hasTransformRule(ruleId) && ruleBO.transformInteger(data.getIntValue(), ruleId, viewState) != null){
									data.setUseTransformRule(true);
									data.setDisplayValue(ruleBO.transformInteger(data.getIntValue(), ruleId, viewState));
								}else{
									data.setDisplayValue(format.formatInteger(data.getIntValue(), (viewState.getOutputFields().get(index)).getDataFormat()));
								}
							}
							break;
						case DOUBLE:
							data.setDoubleValue(memRs.getDouble(1));
							if (memRs.wasNull()) {
								data.setNull(true);
							} else {
								//应用数据转换规则
								ruleId = (viewState.getOutputFields().get(index)).getTransformRule();
								if(ruleBO.hasTransformRule(ruleId) && ruleBO.transformDouble(data.getDoubleValue(), ruleId, viewState) != null){
									data.setUseTransformRule(true);
									data.setDisplayValue(ruleBO.transformDouble(data.getDoubleValue(), ruleId, viewState));
								}else{
									data.setDisplayValue(format.formatDouble(data.getDoubleValue(), (viewState.getOutputFields().get(index)).getDataFormat()));
								}
							}
							break;
						case STRING:
							data.setStringValue(memRs.getString(1));
							// Unlike the numeric and date branches, a null string still goes
							// through the transform rule and formatting, so a rule may give a null
							// a display value.
							if (memRs.wasNull()) {
								data.setNull(true);
							}
							//应用数据转换规则
							ruleId = (viewState.getOutputFields().get(index)).getTransformRule();
							if(ruleBO.hasTransformRule(ruleId) && ruleBO.transformString(data.getStringValue(), ruleId, viewState) != null){
								data.setUseTransformRule(true);
								data.setDisplayValue(ruleBO.transformString(data.getStringValue(), ruleId, viewState));
							}else{
								data.setDisplayValue(format.formatString(data.getStringValue(), (viewState.getOutputFields().get(index)).getDataFormat()));
							}
							break;
						case DATE:
							data.setDateValue(ValueType.DATE, memRs.getDate(1));
							// Date and time types detect null from the stored value rather than
							// wasNull, because setDateValue keeps the JDBC object, which is null
							// for SQL NULL.
							if (data.getDateValue() == null) {
								data.setNull(true);
							} else {
								//应用数据转换规则
								ruleId = (viewState.getOutputFields().get(index)).getTransformRule();
								if(ruleBO.hasTransformRule(ruleId) && ruleBO.transformDate(data.getDateValue(), ruleId, viewState) != null){
									data.setUseTransformRule(true);
									data.setDisplayValue(ruleBO.transformDate(data.getDateValue(), ruleId, viewState));
								}else{
									data.setDisplayValue(format.formatDate(data.getDateValue(), (viewState.getOutputFields().get(index)).getDataFormat()));
								}
							}
							break;
						case TIME:
							data.setDateValue(ValueType.TIME, memRs.getTime(1));
							if (data.getDateValue() == null) {
								data.setNull(true);
							} else {
								//应用数据转换规则
								ruleId = (viewState.getOutputFields().get(index)).getTransformRule();
								if(ruleBO.hasTransformRule(ruleId) && ruleBO.transformTime(data.getDateValue(), ruleId, viewState) != null){
									data.setUseTransformRule(true);
									data.setDisplayValue(ruleBO.transformTime(data.getDateValue(), ruleId, viewState));
								}else{
									data.setDisplayValue(format.formatTime(data.getDateValue(), (viewState.getOutputFields().get(index)).getDataFormat()));
								}
							}
							break;
						case DATETIME:
							data.setDateValue(ValueType.DATETIME, memRs.getTimestamp(1));
							if (data.getDateValue() == null) {
								data.setNull(true);
							} else {
								//应用数据转换规则
								ruleId = (viewState.getOutputFields().get(index)).getTransformRule();
								if(ruleBO.hasTransformRule(ruleId) && ruleBO.transformTimestamp(data.getDateValue(), ruleId, viewState) != null){
									data.setUseTransformRule(true);
									data.setDisplayValue(ruleBO.transformTimestamp(data.getDateValue(), ruleId, viewState));
								}else{
									data.setDisplayValue(format.formatTimestamp(data.getDateValue(), (viewState.getOutputFields().get(index)).getDataFormat()));
								}
							}
							break;
						default:
							data.setStringValue("");
							data.setDisplayValue("");
							break;
					}
					// Rows for a field computed outside SQL are still read and formatted but never
					// added, so such a field always yields an empty list from the in-memory table.
					if(!useCalculator){
						result.add(data);
					}
				}
				values = result;
			} catch (SQLException e) {
				throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e);
			} finally {
				closeDBObject(memRs, memStat, null);
			}

		}
		else {
			//在源库去重
			values = getDistinctValueInDatabase(reportFieldId, dataLength);
		}
		// The query fetched maxLength + 1 rows, so a row at index maxLength only exists when more
		// values were available; it is relabelled as the "More" marker rather than dropped, so
		// callers can tell the list was cut.
		if (values != null && values.size() > maxLength) {
			values.get(maxLength).setStringValue(StringUtil.getLanguageValue("More") + "......");
			values.get(maxLength).setDisplayValue(StringUtil.getLanguageValue("More") + "......");
		}
        return values;
	}
	
	/**
	 * Runs the distinct query in the source database or the extract cache, returning at most
	 * maxRow values. The distinct field is set on viewState only for the length of this call and
	 * is cleared in finally.
	 */
	private List<CellData> getDistinctValueInDatabase(String reportFieldId, int maxRow) {
		Map<String, AggregateMethod> map = new HashMap<String, AggregateMethod>();
		map.put(reportFieldId, null);
		List<ReportField> fields = viewState.getOutputFields();
		for (ReportField f : fields) {
			if (f.getId().equals(reportFieldId)) {
				viewState.setDistinctField(f);
				break;
			}
		}
        String sql = null;
	    Connection dbConn = null;
	    Statement dbStat = null;
	    ResultSet dbRs = null;
        Expression expr = null;
		try {
			DatasetExtractMark extractTOMppMark = getExtractTOMppMark();
			String charset;
			// When the view has been extracted, the query goes to the cache data source and its
			// table instead of the view's own expression, so source parameters and prepare scripts
			// are skipped.
			if (extractTOMppMark != null) {
				charset = FreeQueryDAOFactory.getDataSourceDAO().load("DS.QuararixCache").getDbCharset();
				String schema = BusinessViewScheduleService.getInstance().getDbMppSchema();
				String table = extractTOMppMark.getTable();
				String destDSId = "DS.QuararixCache";
				String tableName = (StringUtil.isNullOrEmpty(schema) ? "" : schema + ".") + table;
				sql = "select distinct " + viewState.getDistinctField().getName() + " from " + tableName;
				dbConn = ConnectionPool.getInstance().getConnection("DS.QuararixCache");
			} else {
				expr = getView().getTableExpression();
				SQLBuilder.setParametersValue(expr, viewState);
				dbConn = ConnectionPool.getInstance().getConnection(getView().getDataSourceID());
				charset = getView().getDataSource().getDbCharset();
				if (getView().getDataSource().getTransactionIsolation() != 0 && DbUtil.supportsTransactions(dbConn)) {
					dbConn.setAutoCommit(false);
				}
				// For multi-statement expressions the first item holds setup SQL that must run on
				// the same connection before the output statement, since it may create objects
				// that statement reads.
				if(expr.isMutilSql() && expr.getOutputSql() > 0){
					String prepareSQL = ((IExpressionItem)(expr.getExpressionItems().get(0))).getSQLPart().getSqlStr();
					runPrepareSQL(dbConn, prepareSQL.split(SQLSplitRegex.SPLIT_REGEX_STRING));
				}
				// The auto condition on the distinct field itself is switched off while the SQL is
				// built, so the list is not narrowed by its own current selection; it is switched
				// back on just below for both paths.
				viewState.getSimpleFilter().disabledAutoCondition(reportFieldId);
				if(expr.isMutilSql()){
					sql = SQLBuilder.getSQL((Expression)(expr.getExpressionItems().get(expr.getOutputSql())), viewState);
				}else{
					sql = SQLBuilder.getSQL(expr, viewState);
				}
			}
			viewState.getSimpleFilter().enabledAutoCondition();
			if (viewState.getDbType() != DBType.INFORMIX) {
				dbStat = dbConn.createStatement();
				setRunningStat(dbStat);
				long t1 = System.currentTimeMillis();
				dbRs = PreparedStatementWarp.executeQuery(dbStat, DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(), sql));
				long t2 = System.currentTimeMillis();
				JdbcUtil.logSqlInfo("executeQuery: " + (t2-t1) + "ms. --> " + sql);
			} else {
				// 针对INFORMIX的处理。
				PreparedStatement dbPrep = null;
				// The Informix path runs every statement but the last for its side effects and
				// closes any result set at once; only the last statement's rows are returned.
				List<String> sqlParts = StringUtil.split(sql, ";");
				int len = sqlParts.size() - 1;
				for (int i = 0; i < len; i++) {
					dbPrep = JdbcUtil.prepareStatement(dbConn, sqlParts.get(i));
					boolean hasRs = PreparedStatementWarp.execute(dbPrep, DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(), sqlParts.get(i)));
					if (hasRs) {
						ResultSet tmpRs = dbPrep.getResultSet();
						tmpRs.close();
					}
					dbPrep.close();
				}
				dbPrep = JdbcUtil.prepareStatement(dbConn, sqlParts.get(sqlParts.size() - 1));
				setRunningStat(dbPrep);
				long t1 = System.currentTimeMillis();
				dbRs = PreparedStatementWarp.executeQuery(dbPrep, DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(), sqlParts.get(sqlParts.size() - 1)));
				JdbcUtil.logSqlInfo("executeQuery: " + (System.currentTimeMillis() - t1) + "ms. --> " + sqlParts.get(sqlParts.size() - 1));
			}
			List<ReportField> tmpFields = new ArrayList<ReportField>();
			tmpFields.add(viewState.getDistinctField());
			dbRs = ResultSetDecorator.resultSetWarp(dbRs, viewState, getView());
			GridData data = GridDataUtil.resultSetToGridData(dbRs, tmpFields, charset, maxRow);
			List<CellData> result = new ArrayList<CellData>();
			for (int i = 0; i < data.getData().size(); i++) {
				result.add(data.get(i, 0));
			}
			return result;
		} catch(QuararixException ex) {
			throw ex;
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e);
		} finally {
			closeDBObject(dbRs, dbStat, null);
			// The item after the output statement holds clean-up SQL. It runs even when the query
			// failed, and a failure there is only logged, so it never hides the first error.
			if (expr != null && expr.isMutilSql() && expr.getOutputSql() < (expr.getExpressionItems().size() - 1)) {
				String prepareSQL = ((IExpressionItem)(expr.getExpressionItems().get(expr.getOutputSql() + 1))).getSQLPart().getSqlStr();
				try {
					runPrepareSQL(dbConn, prepareSQL.split(SQLSplitRegex.SPLIT_REGEX_STRING));
				} catch (SQLException e) {
					log.warn("Run Clean Up fail.", e);
				}
			}
			// cleanup runs before the connection is closed, so any pending transaction state is
			// dealt with while the connection is still open.
			cleanup(dbConn);
			closeDBObject(null, null, dbConn);
			viewState.setDistinctField(null);
		}
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		Connection conn = null;
		try {
			if (gridDataList != null) {
				gridDataList.close();
			}
			// In file mode the temp table is not dropped and the memory connection is not closed
			// here.
			if (!hsqlUseFile) {
				conn = memConnection;
				if (conn != null && !conn.isClosed()) {
					Statement stat = conn.createStatement();
					PreparedStatementWarp.executeUpdate(stat, DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule.getInstance().getStateModule(), "drop table if exists " + dataTableId)); 
					stat.close();
				}
			}
		} catch (SQLException e) {
			log.error("Close SQLResultStore Fail.", e);
		} finally {
			// The registry is keyed by the hex hash code of this store. The entry and the temp id
			// mapping are removed in finally, so a failed drop still unregisters the store and
			// marks it closed.
			storeMap.remove(Integer.toHexString(this.hashCode()));
			SessionUUIDGenerator.getKeyCache().remove(dataTableLongId);
			closed = true;
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					log.error("Close SQLResultStore Fail.", e);
				}
			}
		}
	}

	@Override
	public int getAllDataRowCount() {
		try {
			// -1 means the row count is unknown: the data was cut at the row limit, the view is a
			// text business view, or its type could not be read.
			if (tooMuchRows || this.getView().getQueryType() == CatalogElementType.TEXT_BUSINESS_VIEW) {
				return -1;
			}
		} catch (Exception e) {
			return -1;
		}
		String filterSQL = null;
		if (!tooMuchRows && viewState.getSimpleFilter() != null) {
			// The filter is rendered in HSQL syntax because the count runs on the in-memory table,
			// not the source.
			Expression expr = viewState.getSimpleFilter().getExpression(DBType.HSQL);
			if (expr != null) {
				String filter = expr.toString();
				if (filter.length() > 0) {
					filterSQL = filter;
				}
			}
		}
		Connection memConn = getCurrentConnection();
		PreparedStatement memStat = null;
		ResultSet memRs = null;
		long t1 = 0;
		try {
			if (!tooMuchRows) {
				String sql = "select count(*) from " + dataTableId
					+ (filterSQL == null ? "" : (" where " + filterSQL));
				memStat = JdbcUtil.prepareStatement(memConn, sql);
				t1 = System.currentTimeMillis();
				memRs = PreparedStatementWarp.executeQuery(memStat, DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule.getInstance().getStateModule(), sql));
				JdbcUtil.logSqlInfo("executeQuery: " + (System.currentTimeMillis() - t1) + "ms. --> " + sql);
				// If the count query returns no row, the previously stored dataRows value is
				// returned unchanged.
				if (memRs.next()) {
					dataRows = memRs.getInt(1);
				}
				// These explicit closes are followed again by closeDBObject in finally, which also
				// covers the path where the query throws.
				memRs.close();
				memStat.close();
			}
		} catch (SQLException e) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e);
		} finally {
			closeDBObject(memRs, memStat, null);
		}
		return dataRows;
	}

	@Override
	public boolean isTooMuchRows() {
		return tooMuchRows;
	}

	public void writeSQLExecuteLog(long runningTime, String sql) {
		writeSQLExecuteLog(runningTime, sql, -1);
	}
}
