/*
 * Writes a report's rows as delimited text to an output stream, choosing one of two paths.
 * Java-query views and script data sources go through exportGridData, which formats cells of an
 * already built GridData. All other views go through exportDataFromSql, which runs the view's SQL,
 * raw SQL or stored procedure and converts each JDBC row into CellData before passing it to
 * writeRow. Both paths hide fields whose clientConfig entry gridProp.fieldProps.<id>.visible is
 * false, and report progress and messages on the session's ExportStatus. The SQL path opens a
 * pooled connection and releases it, together with its statement and result set, in a finally
 * block.
 */
package quararix.freequery.export;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.jdbc.OracleTypes;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.PurviewType;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.basicdata.AliyunAnalyticDBHelper;
import quararix.freequery.basicdata.JDBCTableType;
import quararix.freequery.client.datasource.DataSourceService;
import quararix.freequery.config.ConfigService;
import quararix.freequery.expression.DateValue;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.MultiValue;
import quararix.freequery.expression.NumValue;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.expression.SQLPartBuilder;
import quararix.freequery.expression.StrValue;
import quararix.freequery.metadata.AbstractFieldBO;
import quararix.freequery.metadata.BusinessAttributeBO;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.BusinessViewCalcFieldBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.CalcFieldBO;
import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.metadata.ProcedureQuery;
import quararix.freequery.metadata.SQLBuilder;
import quararix.freequery.metadata.SQLSplitRegex;
import quararix.freequery.metadata.TransformRuleBO;
import quararix.freequery.querydata.Calculator;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.querydata.SubtotalCalculator;
import quararix.freequery.querydata.calc.CalcExprLexer;
import quararix.freequery.querydata.calc.CalcExprParser;
import quararix.freequery.querydata.store.DBSQLResultStore;
import quararix.freequery.querydata.store.ResultSetDecorator;
import quararix.freequery.querydata.store.SQLLimits;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.ReportField;
import quararix.freequery.report.SimpleReportBO;
import quararix.freequery.report.SubtotalSetting;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicProcedureField;
import quararix.freequery.repository.BasicProcedureParam;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.util.AggregateMethod;
import quararix.freequery.util.DBSQLUtil;
import quararix.freequery.util.FieldType;
import quararix.freequery.util.SysParams;
import quararix.log.PreparedStatementWarp;
import net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.pool.DBSQLResultStoreKey;
import quararix.pool.DBSQLResultStorePool;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.ExportType;
import quararix.util.JdbcUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;
import quararix.util.XmlUtility;

/**
 * CSV exporter; getExportType returns CSV, which also supplies getContentType and getExtension and
 * gates the quote doubling in the grid path.
 */
public class CSVExport extends Export {
	private static final Logger LOG = Logger.getLogger(CSVExport.class);
	
	/**
	 * When true, neither path writes the alias header line; a request parameter ignoreHeader=true
	 * suppresses it as well, and either one is enough.
	 */
	private boolean ignoreHeader = false;
	//获得头部忽略设置
	public boolean isIgnoreHeader() {
		return ignoreHeader;
	}
	//设置ignoreHeader
	public void setIgnoreHeader(boolean ignoreHeader) {
		this.ignoreHeader = ignoreHeader;
	}
	//获取导出类型
	public ExportType getExportType() {
		return ExportType.CSV;
	}

