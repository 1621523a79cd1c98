package quararix.freequery.querydata.store;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;

import quararix.QuararixException;
import quararix.catalogtree.CatalogElement;
import quararix.config.ISystemConfig;
import quararix.config.SystemConfigService;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.basicdata.AliyunAnalyticDBHelper;
import quararix.freequery.client.businessview.BusinessViewScheduleService;
import quararix.freequery.client.datasource.DataSourceService;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.metadata.AbstractFieldBO;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.DatasetExtractMark;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.DBSQLUtil;
import quararix.freequery.util.SQLPartUtil;
import quararix.freequery.util.SessionUUIDGenerator;
import quararix.freequery.util.SysParams;
import quararix.log.PreparedStatementWarp;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.util.CommonErrorCode;
import quararix.util.DBType;
import quararix.util.JdbcUtil;
import quararix.util.QuararixTaskHelper;
import quararix.util.StringUtil;

/**
 * 获取BO数据的SQL类
 *
 */
public class DBSQLResultStore extends SQLResultStore {
	private static final Logger log = Logger.getLogger(DBSQLResultStore.class);
	
	private boolean isWriteSQLExecuteLog = false; //是否记录SQL执行日志

	private ResultSet runRawSQL(Connection dbConn, String sql, int pageNum)
			throws SQLException {
		PreparedStatement dbPrep = null;
		ResultSet dbRs = null;

		setRunningStat(dbPrep);

		//必须从index=0开始，如果要查后5页，先从前算
		int to = getRowsPerPage() * pageNum; // 不准，对于查询的数据有影响
		// A negative product is treated as int overflow. The limit is then pushed to the top of
		// the range.
		if (to < 0) {
			to = Integer.MAX_VALUE;  
		}

		ISystemConfig config = FreeQueryModule.getInstance().getSystemConfigService()
				.getSystemConfig(SysParams.MEMDB_MAXROW.name());
		int maxRows = config == null ? 1000 : Integer.parseInt(config.getValue());
		// The page size sets a floor for the fetch size. A smaller MEMDB_MAXROW value can never
		// cut a page short.
		maxRows = Math.max(maxRows, viewState.getRowsPerPage());

		// Keeps to + maxRows within int range for setMaxRows. For example, if to is
		// Integer.MAX_VALUE, it drops to Integer.MAX_VALUE - maxRows.
		if (Integer.MAX_VALUE - to < maxRows) {
			to = Integer.MAX_VALUE - maxRows;
		}

		boolean isNeedDoNext = true;
		// Once the database applies offset and limit itself, the rows already start at the page,
		// so the manual skip below is turned off.
		if (viewState.isRawSQLNeedLimit()) {
			BusinessViewBO bo = getView();
			if (bo != null && bo.getDataSource() != null) {
				if (SQLLimits.isSupportRawSQLLimit(bo.getDataSource())) {
					sql = SQLLimits.getLimitSql(bo.getDataSource(), sql, (to <=0) ? 0 : to, maxRows);
					log.debug("runRawSQL with limit :" + sql);
					isNeedDoNext = false;
				}
			}
		} else if (viewState.getDbType() == DBType.VERTICA &&
				!sql.contains(" limit ") && !sql.contains(" offset ") &&
				maxRows != Integer.MAX_VALUE) {
			sql = SQLLimits.postgreSQLLimit(sql, (to <=0) ? 0 : to, maxRows);
			log.debug("runRawSQL with limit :" + sql);
			isNeedDoNext = false;
		} else if(viewState.getDbType() == DBType.SPARK_SQL) {
			sql = "select * from (" + sql + " ) __table1";
			sql = SQLLimits.sparkSQLLimit(sql, (to <=0) ? 0 : to, maxRows);
		}

		if (viewState.getDbType() == DBType.ALIYUN_ANALYTIC_DB){
			DataSource ds=getView().getDataSource();
			sql = AliyunAnalyticDBHelper.dealEngine(sql, ds.getUrl());// 阿里云AnalyticDB处理
		}

		dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
		QuararixTaskHelper.startTask("Execute SQL", sql);

        try {
			// GBase gets -1 instead of a row cap. A failure to set max rows is ignored, so the
			// query still runs uncapped.
			if (viewState.getDbType() == DBType.GBASE) {
				dbPrep.setMaxRows(-1);
			} else {
				dbPrep.setMaxRows(to + maxRows);
			}

		} catch (java.sql.SQLException e) {
		}
        
		
		long startTime = System.currentTimeMillis();

		// 执行前先提交资源库连接上的事务
		commitRepoConnection();
		
		dbRs = PreparedStatementWarp.executeQuery(dbPrep, DBSQLUtil.createSQLLog(
				this.getView(), FreeQueryModule.getInstance().getStateModule(), sql));
		  
		long runningTime = System.currentTimeMillis() - startTime;
        JdbcUtil.logSqlInfo("executeQuery: " + runningTime + "ms. --> " + sql);
        if(isWriteSQLExecuteLog) {        	
        	writeSQLExecuteLog(runningTime, sql);
        }
	

		if (isNeedDoNext) {
            //跳过当前页之前的数据
			int index = 0;
			boolean b = true;
			// Skips the rows of earlier pages by hand when the SQL could not be given a
			// database-side limit. The loop stops after `to` rows or at the end of the result, and
			// `b` keeps whether the last next() found a row.
			while (++index <= to && (b = dbRs.next())) {
			}
			
			//数据已读完时，DB2重新执行查询并定位到末尾
			if (!b) { 
				DBType dbType = viewState.getDbType();
				if (dbType == DBType.DB2 || dbType == DBType.DB2_400 || dbType == DBType.DB2_V9) {
					to = index - 1;
					index = 0;
					dbRs = PreparedStatementWarp.executeQuery(dbPrep,
							DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule.getInstance().getStateModule(), sql));
					while (++index <= to && dbRs.next()) {
					}
				}
			}
		}
		return dbRs;
	}


	/**
	 * Runs the prepare SQL statements in order on a single Statement. Null or empty entries are
	 * skipped. Update counts of statements that return no result set are stored in
	 * updateRowCountInfo as JSON, and the index in that JSON is 1-based.
	 */
	public void runPrepareSQL(Connection dbConn, String[] sqlList) throws SQLException {
		if (sqlList.length == 0)
			return;

		Statement dbStat = dbConn.createStatement();
		StuckSQLTask task = null;

		try {
			List<Map> updateRowCountList = new ArrayList();
			for (int i = 0; i < sqlList.length; i++) {
				if (StringUtil.isNullOrEmpty(sqlList[i])) {
					continue;
				}
				
				// 对于前置sql进行ddl\dml的校验
                if (SQLPartUtil.isDDLOrDMLSql(sqlList[i]) && "true".equals(SystemConfigService.getInstance().getValue(
                        "SQLDDLDMLAUTHORITY_CONTROL_SWITCH"))) {
					throw new QuararixException(FreeQueryErrorCode.SQLDDLDML_NO_PERMISSION).setDetail(sqlList[i]);
				}

				JdbcUtil.logSqlInfo("PrepareSQL[" + i + "]:" + sqlList[i]);
				QuararixTaskHelper.startTask("Execute SQL", sqlList[i]);
				long startTime = System.currentTimeMillis();
				// Watches this statement while it runs and is cancelled right after it finishes.
				// The finally block cancels it as well if execute throws.
				task = new StuckSQLTask(sqlList[i]);
				
				// 执行前先提交资源库连接上的事务
				commitRepoConnection();
				
				boolean hasRs = PreparedStatementWarp.execute(dbStat,
						DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule.getInstance().getStateModule(), sqlList[i]));
				task.cancel();
				task = null;
				// -1 marks a statement that returned a result set rather than an update count.
				int c = hasRs ? -1 : dbStat.getUpdateCount();
				long runningTime = System.currentTimeMillis() - startTime;
		        JdbcUtil.logSqlInfo("executeQuery: " + runningTime + "ms. --> " + sqlList[i]);
                if (isWriteSQLExecuteLog) {
                    writeSQLExecuteLog(runningTime, sqlList[i], c);
                }
				
				if (hasRs){
					// The result set is closed before the next entry, because the same Statement
					// is reused for every entry.
					dbStat.getResultSet().close();
				}else{
					HashMap map = new HashMap();
					map.put("index", i+1);
					map.put("sql", sqlList[i]);
					map.put("count", c);
					updateRowCountList.add(map);
				}
			}
			// Update counts are kept only when the first entry is non-empty.
			if (sqlList.length > 0 && sqlList[0].length() > 0 && updateRowCountList.size() > 0){
				updateRowCountInfo = JSONArray.fromCollection(updateRowCountList).toString();
			}
		} finally {
			if (task != null)
				task.cancel();
			try {
				if (dbStat != null)
					dbStat.close();
			} catch (SQLException e) {
			}
		}
	}
	
	
	/**
	 * Returns the extract mark only for a non-preview view with no output or query parameters
	 * whose extractSettings type is INCREMENTAL or FULL. The datasetId in the settings takes the
	 * place of bizViewId when present.
	 */
	public DatasetExtractMark getExtractTOMppMark() {
		if(viewState.isPreview()) {
			return null;
		}
		List<OutputParameter> outputParameters = viewState.getOutputParameters();
		// 业务视图有输出参数，则返回null
		if(outputParameters != null && outputParameters.size() > 0) {
			return null;
		}
		
		Map<String, ParamValue> paramsValues = viewState.getParamValues();
		// 表结构有查询参数值，则返回null
		if(paramsValues != null && paramsValues.size() > 0) {
			return null;
		}
		
		BusinessViewBO view = getView();
		
		JSONObject extractSettings = null;
		String originQueryId = bizViewId;
		String viewName = null;
		String viewAlias = null;
		try {
			if(view == null || StringUtil.isNullOrEmpty(view.getClientConfig())) {
				return null;
			}
			viewName = view.getName();
			viewAlias = view.getAlias();
			
			JSONObject clientConfig = JSONObject.fromString(view.getClientConfig());
			extractSettings = clientConfig.optJSONObject("extractSettings");
			if(extractSettings != null && extractSettings.has("datasetId")) {
				originQueryId = extractSettings.optString("datasetId");
			}
		} catch(Exception e) {
			LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
		}
		if(extractSettings == null) return null;
		String type = extractSettings.optString("type");
		if("INCREMENTAL".equals(type) || "FULL".equals(type)) {
			DatasetExtractMark extractMark = FreeQueryDAOFactory.getDatasetExtractMarkDAO().getByDatasetId(originQueryId);
			try {
				CatalogElement catalogElement = (CatalogElement)FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementByIdIgnorePurview(originQueryId);
				if (catalogElement != null) {
					viewName = catalogElement.getName();
					viewAlias = catalogElement.getAlias();
				}
				// 业务视图有输出参数，则返回null
				BusinessViewBO originBo = MetaDataRuntimeContext.getInstance().searchBusinessView(originQueryId);
				outputParameters = originBo.getOutputParameters();
				if(outputParameters != null && outputParameters.size() > 0) {
					return null;
				}
			} catch(Exception e) {
			}
			if(extractMark != null) {
				String state = extractMark.getState();
				if("DONE".equals(state)) {
					SQLExecutor.assertDBLicense(extractMark.getDatasetId());
					return extractMark;
				}
				else {
					throw new QuararixException(CommonErrorCode.EXTRACT_UNFINISHED_OR_FAIL).setDetail(extractMark.getDatasetId() + "/" + viewName + "/" + viewAlias + "/" + state);
				}
			}
		}
		
		return null;
	}
	
	
	@SuppressWarnings("deprecation")
	private GridData selectFromMpp(DatasetExtractMark extractTOMppMark, int pageNum) {
		Connection mppConn = null;
		String schema = BusinessViewScheduleService.getInstance().getDbMppSchema();
		String table = extractTOMppMark.getTable();
		String destDSId = "DS.QuararixCache";
		// The table name gets the schema prefix only when a schema is configured.
		String tableName = (StringUtil.isNullOrEmpty(schema) ? "" : schema +".") + table;
		
		String tableId = BusinessViewScheduleService.getInstance().getMppTableId(extractTOMppMark.getId());
		BusinessViewBO view = getView();
		List<BusinessViewOutputFieldBO> outputFieldList = view.getOutputFieldList();
		String rowPermissionSql = getRowPermission(view, tableId);
        
		StringBuilder mppSql = new StringBuilder(" select ");
		DataSource dataSource = DataSourceService.getInstance().getDataSource(destDSId);
		String identifierQuoteString = dataSource != null ?
				(!StringUtil.isNullOrEmpty(dataSource.getIdentifierQuoteString())? dataSource.getIdentifierQuoteString(): "") : "";
		for(BusinessViewOutputFieldBO field : outputFieldList) {
			String colName = field.getName();
			// Dots in field names become underscores to match the column names in the extracted
			// table. Each column is aliased to the field's temp id.
			colName = colName.replace('.', '_');
			mppSql.append(identifierQuoteString + colName + identifierQuoteString).append(" as ").append(field.getTempID()).append(",");
		}
		// Removes the trailing comma. This assumes at least one output field. With none, the final
		// character of " select " would be cut off.
		mppSql.setLength(mppSql.length() - 1);
		mppSql.append(" from ").append(tableName);
		if(!StringUtil.isNullOrEmpty(rowPermissionSql)) {
			mppSql.append(" where ").append(rowPermissionSql);
		}
		String sql = mppSql.toString();
		
		//获取SQL的分页形式
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(destDSId);
		ds.getDriverType();
		int rowsPerPage = viewState.getRowsPerPage();
		viewState.getOutputFields();
		// Offset is rowsPerPage * pageNum and limit is one page, so pageNum here counts from 0.
		sql = SQLLimits.getLimitSql(ds, sql, rowsPerPage * pageNum, viewState.getRowsPerPage());
		
		GridData data = SQLExecutor.execute(destDSId, sql, viewState.getRowsPerPage(), true, view.isEnabledCache(), viewState);
		
		return data;
	}
	
	private Expression getMppExpr(DatasetExtractMark extractTOMppMark,
			BusinessViewState viewState) {
		BusinessViewBO view = getView();
		Expression expr = null;
		String schema = BusinessViewScheduleService.getInstance().getDbMppSchema();
		String table = extractTOMppMark.getTable();
		String destDSId = "DS.QuararixCache";
		String tableName = (StringUtil.isNullOrEmpty(schema) ? "" : schema +".") + table;
		// The temp id of the view wins over its id when building the subquery alias.
		String id = view.getTempId() == null ? view.getId() : view.getTempId();
		String tableId = BusinessViewScheduleService.getInstance().getMppTableId(extractTOMppMark.getId());
		String rowPermissionSql = getRowPermission(view, tableId);
		//如果是文本型业务视图
		if(view.isTextView()) {
			StringBuilder mppSql = new StringBuilder(" (select ");
			List<AbstractFieldBO> selectFields = view.getMainQuery().getSelectFields();
			DataSource dataSource = DataSourceService.getInstance().getDataSource(destDSId);
			String identifierQuoteString = dataSource != null ?
					(!StringUtil.isNullOrEmpty(dataSource.getIdentifierQuoteString())? dataSource.getIdentifierQuoteString(): "") : "";
			for(AbstractFieldBO field : selectFields) {
				String colName = field.getName();
				colName = colName.replace('.', '_');
				mppSql.append(identifierQuoteString + colName + identifierQuoteString).append(" as ").append(field.getTempID()).append(",");
			}
			mppSql.setLength(mppSql.length() - 1);
			mppSql.append(" from ").append(tableName);
			if(!StringUtil.isNullOrEmpty(rowPermissionSql)) {
				mppSql.append(" where ").append(rowPermissionSql);
			}
			mppSql.append(") as ");
			// The text-view and normal branches build the same subquery, the field list and WHERE
			// first, then the alias. Only the way the alias is appended differs.
			expr = new Expression(mppSql.toString() + SessionUUIDGenerator.buildTableTempID(id), bizViewId);
		}
		else {
			StringBuilder mppSql = new StringBuilder(" (select ");
			List<AbstractFieldBO> selectFields = view.getMainQuery().getSelectFields();
			DataSource dataSource = DataSourceService.getInstance().getDataSource(destDSId);
			String identifierQuoteString = dataSource != null ?
					(!StringUtil.isNullOrEmpty(dataSource.getIdentifierQuoteString())? dataSource.getIdentifierQuoteString(): "") : "";
					for(AbstractFieldBO field : selectFields) {
						String colName = field.getName();
						colName = colName.replace('.', '_');
						mppSql.append(identifierQuoteString + colName + identifierQuoteString).append(" as ").append(field.getTempID()).append(",");
					}
					mppSql.setLength(mppSql.length() - 1);
					mppSql.append(" from ").append(tableName);
					if(!StringUtil.isNullOrEmpty(rowPermissionSql)) {
						mppSql.append(" where ").append(rowPermissionSql);
					}
					mppSql.append(") as ").append(SessionUUIDGenerator.buildTableTempID(id));
			expr = new Expression(mppSql.toString(), bizViewId);
		}
		return expr;
	}
	
	/**
	 * 从Smartbi Mpp数据库中取总行数，判断权限之后得到的真正的行数
	 * @param extractTOMppMark
	 * @return
	 */
	private int getCountFromMpp(DatasetExtractMark extractTOMppMark) {
		Connection mppConn = null;
		String schema = BusinessViewScheduleService.getInstance().getDbMppSchema();
		String table = extractTOMppMark.getTable();
		String destDSId = "DS.QuararixCache";
		String tableName = (StringUtil.isNullOrEmpty(schema) ? "" : schema +".") + table;
		
		String tableId = BusinessViewScheduleService.getInstance().getMppTableId(extractTOMppMark.getId());
		BusinessViewBO view = getView();
		String rowPermissionSql = getRowPermission(view, tableId);
        
		StringBuilder mppSql = new StringBuilder();
		// The count applies the same row permission filter as the data query, so it matches what
		// the user may see.
		mppSql.append("select count(*) from  " + tableName);
		if(!StringUtil.isNullOrEmpty(rowPermissionSql)) {
			mppSql.append(" where ").append(rowPermissionSql);
		}
		String sql = mppSql.toString();
		
		GridData data = SQLExecutor.execute(destDSId, sql, extractTOMppMark.getId());
		// count(*) yields one row and one column, read from cell 0,0.
		CellData cellData = data.get(0, 0);
		return cellData.getIntValue();
	}
	

	@Override
	protected GridData getGridDataInternal(int pageNum){
		// Same as the two-argument form with true passed as the second argument.
		return getGridDataInternal(pageNum, true);
	}
}