	//导出报表
	public void export(HttpServletRequest request, OutputStream os,SimpleReportBO report) throws IOException {
		
		// Java-query views and views whose data source catalog element has type SCRIPTDATASOURCE
		// are written from grid data; every other view is read directly through JDBC.
		BusinessViewBO v=report.getBusinessView();
		
		if(v.isJavaQuery()){// Java查询特殊处理下
			exportGridData(request, os, report);
		}else{
			String dsId = v.getDataSourceID();
			ICatalogElement ds = FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementById(dsId);
			if(CatalogElementType.SCRIPTDATASOURCE.name().equals(ds.getType())){// 脚本数据源特殊处理下
				exportGridData(request, os, report);
			}else{
				exportDataFromSql(request, os, report);
			}
		}
	}
	//从gridData导出数据
	private void exportGridData(HttpServletRequest request, OutputStream os,SimpleReportBO report) throws IOException {
		// Writes only the first page of the report's grid data, with the page size raised for the
		// duration of the export and restored afterwards. The valueType parameter selects display
		// text ("displayValue") or typed raw values, and the delimiter parameter is printed
		// between cells.
		String valueType = request.getParameter("valueType");
		String delimiter = request.getParameter("delimiter");
		
		// A client polls this session object for progress; when none is stored, a new one is
		// created and not stored back, so updates then land only on this local object.
		ExportStatus status = (ExportStatus)FreeQueryModule.getInstance().getStateModule().getSessionAttribute("ExportStatus");
		if (status == null) {
			status = new ExportStatus();
		}
		double currProgress = 0;
		status.setMessage(ExportMessage.GET_GRID_DATA.toString());
		status.setProgress(currProgress);
    	
		// maxRow applies only when it is positive; a non-numeric value makes parseInt throw
		// NumberFormatException.
		String maxRowStr = request.getParameter("maxRow");
		int maxRow = Integer.MAX_VALUE;
    	if(!StringUtil.isNullOrEmpty(maxRowStr) && Integer.parseInt(maxRowStr)>0){
    		maxRow = Integer.parseInt(maxRowStr);
    	}
    	// The report's own page size is kept so it can be restored once the export finishes.
    	int rows = report.getRowsPerPage();
    	int rowsPerPage = 65535;
    	int queryMaxRow = FreeQueryModule.getInstance().getUserManagerModule().getCurrentUserQueryMaxRow();
    	// Page size is the smallest of the user's query cap, maxRow and 65535; e.g. cap 10000 and
    	// maxRow 500 give min(min(10000, 500), 65535) = 500 rows.
    	queryMaxRow = Math.min(Math.min(queryMaxRow, maxRow), rowsPerPage);
    	report.setRowsPerPage(queryMaxRow);
    	report.setRowsPerPageToViewState(queryMaxRow);
		
    	currProgress = 0.02;
    	status.setProgress(currProgress);
    	
    	int pageIndex = 0;
		
		GridData data =  report.getGridData(pageIndex);
		// A codeType request attribute set upstream takes priority over the parameter; GBK is the
		// default, and the value names the charset of the writer below.
		String codeType = request.getAttribute("codeType")!=null?(String)(request.getAttribute("codeType")):request.getParameter("codeType");
		if(StringUtil.isNullOrEmpty(codeType))
			codeType="GBK";
		
		// Autoflush is off, so output stays buffered until pw.flush() at the end of the method.
		PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(os,  codeType)), false);
		// The UTF-8 byte order mark is written only on request and only when the charset name is
		// exactly "UTF-8", compared case-sensitively.
		if("true".equals(request.getParameter("isBOM")) && (codeType.equals("UTF-8"))){
			pw.print("\uFEFF");
		}
		if(data.getRowsCount() > 0){
			List<List<CellData>> cellDataList = data.getData();
			List<ReportField> headers = data.getHeaders();
			// Grid data without headers falls back to the report's field list; when that is null
			// as well, the method returns without writing any rows.
			if(headers ==null){
				if(report.getAllFields()==null){
					return;
				}else{
					headers = report.getAllFields();
				}
			}
			
			int totalColumnCount = headers.size();
            
            String clientConfig = report.getClientConfig();
            // An empty clientConfig is replaced on the report itself by "{}", so the JSON parse
            // below always receives an object literal.
            if(StringUtil.isNullOrEmpty(clientConfig)){
            	report.setClientConfig("{}");
            }
            JSONObject configObj = new JSONObject(report.getClientConfig());
            JSONObject gridProp = (configObj.has("gridProp") ? configObj.getJSONObject("gridProp") : new JSONObject());
            JSONObject fieldProps = (gridProp.has("fieldProps") ? gridProp.getJSONObject("fieldProps") : new JSONObject());
            
            // Keys are column positions as strings and values are field ids; this path looks
            // fields up by position, while the SQL path looks them up by id.
            Map<String, String> hiddenFields = new HashMap<String, String>();
            
            for (int i = 0; i < totalColumnCount; i++) {
            	String fieldId = headers.get(i).getId();
            	if (fieldProps.has(fieldId)) {
            		JSONObject propObj = fieldProps.getJSONObject(fieldId);
            		String k = "visible";
            		if (propObj.has(k)) {
            			if (propObj.getBoolean(k) == false) {
            				hiddenFields.put(i+"", fieldId);
            			}
            		}
            	}
            }
            
            // The alias line skips hidden columns and prints the delimiter after every visible
            // alias except the one at the last index.
            if(!isIgnoreHeader() && !"true".equals(request.getParameter("ignoreHeader")))
            {
    			List<ReportField> reportFieldList = headers;
    			for(int i = 0; i < reportFieldList.size(); i ++){//字段别名
    				if(!hiddenFields.containsKey(i + "")){
    				pw.print(reportFieldList.get(i).getAlias());
    				if(i != reportFieldList.size()-1)
    					pw.print(delimiter);
    				}
    			}
    			pw.println();
            }

            currProgress = 0.12;
	    	status.setProgress(currProgress);
	    	// Formats row counts for the status message with grouping separators, e.g. 12345 as
	    	// 12,345.
	    	DecimalFormat df = new DecimalFormat("###,##0");
	    	
	    	String addFileMessage = ExportMessage.ADD_TO_FILE.toString();
            status.setMessage(addFileMessage);

            // After an interruption, continue skips the remaining rows one by one instead of
            // breaking, so nothing more is written but the loop still runs to its end.
            for(int i = 0; i < cellDataList.size(); i ++){
            	//判断导出状态对象中断标志量，中断后跳过剩余行
            	if (status.isInterrupted()) {
    				continue;
    			}
            	if(i<cellDataList.size()){
            		if(i>0){
            			status.setMessage(addFileMessage+", "+StringUtil.getLanguageValue("Rowshavebeenexported")+":"+df.format(i+1));
            			status.setProgress(1.0*i/cellDataList.size());
            			// The second call overrides the first and scales progress into
            			// currProgress..0.98; e.g. row 50 of 100 with currProgress 0.12 gives 0.86
            			// * 50 / 100 + 0.12 = 0.55.
            			status.setProgress((0.98-currProgress)*i/cellDataList.size()+currProgress);
            		}
            		for(int j = 0; j < cellDataList.get(i).size(); j ++){
            			if(!hiddenFields.containsKey(j + "")){
    	        			String value = "";
    	        			// Display mode: display text that contains the delimiter is quoted
    	        			// with inner quotes doubled, text with a line break is quoted
    	        			// unchanged, and any other text gets a leading tab in excel mode.
    	        			if(valueType!=null && valueType.equalsIgnoreCase("displayValue")){
    	        				value = cellDataList.get(i).get(j).getDisplayValue();
    	        				if(value == null){
    	        					// A null cell prints the configured NULL_SHOW text, or nothing
    	        					// when that setting is absent.
    	        					String configValue = ConfigService.getInstance().getConfigValue(SysParams.NULL_SHOW);
    	        				    if(configValue==null){
    	        				    	value = "";
    	        				    } else {
    	        				    	value = configValue;
    	        				    }
    	        				} else{
    	        					if(value.indexOf(delimiter)>=0){
    	        						value = "\""+value.replaceAll("\"","\\\"\\\"")+"\"";
    	        					} else if(value.indexOf("\n")>=0 || value.indexOf("\r")>=0){
    	        						value = "\""+value+"\"";
    	        					} else {
    	        						String mode = request.getParameter("mode");
    	        						if(mode != null && mode.equalsIgnoreCase("excel")){
    	        							value = "\t" + value; 
    	        						}
    	        					}
    	        				}
    	        			} else{
    		        			// Raw mode formats by the cell's declared type: integers as plain
    		        			// digits, doubles through StringUtil.formatDoubleValue, strings
    		        			// quoted by getStringData, and dates with fixed patterns.
    		        			ValueType dataType = cellDataList.get(i).get(j).getType();
    		        			switch(dataType){
    		        			case INTEGER:
    		        				int intValue = cellDataList.get(i).get(j).getIntValue();
    		        				value = getIntegerData(intValue);
    		        				break;
    		        			case DOUBLE:
    		        				double doubleValue = cellDataList.get(i).get(j).getDoubleValue();
    		        				value = getDoubleData(doubleValue);
    		        				break;
    		        			case STRING:
    		                		value = cellDataList.get(i).get(j).getStringValue();
    		                		if(value==null){
    		        				    String configValue = ConfigService.getInstance().getConfigValue(SysParams.NULL_SHOW);
    		                		    if(configValue==null){
    		                		    	value = "";
    		                		    } else {
    		                		    	value = configValue;
    		                		    }
    		        				} else if(value.indexOf(delimiter)>=0 && getExportType()==ExportType.CSV){
    		        					value = value.replaceAll("\"","\"\"");
    	        					} else {
    	        						String mode = request.getParameter("mode");
    	        						if(mode != null && mode.equalsIgnoreCase("excel")){
    	        							value = "\t" + value; 
    	        						}
    	        					}
    		        				value = getStringData(value);
    		        				break;
    		        			case DATE:
							    	// Each date, time or datetime cell gets a new
							    	// SimpleDateFormat; a null date leaves the value empty.
							    	SimpleDateFormat dateFormat = new SimpleDateFormat();  
							    	dateFormat.applyPattern("yyyy-MM-dd");
    		        				Date date = cellDataList.get(i).get(j).getDateValue();
    		        				if(date != null)
    		        					value = dateFormat.format(date);
    		        				break;
    		        			case TIME:
							    	SimpleDateFormat timeFormat = new SimpleDateFormat();  
							    	timeFormat.applyPattern("HH:mm:ss");
    		        				Date time = cellDataList.get(i).get(j).getDateValue();
    		        				if(time != null)
    		        					value = timeFormat.format(time);
    		        				break;
    		        			case DATETIME:
							    	SimpleDateFormat datetimeFormat = new SimpleDateFormat();  
							    	datetimeFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
    		        				Date dateTime = cellDataList.get(i).get(j).getDateValue();
    		        				if(dateTime != null)
    		        					value = datetimeFormat.format(dateTime);
    		        				break;
    		        			}
    	        			}
    	        			// Hidden columns print nothing; a delimiter follows each printed cell
    	        			// unless its index is the last in the row.
    	        			pw.print(value);
    	        			if(j == cellDataList.get(i).size()-1)
    	        				continue;
    	        			else
    	        				pw.print(delimiter);
            			}
    	        	}
            		pw.println();
            	}
        	}
		}
		
		// Restores the page size saved earlier, both on the report and in its view state.
		report.setRowsPerPage(rows);
    	report.setRowsPerPageToViewState(rows);
    	status.setProgress(0.98);
    	status.setMessage(ExportMessage.DOWNLOAD_FILE.toString());
    	pw.flush();
	}
	
	//从sql表中导出数据
    protected void exportDataFromSql(HttpServletRequest request, OutputStream os, SimpleReportBO report) throws IOException {
    	// Streams rows directly from a JDBC result set. The view's SQL is built with parameter
    	// values bound, or taken as raw SQL, or produced by a stored procedure call. Each visible
    	// column is converted into a CellData with transform rules, data formats and calculator
    	// fields applied, and the row is written by writeRow. MySQL-type databases are paged in
    	// blocks of limitPerQuery rows.
    	String delimiter = request.getParameter("delimiter");
    	String maxRowStr = request.getParameter("maxRow");
		String mode = request.getParameter("mode");
		String valueType = request.getParameter("valueType");
		boolean displayValue = "displayValue".equalsIgnoreCase(valueType);
		String exportRange = request.getParameter("result");
		String headerText = request.getParameter("headerText");
		String tailText = request.getParameter("tailText");
		
		ExportStatus status = (ExportStatus)FreeQueryModule.getInstance().getStateModule().getSessionAttribute("ExportStatus");
		if (status == null) {
			status = new ExportStatus();
		}
		
		double currProgress = 0;
    	status.setMessage(ExportMessage.EXECUTE_REPORT.toString());
    	status.setProgress(currProgress);
    	
    	// A missing or negative maxRow means unlimited, and the user's query cap then lowers it;
    	// e.g. maxRow 0 stays 0, so a "part" export writes no rows.
    	int maxRow = Integer.MAX_VALUE;
    	if(!StringUtil.isNullOrEmpty(maxRowStr)){
    		maxRow = Integer.parseInt(maxRowStr);
    	}
    	if(maxRow < 0) maxRow = Integer.MAX_VALUE;
    	int queryMaxRow = FreeQueryModule.getInstance().getUserManagerModule().getCurrentUserQueryMaxRow();
    	if(queryMaxRow < maxRow) maxRow = queryMaxRow;
    	
    	
    	List<ReportField> headers = report.getAllFields();
    	int totalColumnCount = headers.size();
        
        String clientConfig = report.getClientConfig();
        if(StringUtil.isNullOrEmpty(clientConfig)){
        	report.setClientConfig("{}");
        }
        JSONObject configObj = new JSONObject(report.getClientConfig());
        JSONObject gridProp = (configObj.has("gridProp") ? configObj.getJSONObject("gridProp") : new JSONObject());
        JSONObject fieldProps = (gridProp.has("fieldProps") ? gridProp.getJSONObject("fieldProps") : new JSONObject());
        
        // The array holds the head, tail, parameter, grid and chart display flags, in that order.
        boolean[] shows = ExportHelper.getShowValues(report);
        boolean showHead = shows[0];
        boolean showTail = shows[1];
        boolean showParam = shows[2];
        boolean showGrid = shows[3];
        boolean showChart = shows[4];
        //csv不输出表头和表尾文字
        showHead=false;headerText=null;
        showTail=false;tailText=null;

        if(showHead && headerText==null && configObj.has("header")){
        	headerText = configObj.getString("header");
        	headerText = ExportHelper.replaceAllFunc(report, status, headerText);
        }
        if(showTail && tailText==null && configObj.has("tail")){
        	tailText = configObj.getString("tail");
        	tailText = ExportHelper.replaceAllFunc(report, status, tailText);
        }
        
        // Maps column position strings to field ids; the checks below call containsValue, so a
        // field is hidden by its id wherever it sits.
        Map<String, String> hiddenFields = new HashMap<String, String>();
        
        for (int i = 0; i < totalColumnCount; i++) {
        	String fieldId = headers.get(i).getId();
        	if (fieldProps.has(fieldId)) {
        		JSONObject propObj = fieldProps.getJSONObject(fieldId);
        		String k = "visible";
        		if (propObj.has(k)) {
        			if (propObj.getBoolean(k) == false) {
        				hiddenFields.put(i+"", fieldId);
        			}
        		}
        	}
        }
        
	    // The view state carries the database type, the output fields, the parameter values and
	    // the charset that string columns are converted from.
	    BusinessViewState viewState = report.buildViewState();
	    String charset = viewState.getCharset();
	    Connection dbConn = null;
        Statement dbStat = null;
        ResultSet dbRs = null;
        boolean isProcedureView = report.getBusinessView().isProcedureView();
        boolean isRawSqlView = report.getBusinessView().isRawSqlView();
        // The store is borrowed from a pool keyed by view id and view state; it runs script
        // preparation statements, supplies calculator data and provides the aggregate row.
        DBSQLResultStoreKey key = new DBSQLResultStoreKey(report.getBusinessViewId(), viewState);
        DBSQLResultStore store = DBSQLResultStorePool.getInstance().borrowRequestObject(key);
        String sql = null;
        String originalSql = null;
        String frontSql = null;
        String backSql = null;
        Expression expr = null;
        // Procedure views have no table expression, so expr and tableExpr stay null for them;
        // otherwise parameter values are bound into the expression before any SQL is built.
        if(!isProcedureView) {
        	expr = report.getBusinessView().getTableExpression();
        	SQLBuilder.setParametersValue(expr, viewState);
        }
        Expression tableExpr = expr;// expr becomes the output statement of a script below

        currProgress = 0.02;
    	status.setProgress(currProgress);
    	// Only MySQL and Infobright are paged with LIMIT; for other databases the paging loop
    	// below exits after its first pass.
    	boolean isMysqlType = DBType.MYSQL==viewState.getDbType() || DBType.INFOBRIGHT==viewState.getDbType();
    	int limitPerQuery = 50000;
    	
        try {
        	dbConn = ConnectionPool.getInstance().getConnection(report.getBusinessView().getDataSourceID());
	    	// Autocommit is turned off only when the data source declares a transaction isolation
	    	// and the driver supports transactions; closeDBObject later commits and switches it
	    	// back on.
	    	if(report.getBusinessView().getDataSource().getTransactionIsolation()!=Connection.TRANSACTION_NONE
	    			&& DbUtil.supportsTransactions(dbConn))
	    		dbConn.setAutoCommit(false);
        	if (!isProcedureView){
        		// For a multi-statement script, the first item's SQL, split into statements, is
        		// run first when the output statement is not the first item; expr then becomes the
        		// output item.
        		if(expr.isMutilSql()) {
    	        	if(expr.getOutputSql() > 0) {
    	        		String prepareSQL = expr.getExpressionItems().get(0).getSQLPart().getSqlStr();
    	        		store.runPrepareSQL(dbConn, prepareSQL.split(SQLSplitRegex.SPLIT_REGEX_STRING));//先执行准备语句 
    	        	}
    	        	expr = (Expression) expr.getExpressionItems().get(expr.getOutputSql()) ;
    	        }
            	if(!isRawSqlView){
            		// originalSql keeps the query without a limit, so later pages can re-limit it;
            		// for MySQL the first page starts at offset 0 with limitPerQuery rows.
            		sql = originalSql = SQLBuilder.getSQL(expr, viewState);
    				if(isMysqlType){
        				sql = SQLLimits.mysqlLimit(originalSql, 0, limitPerQuery);
        			}
    	    		if(viewState.getDbType() != DBType.INFORMIX) {
    	    			dbStat = dbConn.createStatement();
    	    			// A fetch size of 1000 is only a hint; drivers that reject it throw, and
    	    			// the exception is swallowed.
    	    			try{
    				        dbStat.setFetchSize(1000);
    				    }catch(Exception e){
    				    	
    				    }

        				//处理语句
    	    			if(viewState.getDbType() == DBType.ALIYUN_ANALYTIC_DB) {
    	    				// For Aliyun AnalyticDB the SQL is rewritten by AliyunAnalyticDBHelper
    	    				// using the data source URL.
    	    				DataSource ds = DataSourceService.getInstance().getDataSource(viewState.getDsId());
    	    				sql = AliyunAnalyticDBHelper.dealEngine(sql, ds.getUrl());
    	    			}

    	    			LOG.debug(sql);
    	    			long t1 = System.currentTimeMillis();
    	    			dbRs = dbStat.executeQuery(sql);
    	    			// Results are wrapped by ResultSetDecorator unless the export type is
    	    			// "refresh"; a null export type also skips the wrapping.
    	    			if(report.getExportType() != null && !"refresh".equals(report.getExportType())){//刷新缓存时不缓存
    	    				dbRs = ResultSetDecorator.resultSetWarp(dbRs, viewState, report.getBusinessView());
    	    			}
    	    			long t2 = System.currentTimeMillis();
    	    			LOG.debug("executeQuery: " + (t2 - t1) + "ms.");
    	    		} else {//Informix
    	    			// Informix: the SQL is split on ";" and every statement except the last
    	    			// runs for its side effects, with any result set it returns closed; the
    	    			// last statement is the query that gets exported.
    	    			PreparedStatement dbPrep = null;
    					List<String> statements = StringUtil.split(sql, ";");
    					int len = statements.size() - 1;
    					for(int i = 0; i < len; ++i) {
    					    dbPrep = JdbcUtil.prepareStatement(dbConn, statements.get(i));
    					    boolean hasRs = PreparedStatementWarp.execute(dbPrep,
    					            DBSQLUtil.createSQLLog(report.getBusinessView().getDataSource().getAlias(),
    					                    report.getBusinessView().getId(), FreeQueryModule.getInstance().getStateModule(), statements.get(i)));
    					    if (hasRs) {
    					        ResultSet tmpRs = dbPrep.getResultSet();
    					        tmpRs.close();
    					    }
    						dbPrep.close();
    					}
    					dbPrep = JdbcUtil.prepareStatement(dbConn, statements.get(statements.size() - 1));
    					try {
                            dbPrep.setFetchSize(1000);
                        } catch (Exception e) {
                            
                        }
    					dbRs = PreparedStatementWarp.executeQuery(dbPrep,
    					        DBSQLUtil.createSQLLogInSystem(FreeQueryModule.getInstance().getStateModule(), statements.get(statements.size() - 1)));
    	    		}
            	} else {
            		sql = originalSql = SQLBuilder.getRawSQL(expr, viewState);
            		if(isMysqlType){
            			// On MySQL the raw query becomes a derived table aliased limit_t, so a
            			// limit can be appended to any statement, e.g. select a from t becomes
            			// select * from (select a from t) as limit_t.
            			originalSql = "select * from ("+originalSql+") as limit_t";
        				sql = SQLLimits.mysqlLimit(originalSql, 0, limitPerQuery);
        			}
            		if(viewState.getDbType() == DBType.ALIYUN_ANALYTIC_DB) {
        				DataSource ds = DataSourceService.getInstance().getDataSource(viewState.getDsId());
        				sql = AliyunAnalyticDBHelper.dealEngine(sql, ds.getUrl());
        			}
            		dbStat = dbConn.createStatement();
                	try{
        		        dbStat.setFetchSize(1000);
        		    }catch(Exception e){
        		    	
        		    }
                	LOG.debug(sql);
                	long t1 = System.currentTimeMillis();
    	    		dbRs = dbStat.executeQuery(sql);
    	    		long t2 = System.currentTimeMillis();
    	    		LOG.debug("executeQuery: " + (t2 - t1) + "ms.");

    	    		// Raw SQL output fields are rebuilt from the result set metadata, so the
    	    		// header and the column loop below follow the columns the query actually
    	    		// returned.
    	    		resetDetectOutputFields(report, dbRs, viewState);
            	}
			} else {
				// The statement is taken from the procedure's result set so that it is closed
				// together with it.
				dbRs = runProcedure(viewState, report.getBusinessView(),dbConn, viewState.getDbType());
				dbStat = dbRs.getStatement();
			}
        	
        	currProgress = 0.1;
    		status.setProgress(currProgress);        	
			// Metadata drives the per-column type checks in the conversion switch below.
			ResultSetMetaData rsMeta = dbRs.getMetaData();
			
			String codeType = request.getAttribute("codeType")!=null?(String)(request.getAttribute("codeType")):request.getParameter("codeType");
			if(StringUtil.isNullOrEmpty(codeType))
				codeType="GBK";
			
			PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(os,  codeType)), false);
			if("true".equals(request.getParameter("isBOM")) && (codeType.equals("UTF-8"))){
				pw.print("\uFEFF");
			}
			 ExportType fileType = getExportType();
			if(!isIgnoreHeader() && !"true".equals(request.getParameter("ignoreHeader")))
            {
        		if(headerText!=null && !"".equals(headerText) && fileType.equals(ExportType.CSV)){
        			pw.print(headerText);
        			pw.println();
        		}
    			//字段别名
    			 Iterator<ReportField> it = viewState.getOutputFields().iterator();
    			// sep starts empty and becomes the delimiter after the first visible alias, so the
    			// line has no leading or trailing delimiter.
    			String sep = "";
    			while(it.hasNext()){
    				    ReportField field = it.next();
    				    if(hiddenFields.containsValue(field.getId())){
    				    	continue;
    				    }
        				// The delimiter goes between the visible fields only.
        				pw.print(sep + field.getAlias());
        				sep = delimiter;
    			}
    			pw.println();
            }
			
			// For procedure views this count is replaced on every row by the size of outputIndex.
			int columnCount = rsMeta.getColumnCount();
			List<Integer> outputIndex = null;
			// Maps each report field, in report order, to the position of the procedure field
			// whose id equals its refId; a result set column is that position + 1. A field with no
			// match adds nothing, and a field matching several adds each position.
			if(isProcedureView) {
				outputIndex = new ArrayList<Integer>();
				ProcedureQuery query = (ProcedureQuery)report.getBusinessView().getMainQuery();
				BasicProcedure proc = FreeQueryDAOFactory.getBasicProcedureDAO().load(query.getProcedureId());
				List<BasicProcedureField> procFields = proc.getFields();
				for (ReportField outputField : report.getAllFields()) {
					for (int i = 0; i < procFields.size(); i++) {
						BasicProcedureField procField = procFields.get(i);
						if(procField.getId().equals(outputField.getRefId())) {
							outputIndex.add(i);
						}
					}
				}
			}

			DataFormatBO format = new DataFormatBO();
			TransformRuleBO ruleBO = new TransformRuleBO();
			String ruleId = null;
			// The calculator reads values from the store and is moved to the current row by setRow
			// before any calculated field is evaluated.
			Calculator calculator = new Calculator();
			calculator.setResultStore(store);
			int count = 0;//当前第几行
			// This grid is not filled with rows; it serves as the target handed to
			// SubtotalCalculator, with the visible headers and the sort order.
			GridData result = new GridData();
			List<ReportField> allHeaders = viewState.getOutputFields();
			List<ReportField> visibleHeaders =  new ArrayList<ReportField>();
			if(allHeaders!=null){
				for(ReportField field : allHeaders){
					if(!hiddenFields.containsValue(field.getId())){
						visibleHeaders.add(field);
					}
				}
			}
			result.setHeaders(visibleHeaders);
			result.setOrderBys(viewState.getOrderBys());
  		    // Subtotals count only when the subtotal has fields on the X or Y axis.
  		    boolean hasSubtotal = viewState.getSubtotal() != null
  		    		&& (viewState.getSubtotal().getXAxis().size() > 0
  		    				|| viewState.getSubtotal().getYAxis().size() > 0);
  		    SubtotalCalculator.IPipe subtotalPipe = null;
  		    boolean isAllTotal = false;
  		    boolean isTotalFirst = false;//用于判断总计是否在第一行，true则在第一行，false则在最后一行
  		    if(hasSubtotal) {
  		    	isAllTotal = viewState.getSubtotal().isAllTotal();
  		    	// The all-total flag is switched off on the shared view state for the duration of
  		    	// the export and restored after the rows; when it was on, a pipe with no grouping
  		    	// columns is created.
  		    	viewState.getSubtotal().setAllTotal(false);
  		    	if(isAllTotal) {
  		    		subtotalPipe = new SubtotalCalculator(format, ruleBO, viewState
  		    				.getSubtotal(), result, viewState).createPipe(new int[0]);
  		    		SubtotalSetting subtotalSetting = report.getSubtotalSetting();
  		    		if(subtotalSetting!=null && subtotalSetting.isTotal()){
  		    			
  		    			if(subtotalSetting.isTotalFirst()){//总计在第一行
  		    				isTotalFirst = true;

  		    			}
  		    		}
  		    	}
  		    }

		    // One flag per visible field, as the rows hold them; a field without REF access is
		    // written as "--" in writeRow. A field of a view is checked as the field it shows.
		    boolean[] accessibleList = new boolean[visibleHeaders.size()];
            // Administrators can see every field. For other users, each visible field is checked
            // for REF access through the catalog tree.
            if(!FreeQueryModule.getInstance().getUserManagerModule().isAdmin(FreeQueryModule.getInstance().getStateModule().getCurrentUser().getId())){
				for(int i = 0; i < visibleHeaders.size(); i ++){
					ReportField field = visibleHeaders.get(i);
					String fieldId = field.getRefId() != null ? field.getRefId() : field.getId();
					// An id that exists as a catalog element is checked by that element's id. An
					// id that is neither a catalog element nor a resource node counts as
					// accessible. Any other id is checked by its resource node id.
					ICatalogElement element = FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementById(fieldId);
					boolean isAccessible = false;
					if(element!=null){
						isAccessible= FreeQueryModule.getInstance().getCatalogTreeModule().isAccessible(element.getId(), PurviewType.REF);
					}else if(null==FreeQueryModule.getInstance().getCatalogTreeModule().getResourceNodeById(fieldId)){//给特殊字段赋予所有权限
						isAccessible = true;
					}else{
						isAccessible =  FreeQueryModule.getInstance().getCatalogTreeModule().isAccessible(fieldId, PurviewType.REF);
					}
					accessibleList[i]= isAccessible;
				}
			}else{
				Arrays.fill(accessibleList, true);
			}
			
			currProgress = 0.12;
	    	status.setProgress(currProgress);
	    	
	    	String addFileMessage = ExportMessage.ADD_TO_FILE.toString();
            status.setMessage(addFileMessage);
            
		    // NULL_SHOW is read once and used for every null string cell.
		    String configValue = ConfigService.getInstance().getConfigValue(SysParams.NULL_SHOW);

		    // Without a row cap, progress grows with elapsed time: every 2 seconds it rises by
		    // step, which starts at 0.01 and shrinks by 0.001 per tick to a floor of 0.002. E.g.
		    // three ticks give 0.12 + 0.01 + 0.009 + 0.008 = 0.147, and progress never exceeds
		    // 0.98.
		    double stepMax = 0.01;
		    double progress = currProgress;
		    double step = stepMax;
		    DecimalFormat df = new DecimalFormat("###,##0");
		    long t1 = System.currentTimeMillis();
		    boolean finished = false;
		    //MySQL分页查询，每次取limitPerQuery行
		    for(int pageNum = 0; ; pageNum++) {
		    while (dbRs.next()) {
		    	//判断导出状态对象中断标志量，退出此循环
            	if(status.isInterrupted()) {
            		finished = true;
    				break;
    			}
            	// The row cap is enforced only when the result parameter is "part"; with maxRow
            	// 100, reading a 101st row stops the export before that row is counted.
            	if("part".equals(exportRange))
            		if(count>=maxRow){
            			finished = true;
            			break;
            		}

            	// count is 1-based, while calculator rows are 0-based.
            	count++;
				List<CellData> rowCellData = new ArrayList<CellData>(viewState.getOutputFields().size());
				
				calculator.setRow(count - 1);
				String rows = df.format(count);
				status.setMessage(addFileMessage+", "+StringUtil.getLanguageValue("Rowshavebeenexported")+":"+rows);
				if(maxRow==Integer.MAX_VALUE){
					long t2 = System.currentTimeMillis();
					if(t2-t1>2000) {
						t1 = t2;
						progress += step;
						step = Math.max(step - 0.001,0.002);
						status.setProgress(Math.min(0.98,progress));
					}
				} else {
					// With a known cap progress is linear from currProgress to 0.98; e.g.
					// currProgress 0.12, maxRow 1000, count 500 gives 0.12 + 0.86*0.5 = 0.55. It
					// stays at 0.98 past the cap, which only "part" exports enforce.
					status.setProgress(Math.min(0.98, (0.98-currProgress)*count/maxRow+currProgress));
				}
				// Every 1000 rows the buffered writer is flushed, so output reaches the stream
				// while the export is still running.
				if(count%1000 == 0) {
					pw.flush();
				}
				if(isProcedureView){
					columnCount = outputIndex.size();
				}
				// Columns are 1-based, as in JDBC, and output field i-1 describes column i; hidden
				// fields add no cell, so each row holds the visible fields only.
				for (int i = 1; i <= columnCount; ++i) {
					ReportField field = viewState.getOutputFields().get(i - 1);
	            	if(!hiddenFields.containsValue(field.getId())){
	     
	    				BusinessViewOutputFieldBO viewField = field.getBusinessViewField();
	    				AbstractFieldBO innerField =null;
	    				if(viewField!=null){
	    					innerField = viewField.getReferencedField();
	    				}

	    				// A field is calculated when the field it references is a calculated
	    				// field, a view calculated field or a business attribute that is not built
	    				// into the SQL; the calculator result then replaces the value formatted
	    				// from the column.
	    				boolean useCalculator = false;
	    				if(!useCalculator && innerField != null) {
	    					if(innerField instanceof BusinessViewCalcFieldBO) {
	    						useCalculator = !((BusinessViewCalcFieldBO) innerField)
	    								.isBuildSql();
	    					} else if(innerField instanceof CalcFieldBO) {
	    						useCalculator = !((CalcFieldBO) innerField).getIsBuildSql();
	    					} else if(innerField instanceof BusinessAttributeBO) {
	    						useCalculator = !((BusinessAttributeBO) innerField).getIsBuildSql();
	    					}
	    				}
	    				String value = "";
						ValueType dataType = viewState.getOutputFields().get(i - 1).getDataType();
	        			CellData cell = new CellData();
	        			cell.setType(dataType);
	        			int columnIndex = i;
	        			if(isProcedureView){
	        				columnIndex = outputIndex.get(i - 1) + 1;
	        			}
						switch (dataType) {
							case INTEGER:
								int tmpInt = 0;
								// Character columns declared as integer are parsed: an empty or
								// null string gives 0, and non-numeric text throws SQL_TYPE_ERROR
								// naming the field alias.
								switch (rsMeta.getColumnType(columnIndex)) {
									case Types.VARCHAR:
									case Types.CHAR:
									case Types.LONGVARCHAR:
									case Types.NVARCHAR:
										// convert to int
										try {
                                            String str = dbRs.getString(columnIndex);
                                            if (!StringUtil.isNullOrEmpty(str)) {
                                                tmpInt = Integer.parseInt(dbRs.getString(columnIndex));
                                            }
                                        } catch (NumberFormatException ex) {
                                            throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR)
                                                    .setDetail(StringUtil.getLanguageValue("Put")+" '"
                                                    + viewState.getOutputFields().get(i - 1).getAlias()
                                                    + "' "+StringUtil.getLanguageValue("Convertfromstringtointeger"));
                                        }
										break;
									default:
										tmpInt = dbRs.getInt(columnIndex);
								}
								// In display mode a non-null transform rule result is used first,
								// then the field's data format; raw mode keeps Integer.toString,
								// although writeRow prints raw integers from the stored int value.
								if(!dbRs.wasNull()) {
									if ("displayValue".equalsIgnoreCase(valueType)) {
										ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();
										if (ruleBO.hasTransformRule(ruleId)
												&& ruleBO.transformInteger(tmpInt, ruleId, viewState) != null) {
											value = ruleBO.transformInteger(tmpInt, ruleId, viewState);
										} else {
											value = format.formatInteger(tmpInt, viewState
													.getOutputFields().get(i - 1)
													.getDataFormat());
										}
									} else {
										value = Integer.toString(tmpInt);
									}
								}
								if (useCalculator) {
									value = calculate(field, calculator);
								}
								cell.setIntValue(tmpInt);
								// wasNull reflects the last getter call on this column, so a SQL
								// NULL is stored as null with an int of 0.
								cell.setNull(dbRs.wasNull());
								cell.setDisplayValue(value);
								break;
							case DOUBLE:
								double tmpDouble = 0;
								switch (rsMeta.getColumnType(columnIndex)) {
									case Types.VARCHAR:
									case Types.CHAR:
									case Types.LONGVARCHAR:
									case Types.NVARCHAR:
										// convert to double
										try {
                                            String str = dbRs.getString(columnIndex);
                                            if (!StringUtil.isNullOrEmpty(str)) {
                                                tmpDouble = Double.parseDouble(dbRs.getString(columnIndex));
                                            }
                                        } catch (NumberFormatException ex) {
                                            throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR)
                                                    .setDetail(StringUtil.getLanguageValue("Put")+" '"
                                                    + viewState.getOutputFields().get(i - 1).getAlias()
                                                    + "' "+StringUtil.getLanguageValue("Converttofloat"));
                                        }
										break;
									default:
										// Non-character columns are read through SQLExecutor
										// according to the database type; in raw mode no text is
										// set here, because writeRow formats the double value
										// itself.
										tmpDouble = SQLExecutor.getDoubleValue(viewState.getDbType(), dbRs, columnIndex);
								}
								if (!dbRs.wasNull()) {
									if ("displayValue".equalsIgnoreCase(valueType)) {
										ruleId = viewState.getOutputFields().get(i - 1)
												.getTransformRule();
										if (ruleBO.hasTransformRule(ruleId)
												&& ruleBO.transformDouble(tmpDouble, ruleId, viewState) != null) {
											value = ruleBO.transformDouble(tmpDouble, ruleId, viewState);
										} else {
									    	value = format.formatDouble(tmpDouble,
													viewState.getOutputFields().get(i - 1).getDataFormat());
							        	}
					        		}
								}
								if (useCalculator) {//结合公式再次进行计算
									value = calculate(field, calculator);
								}
								cell.setDoubleValue(tmpDouble);
								cell.setNull(dbRs.wasNull());
								cell.setDisplayValue(value);
								break;
							case STRING:
							case ASCII:
								// Strings are converted from the view's charset, then passed
								// through a transform rule or the data format; orgValue keeps the
								// converted text before those steps, and writeRow uses it in raw
								// mode.
								value = dbRs.getString(columnIndex);
								value = StringUtil.changeCharsetFrom(value, charset);
								String orgValue = value;
								ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();
								if(ruleBO.hasTransformRule(ruleId) && ruleBO.transformString(value, ruleId, viewState)!=null) {
							    	value = ruleBO.transformString(value, ruleId, viewState);
								} else if(value!=null){
							    	value = format.formatString(value, viewState.getOutputFields().get(i - 1).getDataFormat());
								}
				        		// Null becomes the NULL_SHOW text; in excel mode a value gets a
				        		// leading tab only if it contains no delimiter and no line break.
				        		if(value==null){
                                    if(configValue==null){
                                    	value = "";
                                    } else {
                                    	value = configValue;
                                    }
        				        } else if(value.indexOf(delimiter)<0 && value.indexOf("\n")<0 && value.indexOf("\r")<0){
									if("excel".equalsIgnoreCase(mode)){
										value = "\t"+value;
									}
								}
								if (useCalculator) {
									value = calculate(field, calculator);
								}
				        		cell.setStringValue(orgValue);
								cell.setDisplayValue(value);
								break;
							case DATE:
								Date d = null;
								switch(rsMeta.getColumnType(columnIndex)){
									// Numeric date columns are read as integers in yyyyMMdd digit
									// form and parsed; unparseable text throws DATE_FORMAT_ERROR,
									// and a SQL NULL leaves the date null.
									case Types.NUMERIC:
										// convert to date
										SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
										try {
                                            int dateInt = dbRs.getInt(columnIndex);
                                            if (!dbRs.wasNull()) {
                                                d = dateFormat.parse(Integer.toString(dateInt));
                                            }
                                        } catch (ParseException e) {
                                            throw new QuararixException(FreeQueryErrorCode.DATE_FORMAT_ERROR, e);
                                        }
										break;
									default:
										d = dbRs.getDate(columnIndex);
								}
								// A date is formatted by a non-null transform rule first, then by
								// the data format in display mode, and otherwise by
								// StringUtil.DateToyyyyMMdd; time and datetime cells below follow
								// the same order.
								if (d != null) {
									ruleId = viewState.getOutputFields().get(i-1).getTransformRule();
									if (ruleBO.hasTransformRule(ruleId) && ruleBO.transformDate(d, ruleId, viewState)!=null) {
										value = ruleBO.transformDate(d, ruleId, viewState);
									} else if (displayValue) {
										value = format.formatDate(d, viewState.getOutputFields().get(i-1).getDataFormat());
									} else {
										value = StringUtil.DateToyyyyMMdd(d);
									}
								}
				        		if (useCalculator) {
									 value = calculate(field, calculator);
								}
								cell.setDateValue(ValueType.DATE, d);
								cell.setDisplayValue(value);
								break;
							case TIME:
								Time t = dbRs.getTime(columnIndex);
								if(t!=null){
									ruleId = viewState.getOutputFields().get(i-1).getTransformRule();
									if(ruleBO.hasTransformRule(ruleId) && ruleBO.transformTime(t, ruleId, viewState)!=null){
										value = ruleBO.transformTime(t, ruleId, viewState);
									} else if(displayValue) {
										value = format.formatTime(t, viewState.getOutputFields().get(i-1).getDataFormat());
									} else {
										value = StringUtil.DateToHHmmss(t);
									}
								}
								if (useCalculator) {
									 value = calculate(field, calculator);
								}
						        cell.setDateValue(ValueType.TIME, t);
								cell.setDisplayValue(value);
								break;
							case DATETIME:

								Timestamp ts = dbRs.getTimestamp(columnIndex);
								if(ts!=null){
									ruleId = viewState.getOutputFields().get(i-1).getTransformRule();
									if(ruleBO.hasTransformRule(ruleId) && ruleBO.transformTimestamp(ts, ruleId, viewState)!=null){
										value = ruleBO.transformTimestamp(ts, ruleId, viewState);
									} else if(displayValue){
										value = format.formatTimestamp(ts, viewState.getOutputFields().get(i-1).getDataFormat());
									} else {
				        				value = StringUtil.DateToyyyyMMddHHmmss(ts);
				        			}
								}
				        		if (useCalculator) {
									value = calculate(field, calculator);
								}
								cell.setDateValue(ValueType.DATETIME, ts);
								cell.setDisplayValue(value);
								// Each visible field adds one cell, so rowCellData lines up with
								// the visible fields, as accessibleList does.
								break;
						}
						rowCellData.add(cell);
				    }
				}

				// The row and accessibleList line up position by position, because both hold the
				// visible fields in output field order.
				writeRow(rowCellData,accessibleList,pw,displayValue,delimiter);
			}
            // An interruption or the part cap ends the whole export, and no further page is
            // fetched.
            if(finished){
            	break;
            }
            if(!isMysqlType) {
    			break;
    		}
            if(count<limitPerQuery*(pageNum+1)) {
    			break;
    		}
            // The finished page is closed and the fields are nulled, so the finally block cannot
            // close them a second time if the next query fails.
            closeDBObject(dbRs, dbStat, null);
            dbStat = null;
            dbRs = null;
            if(frontSql==null) {
    			sql = SQLLimits.mysqlLimit(originalSql, limitPerQuery*(pageNum+1), limitPerQuery);
    		} else {
    			sql = SQLLimits.mysqlLimit(frontSql, limitPerQuery*(pageNum+1), limitPerQuery) + backSql;
    		}
    		dbStat = dbConn.createStatement();
    		LOG.debug(sql);
    		long queryStart = System.currentTimeMillis();
    		dbRs = dbStat.executeQuery(sql);
    		long queryEnd = System.currentTimeMillis();
    		LOG.debug("executeQuery: " + (queryEnd - queryStart) + "ms.");
		}
	          
          // The store's aggregate row has a cell for every output field; hidden fields are removed
          // from the end backwards, so the remaining positions stay valid while it shrinks.
          if(subtotalPipe != null){
        	  List<CellData> rowCellData = store.getAggregateData();
        	  // The store gives a cell for every output field; the hidden ones are left out, as
        	  // in the rows above.
        	  for(int i = rowCellData.size() - 1; i >= 0; i--){
        		  if(hiddenFields.containsValue(viewState.getOutputFields().get(i).getId()))
        			  rowCellData.remove(i);
        	  }
        	  writeRow(rowCellData, accessibleList, pw, displayValue, delimiter);
          }
          // Restores the all-total flag that was switched off on the view state before the rows
          // were read.
          if(hasSubtotal) {
        	  viewState.getSubtotal().setAllTotal(isAllTotal);
        	  
          }
         		if(tailText!=null && !"".equals(tailText) && fileType.equals(ExportType.CSV)){
					pw.print(tailText);
				}
		currProgress = 0.98;
		status.setProgress(currProgress);
		status.setMessage(ExportMessage.DOWNLOAD_FILE.toString());
			
		pw.flush();
    } catch (Exception e) {
        // Every failure, including QuararixExceptions raised above, is rethrown as SQL_ERROR
        // carrying the last SQL text, which is null for procedure views.
        throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e).setDetail(sql);
    } finally {
    	// Order matters: the result set and statement are closed first, then any script items
    	// after the output statement run on the still open connection with SQL errors ignored,
    	// then temporary tables are dropped, and the connection is committed and closed last.
    	closeDBObject(dbRs, dbStat, null);
        if (tableExpr!=null && tableExpr.isMutilSql() 
	        && tableExpr.getOutputSql() < tableExpr.getExpressionItems().size() - 1) {
            String prepareSQL = tableExpr.getExpressionItems().get(tableExpr.getOutputSql()+1).getSQLPart().getSqlStr();
            try {
		        store.runPrepareSQL(dbConn, prepareSQL.split(SQLSplitRegex.SPLIT_REGEX_STRING));
	        } catch (SQLException ex) {
			}
        }
        cleanup(report, viewState, dbConn);
        closeDBObject(null, null, dbConn);
    }
    }
    //通过pipe组织数据
    protected void writeRowFromPipe(boolean[] accessibleList, SubtotalCalculator.IPipe pipe,PrintWriter pw,boolean displayValue, String delimiter,boolean isTotalFirst) {
	  // Collects every row from the pipe until read() returns null. With isTotalFirst the last
	  // row, the total, is moved to the front. Numeric display values in aggregated columns are
	  // then quoted, and each row is written with writeRow.
	  AggregateMethod[] methods = pipe.getAggregateMethods();
	  List<List<CellData> > allData = new ArrayList<List<CellData>>();
	   for(;;) {
			List<CellData> rowCellData = pipe.read();
			if(rowCellData == null){
				if(isTotalFirst){//把合计行（最后一行）移到第一行
					List<CellData> total= allData.remove(allData.size()-1);
					allData.add(0, total);
					
				}
				
				for(List<CellData> row : allData){//把数值型指标转换为字符处理
					
					if(row == null)
						break;
					// methods holds one aggregate method per column position; columns with no
					// method or NULL are left unchanged.
					for(int i = 0; i < methods.length; i++){
						AggregateMethod method = methods[i];
						if(method != null && method != AggregateMethod.NULL){
							CellData cell = row.get(i);
							// An integer or double cell with non-empty display text gets quotes
							// around it, unless the text already starts with one; e.g. 1,234
							// becomes "1,234".
							if((cell.getType() == ValueType.INTEGER || cell.getType() == ValueType.DOUBLE)
												&& !StringUtil.isNullOrEmpty(cell.getDisplayValue()) && !cell.getDisplayValue().startsWith("\"")){
								cell.setDisplayValue("\""+cell.getDisplayValue()+"\"");
							}
						}
					}
					 writeRow(row,accessibleList, pw, displayValue, delimiter);
				}
				break;
			}
			allData.add(rowCellData);

	   }
   	}    
    
	//写数据
	protected void writeRow(List<CellData> rowData,boolean[] accessibleList,PrintWriter pw,boolean displayValue, String delimiter) {
		// Writes at most min(row size, accessibleList length) cells and ends the line; a cell
		// whose field has no access prints "--".
		int len = Math.min(rowData.size(), accessibleList.length);
		for(int j = 0; j < len; j++){
			CellData cell = rowData.get(j);
			if(accessibleList[j]){
			// Display mode quotes any non-empty display text after doubling its inner quotes, e.g.
			// a"b becomes "a""b"; null or empty text prints nothing.
			if(displayValue){
				if(cell.getDisplayValue() == null){
					pw.print("");
				}
				else {
					String value = cell.getDisplayValue();
					if(!StringUtil.isNullOrEmpty(value)){
						if(value.contains("\""))value = value.replace("\"", "\"\"");//把"改为两个双引号
						value = "\""+value+"\"";
					}
					pw.print(value);
				}
				 
			}
			else {
				// Raw mode: numbers print unquoted and empty when null, dates use fixed patterns,
				// and every other type prints its string value, or an empty string, inside quotes.
				String value = "";
				switch(cell.getType()){
					  case INTEGER:
						  		int intValue = cell.getIntValue();
						  		value = cell.isNull() ? "" : getIntegerData(intValue);
						  		pw.print(value);
								break;
					  case DOUBLE:
						  	double doubleValue = cell.getDoubleValue();
	        				value = cell.isNull() ? "" : getDoubleData(doubleValue);
							pw.print(value);
							break;
					  case DATE:
						  	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
						  	Date date = cell.getDateValue();
	        				if(date != null)
	        					value = dateFormat.format(date);
							pw.print(value);
							break;
					  case TIME:
						  	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
						  	Date time = cell.getDateValue();
	        				if(time != null)
	        					value = timeFormat.format(time);
							pw.print(value);
							break;
					  case DATETIME:
						  	SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						  	Date dateTime = cell.getDateValue();
	        				if(dateTime != null)
	        					value = datetimeFormat.format(dateTime);
							pw.print(value);
							break;
					  default:
							value = cell.getStringValue();
							if(value == null)
								value = "";
							if (value!= null && value.contains("\"")) {
								value = value.replace("\"", "\"\"");
							}
							value = "\"" + value + "\"";	
							pw.print(value);
							break;
				}
			}
			} else {//无权限的字段输出 --
				pw.print("--");
			}
			// A delimiter follows every cell except the one at index rowData.size() - 1.
			if(j == rowData.size()-1)
				;
			else
				pw.print(delimiter);
		}
		pw.println();
	}
	
	/**  
	 * 重置输出列。
	 * @param report
	 * @param dbRs
	 * @param viewState
	 */
	protected void resetDetectOutputFields(SimpleReportBO report,ResultSet dbRs,BusinessViewState viewState){
		// Output columns are named by label, falling back to the column name, and typed by SQL
		// type. A column whose name matches an existing output field takes that field's type,
		// format and transform rule. A column whose name matches a business view output field
		// takes that field's alias and id.
		ResultSetMetaData rsmd = null;
		List<String> columnNames = new ArrayList<String>();
		List<ValueType> columnTypes = new ArrayList<ValueType>();
		try {
			rsmd = dbRs.getMetaData();
			int cLen = rsmd.getColumnCount();
			for(int i=1;i<=cLen;i++){
				String cName = rsmd.getColumnLabel(i);
				if(StringUtil.isNullOrEmpty(cName)){
					cName = rsmd.getColumnName(i);
				}
				
				// Repeated names get the first free numeric suffix; e.g. columns a, a, a become a,
				// a1, a2.
				if(columnNames.contains(cName)){
	        		int suffix = 0;
	        		while(columnNames.contains(cName + (++suffix)));
	        		cName += suffix;    
	        	}
	        	columnNames.add(cName);
				
				int sqlType = rsmd.getColumnType(i);
				ValueType cType = DbUtil.getValueType(sqlType, null);
				// NUMERIC or DECIMAL with scale 0 and precision under 10 becomes INTEGER, since
				// nine digits (at most 999,999,999) fit in an int; BIGINT becomes DOUBLE.
				if((sqlType == Types.NUMERIC || sqlType == Types.DECIMAL) && (rsmd.getScale(i)==0)&&rsmd.getPrecision(i) < 10){
					cType = ValueType.INTEGER;
				}
				if(sqlType == Types.BIGINT)
					cType = ValueType.DOUBLE;
				columnTypes.add(cType);
			}
			List<ReportField> reportFields = new ArrayList<ReportField>();
			List<ReportField> bvReportFields = viewState.getOutputFields();
			for(int i=0;i<columnNames.size();i++){
				String fieldName = columnNames.get(i);
				ValueType fieldType = columnTypes.get(i);
				ReportField rField = this.createRawSqlReportField(fieldName,fieldType);
				// When several existing fields share a name, the last match wins.
				for(ReportField reportField:bvReportFields){
					if(reportField.getName().equals(rField.getName())){
						rField.setDataType(reportField.getDataType());
						rField.setFormat(reportField.getDataFormat());
						rField.setTransformRule(reportField.getTransformRule());
					}
				}
				reportFields.add(rField);
			}
			
			List<BusinessViewOutputFieldBO> viewFields = report.getBusinessView().getOutputFieldList();
			for(BusinessViewOutputFieldBO viewField : viewFields){
				String viewFieldName = viewField.getName();
				for(ReportField reportField : reportFields){
					String reportFieldName = reportField.getName();
					if(StringUtil.equals(viewFieldName, reportFieldName)){
						reportField.setAlias(viewField.getAlias());
						reportField.setId(viewField.getId());
					}
				}
			}
			// The view state's list is cleared and refilled in place, and exportDataFromSql reads
			// it again for the header and the columns after this call.
			viewState.getOutputFields().clear();
			for(ReportField reportField:reportFields){
				viewState.getOutputFields().add(reportField);
			}
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e);
		}
		
	}
	/**
	 * 创建Rawsql的ReportField
	 * @param fieldName
	 * @param fieldType
	 * @return
	 */
	public ReportField createRawSqlReportField(String fieldName,ValueType fieldType){
		// Creates a field backed by a new "field" XML element; its raw SQL id is TEXT_FIELD plus
		// the column name, e.g. TEXT_FIELD.amount, and the column name serves as both name and
		// alias.
		ReportField ret = new ReportField(XmlUtility.newDocument().createElement("field"));
		String fieldId = FieldType.TEXT_FIELD.name() + "." + fieldName;
		ret.setRawSqlFieldId(fieldId);
		ret.setName(fieldName);
		ret.setAlias(fieldName);
		ret.setDataType(fieldType);
		return ret;
	}
	
	/**
	 * Drops per-connection temporary tables after a query: FQIfxTemp on Informix and #tb on SQL
	 * Server. Procedure views and an unknown database type skip this, and SQL errors, such as a
	 * missing table, are ignored.
	 */
	protected void cleanup(SimpleReportBO report,BusinessViewState viewState, Connection dbConn){
		try {
			if (report.getBusinessView().isProcedureView()){
				return;
			}
			if(viewState.getDbType()==null){
				return;
			}
			Statement stat;
			switch(viewState.getDbType()){
			case INFORMIX:
				stat = dbConn.createStatement();
				try {
					stat.executeUpdate("drop table FQIfxTemp");
				} finally{
					stat.close();
				}
				break;
			case MSSQL:
				stat = dbConn.createStatement();
				try {
					stat.executeUpdate("drop table #tb");
				} finally{
					stat.close();
				}
				break;
			}
		} catch (SQLException ex){
			
		}
	}
	
	/**
	 * Loads the procedure and builds EXEC SQL for macros or a call escape otherwise. It registers
	 * the result out parameter, binds the parameters and executes. A macro returns its last result
	 * set. Oracle and PostgreSQL read the cursor out parameter. Other databases return the first
	 * result set, or step through the results as below.
	 */
	protected ResultSet runProcedure(BusinessViewState viewState,BusinessViewBO view,Connection dbConn,DBType dbType)
		throws SQLException,ParseException{
		ProcedureQuery query = (ProcedureQuery)view.getMainQuery();
		BasicProcedure proc = FreeQueryDAOFactory.getBasicProcedureDAO().load(query.getProcedureId());
		if (proc==null) {
			throw new QuararixException(FreeQueryErrorCode.META_PROC_NOT_EXISTS).setDetail(query.getProcedureId());
		}
		boolean isPgSQL = dbType == DBType.POSTGRESQL || dbType == DBType.GREENPLUM;
		
		String sql = "";
		if(proc.getTableType() != null && proc.getTableType()==JDBCTableType.MACRO) {
			sql = getExecableSQL(proc,dbType);
		} else { 
			if(isPgSQL){
				sql = getCallableSQL(proc, dbType);
			}else{
				sql = getCallableSQL(proc, dbType);
			}
		}
		CallableStatement call = dbConn.prepareCall(sql); 
		// On PostgreSQL the result is parameter 1, the "? =" return placeholder; elsewhere it is
		// the procedure's configured index, and 0 or less registers no out parameter.
		int resultIndex = isPgSQL ? 1 : proc.getResultIndex();
		
		if (resultIndex>0) {
			int resultSetType = getResultSetType(dbType);
			call.registerOutParameter(resultIndex, resultSetType);
		}
		
		setProcedureParams(viewState, query, proc, call);
		
		ResultSet rs = null;
		if(proc.getTableType() != null && proc.getTableType()==JDBCTableType.MACRO) {
			rs = call.executeQuery();
			// For macros, each further result set replaces the previous one, so the last result
			// set is returned.
			while(call.getMoreResults()){
				rs = call.getResultSet();
			}
			return rs;
		}
		boolean hasResultSet = call.execute();
		if (dbType==DBType.ORACLE || dbType == DBType.ORACLE_OCI || isPgSQL) {
			if(resultIndex>0){
				rs = (ResultSet) call.getObject(resultIndex);
				return rs;
			}
		}
		
		if (hasResultSet) {
			rs = call.getResultSet();
			return rs;
		} else {
			// rsCount counts the result sets seen, and the one where rsCount equals resultIndex is
			// returned, so 0 means the first. An update count below 0 with no result set means
			// there are no more results, and "No ResultSet" is thrown.
			int rsCount = 0;
			for(;;) {
				if(hasResultSet) {
					rs = call.getResultSet();
					if(rsCount==resultIndex) {
						return rs;
					} else {
						rsCount++;
					}
				} else {
					if(call.getUpdateCount()<0) {
						throw new QuararixException(FreeQueryErrorCode.SQL_ERROR).setDetail("No ResultSet"); 
					}
				}
				hasResultSet = call.getMoreResults();
			}
		}
	}
	
	/**
	 * Builds a JDBC call escape: schema s, name p, two parameters and a result index give "{ call
	 * s.p( ?,?,?) }". With no parameters and no result, setCharAt turns the space after "(" into
	 * ")", giving "{ call p() }".
	 */
	private String getCallableSQL(BasicProcedure proc,DBType dbType){
		StringBuilder buff = new StringBuilder();
		buff.append("{ ");
		// PostgreSQL and Greenplum procedures are functions, so the result comes from a leading "?
		// =" placeholder.
		if (dbType==DBType.POSTGRESQL || dbType==DBType.GREENPLUM) {
			//postgresql 不支持标准的调用（它的存储过程实际是函数，使用的是select procedure_name(?,?,...)调用)
			buff.append("? = ");
		}
		buff.append("call ");
		if (!StringUtil.isNullOrEmpty(proc.getSchema())){
			buff.append(proc.getSchema()).append('.');
		}
		// Oracle keeps a dotted name such as pkg.p whole; for other databases the part before the
		// first dot is dropped, so pkg.p becomes p.
		if (dbType==DBType.ORACLE || dbType==DBType.ORACLE_OCI) {
			buff.append(proc.getName());
		} else {
			int index = proc.getName().indexOf('.');
			if(index<0) buff.append(proc.getName());
			else buff.append(proc.getName().substring(index+1));
		}
		buff.append("( ");
		for(int i=0; i<proc.getParams().size(); ++i) {
			buff.append("?,");
		}
		if (proc.getResultIndex()>0) {
			buff.append("?,");
		}
		buff.setCharAt(buff.length()-1, ')');
		buff.append(" }");
		return buff.toString();
	}
	/**
	 * 查询宏的SQL语句。类似：EXEC [SCHEMA.]macroName [( [value] [,value]...)]
	 * @param proc
	 * @param dbType
	 * @return
	 */
	private String getExecableSQL(BasicProcedure proc,DBType dbType){
		// Builds the EXEC form for macros, e.g. schema s, macro m with two parameters gives "{
		// EXEC s.m( ?,?)}". Without parameters Teradata adds no brackets and other databases add
		// "()". TERADATA_V12 drops the first and last characters, so "{ EXEC m}" becomes " EXEC
		// m".
		StringBuilder buff = new StringBuilder();
		buff.append("{ EXEC ");
		if (!StringUtil.isNullOrEmpty(proc.getSchema())){
			buff.append(proc.getSchema()).append('.');
		}
		if (dbType==DBType.ORACLE || dbType==DBType.ORACLE_OCI) {
			buff.append(proc.getName());
		} else {
			int index = proc.getName().indexOf('.');
			if(index<0) buff.append(proc.getName());
			else buff.append(proc.getName().substring(index+1));
		}
		if(proc.getParams().size()>0){
			buff.append("( ");
			for(int i=0; i<proc.getParams().size(); ++i) {
				buff.append("?,");
			}
			if (proc.getResultIndex()>0) {
				buff.append("?,");
			}
			buff.setCharAt(buff.length()-1, ')');
		} else if(dbType==DBType.TERADATA || dbType==DBType.TERADATA_V12) {
			/*EXEC [SCHEMA.]macroName------------------TERADATA
			 * EXECUTE [SCHEMA.]procedureName-----------TERADATA_V12
			 * */
			//do nothing
		} else {
			buff.append("()");
		}
		buff.append("}");
		if(dbType == DBType.TERADATA_V12){
			return buff.substring(1,buff.length()-1);
		}else{
			return buff.toString();
		}
	}

    private int getResultSetType(DBType dbType) {
		// ORACLE registers OracleTypes.CURSOR; every other type, ORACLE_OCI included, registers
		// Types.OTHER.
		switch(dbType) {
		    case ORACLE:
		        return OracleTypes.CURSOR;
		    default:
		        return Types.OTHER;
		}
	}
	
	/**
	 * Each output parameter's value is bound to every procedure parameter mapped from each of its
	 * child parameter ids. The bound index is the parameter's own index, plus 1 on PostgreSQL to
	 * step past the return placeholder. Conversion depends on the kind of value and on the
	 * procedure parameter's data type.
	 */
	private void setProcedureParams(BusinessViewState viewState,ProcedureQuery query,
			BasicProcedure proc,CallableStatement call) throws SQLException,ParseException{
		Map<String,BasicProcedureParam> paramIdToProcParam = new HashMap<String,BasicProcedureParam>();
		for(BasicProcedureParam param : proc.getParams()){
			paramIdToProcParam.put(param.getId(), param);
		}
		DBType dbType = proc.getDataSource().getDriverType();
		boolean isPgSQL = dbType == DBType.POSTGRESQL || dbType == DBType.GREENPLUM;
		int paramIndexOffset = isPgSQL ? 1 : 0;
		
		Map<String,ParamValue> paramValues = viewState.getParamValues();
		
		// Formats are created on first use and shared by all later parameters in this call,
		// whichever branch created them.
		SimpleDateFormat dateFormat = null;
		SimpleDateFormat timeFormat = null;
		SimpleDateFormat datetimeFormat = null;
		
		for(OutputParameter outputParam : viewState.getOutputParameters()){
			ParamValue paramValue = paramValues.get(outputParam.getId());
			for(String paramId : outputParam.getChildren()){
				for(String basicProcParamId : query.getBasicProcParamIdByParamId(paramId)){
					BasicProcedureParam param = paramIdToProcParam.get(basicProcParamId);
					int index = param.getIndex() + paramIndexOffset;
					if(paramValue instanceof StrValue){
						String value = ((StrValue)paramValue).getValue();
						// A value that starts with a single quote is cut to the text between that
						// quote and the last one, e.g. 'abc' becomes abc.
						if (value!=null && value.length()>0 && value.charAt(0)=='\'') {
							// remove quote if already quoted
							value = value.substring(1, value.lastIndexOf('\''));
						}
						LOG.debug("proc param " + index + " value:" + value);
						// Empty text binds SQL NULL of the target type; a data type not listed
						// here, such as ASCII, binds nothing.
						switch(param.getDataType()){
						case STRING:
							call.setString(index, value);
							break;
						case DATE:
							if(StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.DATE);
							else {
							if(dateFormat==null)
								dateFormat = new SimpleDateFormat("yyyy-MM-dd");
							    call.setDate(index, new java.sql.Date(dateFormat.parse(value).getTime()));
							}
							break;
						case TIME:
							if(StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.TIME);
							else {
							if(timeFormat==null)
								timeFormat = new SimpleDateFormat("HH:mm:ss");
							    call.setTime(index, new Time(timeFormat.parse(value).getTime()));
							}
							break;
						case DATETIME:
							if(StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.TIMESTAMP);
							else {
							if(datetimeFormat==null)
								datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							    call.setTimestamp(index, new Timestamp(datetimeFormat.parse(value).getTime()));
							}
							break;
						case INTEGER:
							if(StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.INTEGER);
							else
							    call.setInt(index, Integer.parseInt(value));
							break;
						case DOUBLE:
							if(StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.DOUBLE);
							else
							    call.setDouble(index, Double.parseDouble(value));
							break;
						}
					}else if(paramValue instanceof NumValue){
						switch(param.getDataType()){
						case STRING:
							// A number bound to a string parameter uses Double.toString, so 5
							// becomes "5.0"; to an integer parameter it is truncated by the int
							// cast.
							call.setString(index, Double.toString(((NumValue)paramValue).getNumber()));
							break;
						case INTEGER:
							call.setInt(index, (int)((NumValue)paramValue).getNumber());
							break;
						case DOUBLE:
							call.setDouble(index, ((NumValue)paramValue).getNumber());
							break;
						}
					}else if(paramValue instanceof DateValue){
						String value = ((DateValue)paramValue).getValue();
						// When first created in this branch, the time and datetime formats have no
						// seconds (HH:mm and yyyy-MM-dd HH:mm).
						switch(param.getDataType()){
						case DATE:
							if(StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.DATE);
							else {
							if(dateFormat==null)
								dateFormat = new SimpleDateFormat("yyyy-MM-dd");
							    call.setDate(index, new java.sql.Date(dateFormat.parse(value).getTime()));
							}
							break;
						case TIME:
							if(StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.TIME);
							else {
							if(timeFormat==null)
								timeFormat = new SimpleDateFormat("HH:mm");
							    call.setTime(index, new Time(timeFormat.parse(value).getTime()));
							}
							break;
						case DATETIME:
							if(StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.TIMESTAMP);
							else {
							if(datetimeFormat==null)
								datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
							    call.setTimestamp(index, new Timestamp(datetimeFormat.parse(value).getTime()));
							}
							break;
						}
					}else if(paramValue instanceof MultiValue){
						// A multi-value is bound as its SQL text and only to string parameters;
						// any other target type throws PARAM_TYPE_ERROR.
						String value = SQLPartBuilder.getSQLPart((MultiValue)paramValue).getSqlStr();
						if(param.getDataType()==ValueType.STRING){
							call.setString(index, value);
						}else{
							throw new QuararixException(FreeQueryErrorCode.PARAM_TYPE_ERROR).setDetail(
								paramValue.getClass().getName()+":"+param.getDataType());
						}
					}else{
						// A missing value binds NULL with the SQL type matching the parameter's
						// data type, or -1 for a type not listed.
						if (paramValue==null) {
							//处理null
							int type = -1;
							switch (param.getDataType()) {
							case STRING:
								type=Types.VARCHAR;
								break;
							case DATE:
								type=Types.DATE;
								break;
							case TIME:
								type=Types.TIME;
								break;
							case DATETIME:
								type=Types.TIMESTAMP;
								break;
							case INTEGER:
								type=Types.INTEGER;
								break;
							case DOUBLE:
								type=Types.DOUBLE;
								break;
							}
							call.setNull(index, type);
						} else {
						throw new QuararixException(FreeQueryErrorCode.PARAM_TYPE_ERROR).setDetail(
								paramValue.getClass().getName());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Evaluates the referenced calculated field's expression text with CalcExprParser, bound to
	 * the calculator and its current row, and returns the result as text; parse errors are printed
	 * to the error stream.
	 */
	protected String calculate(ReportField field,Calculator calculator) throws SQLException {
		String exp = "";
		BusinessViewOutputFieldBO output = field.getBusinessViewField();
		Object value = null;
		if(output.getReferencedField() instanceof BusinessViewCalcFieldBO
				|| output.getReferencedField() instanceof CalcFieldBO
				|| output.getReferencedField() instanceof BusinessAttributeBO
				) {
			if(output.getReferencedField() instanceof BusinessViewCalcFieldBO){
				BusinessViewCalcFieldBO calcField = (BusinessViewCalcFieldBO) output.getReferencedField();
				exp = (calcField.getExpression()).getPreviewText();
			} else if(output.getReferencedField() instanceof CalcFieldBO) {
				CalcFieldBO calcField = (CalcFieldBO) output.getReferencedField();
				exp = (calcField.getExpression()).getPreviewText();
			}else{
				BusinessAttributeBO attField = (BusinessAttributeBO) output.getReferencedField();
				exp = (attField.getExpression()).getPreviewText();
			}
			exp = exp.trim();
			CalcExprLexer lexer = new CalcExprLexer(new StringReader(exp));
			CalcExprParser parser = new CalcExprParser(lexer);
			parser.setCalculator(calculator);
			parser.setExpr(exp);
			try {
				 value = parser.expr();
			} catch (RecognitionException e) {
				e.printStackTrace();
			} catch (TokenStreamException e) {		
				e.printStackTrace();
			}
		}
		return value.toString();
	}
	
	protected void closeDBObject(ResultSet rs,Statement stat,Connection dbConn){
		//释放JDBC
        try{
        	// Each close has its own try, so a failure closing the result set or statement does
        	// not stop the connection from being released.
        	if(rs!=null) rs.close();
        }catch(SQLException ignored){}
        try{
        	if(stat!=null) stat.close();
        }catch(SQLException ignored){}
        // A connection left with autocommit off is committed and switched back on, and the finally
        // block closes it even if the commit fails.
        try{
        	if (dbConn!=null && DbUtil.supportsTransactions(dbConn)
        			&& !dbConn.getAutoCommit()) {
				dbConn.commit();
				dbConn.setAutoCommit(true);
        	}
        }catch(SQLException ignored){}
        finally {
	        try{
                if(dbConn!=null) dbConn.close();
            }catch(SQLException ignored){}
        }
	}

	@Override
	public String getContentType() {
		return getExportType().getContentType();
	}

	@Override
	public String getExtension() {
		return getExportType().getExtension();
	}

//把数字类型转换成字符串类型
	public String getIntegerData(int intValue) {
		// The "#0" pattern prints plain digits without grouping, e.g. 1234567 as 1234567 and -5 as
		// -5.
		return new DecimalFormat("#0").format(intValue);
	}
//把小数类型转换成字符串类型
	public String getDoubleData(double doubleValue) {
		return StringUtil.formatDoubleValue(doubleValue);
	}
//把字符串类型转换成字符串类型
	public String getStringData(String stringValue){ 

		//两端没有引号时加上引号
		if(!StringUtil.isNullOrEmpty(stringValue)){
			// The value is quoted unless it both starts and ends with a quote; e.g. ab becomes
			// "ab", "ab" is left as it is, and null or empty is returned unchanged.
			if(!stringValue.startsWith("\"") ||! stringValue.endsWith("\""))stringValue = "\""+stringValue+"\"";
		}
		return stringValue;
	}

}
