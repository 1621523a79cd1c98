/*
 * Runs a business view's query against its data source and serves the rows a page at a time. The
 * usual path loads a capped range of rows into an in-memory HSQLDB table named by dataTableId and
 * reads the requested page back from it with HSQLDB's "select limit" syntax. getGridDataInternal
 * calls ensureGridDataInMemDB, which reuses the loaded page range, reuses a range recorded by
 * HSQLDBFileManager when the file cache is on, or else runs executeInDatabase; that method picks
 * runSQL, runRawSQL, runProcedure, a script connection or a Java query and passes the rows to
 * insertIntoHsql. The fields startPage, endPage, currentTotalRowsCount and tooMuchRows carry the
 * state between these steps. getGridDataFromDatabase instead streams rows straight from the source
 * through GridDataList, and datasets extracted to the cache data source are read from that source.
 */
package quararix.freequery.querydata.store;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.dialect.DB2400Dialect;
import org.slf4j.LoggerFactory;

import quararix.QuararixException;
import quararix.catalogtree.CatalogElement;
import quararix.config.ISystemConfig;
import quararix.config.ISystemConfigService;
import quararix.config.SystemConfigService;
import quararix.connectionpool.ConnectionPool;
import quararix.framework.FrameworkConfiguration;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.ISqlChangeListener;
import quararix.freequery.basicdata.AliyunAnalyticDBHelper;
import quararix.freequery.basicdata.JDBCTableType;
import quararix.freequery.client.businessview.BusinessViewScheduleService;
import quararix.freequery.client.datasource.DataSourceService;
import quararix.freequery.client.permission.RowPermissionService;
import quararix.freequery.config.ConfigService;
import quararix.freequery.export.ExportStatus;
import quararix.freequery.expression.DateValue;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.expression.InnerParamProxy;
import quararix.freequery.expression.MemberSetValue;
import quararix.freequery.expression.MemberValue;
import quararix.freequery.expression.MultiValue;
import quararix.freequery.expression.NumValue;
import quararix.freequery.expression.ParamIgnoreAreaItem;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.expression.SQLPartBuilder;
import quararix.freequery.expression.StrValue;
import quararix.freequery.format.sql.SqlText;
import quararix.freequery.metadata.AbstractFieldBO;
import quararix.freequery.metadata.AbstractTable;
import quararix.freequery.metadata.BusinessAttributeBO;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.BusinessViewCalcFieldBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.CalcFieldBO;
import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.metadata.IJavaQueryData;
import quararix.freequery.metadata.JavaQuery;
import quararix.freequery.metadata.JavaQueryFieldBO;
import quararix.freequery.metadata.JavaQueryOutputField;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.metadata.ProcedureQuery;
import quararix.freequery.metadata.RawSqlQuery;
import quararix.freequery.metadata.SQLBuilder;
import quararix.freequery.metadata.SQLSplitRegex;
import quararix.freequery.metadata.SimpleJavaQueryDataCalcFieldEvaluator;
import quararix.freequery.metadata.TransformRuleBO;
import quararix.freequery.metadata.WarningBO;
import quararix.freequery.querydata.Calculator;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.querydata.SubtotalCalculator;
import quararix.freequery.querydata.calc.CalcExprLexer;
import quararix.freequery.querydata.calc.CalcExprParser;
import quararix.freequery.querydata.handler.StringToDateHandler;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.OrderBy;
import quararix.freequery.report.OrderByType;
import quararix.freequery.report.ReportField;
import quararix.freequery.report.SubtotalFieldDefine;
import quararix.freequery.report.SubtotalSetting;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicProcedureField;
import quararix.freequery.repository.BasicProcedureParam;
import quararix.freequery.repository.BusinessViewOutputField;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.DatasetExtractMark;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.IField;
import quararix.freequery.repository.JavaQueryDefineField;
import quararix.freequery.repository.Parameter;
import quararix.freequery.repository.RowPermission;
import quararix.freequery.repository.RowPermissionDAO;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.uniondata.SQLHelper;
import quararix.freequery.util.AggregateMethod;
import quararix.freequery.util.DBSQLUtil;
import quararix.freequery.util.FieldType;
import quararix.freequery.util.GridDataUtil;
import quararix.freequery.util.OperationType;
import quararix.freequery.util.QueryType;
import quararix.freequery.util.SQLPartUtil;
import quararix.freequery.util.SessionUUIDGenerator;
import quararix.freequery.util.SysParams;
import quararix.jdbc.ScriptConnection;
import quararix.log.PreparedStatementWarp;
import quararix.oltp.FreeQueryModule;
import quararix.pool.DBSQLResultStoreKey;
import quararix.pool.hsqlcache.HSQLDBFileManager;
import quararix.repository.DAOModule;
import quararix.repository.OperationLogDetail;
import quararix.repository.OperationLogDetailType;
import quararix.repository.SystemConfig;
import quararix.repository.UpgradeHelper;
import quararix.util.CatalogElementType;
import quararix.util.CommonErrorCode;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.JdbcUtil;
import quararix.util.QuararixTaskHelper;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.ValueType;
import quararix.util.XmlUtility;

/**
 * <p>
 * Description: 数据库结果集的存储类
 * </p>
 * sql结果存储实现类
 * Runs a view's SQL against its data source, fetching one page by rewriting the SQL with the
 * dialect's row-limit syntax or, where none is used, by capping rows and skipping forward through
 * the result set.
 * 获取BO数据的SQL类
 */
public class DBSQLResultStore extends SQLResultStore {

	/**
	 * Data source id of the cache database that holds extracted datasets. getMppExpr,
	 * selectFromMpp, getCountFromMpp, getResultSetCount and getDistinctValueInDatabase connect
	 * here instead of to the view's own source when getExtractTOMppMark returns a finished extract
	 * mark.
	 */
	public static final String QUARARIX_MPP_ID = "DS.QuararixCache";
	private static volatile int totalRowsCount = 0;// 表示这是大数据集的总条数

	/**
	 * Set by close() and reported by isClosed(). GridDataList has its own closed flag, which
	 * guards its streaming result, so the two flags change independently.
	 */
	private boolean closed = false;// 是否已关闭
	/**
	 * Static, so one set is shared by every store in the JVM. Before a query runs,
	 * getGridDataFromDatabase and getGridDataInternal walk this set. An active listener replaces
	 * the SQL with the "querySql" entry of its parameter map, so when several are active the last
	 * one iterated wins. A null entry is removed during the walk.
	 */
	private static Set<ISqlChangeListener> listeners = new HashSet<ISqlChangeListener>();

	/**
	 * Returns the shared static set itself rather than a copy, so changes made through the result
	 * are seen by every store.
	 */
	public Set<ISqlChangeListener> getListenerSet(){
		return listeners;
	}

    /**
     * Returns false when the listener is already in the set. The method locks this store's
     * monitor, while the set it changes is the static one shared by all stores.
     */
    public synchronized boolean addISqlChangeListeners(ISqlChangeListener listener){
		return listeners.add(listener);
	}

    /**
     * Removing a listener that is not present leaves the set unchanged.
     */
    public synchronized void removeISqlChangeListeners(ISqlChangeListener listener){
		listeners.remove(listener);
	}
	/**
	 * 直接关联数据库查询SQL的GridDataList
	 * 流式读取的数据列表，只支持迭代访问，不支持按下标读取。
	 */
	private class GridDataList extends ArrayList<List<CellData>> implements Closeable {

		/**
		 * The list streams a live source result set. Iteration converts each database row into
		 * CellData in output-field order, and the result set, the running statement and its
		 * connection stay open until close() is called or the rows run out. rs is that result set.
		 * Only the iterator reads it, and closeInner closes it together with the store's running
		 * statement and that statement's connection.
		 */
		private ResultSet rs;
		/**
		 * Column metadata of rs, read once in the constructor. next() asks it for each column's
		 * JDBC type to choose how a value is read, for example parsing text columns when the
		 * output field is an integer.
		 */
		private ResultSetMetaData meta;
		/**
		 * One formatter per list, passed to the SubtotalCalculator built in the constructor as
		 * well, so subtotal rows are formatted the same way as data rows.
		 */
		private DataFormatBO format;
		/**
		 * One transform-rule evaluator per list, also passed to the SubtotalCalculator. Each typed
		 * branch of next() asks it first and falls back to the plain format when no rule gives a
		 * value.
		 */
		private TransformRuleBO ruleBO;
		/**
		 * Charset of the view's data source, or null when the view has no data source. STRING
		 * cells are converted from this charset to tocharset.
		 */
		private String charset;
		private String tocharset;
		/**
		 * Output fields of the view state at construction. Every row has one cell per entry in
		 * this order, whatever the column order of rs is.
		 */
		private List<ReportField> outputFields;
		/**
		 * Maps an output field's name to its 1-based column in rs. For most views the field at
		 * list position i maps to column i + 1, so the SELECT must list columns in the same order
		 * as the view state's output fields. For procedure views on databases other than INFORMIX,
		 * GBASE8T and GBASE8S_V84 the driver's column names are used instead; if two columns share
		 * a name, the later column wins.
		 */
		private Map<String, Integer> nameToMetaColIndexMap;
		/**
		 * Null when the view state has no subtotal setting. iterator() then returns the plain row
		 * iterator; otherwise it wraps that iterator so subtotal rows are mixed in.
		 */
		private SubtotalCalculator subtotalCalculator;
        /** 汇总警告的行数组，存储的是原始Sql Result的行号，从0开始。先排好序再放入数组。用于调计算哪个汇总符号 */
        private int[] warningRowNumbers;

        /**
         * Evaluates calculated fields that are not built into SQL. next() sets its row number
         * before each row, so an expression reads values of the current row through it.
         */
        private Calculator calculator;
		/**
		 * 当前读到第几行
		 */
		private int row = -1;
		/**
		 * Cleanup statements, split by SQLSplitRegex. getGridDataFromDatabase assigns them after
		 * construction. closeInner runs them on the running statement's connection before that
		 * connection is closed, which undoes settings made by the prepare SQL.
		 */
		private String[] cleanupSQL;
		/**
		 * Guards closeInner, so the cancel, cleanup and close steps run at most once even when
		 * close() is called from several places.
		 */
		private boolean closed;
		/**
		 * Only metadata is read here; no row is fetched until the iterator's hasNext. The GridData
		 * passed in supplies the warning rows that the subtotal iterator needs.
		 */
		private GridDataList(GridData result, ResultSet dbRs) throws SQLException {
			// The calculator is bound to the enclosing store so expressions can reach the store's
			// view state while evaluating.
			this.calculator = new Calculator();
			this.calculator.setResultStore(DBSQLResultStore.this);

            // The result set is kept, not copied; from here on the list owns it and closes it in
            // closeInner.
            this.rs = dbRs;
            this.meta = dbRs.getMetaData();
            this.format = new DataFormatBO();
            this.ruleBO = new TransformRuleBO();
            // getView() belongs to the enclosing store, so the list reads the same view definition
            // that produced the SQL.
            BusinessViewBO bizView = getView();
            charset = bizView.getDataSource() == null ? null : bizView.getDataSource().getDbCharset();
            tocharset = bizView.getDataSource() == null ? null : bizView.getDataSource().getDbToCharset();
            outputFields = viewState.getOutputFields();
            this.nameToMetaColIndexMap = new HashMap<String, Integer>();

            // Raw SQL views map the i-th output field to column i + 1, relying on
            // resetDetectOutputFields having rebuilt the output fields from the real result
            // columns.
            if (bizView.isRawSqlView())
            {
            	int len = outputFields.size();
                for (int i = 0; i < len; i++)
                {
                    nameToMetaColIndexMap.put(outputFields.get(i).getName(), i + 1);
                }
			}
            // Procedure views read columns differently depending on the database type; the branch
            // below decides between positional and name-based lookup.
            if (bizView.isProcedureView()) {
                if (viewState.getDbType() == DBType.INFORMIX || viewState.getDbType() == DBType.GBASE8T
                		|| viewState.getDbType() == DBType.GBASE8S_V84) {
                	//infomix优化存储过程视图，定义的columnName存在重复，所以通过字段名定义的别名，获取字段自定义的别名和序号的Map集合
                	int len = outputFields.size();
                    // Positional mapping: the field at list position 0 reads column 1, position 1
                    // reads column 2, and so on.
                    for (int i = 0; i < len; i++) {
                        nameToMetaColIndexMap.put(outputFields.get(i).getName(), i + 1);
                    }
                }
                else {
                	//获取字段原始名称和序号的Map集合
                	int len = meta.getColumnCount();
                    // Name-based mapping from the driver's column names, so a procedure's output
                    // field must carry exactly the name the driver reports.
                    for (int i = 1; i <= len; i++) {
                        nameToMetaColIndexMap.put(meta.getColumnName(i), i);
                    }
                }
            }
            else
            {
            	// All other view types select their columns in output-field order, so field i
            	// reads column i + 1.
            	int len = outputFields.size();
                for (int i = 0; i < len; i++)
                {
                    nameToMetaColIndexMap.put(outputFields.get(i).getName(), i + 1);
                }
			}
            // Subtotals need the warning rows in ascending order, which is why the keys are sorted
            // before they are copied into an int array.
            SubtotalSetting setting = viewState.getSubtotal();
            if(setting!=null){
                List<Integer> keys = new ArrayList<Integer>(result.getWarnings().keySet());
                int warningRowCount = keys.size();
                // Sorts ascending by subtraction. The numbers are row numbers of the SQL result
                // counted from 0, as the field comment says, so the subtraction cannot overflow.
                Collections.sort(keys, new Comparator<Integer>() {
                    public int compare(Integer o1, Integer o2) { return o1.intValue()-o2.intValue(); }
                });
                this.warningRowNumbers = new int[warningRowCount];
                for(int i=0; i<warningRowCount; i++){
                    this.warningRowNumbers[i] = keys.get(i);
                }

                // The same format and rule objects as the data rows are passed on, so subtotal
                // cells use the same formatting choices.
                this.subtotalCalculator =  new SubtotalCalculator(this.format, this.ruleBO, setting, result, viewState);
            }
		}

        /**
         * Builds a lazy iterator. hasNext calls rs.next() only when it does not yet know the
         * answer, and next() converts the current row into cells. Reaching the end of the rows
         * starts an asynchronous close of the list.
         */
        private Iterator<List<CellData>> createIterator() {
            return new Iterator<List<CellData>>() {
                // -1: 未知; 0: 没有; 1: 有
                int hasNextFlag = -1;

                public boolean hasNext() {
                    try {
                        // hasNextFlag is -1 when unknown, 0 when there are no more rows and 1 when
                        // a row is waiting. rs.next() runs only while the flag is -1, so calling
                        // hasNext twice does not skip a row; next() resets the flag to -1 after
                        // taking the row.
                        if (hasNextFlag == -1) {
                            if (rs.next())
                                hasNextFlag = 1;
                            else {
                                hasNextFlag = 0;
                                // The end of the rows closes the list at once, so the statement
                                // and connection are released without waiting for the caller.
                                close();
                            }
                        }
                    } catch (SQLException e) {
                    	// A failure while advancing also closes the list before the error is
                    	// rethrown as SQL_ERROR, so the connection is not left open.
                    	close();
                    	throw new QuararixException(FreeQueryErrorCode.SQL_ERROR,e);
                    }
                    return hasNextFlag == 1;
                }

                // Each call returns a fresh list with one cell per output field, filled from the
                // current row of rs.
                public List<CellData> next() {
                    if (!hasNext())
                        throw new NoSuchElementException();
                    // The int field row starts at -1, so the first row is numbered 0. The
                    // calculator needs this number before any calculated field on this row is
                    // evaluated.
                    calculator.setRow(++row);
                    hasNextFlag = -1;
                    // This local list shadows the int field row. The increment on the line above
                    // runs before the declaration and so still refers to the field.
                    List<CellData> row = new ArrayList<CellData>();//存储一行数据
                    try {
                    	// row中的每个元素对应一个outputFields中的一个ReportField字段信息
                        for (int i = 0; i < outputFields.size(); i++) {
                            CellData cell = new CellData();
                            ReportField reportField = outputFields.get(i);
                            ValueType dataType = reportField.getDataType();
                            String formatName = reportField.getDataFormat();
                            String fieldName = reportField.getName();
                            String ruleId = null;
                            int colIndex = 0;
                            // The field's column is looked up by name. A field missing from the
                            // map cannot be placed, so the row is abandoned with UNKOWN_ERROR.
                            if(nameToMetaColIndexMap.containsKey(fieldName)){
                            	colIndex = nameToMetaColIndexMap.get(fieldName);
                            }
                            else //如果在Map中未找到，用户定义的字段名，表明代码存在不完善的情况，只能抛异常
                        	{
                            	throw new QuararixException(FreeQueryErrorCode.UNKOWN_ERROR);
                        	}
                            // The JDBC type of the source column decides how the value is read;
                            // the output field's data type decides how the cell is typed and
                            // displayed.
                            int columnType = meta.getColumnType(colIndex);
                            cell.setType(dataType);
                            switch (dataType) {
                            // Integer output field. Text columns are parsed as numbers, and every
                            // other column type is read with getInt.
                            case INTEGER:
                                switch (columnType) {
                                //当数据库列类型为VARCHAR/CHAR/LONGVARCHAR/NVARCHAR时，需要进行Int类型判断
                                case Types.VARCHAR:
                                case Types.CHAR:
                                case Types.LONGVARCHAR:
                                case Types.NVARCHAR:
                                    String str = null;
                                    try{
                                        // 先取字符串，非空时再解析为整数
                                        str = rs.getString(colIndex);
                                        if (!StringUtil.isNullOrEmpty(str))
                                            cell.setIntValue(Integer.parseInt(str));
                                    }catch (NumberFormatException ex){
                                        String detail = StringUtil.getLanguageValue("Put") + " '"
                                                + reportField.getAlias() + "' " + StringUtil.getLanguageValue("Fromstringtype") + " '" + str +"' "+
                                                StringUtil.getLanguageValue("Converttointeger");
                                        throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR).setDetail(detail);
                                    }
                                    break;
                                case Types.DOUBLE:
                                default:
                                	// Other column types, including DOUBLE, go through getInt, so
                                	// a fractional value is converted by the driver.
                                	cell.setIntValue(rs.getInt(colIndex));
                                    break;
                                }
                                // wasNull refers to the last value read. For text columns that is
                                // the getString call, so an empty string is not SQL NULL: the cell
                                // is not marked null and is formatted from whatever int it already
                                // holds.
                                if (!rs.wasNull()) {
                                    ruleId = reportField.getTransformRule();
                                    // The transform rule is evaluated once to test for a result
                                    // and again to use it. When it yields null the ordinary
                                    // integer format applies.
                                    if (ruleBO.hasTransformRule(ruleId) && ruleBO.transformInteger(cell.getIntValue(), ruleId, viewState) != null) {
                                        cell.setUseTransformRule(true);
                                        cell.setDisplayValue(ruleBO.transformInteger(cell.getIntValue(), ruleId, viewState));
                                    } else {
                                        cell.setDisplayValue(format.formatInteger(cell.getIntValue(), formatName));
                                    }
                                } else
                                    cell.setNull(true);
                                break;
                            // Floating-point output field, following the same pattern as the
                            // integer branch: text columns are parsed, others are read through
                            // SQLExecutor's per-database double reader.
                            case DOUBLE: // 浮点
                                switch (columnType) {
                                    //当数据库列类型为VARCHAR/CHAR/LONGVARCHAR/NVARCHAR时，需要进行double类型判断
                                case Types.VARCHAR:
                                case Types.CHAR:
                                case Types.LONGVARCHAR:
                                case Types.NVARCHAR:
                                    String str = null;
                                    try{
                                        str = rs.getString(colIndex);
                                        if (!StringUtil.isNullOrEmpty(str))
                                            cell.setDoubleValue(Double.parseDouble(str));
                                    }catch (NumberFormatException ex){
                                        String detail = StringUtil.getLanguageValue("Put") + " '"
                                                + reportField.getAlias() + "' " + StringUtil.getLanguageValue("Fromstringtype") + " '" + str +"' "+
                                                StringUtil.getLanguageValue("Converttofloat");
                                        throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR).setDetail(detail);
                                    }
                                    break;
                                default:
                                	// getDoubleValue passes the database type along, so
                                	// SQLExecutor can read the value in a way that suits that
                                	// database.
                                	cell.setDoubleValue(getDoubleValue(viewState.getDbType(), rs, colIndex));
                                }

                                // Null detection uses wasNull after the read, so a NULL column
                                // marks the cell null and skips both the rule and the format.
                                if (!rs.wasNull()) {
                                    ruleId = reportField.getTransformRule();
                                    if (ruleBO.hasTransformRule(ruleId) && ruleBO.transformDouble(cell.getDoubleValue(), ruleId, viewState) != null) {
                                        cell.setUseTransformRule(true);
                                        cell.setDisplayValue(ruleBO.transformDouble(cell.getDoubleValue(), ruleId, viewState));
                                    } else {
                                        cell.setDisplayValue(format.formatDouble(cell.getDoubleValue(), formatName));
                                    }
                                } else
                                    cell.setNull(true);
                                break;
                            // String field. The value is converted from charset to tocharset
                            // before it is stored, so both the display and any rule see the
                            // converted text.
                            case STRING: {
                                    String oldStr = rs.getString(colIndex);
                                    String newStr = StringUtil.changeCharsetFromTo(oldStr, charset, tocharset);

                                    cell.setStringValue(newStr);

                                    //可能数据库类型为char，存入表中一个空格，被认为是null，故每次都要判断如果是null，Cell也设置为null
                                    if(rs.wasNull())
                                    {
                                    	cell.setNull(true);
							        }

                                    // The transform rule runs even when the cell is null, so a
                                    // rule can give a display value for missing data; otherwise
                                    // formatString handles the null.
                                    ruleId = reportField.getTransformRule();
                                    if (ruleBO.hasTransformRule(ruleId) && ruleBO.transformString(cell.getStringValue(), ruleId, viewState) != null) {
                                        cell.setUseTransformRule(true);
                                        cell.setDisplayValue(ruleBO.transformString(cell.getStringValue(), ruleId, viewState));
                                    } else {
                                        cell.setDisplayValue(format.formatString(cell.getStringValue(), formatName));
                                    }
                                    break;
                                }
                            // For Oracle, DATE columns are read as timestamps so the time part is
                            // kept, and NUMERIC columns are treated as dates stored as numbers.
                            case DATE:
                            	//ORACLE DATE类型既有时间，也有日期，某些地方又是以int来存储的，所以oracle当作DATETIME来处理
                            	if(viewState.getDbType() == DBType.ORACLE){
                            		switch (columnType) {
                                    // An Oracle NUMERIC column under a DATE field holds an
                                    // eight-digit number whose digits are year, month and day. It
                                    // is turned back into a date with the yyyyMMdd pattern.
                                    case Types.NUMERIC:
                                    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                            			try  
                                    	{
                            				// 以整数存储的日期按yyyyMMdd解析
                            				// SQL NULL gives a null date, which marks the cell null below.
                            				int dateNumber = rs.getInt(colIndex);
                            				cell.setDateValue(ValueType.DATE, rs.wasNull() ? null : dateFormat.parse(Integer.toString(dateNumber)));
                                    	} catch (ParseException e){
                                    		// Digits that cannot be parsed with the pattern raise
                                    		// DATE_FORMAT_ERROR with the parse exception as the
                                    		// cause.
                                    		throw new QuararixException(FreeQueryErrorCode.DATE_FORMAT_ERROR,e);
                                    	}
                            			break;
                                    // Other Oracle column types are read as a timestamp, so hours
                                    // and minutes survive even though the cell's type is DATE.
                                    default:
                                    	cell.setDateValue(ValueType.DATE, rs.getTimestamp(colIndex));
                                        break;
                                    }

                            		// A null date value marks the cell null; a present value goes
                            		// through the timestamp rule or the timestamp format, since
                            		// the value may carry a time.
                            		if (cell.getDateValue() != null) {
                            			ruleId = reportField.getTransformRule();
                            			if (ruleBO.hasTransformRule(ruleId) && ruleBO.transformTimestamp(cell.getDateValue(), ruleId, viewState) != null) {
                            				cell.setUseTransformRule(true);
                            				cell.setDisplayValue(ruleBO.transformTimestamp(cell.getDateValue(), ruleId, viewState));
                            			} else {
                            				cell.setDisplayValue(format.formatTimestamp(cell.getDateValue(), formatName));
                            			}
                            		} else
                            			cell.setNull(true);
                            	}else {
                            		// Other databases use getDate, which drops the time of day;
                            		// null is judged from the value because the date setter stores
                            		// null for SQL NULL.
                            		cell.setDateValue(ValueType.DATE, rs.getDate(colIndex));

                            		// 判断Date类型cell的值是否为空，需要使用cell.getDateValue() == null进行判断
                            		if (cell.getDateValue() != null) {
                            			ruleId = reportField.getTransformRule();
                            			if (ruleBO.hasTransformRule(ruleId) && ruleBO.transformDate(cell.getDateValue(), ruleId, viewState) != null) {
                            				cell.setUseTransformRule(true);
                            				cell.setDisplayValue(ruleBO.transformDate(cell.getDateValue(), ruleId, viewState));
                            			} else {
                            				cell.setDisplayValue(format.formatDate(cell.getDateValue(), formatName));
                            			}
                            		} else
                            			cell.setNull(true);
                            	}
                                break;
                            // TIME field read with getTime and formatted with the time format or a
                            // time rule; a null value marks the cell null.
                            case TIME:
                                cell.setDateValue(ValueType.TIME, rs.getTime(colIndex));

                                // 判断Time类型cell的值是否为空，需要使用cell.getDateValue() == null进行判断
                                if (cell.getDateValue() != null) {
                                    ruleId = reportField.getTransformRule();
                                    if (ruleBO.hasTransformRule(ruleId) && ruleBO.transformTime(cell.getDateValue(), ruleId, viewState) != null) {
                                        cell.setUseTransformRule(true);
                                        cell.setDisplayValue(ruleBO.transformTime(cell.getDateValue(), ruleId, viewState));
                                    } else {
                                        cell.setDisplayValue(format.formatTime(cell.getDateValue(), formatName));
                                    }
                                } else
                                    cell.setNull(true);
                                break;
                            // DATETIME field read with getTimestamp, with the same null and rule
                            // handling as TIME.
                            case DATETIME:
                                cell.setDateValue(ValueType.DATETIME, rs.getTimestamp(colIndex));

                                // 判断Timestamp类型cell的值是否为空，需要使用cell.getDateValue() == null进行判断
                                if (cell.getDateValue() != null) {
                                    ruleId = reportField.getTransformRule();
                                    if (ruleBO.hasTransformRule(ruleId) && ruleBO.transformTimestamp(cell.getDateValue(), ruleId, viewState) != null) {
                                        cell.setUseTransformRule(true);
                                        cell.setDisplayValue(ruleBO.transformTimestamp(cell.getDateValue(), ruleId, viewState));
                                    } else {
                                        cell.setDisplayValue(format.formatTimestamp(cell.getDateValue(), formatName));
                                    }
                                } else
                                    cell.setNull(true);
                                break;
                            // Long text field. Presto is read with getString. Other databases are
                            // read through a character stream in 4K chunks, so text of any length
                            // is collected.
                            case ASCII:
                            	//如果是Presto
                            	if (viewState.getDbType() == DBType.PRESTO)
                            	{
                            		String v = rs.getString(colIndex);
                            		cell.setStringValue(v);
                            		cell.setDisplayValue(v);
                            		break;
                            	}

                                Reader reader = rs.getCharacterStream(colIndex);   //增加了Reader用于text类型
                                try {
                                	if (reader != null){
                                		//读取流
                                		StringBuilder sb = new StringBuilder(4*1024);
                                		char[] charbuf = new char[4*1024]; // 4K字符的缓冲区
                                		//注意：当一个超长数据无法读取完时，需要考虑实际读到几个字符的问题。
                                		for (int z = reader.read(charbuf); z > 0; z = reader.read(charbuf)) {
                                			sb.append(charbuf,0,z);
                                		}
                                		cell.setStringValue(sb.toString());
                                		cell.setDisplayValue(cell.getStringValue());
                                	}
                                	else
                                	{
                                		// A null stream means SQL NULL. The string and display
                                		// values are set to null, but the cell is not flagged
                                		// null.
                                		cell.setStringValue(null);
                                		cell.setDisplayValue(null);
                                	}
                            	} catch (IOException e) {
                            		// A stream failure is reported as SQL_ERROR_FOR_GET_DATA
                            		// instead of producing partial text.
                            		throw new QuararixException(FreeQueryErrorCode.SQL_ERROR_FOR_GET_DATA, e);
                            	}
                                break;
                            // Binary content is not read; the cell shows a placeholder built from
                            // the type name, such as "<BINARY>".
                            case BINARY:
                                cell.setValue("<" + reportField.getDataType().name() + ">");
                                cell.setType(ValueType.BINARY);
                                cell.setDisplayValue("<" + reportField.getDataType().name() + ">");
                                break;
                            // Any other data type gets an empty string value and a display of its
                            // type name in angle brackets.
                            default:
                                cell.setStringValue("");
                                cell.setDisplayValue("<" + reportField.getDataType().name() + ">");
                                break;
                            }

                            // 计算字段值计算
                            boolean useCalculator = false;
                            AbstractFieldBO innerField = null;
                            // Only output fields backed by a business view field can be
                            // calculated, because the expression lives on the referenced field.
                            if (reportField.getBusinessViewField() != null)
                                innerField = reportField.getBusinessViewField().getReferencedField(); // 视图字段

                            // 判断是计算字段且已经不是构建SQL
                            if (!useCalculator && innerField != null) {
                                if (innerField instanceof BusinessViewCalcFieldBO)
                                    useCalculator = !((BusinessViewCalcFieldBO) innerField).isBuildSql();
                                else if (innerField instanceof CalcFieldBO)
                                    useCalculator = !((CalcFieldBO) innerField).getIsBuildSql();
                                else if (innerField instanceof BusinessAttributeBO)
                                    useCalculator = !((BusinessAttributeBO) innerField).getIsBuildSql();
                            }

                            // The calculated value replaces what was read from the column. Its
                            // runtime type chooses the setter: Integer, Double, Date and Long are
                            // kept typed, anything else becomes text, and null marks the cell
                            // null.
                            if (useCalculator) {
                                Object value = calculate(reportField, calculator);
                                if (value instanceof Integer)
                                    cell.setIntValue((Integer) value);
                                else if (value instanceof Double)
                                    cell.setDoubleValue((Double) value);
                                else if (value instanceof java.util.Date)
                                    cell.setDateValue(ValueType.DATETIME, (java.util.Date) value);
                                else if (value instanceof Long)
                                    cell.setLongValue((Long) value);
                                else if (value != null)
                                    cell.setStringValue(value.toString());
                                else
                                    cell.setNull(true);
                                // The display is the value's toString and not the field's format,
                                // so a Double such as 1.5 shows as "1.5".
                                cell.setDisplayValue(value == null ? null : value.toString());
                            }
                            row.add(cell);
                        }
                        return row;
                    } catch (SQLException e) {
                    	throw new QuararixException(FreeQueryErrorCode.SQL_ERROR,e);
                    }
                }

                // The expression preview text is parsed and evaluated against the current row
                // through the calculator; a parse failure is thrown as an expression error.
                private Object calculate(ReportField field, Calculator calculator) throws SQLException {
                    // The expression text starts empty and is filled from whichever of the three
                    // calculated field kinds the output field references.
                    String exp = "";
                    BusinessViewOutputFieldBO output = field.getBusinessViewField();
                    Object value = null;
                    // 表达式 计算字段 业务属性
                    if (output.getReferencedField() instanceof BusinessViewCalcFieldBO || output.getReferencedField() instanceof CalcFieldBO || output.getReferencedField() instanceof BusinessAttributeBO ) {
                        if (output.getReferencedField() instanceof BusinessViewCalcFieldBO) {
                            BusinessViewCalcFieldBO calcField = (BusinessViewCalcFieldBO) output.getReferencedField();
                            exp = calcField.getExpression().getPreviewText();
                        } else if (output.getReferencedField() instanceof CalcFieldBO) {
                            CalcFieldBO calcField = (CalcFieldBO) output.getReferencedField();
                            exp = calcField.getExpression().getPreviewText();
                        }else if(output.getReferencedField() instanceof BusinessAttributeBO){
                            BusinessAttributeBO attField = (BusinessAttributeBO) output.getReferencedField();
                            exp = attField.getExpression().getPreviewText();
                        }
                        // The preview text is trimmed so surrounding whitespace does not reach the
                        // lexer.
                        exp = exp.trim();
                        CalcExprLexer lexer = new CalcExprLexer(new StringReader(exp));
                        CalcExprParser parser = new CalcExprParser(lexer);
                        // The parser evaluates through the calculator, which holds the current row
                        // number set in next().
                        parser.setCalculator(calculator);
                        parser.setExpr(exp);
                        try {
                            value = parser.expr();
                        } catch (RecognitionException e) {
                            throw new QuararixException(FreeQueryErrorCode.EXPR_PARSE_ERROR, e).setDetail(exp);
                        } catch (TokenStreamException e) {
                            throw new QuararixException(FreeQueryErrorCode.EXPR_PARSE_ERROR, e).setDetail(exp);
                        }
                    }

                    return value;
                }

                // remove() ends the stream instead of removing an element, which releases the
                // database resources early.
                public void remove() {
                	close();
                }
            };
        }

		/**
		 * Each call builds a new iterator over the same result set, so rows already consumed by an
		 * earlier iterator are not seen again.
		 */
		public Iterator<List<CellData>> iterator() {
			Iterator<List<CellData>> it = createIterator();
			if (this.subtotalCalculator == null)
				return it;
			// Wraps the row iterator so subtotal rows are inserted using the sorted warning row
			// numbers.
			return this.subtotalCalculator.createIterator(it, this.warningRowNumbers);
		}

		/**
		 * Random access is not supported, because rows exist only as the cursor reaches them.
		 */
		public List<CellData> get(int index) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Closing runs on a new thread, so the caller, which may be the iterator at the end of the
		 * rows, does not wait for the cancel and the cleanup SQL. After closing, the thread
		 * commits the repository DAO transaction, and any failure in the thread is discarded.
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
		 * The steps run in this order: cancel the running statement, take its connection, run the
		 * cleanup SQL on that connection, then close the result set, the statement and the
		 * connection. The cleanup must run before the connection returns to the pool.
		 */
		public void closeInner() {
			synchronized (this) {
				if (this.closed)
					return;
				Connection conn = null;
				try {
					// runningStat is the store-wide field set through setRunningStat, not a copy
					// kept by this list.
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
				// The connection may be null here, in which case only the result set and the
				// statement are closed.
				DBSQLResultStore.this.closeDBObject(this.rs, DBSQLResultStore.this.runningStat, conn);
				this.closed = true;
			}
		}
	}

	/**
	 * Logger for this store's errors and debug output.
	 */
	private static final Logger log = Logger.getLogger(DBSQLResultStore.class);

	/**
	 * Separate trace logger that receives the CREATE TABLE text written by the initDataTable
	 * methods.
	 */
	private static final Logger traceLog = Logger.getLogger("quararix.trace");

	/**
	 * Random id for this store. SessionUUIDGenerator turns it into the short temporary id used in
	 * dataTableId, and close() removes it from that generator's key cache.
	 */
	private String dataTableLongId = UUIDGenerator.generate();

	/**
	 * Cache key made from the view id and the view state. With the file cache it identifies page
	 * ranges in HSQLDBFileManager, so stores with equal keys share loaded data.
	 */
	private String keyIdentity;
	/**
	 * Name of the HSQLDB table holding the loaded rows: "T" followed by a temporary id. The
	 * constructor replaces it with a name derived from the cache key when the file cache is on.
	 */
	protected String dataTableId = "T" + SessionUUIDGenerator.getTempID(dataTableLongId);

	/**
	 * Starts true. executeInDatabaseInner sets it to false before loading, and insertIntoHsql sets
	 * it back to true when the memory table may not hold every row. While it is true,
	 * getAllDataRowCount returns -1 and getDistinctValue queries the source instead of the memory
	 * table.
	 */
	protected boolean tooMuchRows = true;

	/**
	 * True when the view state has a simple filter that renders for the current database type.
	 * getDistinctValue then queries the source, since the memory table may hold rows the filter
	 * would remove.
	 */
	protected boolean hasFilterWhenExeInDB;

	/**
	 * Half-open range of pages held in the memory table: pages startPage up to endPage - 1. Both
	 * start at -1, so the first ensureGridDataInMemDB call for page 0 finds 0 is not below -1 and
	 * loads data.
	 */
	private int startPage = -1, endPage = -1;

	/**
	 * Grand-total cells, refilled by updateTotalCell from an aggregate query.
	 */
	private List<CellData> totalCell = new ArrayList<CellData>();
	/**
	 * Row count reported by the last load. Integer.MAX_VALUE means the total is unknown.
	 */
	private int currentTotalRowsCount = Integer.MAX_VALUE;

	/**
	 * Set by executeInJavaQuery for paged Java queries. getGridDataInternal clears it before
	 * loading and returns it directly when it is set, bypassing the memory table.
	 */
	private GridData javaQuerySimpleGridData;

	/**
	 * The streaming list of the last getGridDataFromDatabase call, kept so close() can close it.
	 */
	private GridDataList gridDataList;

	/**
	 * 是否写SQL执行日志
	 */
	private boolean isWriteSQLExecuteLog = false;

	/**
	 * The hex hash code printed here has the same form as the keys of storeMap.
	 */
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
		// The key object holds the view id and the state, which together identify the cached data.
		super(bizViewId, state);
		this.tooMuchRows = true;
		DBSQLResultStoreKey key = new DBSQLResultStoreKey(bizViewId, state);
		// With the file cache on, the table name comes from a hash of the cache identity, so every
		// store with the same view and state uses the same table in the file.
		if (hsqlUseFile) {
			this.keyIdentity = key.getHsqlUseFileCacheIdentity();
			this.dataTableId = ("T" + SessionUUIDGenerator
					.getTempID(HSQLDBFileManager.getInstance().hashKeyIdentity(this.keyIdentity)));
		} else {
			this.keyIdentity = key.getCacheIdentity();
		}
	}

	/**
	 * Synchronized on the class, while storeMap is a Hashtable with its own locking.
	 */
	public static synchronized String getDebugInfo() {
		return StringUtil.getDebugMapInfo(storeMap);
	}

	/**
	 * 更新总计单元格
	 * 
	 * @return List<CellData>
	 */
	private synchronized List<CellData> updateTotalCell() {
		// The old totals are cleared first, so the returned list is empty whenever no new totals
		// are computed.
		if (this.totalCell != null) {
			this.totalCell.clear();
		}
		SubtotalSetting setting = this.viewState.getSubtotal();
		// Counts Y-axis fields that have a real aggregate method; fields with AggregateMethod.NULL
		// contribute nothing to a total.
		int count = 0;
		if (setting != null) {
			for (SubtotalFieldDefine define : setting.getYAxis()) {
				if (define.getType() != AggregateMethod.NULL) {
					count++;
				}
			}
		}
		try {
			// Totals are queried only when the setting has totals switched on, all-total switched
			// on, and at least one aggregated field.
			if ((setting != null) && setting.isTotal()) {
				// 判断合计计算集是否创建、获取数据
				if ((setting.isAllTotal() && (count > 0))) {
					this.totalCell = getAggregateData();
				}
			}
		} catch (SQLException e) {
			// A failed aggregate query is printed to standard error, and the cleared list is
			// returned.
			e.printStackTrace();
		}
		return this.totalCell;
	}

	/**
	 * Raw SQL, Java and procedure views with a finished extract are counted in the cache database.
	 * Otherwise, a count-only request for a non-Java view runs a count query once and caches it in
	 * dataRows, where -1 means not yet counted. Any other request loads page 0 and takes the
	 * loader's total.
	 */
	public int getDataRows(boolean getCountOnly) {
		BusinessViewBO view = getView();

		DatasetExtractMark extractTOMppMark = getExtractTOMppMark();
		if (extractTOMppMark != null && (view.isRawSqlView() || view.isJavaQuery() || view.isProcedureView()))
			return getCountFromMpp(extractTOMppMark);

		if (getCountOnly && !getView().isJavaQuery()) {
			// 仅获取数量，不获取数据
			if (this.dataRows == -1) {
				this.dataRows = getResultSetCount();
			}
		} else {
			// Loading page 0 fills currentTotalRowsCount, which is exact only when the whole
			// result fit into the first load.
			ensureGridDataInMemDB(0);
			this.dataRows = (this.currentTotalRowsCount);
		}

		// 行数仍为最大值时(存储过程和java查询除外)，使用currentTotalRowsCount的值
		if ((this.dataRows == Integer.MAX_VALUE) && (!getView().isProcedureView()) && (!getView().isJavaQuery())) {
			this.dataRows = this.currentTotalRowsCount;
		}

		// SPARK_SQL results are capped at SPARKSQL_LIMIT_MAXROW, 100000 by default. For example, a
		// count of 250000 is reported as 100000.
		if (getView().getDataSource() != null && getView().getDataSource().getDriverType() == DBType.SPARK_SQL) {
			int configMaxRow = 100000;
			String value = SystemConfigService.getInstance().getValue("SPARKSQL_LIMIT_MAXROW");
			// isNumeric accepts only digits, so a negative or decimal setting keeps the default.
			if (StringUtils.isNumeric(value)) {
				configMaxRow = Integer.parseInt(value);
			}
			if (this.dataRows > configMaxRow) {
				this.dataRows = configMaxRow;
			}
		}

		return this.dataRows;
	}

	/**
	 * Returns the database's execution plan for the view's SQL. Each database type has its own
	 * syntax: some prefix the query, some turn on a session mode, and some write the plan into
	 * plan tables that are read and then emptied. The connection is closed in finally, after any
	 * cleanup SQL.
	 */
	public GridData explain() {
		String charset = getView().getDataSource().getDbCharset();
		String tocharset = getView().getDataSource().getDbToCharset();
		// Unsupported database types fail before any connection is opened; the detail is the
		// type's name.
		if (!(SQLHelper.isSupportExplain(this.viewState.getDbType()))) {
			throw new QuararixException(FreeQueryErrorCode.SQL_UNSUPPORTED_TYPE_EXPLAIN)
					.setDetail(this.viewState.getDbType().name());
		}

		Expression expr = getView().getTableExpression();

		// Parameter values must be placed into the expression before any SQL text is generated
		// from it.
		SQLBuilder.setParametersValue(expr, this.viewState);

		String sql = null;
		Connection dbConn = null;
		Statement dbStat = null;
		GridData data = null;
		try {
			dbConn = ConnectionPool.getInstance().getConnection(getView().getDataSourceID());
			// When the data source sets a transaction isolation and the connection supports
			// transactions, auto-commit is turned off so all the statements share one transaction.
			if (getView().getDataSource().getTransactionIsolation() != Connection.TRANSACTION_NONE) {
				if (DbUtil.supportsTransactions(dbConn)) {
					dbConn.setAutoCommit(false);
				}
			}

			// A multi-statement expression has its prepare SQL at item 0, the query at
			// getOutputSql() and the cleanup SQL right after it. The prepare part runs only when
			// the query is not the first item.
			if (expr.isMutilSql() && (expr.getOutputSql() > 0)) {
				String prepareSQL = expr.getExpressionItems().get(0).getSQLPart().getSqlStr();
				runPrepareSQL(dbConn, prepareSQL.split(SQLSplitRegex.SPLIT_REGEX_STRING));
			}
			Expression tmpExpr = null;
			if (expr.isMutilSql())
				tmpExpr = (Expression) expr.getExpressionItems().get(expr.getOutputSql());
			else {
				tmpExpr = expr;
			}
			// Raw SQL views use their SQL text as written; other views have SQL generated from the
			// view definition.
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
				// On Oracle, "explain plan for" may leave a result open on the statement; it is
				// closed before the same statement reads plan_table.
				if (hasRs) {
					dbStat.getResultSet().close();
				}
				data = resultSetToGridData(
						PreparedStatementWarp.executeQuery(dbStat,
								DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(),
										"select * from plan_table")),
						charset, tocharset);
				// The whole plan_table is emptied after reading, not only this statement's rows.
				PreparedStatementWarp.executeUpdate(dbStat,
						DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(),
								"delete from plan_table"));
				break;

			case MSSQL:
				// With showplan_all on, MSSQL returns plan rows instead of data. The finally block
				// turns the mode off again even when the query fails.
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
				// Sybase reports the plan as warnings on the statement. The trace flags and
				// showplan are switched on for the call and switched off in finally.
				runPrepareSQL(dbConn, new String[] { "dbcc traceon(3604, 302, 310)", "set showplan on" });
				try {
					PreparedStatementWarp.execute(dbStat,
							DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(), sql));
					SQLWarning warning = dbStat.getWarnings();
					data = new GridData();
					data.setStringHeaders(Arrays.asList(new String[] { "Result:" }));
					List<List<CellData>> cellData = new ArrayList<List<CellData>>();
					// Each warning message becomes a one-cell row under the single header
					// "Result:", and the row count is the number of warnings.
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
			// In explain mode, DB2 compiles the statement and records its plan instead of running
			// it. A failure whose class is named BugCheckException is tolerated, and explain mode
			// is switched off in finally.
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
					// When exactly one statement text was recorded, it becomes a first row padded
					// with empty cells to the plan's width. With 14 plan columns, 13 empty cells
					// are added.
					if (newSQLData.getRowsCount() == 1) {
						List<CellData> newSQL = newSQLData.getData().get(0);

						for (int i = 1; i < data.getColumnsCount(); i++) {
							CellData empty = new CellData();
							empty.setStringValue("");
							newSQL.add(empty);
						}

						data.getData().add(0, newSQL);
					}
					return data;
				} finally {
					// All eight explain tables are emptied whether or not reading succeeded, so
					// the next explain starts from empty tables.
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
			// HANA plans are tagged with a random statement name, so only this request's rows are
			// read. Rows with that name are deleted before and after.
			case HANA:
				String statName = UUIDGenerator.generate();
				String delSql = String.format("DELETE FROM explain_plan_table WHERE statement_name = '%s'",
						new Object[] { statName });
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
			// Presto gets the distributed plan type.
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
			// SQL failures carry the generated SQL as detail; other failures are wrapped without
			// it.
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, ex).setDetail(sql);
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e);
		} finally {
			// The statement is closed first, then the cleanup part of a multi-statement expression
			// runs, then temporary tables are dropped, and only then is the connection released.
			closeDBObject(null, dbStat, null);
			if ((expr != null) && expr.isMutilSql()
					&& (expr.getOutputSql() < expr.getExpressionItems().size() - 1)) {
				String prepareSQL = expr.getExpressionItems().get(expr.getOutputSql() + 1)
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
		// getFieldsInfoBySql(0) returns the set of column labels, so the unchecked cast matches.
		return (Set<String>) getFieldsInfoBySql(0);
	}

	/**
	 * 返回结果集的字段类型
	 */
	@Override
	public List<ValueType> getFieldTypesBySql() {
		// infoType 1 returns the list of value types in column order.
		return (List<ValueType>) getFieldsInfoBySql(1);
	}

	/**
	 * 返回结果集的字段，包括名称和类型
	 */
	@Override
	public Map<String, ValueType> getFieldsBySql() {
		// infoType 2 returns a map from "name!@#$%label" to value type, in column order.
		return (Map<String, ValueType>) getFieldsInfoBySql(2);
	}

	/**
	 * 通过sql获取字段信息{字段名(字段别名),字段类型}
	 * 
	 * @param infoType
	 *            ---0为只需要字段名;1为字段类型列表;2为字段类型{字段名!@#$%字段别名}
	 * @return infoType=0---返回Set<String>字段名集合;1---返回字段类型集合
	 *         List<ValueType>;2---返回Map<String, ValueType> k:{字段名!@#$%字段别名},
	 *         value:字段类型
	 */
	private Object getFieldsInfoBySql(int infoType)
	{
		// Only 0, 1 and 2 are accepted; any other value fails with PARAM_VALUE_ERROR before a
		// connection is opened.
		if (!(infoType >= 0 && infoType <= 2))
		{
			throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR).setDetail(infoType + "");
		}
		BusinessViewBO view = getView();
		boolean isRaw = view.isRawSqlView();
		// Raw SQL views describe their own expression; other views describe the table expression.
		Expression expr = isRaw ? view.getExpression() : view.getTableExpression();
		SQLBuilder.setParametersValue(expr, viewState);// 设置各参数的值

		String sql = null;
		java.sql.Connection dbConn = null;
		java.sql.Statement dbStat = null;
		java.sql.ResultSet dbRs = null;
		java.sql.ResultSetMetaData rsmd = null;
		java.util.Set<String> columnNames = new java.util.LinkedHashSet<String>();
		java.util.List<ValueType> columnTypeList = new java.util.ArrayList<ValueType>();
		java.util.Map<String, ValueType> columnTypeMap = new java.util.LinkedHashMap<String, ValueType>();

		try
		{
			dbConn = ConnectionPool.getInstance().getConnection(view.getDataSourceID());
			if (getView().getDataSource().getTransactionIsolation() != Connection.TRANSACTION_NONE)// 若设置了事务级别,设置成非自动提交
			{
				if (DbUtil.supportsTransactions(dbConn))
				{
					dbConn.setAutoCommit(false);
				}
			}
			// Access to the pooled connection's inner delegate is switched on so the real
			// connection class can be tested.
			PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
			// ScriptConnection is detected on the innermost delegate, since the pool wraps it.
			java.sql.Connection c = (dbConn instanceof DelegatingConnection) ? ((DelegatingConnection) dbConn).getInnermostDelegate() : dbConn;
			// 执行sql
			if (c instanceof ScriptConnection)
			{
				dbStat = dbConn.createStatement();
				// Script connections run the SQL text of the expression's first item as their
				// script.
				String s = expr.getExpressionItems().get(0).getSQLPart().getSqlStr();
				dbRs = PreparedStatementWarp.executeQuery(dbStat, DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(), s));
			}
			else
			{
				// 如果是多个SQL语句的,先执行前面的SQL
				if (expr.isMutilSql() && expr.getOutputSql() > 0)
				{
					String prepareSQL = expr.getExpressionItems().get(0).getSQLPart().getSqlStr();
					runPrepareSQL(dbConn, prepareSQL.split(SQLSplitRegex.SPLIT_REGEX_STRING));
				}

				if (isRaw)
				{
					if (expr.isMutilSql())
					{
						// For raw SQL with several statements, only the output statement is
						// described, not the prepare or cleanup parts.
						sql = expr.getExpressionItems().get(expr.getOutputSql()).getSQLPart().getSqlStr();
					}
					else
					{
						sql = expr.getSQLPart().getSqlStr();
					}
				}
				else
				{
					if (expr.isMutilSql())
					{
						// getSQLFromAllFields builds SQL over all fields of the expression, so
						// every column can be described.
						sql = SQLBuilder.getSQLFromAllFields((Expression) expr.getExpressionItems().get(expr.getOutputSql()), viewState, true);
					}
					else
					{
						sql = SQLBuilder.getSQLFromAllFields(expr, viewState, true);
					}
				}
				
				if(isRaw)
				{
					// SPARK_SQL raw SQL is wrapped with "where 1=0", so the query yields metadata
					// and no rows.
					if(viewState.getDbType() == DBType.SPARK_SQL){
						sql = "select * from ("+sql+") tcounttable where 1=0 ";
					}
				}
				else
				{
					// 从生成的表达式中取出括号内的查询语句
					Pattern pattern = Pattern.compile("^[^(]*(\\(.+\\))[^)]+$");
					Matcher matcher = pattern.matcher(sql);
					if (matcher.find())
					{
						sql = matcher.group(1);
						sql = sql.substring(1, sql.length() - 1).trim();
					}
				}

				// Teradata：未限制行数时，sql语句加“ sample 0”
				if (viewState.getDbType() == DBType.TERADATA || viewState.getDbType() == DBType.TERADATA_V12)
				{
					String regex = "\\s+\\w+\\s+[-]?[0-9]+\\s*$";
					Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
					Matcher matcher = pattern.matcher(sql);
					if (!matcher.find())
					{
						regex = "^\\s*sel(ect)?\\s+top\\s+[0-9]+\\s+";
						pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
						matcher = pattern.matcher(sql);
						if (!matcher.find() && !sql.toLowerCase().contains("union"))
						{
							sql += " sample 0";
						}
					}
				}

				dbStat = dbConn.createStatement();
				final Statement cancelStat = dbStat;
				// The task registry gets a callback that cancels this statement, so an outside
				// request can stop the query.
				QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable()
				{

					@Override
					public void run()
					{
						try
						{
							cancelStat.cancel();
						}
						catch (SQLException e)
						{
						}
					}
				});

				// 先设置取数数量
				try
				{
					// A small fetch size fits reading metadata and a few rows. Drivers that reject
					// it are ignored.
					dbStat.setFetchSize(20);
				}
				catch (Exception e)
				{
					// 有些数据库不支持，catch住
				}
				try
				{
					// Complex raw SQL is allowed 1024 rows and everything else 20, since only the
					// column metadata is used here.
					boolean isComplexQuery = false;

					if (getView().isRawSqlView())
					{
						RawSqlQuery rawSqlQuery = (RawSqlQuery) getView().getMainQuery();
						if (rawSqlQuery.isComplexQuery())
						{
							// 高级sql
							isComplexQuery = true;
						}
					}
					// 高级sql取1024条，否则取20条
					dbStat.setMaxRows(isComplexQuery ? 1024 : 20);
				}
				catch (Exception e)
				{
					// 有些数据库不支持，catch住
				}

				long t1 = System.currentTimeMillis();
				// 针对aliyun的亿级引擎特殊处理逻辑
				if (viewState.getDbType() == DBType.ALIYUN_ANALYTIC_DB) {
				    DataSource ds = getView().getDataSource();
				    sql = AliyunAnalyticDBHelper.dealEngine(sql, ds.getUrl());
				}
				dbRs = PreparedStatementWarp.executeQuery(dbStat, DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(), sql));
				long t2 = System.currentTimeMillis();
				JdbcUtil.logSqlInfo("executeQuery: " + (t2 - t1) + "ms. --> " + sql);
			}

			// Each column contributes its label, falling back to its name, and, for infoType 1 or
			// 2, a value type.
			rsmd = dbRs.getMetaData();
			int cLen = rsmd.getColumnCount();
			for (int i = 1; i <= cLen; i++)
			{
				String fieldName = rsmd.getColumnName(i);
				String label = rsmd.getColumnLabel(i);
				if (StringUtil.isNullOrEmpty(label))
				{
					label = rsmd.getColumnName(i);
				}

				// 适配DB2驱动问题(GBASE和DB2使用标签)
				if (viewState.getDbType() == DBType.GBASE || viewState.getDbType() == DBType.DB2 || viewState.getDbType() == DBType.DB2_V9)
				{
					fieldName = label;
				}
				// 处理字段名相同的情况
				if (columnNames.contains(label))
				{
					int suffix = 0;
					// The first free number, as resetDetectOutputFields counts: with "A" and "A1"
					// taken the label becomes "A2".
					while (columnNames.contains(label + ++suffix))
					{
					}
					label += suffix;
				}
				columnNames.add(label);
				// Types are worked out only when the caller asked for them.
				if (infoType > 0)// 字段类型
				{
					DBType dbType = view.getDataSource().getDriverType();
					int sqlType = rsmd.getColumnType(i);
					ValueType cType = DbUtil.getValueType(sqlType, dbRs);

					// DECIMAL or NUMERIC with scale 0 and precision from 1 to 9 becomes DOUBLE, or
					// INTEGER on Teradata and Oracle. For example, NUMBER(5,0) on Oracle is
					// INTEGER.
					if ((sqlType == java.sql.Types.DECIMAL || sqlType == java.sql.Types.NUMERIC) && rsmd.getScale(i) == 0 && rsmd.getPrecision(i) > 0 && rsmd.getPrecision(i) < 10) // 数字并且控制在10位以内
					{
						cType = ValueType.DOUBLE;
						if (dbType == DBType.TERADATA || dbType == DBType.TERADATA_V12 || dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI) // 如果是teradata或ORACLE,NUMERIC就改成整型
						{
							cType = ValueType.INTEGER;
						}
					}
					else if (sqlType == java.sql.Types.BIGINT) // 长整形处理
					{
						// BIGINT becomes DOUBLE, since its range is wider than the INTEGER value
						// type.
						cType = ValueType.DOUBLE;
					}
					else if (sqlType == java.sql.Types.DATE) // 日期处理(Oracle)
					{
						// Oracle DATE carries a time of day, so it is described as DATETIME.
						if (dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI)
						{
							cType = ValueType.DATETIME;
						}
					}
					else if (sqlType == OracleTypes.BINARY_DOUBLE) // 类型101按浮点处理
					{
						cType = ValueType.DOUBLE;
					}
					if (infoType == 1)// 字段类型
					{
						columnTypeList.add(cType);
					}
					else
					// 字段类型的Map
					{
						// Name and label are joined by the separator "!@#$%", which callers split
						// to recover both parts.
						columnTypeMap.put(fieldName + "!@#$%" + label, cType);
					}
				}
			}
		}
		catch (SQLException ex)
		{
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, ex).setDetail(sql);
		}
		catch (Exception e)
		{
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e);
		}
		finally
		{
			// 清除执行任务
			QuararixTaskHelper.endTask();
			closeDBObject(dbRs, dbStat, null);
			if (expr != null && expr.isMutilSql() && expr.getOutputSql() < expr.getExpressionItems().size() - 1)
			{
				// 执行CLEAN UP语句
				String prepareSQL = expr.getExpressionItems().get(expr.getOutputSql() + 1).getSQLPart().getSqlStr();
				try
				{
					runPrepareSQL(dbConn, prepareSQL.split(SQLSplitRegex.SPLIT_REGEX_STRING));
				}
				catch (SQLException e)
				{
					log.warn("Run Clean Up fail.", e);
				}
			}
			cleanup(dbConn);
			closeDBObject(null, null, dbConn);
		}
		// The caller's cast depends on infoType: 0 gives the Set, 1 the List and 2 the Map.
		return (infoType == 0) ? columnNames : ((infoType == 1) ? columnTypeList : columnTypeMap);
	}

	/**
	 * 将ResultSet转换成GridData
	 */
	private GridData resultSetToGridData(java.sql.ResultSet dbRs, String charset, String tocharset) throws SQLException
	{
		// Converts a result set without any view formats or rules. Column types not handled below,
		// such as BLOB or BOOLEAN, leave an empty CellData. The result set is closed at the end.
		java.sql.ResultSetMetaData rsMeta = dbRs.getMetaData();
		GridData data = new GridData();
		java.util.List<String> header = new java.util.ArrayList<String>();
		data.setStringHeaders(header);
		try
		{
			// Headers use the column label and fall back to the column name when the label is
			// empty.
			for (int i = 1; i <= rsMeta.getColumnCount(); i++)
			{
				String name = rsMeta.getColumnLabel(i);
				if (StringUtil.isNullOrEmpty(name))
				{
					name = rsMeta.getColumnName(i);
				}
				header.add(name);
			}
		}
		catch (NullPointerException e)
		{
			// Mssql查询结构数据，执行getColumnLabel抛空指针异常
			throw new QuararixException(FreeQueryErrorCode.SQL_MSSQL_TYPE_ERROR);
		}

		java.util.List<java.util.List<CellData>> cells = new java.util.ArrayList<java.util.List<CellData>>();
		data.setData(cells);
		DataFormatBO format = new DataFormatBO();
		while (dbRs.next())
		{
			java.util.List<CellData> row = new java.util.ArrayList<CellData>();
			cells.add(row);
			for (int i = 1; i <= rsMeta.getColumnCount(); i++)
			{
				CellData cell = new CellData();
				row.add(cell);
				switch (rsMeta.getColumnType(i))
				{
					case java.sql.Types.CHAR:
					case java.sql.Types.VARCHAR:
					case java.sql.Types.NVARCHAR:
					case java.sql.Types.LONGNVARCHAR:
					case java.sql.Types.LONGVARCHAR:
					{
						String oldStr = dbRs.getString(i);
						// Strings are converted with changeCharsetFrom and the source charset
						// only; tocharset is not used here.
						String newStr = StringUtil.changeCharsetFrom(oldStr, charset);
						cell.setStringValue(newStr);
						// Null is judged from the value before conversion.
						cell.setNull(oldStr == null);
						cell.setDisplayValue(cell.getStringValue());
						break;
					}
					case java.sql.Types.NUMERIC:
					case java.sql.Types.DECIMAL:
					case java.sql.Types.DOUBLE:
					case java.sql.Types.FLOAT:
					{
						// Exact and approximate numeric types are read as double; SQL NULL marks
						// the cell null instead of formatting it.
						double doubleValue = dbRs.getDouble(i);
						cell.setDoubleValue(doubleValue);
						if (!dbRs.wasNull())
						{
							cell.setDisplayValue(format.formatDouble(doubleValue, null));
						}
						else
						{
							cell.setNull(true);
						}
						break;
					}
					case java.sql.Types.BIT:
					case java.sql.Types.TINYINT:
					case java.sql.Types.SMALLINT:
					case java.sql.Types.INTEGER:
					{
						int intValue = dbRs.getInt(i);
						cell.setIntValue(intValue);
						if (!dbRs.wasNull())
						{
							cell.setDisplayValue(format.formatInteger(intValue, null));
						}
						else
						{
							cell.setNull(true);
						}
						break;
					}
					// REAL goes through Float.toString, so 2.27f becomes 2.27 rather than
					// 2.2700000762939453.
					case java.sql.Types.REAL:
					{
						float floatValue = dbRs.getFloat(i);
						double doubleValue = Double.valueOf(Float.toString(floatValue));
						cell.setDoubleValue(doubleValue);
						if (!dbRs.wasNull())
						{
							cell.setDisplayValue(format.formatDouble(doubleValue, null));
						}
						else
						{
							cell.setNull(true);
						}
						break;
					}
					// BIGINT is stored as a double, so values above 2^53 lose their lowest digits.
					case java.sql.Types.BIGINT:
					{
						double doubleValue = dbRs.getDouble(i);
						cell.setDoubleValue(doubleValue);
						if (!dbRs.wasNull())
						{
							cell.setDisplayValue(format.formatDouble(doubleValue, null));
						}
						else
						{
							cell.setNull(true);
						}
						break;
					}
					case java.sql.Types.DATE:
					{
						java.sql.Date date = dbRs.getDate(i);
						cell.setDateValue(ValueType.DATE, date);
						if (date != null)
						{
							cell.setDisplayValue(format.formatDate(date, null));
						}
						else
						{
							cell.setNull(true);
						}
						break;
					}
					case java.sql.Types.TIME:
					{
						java.sql.Time time = dbRs.getTime(i);
						cell.setDateValue(ValueType.TIME, time);
						if (time != null)
						{
							cell.setDisplayValue(format.formatTime(time, null));
						}
						else
						{
							cell.setNull(true);
						}
						break;
					}
					case java.sql.Types.TIMESTAMP:
					{
						java.sql.Timestamp dateTime = dbRs.getTimestamp(i);
						cell.setDateValue(ValueType.DATETIME, dateTime);
						if (dateTime != null)
						{
							cell.setDisplayValue(format.formatTimestamp(dateTime, null));
						}
						else
						{
							cell.setNull(true);
						}
						break;
					}
					// CLOB text is read in 4096-character chunks. A null stream marks the cell
					// null with an empty string value.
					case java.sql.Types.CLOB:
					{
						Reader reader = dbRs.getCharacterStream(i);
						if (reader == null)
						{
							cell.setNull(true);
							cell.setStringValue("");
						}
						else
						{
							try
							{
								StringBuilder result = new StringBuilder(4096);
								char[] charbuf = new char[4096];
								int count = reader.read(charbuf);
								while (count > 0)
								{
									result.append(charbuf, 0, count);
									count = reader.read(charbuf);
								}
								cell.setStringValue(result.toString());
								// 设置数据表的默认展示
								cell.setDisplayValue(cell.getStringValue());
							}
							catch (IOException e)
							{

							}
						}
						break;
					}
				}
			}
		}
		// The result set is closed here only after a successful conversion.
		dbRs.close();
		return data;
	}

	/**
	 * 通过结果集查询字段信息(字段名(字段别名),字段类型);重取的集合更新
	 */
	private void resetDetectOutputFields(ResultSet dbRs)
	{
		// Rebuilds the view state's output fields from the columns the SQL actually returned.
		// Type, format and rule are carried over from output fields with the same name, ignoring
		// case, and the view's own output fields then supply alias, id, type, format and rule.
		// Afterwards the output fields match the result columns one-to-one and in order.
		java.sql.ResultSetMetaData rsmd = null;
		List<String> fieldNames = new ArrayList<String>();
		List<ValueType> fieldTypes = new ArrayList<ValueType>();
		try
		{
			rsmd = dbRs.getMetaData();
			int cLen = rsmd.getColumnCount();
			for (int i = 1; i <= cLen; i++)
			{
				// Column names, not labels, become field names, except on GBASE, DB2 and DB2_V9,
				// whose drivers report aliases only as labels.
				String cName = rsmd.getColumnName(i);
				// 适配DB2驱动问题(GBASE和DB2使用标签)
				if (viewState.getDbType() == DBType.GBASE || viewState.getDbType() == DBType.DB2 || viewState.getDbType() == DBType.DB2_V9)
				{
					cName = rsmd.getColumnLabel(i);
				}
				if (fieldNames.contains(cName))
				{
					// Pre-increment starts the check at cName + "1"; with "A" and "A1" taken this
					// yields "A2", as getFieldsInfoBySql does.
					int suffix = 0;
					while (fieldNames.contains(cName + ++suffix))
					{
					}
					// 如果存在重复的字段
					cName += suffix;
				}
				fieldNames.add(cName);

				// 计算字段类型
				DBType dbType = getView().getDataSource().getDriverType();
				int sqlType = rsmd.getColumnType(i);
				ValueType cType = DbUtil.getValueType(sqlType, dbRs);

				// Unlike getFieldsInfoBySql, DECIMAL or NUMERIC with scale 0 and precision from 1
				// to 9 becomes INTEGER on every database type here.
				if ((sqlType == java.sql.Types.DECIMAL || sqlType == java.sql.Types.NUMERIC) && rsmd.getScale(i) == 0 && rsmd.getPrecision(i) > 0 && rsmd.getPrecision(i) < 10) // 数字并且控制在10位以内
				{
					cType = ValueType.INTEGER;
				}
				else if (sqlType == java.sql.Types.BIGINT) // 长整形处理
				{
					cType = ValueType.DOUBLE;
				}
				else if (sqlType == java.sql.Types.DATE) // 日期处理(Oracle)
				{
					if (dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI)
					{
						cType = ValueType.DATETIME;
					}
				}
				fieldTypes.add(cType);
			}

			List<ReportField> reportFields = new ArrayList<ReportField>();
			List<ReportField> bvReportFields = viewState.getOutputFields();
			for (int i = 0; i < fieldNames.size(); i++)
			{
				String fieldName = fieldNames.get(i);
				ValueType fieldType = fieldTypes.get(i);

				// 在此处，视图对象的字段属性还没有都设置进去
				ReportField rField = createRawSqlReportField(fieldName, fieldType);
				// The first existing field whose name matches, ignoring case, supplies the type,
				// format and transform rule.
				for (ReportField reportField : bvReportFields)
				{
					if (StringUtil.equalsIgnoreCase(reportField.getName(), rField.getName()))
					{
						rField.setDataType(reportField.getDataType());
						rField.setFormat(reportField.getDataFormat());
						rField.setTransformRule(reportField.getTransformRule());
						break;
					}
				}
				reportFields.add(rField);
			}

			// 更新viewState.getOutputFields()的对应字段对象的属性(数据库真实的字段名,字段类型...)
			BusinessViewBO view = getView();
			List<BusinessViewOutputFieldBO> viewFields = view.getOutputFieldList();
			int size = viewFields.size();
			// Every pair of view field and rebuilt field is compared. A name match copies the view
			// field's settings and stops the inner loop for that view field.
			for (int i = 0; i < size; i++)
			{
				BusinessViewOutputFieldBO viewField = viewFields.get(i);
				String viewFieldName = viewField.getName();
				for (int j = 0; j < reportFields.size(); j++)
				{
					ReportField reportField = reportFields.get(j);
					String reportFieldName = reportField.getName();
					if (StringUtil.equalsIgnoreCase(viewFieldName, reportFieldName))
					{
						// 更新字段对象的属性
						reportField.setAlias(viewField.getAlias());
						reportField.setId(viewField.getId());
						reportField.setDataType(viewField.getDataType());
						reportField.setFormat(viewField.getDataFormat());
						reportField.setTransformRule(viewField.getTransformRule());
						break;
					}
					else
					{
						// 参数表中的字段没找到
						if (view.getId().contains("_TAB_") && viewFields.size() == 1 && "TEXT_FIELD.？".equals(viewFields.get(0).getReferencedFieldId()))
						{
							// 界面过来，视图对象的字段名称为(FIELD_TAB_?_字段名)
							String refBasicId = "FIELD" + view.getId().substring(view.getId().indexOf("_TAB_") + 4) + "_" + reportFieldName;
							BusinessViewOutputFieldBO field = new BusinessViewOutputFieldBO(reportField.getId(), view.getId());
							field.setRefBasicFieldId(refBasicId.replace("_", "."));
							reportField.setBusinessViewField(field);
						}
					}
				}
			}
			// 更新viewState.getOutputFields()的对应的字段对象(将所有的字段都设置进去状态视图中)
			viewState.getOutputFields().clear();
			for (ReportField reportField : reportFields)
			{
				viewState.getOutputFields().add(reportField);
			}

		}
		catch (Exception e)
		{
			// Any failure, including a metadata error, is reported as SQL_ERROR.
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e);
		}
	}

	public ReportField createRawSqlReportField(String fieldName, ValueType fieldType)
	{
		// The ReportField is backed by a new detached XML element named "field".
		org.w3c.dom.Element ele = XmlUtility.newDocument().createElement("field");
		ReportField ret = new quararix.freequery.report.ReportField(ele);

		// The raw SQL field id is "TEXT_FIELD." followed by the column name, for example
		// "TEXT_FIELD.amount".
		String fieldId = FieldType.TEXT_FIELD.name() + "." + fieldName;
		ret.setRawSqlFieldId(fieldId);
		ret.setName(fieldName);
		ret.setAlias(fieldName);
		ret.setDataType(fieldType);
		return ret;
	}

	
	

	/**
	 * Runs the view's query once and returns a GridData whose rows stream from the open result
	 * set. No paging is applied and nothing is copied into the memory table. On success the
	 * connection stays open; the GridDataList closes it when the rows run out or the list is
	 * closed. On failure every object is closed here.
	 */
	@Override
	public GridData getGridDataFromDatabase() {
		// The license check for the data source comes before any connection is taken.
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

			if(getView().getDataSource().getTransactionIsolation() != Connection.TRANSACTION_NONE && DbUtil.supportsTransactions(dbConn)){
				//当前数据源配置了事务级别，并且连接支持事务
				dbConn.setAutoCommit(false);
			}

			boolean isNosql = false;
			PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
			Connection c = dbConn;
			if (c instanceof DelegatingConnection) {
				c = ((DelegatingConnection) c).getInnermostDelegate();
			}
			if (c instanceof ScriptConnection) {
				isNosql = true;
			}

			// Prepare SQL runs only for ordinary SQL views; procedure views and script connections
			// skip it.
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
						// Script connections keep their script in the prepare SQL slot of the
						// expression.
						String script = expr.getSQLPart().getPrepareSqlStr();// 拿管理页面自定义的脚本
						
						// An active listener swaps in its own query text; null listeners are
						// dropped from the shared set during the walk.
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
						// The repository transaction is committed before the long-running query,
						// so repository locks are not held while it runs.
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
						// Registering the statement lets closeInner and export status reach it
						// later, which is how the stream's connection is found and closed.
						setRunningStat(JdbcUtil.prepareStatement(dbConn, sql));
						try {
							// A larger fetch size suits streaming every row. Drivers that reject
							// it are ignored.
							runningStat.setFetchSize(1000);
						} catch (Exception e) {
						}
						QuararixTaskHelper.startTask("Execute SQL", sql);
						
						commitRepoConnection();
						
						long t1 = System.currentTimeMillis();
						
						dbRs = PreparedStatementWarp.executeQuery((PreparedStatement)runningStat,DBSQLUtil.createSQLLog(getView(),FreeQueryModule.getInstance().getStateModule(),sql));
						
						JdbcUtil.logSqlInfo("executeQuery: " + (System.currentTimeMillis() - t1) + "ms. --> " + sql);
					}
					// The output fields must match the real columns before GridDataList maps field
					// names to column positions.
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
				// A procedure view is run from page 0 with no row cap.
				dbRs = runProcedure(dbConn, viewState.getDbType(), 0, Integer.MAX_VALUE);
			}

			// The decorated result set is what the list reads, and its statement is what failure
			// handling closes.
			dbRs = ResultSetDecorator.resultSetWarp(dbRs, viewState,getView());
			dbStat = dbRs.getStatement();

			GridData result = new GridData();
			result.setHeaders(viewState.getOutputFields());
			result.setOrderBys(viewState.getOrderBys());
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
			closeDBObject(dbRs, dbStat, dbConn);
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e).setDetail(sql + ";" + e.getMessage());
		}finally{
			
			QuararixTaskHelper.endTask();
		}
	}

	private synchronized int executeInDatabase(int pageNum) {
		// The thread's context class loader is swapped for the DAO module's while loading and
		// restored in finally, even on failure.
		ClassLoader prevLoader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(DAOModule.getInstance().classLoader);
			return executeInDatabaseInner(pageNum);
		} finally {
			Thread.currentThread().setContextClassLoader(prevLoader);
		}
	}

	/**
	 * Loads the page range starting at pageNum into the memory table and returns the total row
	 * count, or Integer.MAX_VALUE when the total is unknown. Java views go to executeInJavaQuery.
	 * Other views run SQL, a script or a procedure on a pooled connection, pass the rows to
	 * insertIntoHsql, and restore the view state's database type and data source in finally.
	 */
	private synchronized int executeInDatabaseInner(int pageNum) {
		BusinessViewBO view = getView();

		if (view.getQueryType() == CatalogElementType.JAVA_BUSINESS_VIEW) {
			return executeInJavaQuery(pageNum);
		}
		// Reset before loading; insertIntoHsql sets it back when the load may be incomplete.
		tooMuchRows = false;
		this.hasFilterWhenExeInDB = viewState.getSimpleFilter() != null
				&& viewState.getSimpleFilter().getExpression(viewState.getDbType()) != null;

		// The loaded range begins at the requested page, so getGridDataInternal computes offsets
		// relative to startPage.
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
			// The row cap is one page, or MEMDB_MAXROW (1000 when unset) when the view's cache is
			// enabled, and at least one page. For example, 50 rows per page gives 50 without cache
			// and 1000 with cache.
			int maxRows = viewState.getRowsPerPage();
			if (view.isEnabledCache()) {
				ISystemConfig config = FreeQueryModule.getInstance().getSystemConfigService().getSystemConfig(SysParams.MEMDB_MAXROW.name());
				maxRows = config == null ? 1000 : Integer.parseInt(config.getValue());
				
			}
			maxRows = Math.max(maxRows, viewState.getRowsPerPage());
			dbConn = ConnectionPool.getInstance().getConnection(view.getDataSourceID());

			PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
			Connection c = dbConn;
			if (c instanceof DelegatingConnection) {
				c = ((DelegatingConnection) c).getInnermostDelegate();
			}
			// Script connections take the script from the prepare SQL. When it is empty, the
			// script is the second item of a nested expression that has more than two items; other
			// shapes fail with SQL_NONSUPPORT_EXCEPTION.
			if (c instanceof ScriptConnection) {// 脚本连接
				dbStat = c.createStatement();
				String script = expr.getSQLPart().getPrepareSqlStr();// 拿管理页面自定义的脚本
				if(StringUtil.isNullOrEmpty(script)){
					List<IExpressionItem> expressionItemList = expr.getExpressionItems();
					if (expressionItemList.size() == 1) {
						IExpressionItem iEx = expressionItemList.get(0);
						if(iEx instanceof Expression){
							Expression exp = (Expression) iEx;	
							if (exp.getExpressionItems().size() > 2) {
						        IExpressionItem secondItem = exp.getExpressionItems().get(1);
						        if(secondItem instanceof Expression){
						        	Expression exp2 = (Expression) secondItem;	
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
				int to = getRowsPerPage() * pageNum;
				while (++ct <= to) {
					if (!dbRs.next())
						break;
				}
			}else{
			
			// 如果数据集不是系统知识库数据集，则在统计查询耗时
			if(!"DS.SYSTEM知识库".equals(view.getDataSourceID())){
				isWriteSQLExecuteLog = true;
			}

			if(getView().getDataSource().getTransactionIsolation() != Connection.TRANSACTION_NONE && DbUtil.supportsTransactions(dbConn)){
				//当前数据源配置了事务级别，并且连接支持事务
				dbConn.setAutoCommit(false);
			}

			// Prepare SQL runs before the query on the same connection, so its session settings
			// apply to the query.
			if (!isProcedureView) {
				// 执行前处理SQL
				String prepareSQL = expr.getSQLPart().getPrepareSqlStr();
				runPrepareSQL(dbConn, prepareSQL.split(SQLSplitRegex.SPLIT_REGEX_STRING));
			}
			
			if (!isProcedureView) {
				// The StuckSQLTask is cancelled once the query returns; finally cancels it too
				// when the query fails.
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
							// The cleanup SQL undoes the prepare SQL on the old connection before
							// it goes back to the pool; a failure is only logged, as in finally.
							try {
								runPrepareSQL(dbConn, expr.getSQLPart().getCleanupSqlStr().split(SQLSplitRegex.SPLIT_REGEX_STRING));
							} catch (SQLException e) {
								log.warn("Run Clean Up fail.", e);
							}
							expr = getMppExpr(extractTOMppMark, viewState);
							// 关闭老连接
							closeDBObject(null, null, dbConn);
							String destDSId = QUARARIX_MPP_ID;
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
						// Views using SQL paging get dialect-specific limits from runSQL; others
						// go through runRawSQL, which may skip rows by hand.
						if (view.isUseSQLPage()) {
							dbRs = runSQL(dbConn, sql, pageNum, maxRows);
						} else {
							dbRs = runRawSQL(dbConn, sql, pageNum);
						}
						
					}
					task.cancel();
					task = null;
				} finally {
					if (task != null) {
						task.cancel();
					}
				}
			} else {
				// Procedures skip earlier pages inside runProcedure.
				dbRs = runProcedure(dbConn, viewState.getDbType(), pageNum, maxRows);
			}
			dbStat = dbRs.getStatement();
			}
			dbRs = ResultSetDecorator.resultSetWarp(dbRs, viewState,getView());
			Connection memConn = getCurrentConnection(); // 获得内存数据连接

			// Without the file cache, this store's own memory connection receives the rows.
			if (!hsqlUseFile) { // 不用文件
				PageRangeData rangeData = insertIntoHsql(dbRs, memConn, maxRows, pageNum);
				rowsCount = rangeData.getRowsCount();
			} else { // 把结果存到文件里
				// The file-cache connection is shared by stores with the same key, so it is locked
				// during the load. Another store may already have loaded this page; then the
				// recorded total is reused, but only when the view's cache is enabled.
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
			// The type and data source id may have been switched for the cache database; they are
			// restored before anything else in finally.
			viewState.setDbType(dbType);
			viewState.setDsId(dsId);

			getView().setTempDataSource(null);
			
			QuararixTaskHelper.endTask();

			try {
				// The result set and the statement close before the cleanup SQL; the connection
				// closes last, in the inner finally, even if cleanup fails.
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
				// The flag is cleared, so the next call logs only when it detects a non-repository
				// source again.
				isWriteSQLExecuteLog = false;
			}
		}
		return rowsCount;
	}
	
	/**
	 * Limit on rows times columns in the memory table, from MEMDB_MAXCELLS; default 200000. A
	 * value that cannot be parsed is logged and the default kept.
	 */
	private int getMemDBMaxCells(){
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

	
		
	
	
	
	/**
	 * 将数据集合装入到hsqldb中
	 */
	private PageRangeData insertIntoHsql(ResultSet dbRs,Connection memConn,int maxRows,int pageNum) throws SQLException, IOException
	{
		// Creates the memory table for the result's columns and copies rows into it. Copying stops
		// after maxRows rows or when the row count times the column count passes the cell limit.
		// The page range, the tooMuchRows flag and the row count follow from how many rows were
		// copied.
		PreparedStatement memStat = null;
		try
		{
			ResultSetMetaData rsMeta = dbRs.getMetaData();
			BusinessViewBO view=getView();
			// INFORMIX, GBASE8T and GBASE8S_V84 procedure views build the table from the
			// procedure's field definitions; everything else builds it from the result metadata.
			if ((viewState.getDbType() == DBType.INFORMIX || viewState.getDbType() == DBType.GBASE8T || viewState.getDbType() == DBType.GBASE8S_V84) && view.isProcedureView()) {
				initDataTable(memConn);
			} else {
				initDataTable(dbRs.getMetaData(),memConn);
			}
			// One placeholder per column; the trailing comma becomes ")". Three columns give
			// "insert into T… values(?,?,?)".
			StringBuilder memSQL = new StringBuilder("insert into ");
			memSQL.append(dataTableId).append(" values(");
			for (int i = 0; i < rsMeta.getColumnCount(); i++)
				memSQL.append("?,");
			memSQL.setCharAt(memSQL.length() - 1, ')');
			memStat = JdbcUtil.prepareStatement(memConn,memSQL.toString());
			String charset = (view.getDataSource() == null) ? null : view.getDataSource().getDbCharset();
			String tocharset = (view.getDataSource() == null) ? null : view.getDataSource().getDbToCharset();
			int rowsCount = 0;
			Integer query = (Integer)FrameworkConfiguration.getInstance().getLicenseMap().get(1802740079);
			int columnCount = rsMeta.getColumnCount();
			int maxCells = getMemDBMaxCells();
			// next() is called before the cap is tested, so when maxRows rows are taken the cursor
			// also moves over one more row, which is dropped.
			while (dbRs.next() && rowsCount < maxRows)
			{
				// The test uses rows already copied. With 10 columns and 200000 cells, reaching
				// row 20002 throws RESULTSET_EXCEED_MAX_CELLS, since 20001 × 10 exceeds the limit.
				if(rowsCount * columnCount > maxCells){
					throw new QuararixException(FreeQueryErrorCode.RESULTSET_EXCEED_MAX_CELLS).setDetail(maxCells + "");
				}
				rowsCount++;
				// The batch is sent before the current row is added. With a batch size of 25, the
				// first send carries rows 1 to 24 and later sends carry 25 rows; the remainder
				// goes after the loop.
				if(getBatchSize() > 0)
				{
					if(rowsCount % getBatchSize() == 0)
					{
						PreparedStatementWarp.executeBatch(memStat, DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule.getInstance().getStateModule(), memSQL.toString()));
					}
				}
				for (int i = 1; i <= rsMeta.getColumnCount(); i++)
				{
					int types = rsMeta.getColumnType(i);
					// On PostgreSQL-family databases BIT is treated as BOOLEAN, which has no case
					// below and is stored through the text branch.
					if ((viewState.getDbType() == DBType.KINGBASEANALYTICS || viewState.getDbType() == DBType.POSTGRESQL || viewState.getDbType() == DBType.GREENPLUM) && types == Types.BIT)
					{
						types = Types.BOOLEAN;
					}
					switch (types) {
					case Types.BIT:
					case Types.TINYINT:
					case Types.SMALLINT:
					case Types.INTEGER:
						// Integer-like values are bound as INTEGER, and SQL NULL is bound as a
						// typed null.
						int intValue = dbRs.getInt(i);
						if (dbRs.wasNull())
							memStat.setNull(i, Types.INTEGER);
						else
							memStat.setInt(i, intValue);
						break;
					case Types.BIGINT:
						// BIGINT keeps its full long value, matching the BIGINT column made by
						// initDataTable.
						long longValue = dbRs.getLong(i);
						if (dbRs.wasNull())
							memStat.setNull(i, Types.BIGINT);
						else
							memStat.setLong(i, longValue);
						break;
					case Types.FLOAT:
					case Types.DECIMAL:
					case Types.DOUBLE:
					case Types.NUMERIC:
					case OracleTypes.BINARY_DOUBLE:
						int sqlType=rsMeta.getColumnType(i);
						// The type is read again from the metadata, so case BINARY_DOUBLE and FLOAT/DOUBLE
						// always take the double branch. With scale 0 and precision below 10,
						// every value is at most 999,999,999, which fits in an int (max
						// 2,147,483,647). Precision 10 might not fit.
						if((sqlType==Types.NUMERIC||sqlType==Types.DECIMAL)
								&& rsMeta.getScale(i) == 0 
								&& (rsMeta.getPrecision(i) > 0 && rsMeta.getPrecision(i)<10)
								&& ((viewState.getDbType() == DBType.TERADATA) || (viewState.getDbType() == DBType.TERADATA_V12) ||(viewState.getDbType() == DBType.ORACLE) || (viewState.getDbType() == DBType.ORACLE_OCI))
							 ){
							//TERADATA和ORACLE下小数位为0且精度小于10的NUMERIC/DECIMAL字段按整数处理
							intValue = dbRs.getInt(i);
							if (dbRs.wasNull())
								memStat.setNull(i, Types.INTEGER);
							else
								memStat.setInt(i, intValue);
						}else{
							double doubleValue = getDoubleValue(viewState.getDbType(),dbRs, i);
							if (dbRs.wasNull())
								memStat.setNull(i,Types.DOUBLE);
							else
								memStat.setDouble(i, doubleValue);
						}
						break;
					case Types.REAL:
						float floatValue = dbRs.getFloat(i);
						if (dbRs.wasNull())
							memStat.setNull(i, Types.FLOAT);
						else
							memStat.setFloat(i, floatValue);
						break;
					// Short text is converted from charset to tocharset before it is stored.
					case Types.NVARCHAR:
					case Types.CHAR:
					case Types.VARCHAR:
							String oldStr = dbRs.getString(i);
							String newStr = StringUtil.changeCharsetFromTo(oldStr, charset,tocharset);
							memStat.setString(i, newStr);
							break;
					case Types.LONGVARCHAR:
						// For these databases LONGVARCHAR is read as a plain string; GBASE8T,
						// GBASE8S_V84 and HANA use a character stream; others use a Clob.
						if (getBusinessViewState().getDbType() == DBType.KINGBASE ||
								getBusinessViewState().getDbType() == DBType.INFORMIX || 
								getBusinessViewState().getDbType() == DBType.VERTICA ||
								getBusinessViewState().getDbType() == DBType.ORACLE ||
								getBusinessViewState().getDbType() == DBType.ORACLE_OCI ) {
							String oldLongVarChar = dbRs.getString(i);
							newStr = StringUtil.changeCharsetFromTo(oldLongVarChar, charset,tocharset);
							memStat.setString(i, newStr);
						} else if (viewState.getDbType() == DBType.GBASE8T || viewState.getDbType() == DBType.GBASE8S_V84 || viewState.getDbType() == DBType.HANA) {
							Reader r = dbRs.getCharacterStream(i);
							if (r == null)
								memStat.setNull(i, Types.CLOB);
							else
								memStat.setClob(i, r);
						} else {
							Clob clob = dbRs.getClob(i);
							if (clob == null)
								memStat.setNull(i, Types.LONGVARCHAR);
							else
								memStat.setClob(i, clob);
						}
						break;
					case java.sql.Types.BLOB:
					case java.sql.Types.BINARY:
					case java.sql.Types.VARBINARY:
					case java.sql.Types.LONGVARBINARY:
					{
						// Presto returns bytes directly. Other drivers give a stream that is
						// copied into a byte array in 1 KB chunks.
						byte[] bs = null;
						if (viewState.getDbType() == DBType.PRESTO) {
							bs = dbRs.getBytes(i);
						} else {
							InputStream input = dbRs.getBinaryStream(i);
							if (input == null)
								memStat.setNull(i, rsMeta.getColumnType(i));
							else
							{
								BufferedInputStream in = new BufferedInputStream(input);
								ByteArrayOutputStream bo = new ByteArrayOutputStream();
								BufferedOutputStream bos = new BufferedOutputStream(bo);
								int readed = 0;
								byte[] tmpBytes = new byte[1024];
								while ((readed = in.read(tmpBytes)) != -1)
								{
									bos.write(tmpBytes, 0, readed);
								}
								in.close();
								bos.close();
								bs = bo.toByteArray();
							}
						}
						memStat.setBytes(i, bs);
					}
						break;
					case Types.CLOB:
						if (viewState.getDbType() == DBType.GBASE8T || viewState.getDbType() == DBType.GBASE8S_V84
								|| viewState.getDbType() == DBType.HANA) {
							Reader r = dbRs.getCharacterStream(i);
							if (r == null)
								memStat.setNull(i, Types.CLOB);
							else
								memStat.setClob(i, r);
						} else {
							Clob clob = dbRs.getClob(i);
							if (clob == null)
								memStat.setNull(i, Types.LONGVARCHAR);
							else
								memStat.setClob(i, clob);
						}
						break;
					// Oracle DATE is stored as a timestamp, matching the timestamp column
					// initDataTable creates for it, so the time of day survives.
					case Types.DATE:
						if(getBusinessViewState().getDbType() == DBType.ORACLE)
							memStat.setTimestamp(i, dbRs.getTimestamp(i));
						else
							memStat.setDate(i, dbRs.getDate(i));
						break;
					case Types.TIME:
						memStat.setTime(i, dbRs.getTime(i));
						break;
					case Types.TIMESTAMP:
						memStat.setTimestamp(i, dbRs.getTimestamp(i));
						break;	
					// Any other type, including BOOLEAN, is stored as text; a value that cannot be
					// read as text is stored as an empty string.
					default:
						String value = "";
						try{
							value = dbRs.getString(i);
						}catch (Exception e){
							// 取值失败时按空字符串写入
						}
						memStat.setString(i, value);
					}
				}
				// Without batching, each row is inserted immediately.
				if(getBatchSize() > 0)
					memStat.addBatch();
				else
					PreparedStatementWarp.executeUpdate(memStat,DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule.getInstance().getStateModule(), memSQL.toString()));
			}
			// Stored on the store so other callers can see how many rows the last load copied.
			this.rowsCount = rowsCount;
			log.debug("query result rows: "  + rowsCount);
			// On INFORMIX the load is always treated as possibly incomplete.
			if (viewState.getDbType() == DBType.INFORMIX)
			{
				tooMuchRows = true;
			}

			// endPage实际是最后一页的下一页
			endPage = startPage + rowsCount / viewState.getRowsPerPage();

			if (rowsCount < maxRows)
				endPage++;
			// An empty or sub-page result still covers the requested page, so endPage is at least
			// startPage + 1.
			if (endPage == startPage)
				endPage++;

			PageRangeData range = new PageRangeData(startPage, endPage,tooMuchRows);

			// With the file cache, the range and the current output fields are recorded, so
			// another store with the same key can reuse them.
			if (hsqlUseFile)
			{
				range.setOutputFields(viewState.getOutputFields());
				HSQLDBFileManager.getInstance().putPageRange(keyIdentity,
						range);
			}

			// Sends the rows still waiting in the batch; rows were added only when at least one
			// row was copied.
			if (getBatchSize() > 0 && rowsCount > 0)
			{
				// 执行剩余的批处理
				PreparedStatementWarp.executeBatch(memStat,DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule.getInstance().getStateModule(), memSQL.toString()));
			}

			// 当前页数为0表示只获取第一页，所以只要当前提取的记录数小于给定的MAX，就说明结果
			// 已经被全部提取了
			if (pageNum == 0 && rowsCount < maxRows)
			{
				range.setRowsCount(rowsCount);
			} else
			{
				// 可能还有更多记录
				tooMuchRows = true;
				range.setTooMuchRows(true);

				if (dataRows >= 0)
				{
					range.setRowsCount(dataRows);
				} else
				// 总行数未知，按最大值处理
				range.setRowsCount(Integer.MAX_VALUE);
			}
			return range;
		} finally
		{
			closeDBObject(null, memStat, null);
		}
	}

	/**
	 * Delegates to SQLExecutor so every path reads doubles with the same per-database rules.
	 */
	private double getDoubleValue(DBType dbType, ResultSet dbRs, int i) throws SQLException {
		return SQLExecutor.getDoubleValue(dbType, dbRs, i);
	}

		/**
	 * 从 Java 查询中取数据
	 * @param pageNum 分页查询的页码
	 * @return 查询的记录数
	 */
	private int executeInJavaQuery(int pageNum)
	{
		// The view's main query is a JavaQuery here; executeInDatabaseInner routes only Java
		// business views to this method.
		JavaQuery javaQuery = (JavaQuery) getView().getMainQuery();

		startPage = pageNum;
		
		IJavaQueryData javaQueryData = null;
		Connection memConn = null;
		PreparedStatement memStat = null;

		try
		{
			// The query data object exists only after initJavaQueryData, and each optional
			// interface below is applied to it before data is fetched.
			javaQuery.initJavaQueryData();

			javaQueryData = javaQuery.getJavaQueryData();
			
			//设置计算字段
			if (javaQueryData instanceof IJavaQueryData.ICalculateFieldSupport)
			{
				// A data object may not support both kinds of calculated field; implementing both
				// fails with JAVA_QUERY_DEFINE_DUPLICATE_CALC_FIELD_SUPPORT.
				if (javaQueryData instanceof IJavaQueryData.ISimpleCalculateFieldSupport)
					throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_DUPLICATE_CALC_FIELD_SUPPORT);

				// Each calculated field in the output is registered under its referenced field's
				// name, with its expression.
				for (ReportField field : viewState.getOutputFields())
				{
					BusinessViewOutputFieldBO bvField = field.getBusinessViewField();
					if (bvField == null)
						continue;
					
					AbstractFieldBO refField = bvField.getReferencedField();
					if (refField instanceof BusinessViewCalcFieldBO)
					{
						BusinessViewCalcFieldBO calcField = (BusinessViewCalcFieldBO) refField;
						Expression exp = calcField.getExpression();
						((IJavaQueryData.ICalculateFieldSupport) javaQueryData).addCalcField(refField.getName(), exp);
					}
				}
			}			

			//设置过滤条件
			if (javaQueryData instanceof IJavaQueryData.IWhereSupport)
			{
				((IJavaQueryData.IWhereSupport) javaQueryData).setWhereExpression(javaQuery.getTheWhere());
			}

			//设置排序
			if (javaQueryData instanceof IJavaQueryData.IOrderSupport)
			{
				Map<String, String> orderBys = new LinkedHashMap<String, String>();
				for (OrderBy orderBy : viewState.getOrderBys())
				{
					for (ReportField field : viewState.getOutputFields())
					{
						BusinessViewOutputFieldBO bvField = field.getBusinessViewField();
						if (bvField == null || !bvField.getId().equals(orderBy.getFieldId()))
							continue;

						AbstractFieldBO refField = bvField.getReferencedField();
						orderBys.put(refField.getName(), orderBy.getOrderByType());
						break;
					}
				}

				((IJavaQueryData.IOrderSupport) javaQueryData).setOrderBy(orderBys);
			}

			//设置分组聚合
			if (javaQueryData instanceof IJavaQueryData.IAggregateSupport)
			{
				Map<String, AggregateMethod> aggregate = new LinkedHashMap<String, AggregateMethod>();
				Set<String> fields = new HashSet<String>();
				List<? extends IField> outfields = javaQueryData instanceof IJavaQueryData.ICatalogFieldSupport ? ((IJavaQueryData.ICatalogFieldSupport) javaQueryData).getSelectedFields() : javaQueryData.getOutputFields();
				if(outfields == null)
					outfields = new ArrayList<IField>();
						
				for(IField f: outfields)
					fields.add(f.getName());
				
				for (ReportField field : viewState.getOutputFields())
				{
					BusinessViewOutputFieldBO bvField = field.getBusinessViewField();
					if (bvField == null)
						continue;
					
					AbstractFieldBO refField = bvField.getReferencedField();
					fields.remove(refField.getName());
					
					if (field.getAggregateMethod() != AggregateMethod.NULL)
						aggregate.put(refField.getName(), field.getAggregateMethod());
				}
				
				if (aggregate.size() > 0)
				{
					for (String f : fields)
						aggregate.put(f, AggregateMethod.COUNT);
				}
				((IJavaQueryData.IAggregateSupport) javaQueryData).setAggregate(aggregate);
			}

			//设置参数值
			JavaQuery query  = (JavaQuery)getView().getMainQuery();
			for(OutputParameter outputParam : viewState.getOutputParameters())
			{
				// The first child of the output parameter identifies the query's parameter;
				// parameters that map to no query parameter are skipped.
				String key = outputParam.getChildren().get(0);
				List<String> ids = query.getJavaQueryDefineParamIdByParamId(key);
				if(ids.size() == 0)continue;
				String id = ids.get(0);
				// Values are looked up by the child key when it starts with "APPARAM.", otherwise
				// by the output parameter's own id.
				if(!key.startsWith("APPARAM."))
					key = outputParam.getId();
				
				ParamValue pv = viewState.getParamValues().get(key);
				if(pv instanceof StrValue)
				{
					String str = ((StrValue)pv).getValue();
					// Single quotes are stripped, so a text value "'a','b'" is passed as "a,b".
					str = StringUtil.replace(str, "'", "");
					javaQueryData.setParameterValue(id, str,str);
				}
				else if(pv instanceof DateValue)
				{
					String str = ((DateValue)pv).getValue();
					javaQueryData.setParameterValue(id,str,str);
				}else if(pv instanceof NumValue)
				{					
					String str = String.valueOf(((NumValue)pv).getValue());
					javaQueryData.setParameterValue(id,str,str);
				}else if(pv instanceof MemberValue)
				{
					String str = ((MemberValue)pv).getValue();
					javaQueryData.setParameterValue(id,str,str);
				}else if(pv instanceof MemberSetValue)
				{
					List<String> list = ((MemberSetValue)pv).getValue();
					// A member set is passed as JSON array text, such as ["a","b"].
					String value = JSONArray.fromCollection(list).toString();
					javaQueryData.setParameterValue(id, value, value);					
				}else if(pv instanceof MultiValue)
				{
					String value = ((MultiValue)pv).getValue();
					javaQueryData.setParameterValue(id, value, value);
				}
			}

			// Simple data is fetched whole from row 0 and the loaded range starts at page 0. Paged
			// data fetches one page: page 3 at 20 rows per page starts at row 60 and takes 20.
			int maxRows = 0;
			int fromRow = pageNum * viewState.getRowsPerPage();
			if (javaQueryData instanceof IJavaQueryData.ISimpleData ||
					(javaQueryData instanceof IJavaQueryData.ISimpleDataSupportable && ((IJavaQueryData.ISimpleDataSupportable) javaQueryData).isSimpleData()))
			{
				// 非分页查询：一次取全部数据
				maxRows = Integer.MAX_VALUE;
				fromRow = 0;
				startPage = 0;
			}
			else
			{
				// 分页查询：只取当前页
				maxRows = viewState.getRowsPerPage();
			}
			
			List<ReportField> fields = viewState.getOutputFields();					
			// Catalog-field queries are told which view fields are selected before data is
			// fetched.
			if (javaQueryData instanceof IJavaQueryData.ICatalogFieldSupport)
				((IJavaQueryData.ICatalogFieldSupport) javaQueryData).setSelectedFields(fields);
			
			GridData gridData = javaQueryData.getGridData(fromRow, maxRows);	
			
			// Simple data is recomputed through the HSQL table "datas", so the view's aggregates,
			// filter and sort apply. With the file cache the shared connection is locked during
			// the rebuild.
			if (javaQueryData instanceof IJavaQueryData.ISimpleData ||
					(javaQueryData instanceof IJavaQueryData.ISimpleDataSupportable && ((IJavaQueryData.ISimpleDataSupportable) javaQueryData).isSimpleData()))
			{
				Connection conn = getJavaDataConnection();
				if(hsqlUseFile)
				{
					synchronized(conn)
					{
						recalculateGridData(gridData, javaQuery, javaQueryData, conn);
					}
				}
				else
					recalculateGridData(gridData, javaQuery, javaQueryData, conn);
				
				gridData.setOrderBys(viewState.getOrderBys());
				
				// 重置列头信息
				gridData.setHeaders(null);
				List<String> headers = new ArrayList<String>();
				for (ReportField f : viewState.getOutputFields())
					headers.add(f.getName());
				gridData.setStringHeaders(headers);
			}
            else
            {
    			List<List<CellData>> data = new ArrayList<List<CellData>>();
    			Map<Integer, Integer> columnMap = new HashMap<Integer, Integer>();
    			List<String> headers = new ArrayList<String>();
    			List<JavaQueryOutputField> jFields = javaQueryData.getOutputFields();
    			// Maps each view column to the query column of the same name; view columns with no
    			// match become null cells, and every view column has its header.
    			for (int i = 0; i < fields.size(); i++)
    			{
    				headers.add(fields.get(i).getName());
    				for (int j = 0; j < jFields.size(); j++)
    					if (StringUtil.equals(fields.get(i).getName(), jFields.get(j).getName()))
    					{
    						columnMap.put(i, j);
    						break;
    					}
    			}

    			ValueType[] dataTypes = new ValueType[fields.size()];
    			String [] formats = new String[dataTypes.length];
    			for (int i = 0; i < dataTypes.length; i++)
    			{
    				dataTypes[i] = fields.get(i).getDataType();
    				formats[i] = fields.get(i).getDataFormat();
    			}
    		
    			DataFormatBO format = new DataFormatBO();
        		// Each view column takes the cell from the query column of the same name,
        		// reformatted with the view field's format.
        		for (int k = 0; k < gridData.getRowsCount(); k++)
        		{
        			List<CellData> row = new ArrayList<CellData>();
        			data.add(row);
        			for (int i = 0; i < fields.size(); i++)
        				if (columnMap.containsKey(i))
        				{
        					int j = columnMap.get(i);
        					ReportField field = fields.get(i);

        					CellData c = gridData.get(k, j);
        					switch (field.getDataType())
        					{
        					case INTEGER:
        						if (c.isNull())
        							c.setNull(true);
        						else
        							c.setDisplayValue(format.formatInteger(c.getIntValue(), formats[i]));
        						break;
        					case DOUBLE:
        						// NaN is treated as a missing value and marks the cell null.
        						if (Double.isNaN(c.getDoubleValue()) || c.isNull())
        							c.setNull(true);
        						else
        							c.setDisplayValue(format.formatDouble(c.getDoubleValue(), formats[i]));
        						break;
        					case STRING:
                				c.setDisplayValue(format.formatString(c.getStringValue(), formats[i]));
        						break;
        					case DATE:
        						c.setDisplayValue(format.formatDate(c.getDateValue(), formats[i]));
        						break;
        					case TIME:
        						c.setDisplayValue(format.formatTime(c.getDateValue(), formats[i]));
    							break;
        					case DATETIME:
        						c.setDisplayValue(format.formatTimestamp(c.getDateValue(), formats[i]));
        						break;
        					}
        					
        					row.add(c);
        				}
        				else
        				{
        					// View columns with no matching query column get a null cell, so every
        					// row has one cell per output field.
        					CellData cd = new CellData();
        					cd.setNull(true);
        					row.add(cd);
        				}
        		}

        		gridData.setStringHeaders(headers);
				gridData.setData(data);
            }				
			
			// 计算计算字段
			if (javaQueryData instanceof IJavaQueryData.ISimpleCalculateFieldSupport)
			{
				for (ReportField field : viewState.getOutputFields())
				{
					BusinessViewOutputFieldBO bvField = field.getBusinessViewField();
					if (bvField == null)
						continue;
					
					AbstractFieldBO refField = bvField.getReferencedField();
					if (refField instanceof BusinessViewCalcFieldBO)
					{
						BusinessViewCalcFieldBO calcField = (BusinessViewCalcFieldBO) refField;
						Expression exp = calcField.getExpression();
						
						List<String> headers = gridData.getStringHeaders();
						headers.add(refField.getName());
						
						for (List<CellData> row : gridData.getData())
							SimpleJavaQueryDataCalcFieldEvaluator.evaluate(headers, row, exp);
					}
				}
			}
			
			// Simple data goes into the memory table like SQL results, and the returned count
			// comes from the range.
			if (javaQueryData instanceof IJavaQueryData.ISimpleData || 
					(javaQueryData instanceof IJavaQueryData.ISimpleDataSupportable && ((IJavaQueryData.ISimpleDataSupportable) javaQueryData).isSimpleData()))
			{
				memConn = getCurrentConnection();
				
				//把查询结果写入内存表
				
				//没有使用hsql文件时，不需要线程同步
				if(!hsqlUseFile)
				{
					PageRangeData rangeData = insertIntoHsqlForJavaQuery(javaQueryData, fields, gridData, memConn, maxRows, pageNum);
					return rangeData.getRowsCount();
				}
				
				synchronized(memConn)
				{
					// Another store with the same key may already have loaded this page into the
					// file; its recorded total is reused.
					if(ensureInHsqlFile(pageNum))
						return currentTotalRowsCount;					
					
					PageRangeData rangeData = insertIntoHsqlForJavaQuery(javaQueryData, fields, gridData, memConn, maxRows, pageNum);
					return rangeData.getRowsCount();
				}
			}
            else
            {
            	// Paged data is not copied into HSQL. getGridDataInternal returns this grid
            	// directly, and the total comes from the query.
            	javaQuerySimpleGridData = gridData;
            	return javaQueryData.getRowCount();
            }
		}
		catch (Exception e)
		{
			// Every failure, including SQL errors, is reported as JAVA_QUERY_DEFINE_CLASS_ERROR.
			throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
		}
	}
	
	private PageRangeData insertIntoHsqlForJavaQuery(IJavaQueryData javaQueryData, List<ReportField> fields, GridData gridData, Connection memConn, int maxRows, int pageNum) throws SQLException
	{				
		// Copies Java query rows into the memory table. Only output fields backed by a business
		// view field get a column; each one takes its value from the grid column whose header
		// matches its referenced field name.
		PreparedStatement memStat = null;

		try
		{
			//建表
			initDataTable(fields, memConn);

			// 按列头名称确定每个字段在数据行中的列位置
			int[] colIndexs = new int[fields.size()];
			List<String> stringHeaders = gridData.getStringHeaders();
			for (int j = 0; j < fields.size(); j++)
			{
				ReportField f = fields.get(j);
				for(int z=0;z<stringHeaders.size();z++)
				{
					if (f.getBusinessViewField() == null
							|| f.getBusinessViewField().getReferencedField() == null)
						continue;
					String name = f.getBusinessViewField().getReferencedField().getName();
					name = name.replaceAll("\\.", "");
					if(name.equals(stringHeaders.get(z)) 
						|| (name.lastIndexOf("_")>0 && name.split("_")[name.split("_").length-1].equals(stringHeaders.get(z))))
					{						
						colIndexs[j] = z;
						break;
					}
				}
			}

			StringBuilder memSQL = new StringBuilder("insert into ");
			memSQL.append(dataTableId).append(" values(");
			// One placeholder is added per field backed by a business view field, as the table
			// has a column for each of them; the binding loop below skips the others too.
			for (int i = 0; i < fields.size(); i++)
				if (fields.get(i).getBusinessViewField() != null)
					memSQL.append("?,");
			
			memSQL.setCharAt(memSQL.length() - 1, ')');

			memStat = JdbcUtil.prepareStatement(memConn, memSQL.toString());

			int rowsCount = 0;
			int gridRowCount = gridData.getRowsCount();
			boolean addBatch = false;
			for (int i = 0; i < gridRowCount; i++)
			{
				// The batch is sent each time the row counter reaches a multiple of the rows per
				// page, before the current row is added. The counter advances only when the rows
				// per page is not 1.
				if(getRowsPerPage()!=1&&((++rowsCount)%getRowsPerPage()) == 0 && getBatchSize() > 0)
					PreparedStatementWarp.executeBatch(memStat, DBSQLUtil.createSQLLog(bizViewId, 
							FreeQueryModule.getInstance().getStateModule(), memSQL.toString()));
				List<CellData> row = gridData.getData().get(i);
				// Fields without a business view field have no column and no placeholder.
				int p = 0;
				for (int j = 0; j < colIndexs.length; j++)
				{
					if (fields.get(j).getBusinessViewField() == null)
						continue;
					// p counts only fields that have a column, so the placeholders stay contiguous
					// while j skips the others.
					p++;
					switch (fields.get(j).getDataType())
					{
					case INTEGER:
						if (row.get(colIndexs[j]).isNull())
							memStat.setNull(p, Types.INTEGER);
						else
							memStat.setInt(p, row.get(colIndexs[j]).getIntValue());
						break;
					case DOUBLE:
						// NaN and null cells are both bound as a DOUBLE null.
						double v = row.get(colIndexs[j]).getDoubleValue();
						if (Double.isNaN(v) || row.get(colIndexs[j]).isNull())
							memStat.setNull(p, Types.DOUBLE);
						else
							memStat.setDouble(p, v);
						break;
					case STRING:
						if (row.get(colIndexs[j]).getStringValue() == null)
							memStat.setNull(p, Types.VARCHAR);
						else
							memStat.setString(p, row.get(colIndexs[j]).getStringValue());
						break;
					case DATE:
						if (row.get(colIndexs[j]).getDateValue() == null)
							memStat.setNull(p, Types.DATE);
						else
                            memStat.setDate(p, new java.sql.Date(row.get(colIndexs[j]).getDateValue().getTime()));
						break;
					case TIME:
						if (row.get(colIndexs[j]).getDateValue() == null)
							memStat.setNull(p, Types.TIME);
						else
	                          memStat.setTime(p, new java.sql.Time(row.get(colIndexs[j]).getDateValue().getTime()));
						break;
					case DATETIME:
						if (row.get(colIndexs[j]).getDateValue() == null)
								memStat.setNull(p, Types.TIMESTAMP);
						else
	                          memStat.setTimestamp(p, new java.sql.Timestamp(row.get(colIndexs[j]).getDateValue().getTime()));
						break;
					case BINARY:
						byte[] ba = row.get(colIndexs[j]).getByteArrayValue();
						memStat.setBytes(p, ba);
						break;
					default:
						memStat.setString(p, "");
						break;
					}
				}
				if (this.getBatchSize() > 0)
				{
					memStat.addBatch();
					addBatch = true;
				}
				else
					PreparedStatementWarp.executeUpdate(memStat, DBSQLUtil.createSQLLog(bizViewId, 
							FreeQueryModule.getInstance().getStateModule(), memSQL.toString()));
			}
			// Rows added since the last send go out now; addBatch records whether any row was
			// batched.
			if (addBatch && this.getBatchSize() > 0)
				PreparedStatementWarp.executeBatch(memStat, DBSQLUtil.createSQLLog(bizViewId, 
						FreeQueryModule.getInstance().getStateModule(), memSQL.toString()));
			
			
			// Same range arithmetic as insertIntoHsql, using the grid's row count. With 45 rows,
			// 20 per page and maxRows 1000, endPage becomes startPage + 2 + 1.
			endPage = startPage + gridRowCount / viewState.getRowsPerPage();
			if (gridRowCount < maxRows)
				endPage++;
			
			if(endPage == startPage)
				endPage++;
			
			PageRangeData range = new PageRangeData(startPage, endPage, tooMuchRows);
			if(hsqlUseFile)
				HSQLDBFileManager.getInstance().putPageRange(keyIdentity, range);

			// 首页数据不足一页时，取回的行数即为总行数，无需再统计
			if(pageNum == 0 && gridRowCount < maxRows)
			{
				range.setRowsCount(gridRowCount);
				return range;
			}
			
			// Counting is controlled by the retrieve-count setting. A negative value defers to
			// QUERY_RETRIEVECOUNT, where any text other than "true" turns counting off; 0 turns
			// counting off; a positive value counts. Without counting the total is
			// Integer.MAX_VALUE.
			boolean needCount = true;
			int retrieveCount = getRetrieveCountSettingValue();
			if(retrieveCount < 0)
			{
				String retrieve = ConfigService.getInstance().getConfigValue(SysParams.QUERY_RETRIEVECOUNT);
				if(retrieve != null && !Boolean.parseBoolean(retrieve))
					needCount = false;
			}
			else if(retrieveCount == 0)
				needCount = false;
			if(needCount)
				range.setRowsCount(javaQueryData.getRowCount());
			else
				range.setRowsCount(Integer.MAX_VALUE);
			
			return range;
		}
		finally
		{
			closeDBObject(null, memStat, null);
		}
	}

	/**
	 * Rebuilds the gridData through a temporary table "datas" on the given
	 * connection, applying the aggregates, filter and sort of the view state.
	 *
	 * @param gridData
	 * @param javaQuery
	 * @param javaQueryData
	 * @param conn
	 */
	private void recalculateGridData(GridData gridData, JavaQuery javaQuery, IJavaQueryData javaQueryData,
			Connection conn) {

		// The table "datas" has one column per query field, and the select built below reproduces
		// the view's fields, aggregates, where clause and sort over it. The grid's rows are
		// replaced by the select's rows.
		StringBuilder sql = new StringBuilder();
		StringBuilder insertSql = new StringBuilder();

		sql.append("create table datas(");
		insertSql.append("insert into datas(");

		Map<String, String> fieldToColName = new HashMap<String, String>();

		List<? extends IField> outfields = (javaQueryData instanceof IJavaQueryData.ICatalogFieldSupport) ?
				((IJavaQueryData.ICatalogFieldSupport) javaQueryData).getSelectedFields() : javaQueryData.getOutputFields();
		if (outfields == null)
			outfields = new ArrayList<IField>();
				
		// A query with no fields leaves the grid unchanged.
		if (outfields.size() == 0)
			return;
		
		// Column names are "J", the position, "_" and the name's ASCII letters and digits.
		// "order.amount" at position 2 becomes "J2_orderamount"; the prefix keeps names valid even
		// when a name starts with a digit or has no ASCII characters.
		for (int i = 0; i < outfields.size(); i++) {
			IField field = outfields.get(i);
			String colName = field.getName();

			// 避免因0-9打头的字符而导致JavaQuery-SQL出错
			colName = "J" + i + '_' + colName.replaceAll("[^a-zA-Z0-9]", "");

			fieldToColName.put(field.getName(), colName);

			sql.append(colName).append(' ');
			sql.append(UpgradeHelper.getColumnTypeSQL(DBType.HSQL, field.getDataType()));
			sql.append(',');

			insertSql.append(colName).append(',');
		}
		// Drops the trailing comma before closing the column list.
		sql.setLength(sql.length() - 1);
		sql.append(')');

		insertSql.setLength(insertSql.length() - 1);
		insertSql.append(") values(");
		for (int i = 0; i < outfields.size(); i++)
			insertSql.append("?,");

		insertSql.setLength(insertSql.length() - 1);
		insertSql.append(')');

		String s = sql.toString();
		int columnIndex = -1;
		try {
			// 删除旧表
			PreparedStatement prep = conn.prepareStatement("DROP TABLE IF EXISTS datas");
			PreparedStatementWarp.executeUpdate(prep, DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule.getInstance().getStateModule(), "DROP TABLE IF EXISTS datas"));
			prep.close();

			// 创建临时DB表
			prep = conn.prepareStatement(s);
			PreparedStatementWarp.executeUpdate(prep, DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule.getInstance().getStateModule(), s));
			prep.close();

			// 插入数据
			prep = conn.prepareStatement(insertSql.toString());
			List<List<CellData>> datas = gridData.getData();
			// Cell i of a row fills column i, so row cells must follow the query's field order.
			// Cell types other than those listed set no value at that position.
			for (List<CellData> row : datas) {

				for (int i = 0; i < row.size(); i++) {
					CellData c = row.get(i);
					switch (c.getType()) {
					case INTEGER:
						prep.setInt(i + 1, c.getIntValue());
						break;

					case DOUBLE:
						prep.setDouble(i + 1, c.getDoubleValue());
						break;

					case STRING:
						prep.setString(i + 1, c.getStringValue());
						break;

					case DATE:
						prep.setDate(i + 1, c.getDateValue() == null ? null : new Date(c.getDateValue().getTime()));
						break;

					case TIME:
						prep.setTime(i + 1, c.getDateValue() == null ? null : new Time(c.getDateValue().getTime()));
						break;

					case DATETIME:
						prep.setTimestamp(i + 1, c.getDateValue() == null ? null : new Timestamp(c.getDateValue().getTime()));
						break;

					default:
						break;
					}
				}
				
				PreparedStatementWarp.executeUpdate(prep, DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule.getInstance().getStateModule(), insertSql.toString()));
			}
			prep.close();

			// 构建新查询
			Map<String, AggregateMethod> aggregate = new LinkedHashMap<String, AggregateMethod>();
			Set<String> fields = new HashSet<String>();
			{
				for (IField f : outfields)
					fields.add(f.getName());
				for (ReportField field : viewState.getOutputFields()) {
					BusinessViewOutputFieldBO bvField = field.getBusinessViewField();
					if (bvField == null)
						continue;
					AbstractFieldBO refField = bvField.getReferencedField();
					fields.remove(refField.getName());

					if (field.getAggregateMethod() != AggregateMethod.NULL) {
						aggregate.put(refField.getName(), field.getAggregateMethod());
					}
				}
				if (aggregate.size() > 0) {
					// 有聚合方式时，未设置聚合方式字段需要一个聚合方式，此处默认count
					for (String f : fields)
						aggregate.put(f, AggregateMethod.COUNT);
				}
			}
			StringBuilder selectBuilder = new StringBuilder("select ");
			boolean hasAggregate = aggregate != null && aggregate.size() != 0;
			// With aggregates, each output field becomes a plain column or an aggregate call.
			// DISTINCT_COUNT is written as COUNT(distinct col).
			if (hasAggregate) {
				for (ReportField field : viewState.getOutputFields()) {
					BusinessViewOutputFieldBO bvField = field.getBusinessViewField();
					if (bvField == null)
						continue;

					AbstractFieldBO refField = bvField.getReferencedField();
					if (refField instanceof BusinessViewCalcFieldBO) {
						BusinessViewCalcFieldBO calcField = (BusinessViewCalcFieldBO) refField;
						// The cast to ICalculateFieldSupport requires the query data to support
						// calculated fields whenever a view calculated field appears alongside
						// aggregates.
						Expression exp = calcField.getExpression();
						((IJavaQueryData.ICalculateFieldSupport) javaQueryData).addCalcField(refField.getName(), exp);
						// Its column is the expression over the data's columns, as without
						// aggregates, under its own aggregate when it has one.
						StringBuilder calcSql = new StringBuilder();
						for (IExpressionItem item : exp.getExpressionItems())
							calcSql.append(item instanceof JavaQueryFieldBO ? fieldToColName.get(((JavaQueryFieldBO) item).getName()) : item.getSQLPart().getSqlStr());
						AggregateMethod m = aggregate.get(refField.getName());
						if (m == null) {
							selectBuilder.append(calcSql).append(',');
						} else if (m == AggregateMethod.DISTINCT_COUNT) {
							selectBuilder.append(AggregateMethod.COUNT.name()).append("(distinct ").append(calcSql).append("),");
						} else
							selectBuilder.append(m.name()).append('(').append(calcSql).append("),");
					} else {
						JavaQueryDefineField f = ((JavaQueryFieldBO) refField).getField();
						AggregateMethod m = aggregate.get(f.getName());
						if (m == null) {
							selectBuilder.append(fieldToColName.get(f.getName())).append(',');
						} else if (m == AggregateMethod.DISTINCT_COUNT) {
							selectBuilder.append(AggregateMethod.COUNT.name()).append("(distinct ").append(fieldToColName.get(f.getName())).append("),");
						} else
							selectBuilder.append(m.name()).append('(').append(fieldToColName.get(f.getName())).append("),");
					}
				}
				selectBuilder.setLength(selectBuilder.length() - 1);
				selectBuilder.append(" from datas");
				// The where clause is the Java query's condition, with field items replaced by
				// their column names and other items kept as SQL text.
				if (javaQuery.getTheWhere() != null && javaQuery.getTheWhere().getExpressionItems().size() > 0) {
					selectBuilder.append(" where ");
					selectBuilder.append('(');
					for (IExpressionItem i : javaQuery.getTheWhere().getExpressionItems()) {
						if (i instanceof JavaQueryFieldBO)
							selectBuilder.append(fieldToColName.get(((JavaQueryFieldBO) i).getName()));
						else
							selectBuilder.append(i.getSQLPart().getSqlStr());
					}
					selectBuilder.append(") ");
				}
				// Every output field without an aggregate is grouped, matching the plain columns
				// selected above; when every field is aggregated there is no group by.
				selectBuilder.append(" group by ");
				for (IField f : outfields) {
					if (!aggregate.containsKey(f.getName())) {
						selectBuilder.append(fieldToColName.get(f.getName())).append(',');
					}
				}
				selectBuilder.setLength(selectBuilder.length() - 1);
				// When every field is aggregated, no group-by column is left, and the bare " group
				// by" is removed.
				if (selectBuilder.toString().endsWith(" group by"))
					selectBuilder.setLength(selectBuilder.length() - " group by".length());

			} else {
				// Without aggregates, calculated fields are written inline as expressions over the
				// columns.
				for (ReportField field : viewState.getOutputFields()) {
					BusinessViewOutputFieldBO bvField = field.getBusinessViewField();
					if (bvField == null)
						continue;

					AbstractFieldBO refField = bvField.getReferencedField();
					if (refField instanceof BusinessViewCalcFieldBO) {
						BusinessViewCalcFieldBO calcField = (BusinessViewCalcFieldBO) refField;
						Expression exp = calcField.getExpression();
						for (IExpressionItem item : exp.getExpressionItems()) {
							if (item instanceof JavaQueryFieldBO) {
								JavaQueryFieldBO fitem = (JavaQueryFieldBO) item;
								selectBuilder.append(fieldToColName.get(fitem.getName()));

							} else
								selectBuilder.append(item.getSQLPart().getSqlStr());
						}
						selectBuilder.append(',');
					} else
						selectBuilder.append(fieldToColName.get(((JavaQueryFieldBO) refField).getName())).append(',');
				}
				selectBuilder.setLength(selectBuilder.length() - 1);
				selectBuilder.append(" from datas");
				if (javaQuery.getTheWhere() != null && javaQuery.getTheWhere().getExpressionItems().size() > 0) {
					selectBuilder.append(" where ");
					selectBuilder.append('(');
					for (IExpressionItem i : javaQuery.getTheWhere().getExpressionItems()) {
						if (i instanceof JavaQueryFieldBO)
							selectBuilder.append(fieldToColName.get(((JavaQueryFieldBO) i).getName()));
						else
							selectBuilder.append(i.getSQLPart().getSqlStr());
					}
					selectBuilder.append(") ");
				}
			}

			// sort
			Map<String, String> orderBys = new LinkedHashMap<String, String>();
			for (OrderBy orderBy : viewState.getOrderBys()) {
				for (ReportField field : viewState.getOutputFields()) {
					BusinessViewOutputFieldBO bvField = field.getBusinessViewField();
					if (bvField == null)
						continue;

					if (bvField.getId().equals(orderBy.getFieldId())) {
						AbstractFieldBO refField = bvField.getReferencedField();
						orderBys.put(refField.getName(), orderBy.getOrderByType());
						break;
					}
				}
			}
			if (orderBys != null && orderBys.size() != 0) {
				selectBuilder.append(" order by ");
				for (Map.Entry<String, String> entry : orderBys.entrySet()) {
					String f = entry.getKey();
					String sqlPart = fieldToColName.get(f);
					// With aggregates, sorting on an aggregated field uses the same aggregate call
					// as the select list, so a SUM field sorts by SUM(col).
					if (hasAggregate) {
						for (IField field : outfields) {
							if (field.getName().equals(f)) {
								AggregateMethod m = aggregate.get(f);
								if (m != null) {
									if (m == AggregateMethod.DISTINCT_COUNT)
										sqlPart = AggregateMethod.COUNT.name() + "(distinct " + sqlPart + ')';
									else
										sqlPart = m.name() + '(' + sqlPart + ')';
								}
							}
						}
					}

					String o = entry.getValue();
					if (StringUtil.equals(o, OrderByType.ASC.name()))
						selectBuilder.append(sqlPart).append(',');
					else
						selectBuilder.append(sqlPart).append(" desc,");
				}
				selectBuilder.setLength(selectBuilder.length() - 1);

				// For ALIYUN_MAX_COMPUTE an ORDER BY is followed by a limit of Integer.MAX_VALUE.
				if (viewState.getDbType() == DBType.ALIYUN_MAX_COMPUTE) {
					selectBuilder.append(" limit ").append(Integer.MAX_VALUE);
				}
			}

			s = selectBuilder.toString();

			JdbcUtil.logSqlInfo("Rebuild:" + s);

			// 执行查询
			prep = conn.prepareStatement(s);
			long t1 = System.currentTimeMillis();
			ResultSet rs = PreparedStatementWarp.executeQuery(prep, DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule.getInstance().getStateModule(), s));
			JdbcUtil.logSqlInfo("executeQuery: " + (System.currentTimeMillis() - t1) + "ms. --> " + s);

			// convert from ResultSet to List<List<CellData>>
			datas = new ArrayList<List<CellData>>();
			ValueType dataTypes[] = new ValueType[viewState.getOutputFields().size()];
			DataFormatBO format = new DataFormatBO();
			String[] formats = new String[dataTypes.length];
			List<ReportField> reportFields = viewState.getOutputFields();
			for (int i = 0; i < dataTypes.length; i++) {
				dataTypes[i] = reportFields.get(i).getDataType();
				formats[i] = reportFields.get(i).getDataFormat();
			}
			ResultSetMetaData rsMeta = rs.getMetaData();
			while (rs.next()) {
				List<CellData> row = new ArrayList<CellData>();
				datas.add(row);

				for (columnIndex = 0; columnIndex < viewState.getOutputFields().size(); columnIndex++) {
					int i = columnIndex;
					ReportField field = viewState.getOutputFields().get(i);

					CellData c = new CellData();
					switch (field.getDataType()) {
					case INTEGER:
						c.setIntValue(rs.getInt(i + 1));
						c.setDisplayValue(format.formatInteger(c.getIntValue(), formats[i]));
						break;

					case DOUBLE:
						c.setDoubleValue(rs.getDouble(i + 1));
						c.setDisplayValue(format.formatDouble(c.getDoubleValue(), formats[i]));
						break;

					case STRING:
						switch (rsMeta.getColumnType(i + 1)) {
						case Types.DOUBLE:
							double doubleValue = rs.getDouble(i + 1);
							c.setStringValue(String.valueOf(doubleValue));
							c.setDisplayValue(c.getStringValue());
							break;
						default:
							c.setStringValue(rs.getString(i + 1));
							c.setDisplayValue(c.getStringValue());
							break;
						}
						if (rs.wasNull())
							c.setNull(true);
						break;
					case DATE:
						// When getDate fails, the column's text is parsed by StringToDateHandler
						// instead.
						try {
							c.setDateValue(ValueType.DATE, new java.util.Date(rs.getDate(i + 1).getTime()));
						} catch (Exception e) {
							String value = rs.getString(i + 1);
							java.util.Date date = StringToDateHandler.parse(value);
							c.setDateValue(ValueType.DATE, date);
						}
						c.setDisplayValue(format.formatDate(c.getDateValue(), formats[i]));
						break;
					case TIME:
						// A null TIME or DATETIME value gives a null date; wasNull below marks it.
						Time time = rs.getTime(i + 1);
						c.setDateValue(ValueType.TIME, time == null ? null : new java.util.Date(time.getTime()));
						c.setDisplayValue(format.formatTime(c.getDateValue(), formats[i]));
						break;
					case DATETIME:
						Timestamp timestamp = rs.getTimestamp(i + 1);
						c.setDateValue(ValueType.DATETIME, timestamp == null ? null : new java.util.Date(timestamp.getTime()));
						c.setDisplayValue(format.formatTimestamp(c.getDateValue(), formats[i]));
						break;
					default:
						break;
					}
					// Any SQL NULL read last marks the cell null after its type branch.
					if (rs.wasNull()) {
						c.setNull(true);
					}
					row.add(c);
				}
			}
			rs.close();
			prep.close();

			// The grid's rows and total are replaced by the rebuilt result.
			gridData.setData(datas);
			gridData.setTotalRowsCount(datas.size());
		} catch (SQLException e) {
			// The column index tells which column failed; -1 means the failure came before any row
			// was read.
			throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e).setDetail(columnIndex >= 0 ? "Get Column Error at " + Integer.toString(columnIndex) : null);
		}
	}

    /**
     * 获取合计数据
     */
    public List<CellData> getAggregateData() throws SQLException {
        // Runs the view's aggregate SQL and returns cells for every column of every result row,
        // appended to one list. Columns the database reports with a placeholder name are null, or
        // show the total description when they are grouping columns.
        String sql = null;
        List<CellData> result = new ArrayList<>(viewState.getOutputFields().size());

        boolean isProcedureView = getView().isProcedureView();
        boolean isRawSqlView = getView().isRawSqlView();
        Expression expr = getView().getTableExpression();
        SQLBuilder.setParametersValue(expr, viewState);
        Map<String, String> tempFieldIds = new HashMap<>();

        // 非过程化视图为各字段生成临时ID
        if (!isProcedureView) {
            tempFieldIds.clear();
            for (BusinessViewOutputField field : getView().getFields()) {
                tempFieldIds.put(field.getId(), SessionUUIDGenerator.buildFieldTempID(field.getId()));
            }
        }
        Connection dbConn = null;
        Statement dbStat = null;
        ResultSet dbRs = null;
        try {
            dbConn = ConnectionPool.getInstance().getConnection(getView().getDataSourceID());

            if(!"DS.SYSTEM知识库".equals(getView().getDataSourceID())){
                 isWriteSQLExecuteLog = true;
            }
            if (getView().getDataSource().getTransactionIsolation() != Connection.TRANSACTION_NONE
                    && DbUtil.supportsTransactions(dbConn)) {
                dbConn.setAutoCommit(false);
            }
            // The aggregate query is built and run only for views that are neither procedures nor
            // raw SQL.
            if (!isProcedureView) {
                String prepareSQL = expr.getSQLPart().getPrepareSqlStr();
                runPrepareSQL(dbConn, prepareSQL.split(SQLSplitRegex.SPLIT_REGEX_STRING));
                if (!isRawSqlView) {
                    sql = SQLBuilder.getAggregateSQL(expr, this.viewState);

                    JdbcUtil.logSqlInfo("AggregateSQL: " + sql);
                    //Informix 按 ';' 拆分后逐句执行
                    if (this.viewState.getDbType() != DBType.INFORMIX) {
                        dbStat = dbConn.createStatement();
                        Statement cancelStat = dbStat;
                        QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
                            public void run() {
                                try {
                                    cancelStat.cancel();
                                } catch (SQLException e) {
                                }
                            }
                        });

                        //executeQuery前提交一次知识库连接
                        commitRepoConnection();

                        // 阿里云分析型数据库需要处理SQL语句的引擎
                        if (this.viewState.getDbType() == DBType.ALIYUN_ANALYTIC_DB) {
                            DataSource ds = getView().getDataSource();
                            sql = AliyunAnalyticDBHelper.dealEngine(sql, ds.getUrl());
                        }
                        long startTime = System.currentTimeMillis();
                        dbRs = PreparedStatementWarp.executeQuery(dbStat, DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(), sql));

                        long runningTime = (System.currentTimeMillis() - startTime);
                        JdbcUtil.logSqlInfo("executeQuery: " + runningTime + "ms. --> " + sql);
                        if (isWriteSQLExecuteLog) {
                            writeSQLExecuteLog(runningTime, sql);
                        }
                    } else {
                        PreparedStatement dbPrep = null;
                        List<String> str = StringUtil.split(sql, ";");
                        int len = str.size() - 1;
                        for (int i = 0; i < len; i++) {
                            dbPrep = JdbcUtil.prepareStatement(dbConn, str.get(i));
                            Statement cancelStat = dbPrep;
                            QuararixTaskHelper.startTask("Execute SQL", str.get(i), new Runnable() {
                                public void run() {
                                    try {
                                        cancelStat.cancel();
                                    } catch (SQLException e) {
                                    }
                                }
                            });
                            // The repository transaction is committed before each INFORMIX
                            // statement runs.
                            FreeQueryModule.getInstance().getDaoModule().doCommit();
                            boolean hasRs = PreparedStatementWarp.execute(dbPrep, DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(), str.get(i)));
                            if (hasRs) {
                                dbPrep.getResultSet().close();
                            }
                            dbPrep.close();
                        }
                        String execSql = str.get(str.size() - 1);
                        dbPrep = JdbcUtil.prepareStatement(dbConn, execSql);
                        // finally closes the query's statement as dbStat
                        dbStat = dbPrep;
                        Statement cancelStat = dbPrep;
                        QuararixTaskHelper.startTask("Execute SQL", execSql, new Runnable() {
                            public void run() {
                                try {
                                    cancelStat.cancel();
                                } catch (SQLException e) {
                                }
                            }
                        });

                        //executeQuery前提交一次知识库连接
                        commitRepoConnection();
                        long startTime = System.currentTimeMillis();
                        dbRs = PreparedStatementWarp.executeQuery(dbPrep, DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(), execSql));
                        long runningTime = (System.currentTimeMillis() - startTime);
                        JdbcUtil.logSqlInfo("executeQuery: " + runningTime + "ms. --> " + execSql);
                        if (isWriteSQLExecuteLog) {
                            writeSQLExecuteLog(runningTime, execSql);
                        }
                    }
                }
            }

            ResultSetMetaData rsMeta = dbRs.getMetaData();
            ValueType[] dataTypes = new ValueType[this.viewState.getOutputFields().size()];
            DataFormatBO format = new DataFormatBO();
            String[] formats = new String[dataTypes.length];

            List<ReportField> fields = viewState.getOutputFields();

            //按聚合方式确定字段的数据类型:
            //①COUNT\DISTINCT_COUNT 聚合后按整数显示
            //②没有聚合方式或为 NULL 时按字符串显示
            //③其他聚合方式沿用字段自身的数据类型
            for (int i = 0; i < dataTypes.length; i++) {
                AggregateMethod tmpMethod = null;
                for (SubtotalFieldDefine define : this.viewState.getSubtotal().getYAxis()) {
                    AggregateMethod method = define.getType();
                    if (method != null && define.getId().equals(fields.get(i).getId())) {
                        tmpMethod = method;
                    }
                }
                if (tmpMethod == AggregateMethod.COUNT || tmpMethod == AggregateMethod.DISTINCT_COUNT) {
                    dataTypes[i] = ValueType.INTEGER;
                } else if (tmpMethod == AggregateMethod.NULL || tmpMethod == null) {
                    dataTypes[i] = ValueType.STRING;
                } else {
                    dataTypes[i] = fields.get(i).getDataType();
                }
                formats[i] = fields.get(i).getDataFormat();
            }

            // With no grouping columns, the first output field's id is added to the list returned
            // by getXAxis, so that field receives the total description.
            List<String> columnIDs = this.viewState.getSubtotal().getXAxis();
            // 没有分组列时以第一个字段作为分组列
            if (columnIDs.size() == 0) {
                columnIDs.add(fields.get(0).getId());
            }

            // Each result row adds one cell per output field to the same list, so two result rows
            // give twice as many cells.
            while (dbRs.next()) {
                for (int i = 1; i <= fields.size(); i++) {
                    String colName = rsMeta.getColumnLabel(i);
                    if (StringUtil.isNullOrEmpty(colName)) {
                        colName = rsMeta.getColumnName(i);
                    }

                    CellData cell = new CellData();
                    ValueType dataType = dataTypes[i - 1];
                    cell.setType(dataType);
                    //DB2_v9后的版本计算总计数时，column会是当前列数的序号
                    // 金仓数据库 碰到 ?column? 的问题
                    if (StringUtil.isNullOrEmpty(colName) || colName.equals("''")
                            || StringUtil.equalsIgnoreCase(colName, "(constant)")
                            || this.viewState.getDbType() == DBType.DB2_V9 && Integer.toString(i).equals(colName)
                            || this.viewState.getDbType() == DBType.KINGBASE && colName.equals("?COLUMN?")
                            // 列名:_col0 _col1 _col2
                            || (this.viewState.getDbType() == DBType.PRESTO || this.viewState.getDbType() == DBType.ALIYUN_ANALYTIC_DB)
                            && colName.matches("_col\\d{1,}")
                            || (this.viewState.getDbType() == DBType.XINGHUAN || this.viewState.getDbType() == DBType.HADOOP_HIVE || this.viewState.getDbType() == DBType.HUAWEI || this.viewState.getDbType() == DBType.ALIYUN_MAX_COMPUTE)
                            && colName.matches("_c\\d{1,}")
                            || this.viewState.getDbType() == DBType.KYLIN && colName.equals("EXPR$" + (i - 1))
                            // TimesTen 空列名为 EXP 字符串
                            || this.viewState.getDbType() == DBType.TIMESTEN && colName.equals("EXP")
                            // 达蒙数据库 碰到 '' 的问题
                            || this.viewState.getDbType() == DBType.DAMENG && colName.equals("''")
                            || this.viewState.getDbType() == DBType.DAMENG_V6 && colName.equals("''")
                            // KINGBASEANALYTICS 数据库 碰到 ?column? 的问题
                            || this.viewState.getDbType() == DBType.KINGBASEANALYTICS && colName.equals("?COLUMN?")
                            // 其他数据库 碰到 ?COLUMN? 的问题
                            || StringUtil.equalsIgnoreCase(colName, "?COLUMN?")) {
                        cell.setNull(true);
                        String totalDesc = this.viewState.getSubtotal().getTotalDesc();
                        if (!StringUtil.isNullOrEmpty(totalDesc) && fields.get(i - 1) != null && columnIDs.contains(fields.get(i - 1).getId())) {
                            cell.setStringValue(totalDesc);
                            cell.setDisplayValue(totalDesc);
                        }
                        result.add(cell);
                    } else {
                        switch (dataType) {
                            case INTEGER:
                                switch ((rsMeta.getColumnType(i))) {
                                    case Types.NVARCHAR:
                                    case Types.LONGVARCHAR:
                                    case Types.CHAR:
                                    case Types.VARCHAR:
                                        try {
                                            String str = dbRs.getString(i);
                                            if (str != null && !str.equals("")) {
                                                cell.setIntValue(Integer.parseInt(dbRs.getString(i)));
                                                cell.setDisplayValue(format.formatInteger(cell.getIntValue(),
                                                        formats[i - 1]));
                                            }
                                        } catch (NumberFormatException ex) {
                                            throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR)
                                                    .setDetail(StringUtil.getLanguageValue("Put") + " '"
                                                            + this.viewState.getOutputFields().get(i - 1).getAlias()
                                                            + "' " + StringUtil.getLanguageValue("Convertfromstringtointeger"));
                                        }
                                        break;
                                    // BIGINT totals are kept as long, so large counts do not
                                    // overflow an int.
                                    case Types.BIGINT:
                                        Long longValue = dbRs.getLong(i);
                                        cell.setLongValue(longValue);
                                        cell.setDisplayValue(longValue.toString());
                                        break;
                                    // DECIMAL totals under an integer field keep only the whole
                                    // part: 12.7 becomes 12.
                                    case Types.DECIMAL:
                                        BigDecimal bigValue = dbRs.getBigDecimal(i);
                                        if (bigValue != null) {
                                            cell.setLongValue(bigValue.longValue());
                                            cell.setDisplayValue(format.formatLong(bigValue.longValue(),
                                                    formats[i - 1]));
                                        }
                                        break;
                                    default:
                                        cell.setIntValue(dbRs.getInt(i));
                                        cell.setDisplayValue(format.formatInteger(cell.getIntValue(),
                                                formats[i - 1]));
                                }
                                if (dbRs.wasNull()) {
                                    cell.setNull(true);
                                }
                                break;
                            case DOUBLE:
                                switch ((rsMeta.getColumnType(i))) {
                                    case Types.NVARCHAR:
                                    case Types.LONGVARCHAR:
                                    case Types.CHAR:
                                    case Types.VARCHAR:
                                        try {
                                            String str = dbRs.getString(i);
                                            if (str != null) {
                                                cell.setDoubleValue(Double.parseDouble(dbRs.getString(i)));
                                            }
                                        } catch (NumberFormatException ex) {
                                            throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR)
                                                    .setDetail(StringUtil.getLanguageValue("Put") + " '"
                                                            + this.viewState.getOutputFields().get(i - 1).getAlias()
                                                            + "' " + StringUtil.getLanguageValue("Converttofloat"));
                                        }
                                        break;
                                    // FLOAT and REAL go through Float.toString, so 2.27f stays
                                    // 2.27 instead of 2.2700000762939453.
                                    case Types.FLOAT:
                                    case Types.REAL:
                                        // 经 Float.toString 转换，避免出现"2.2700000762939453"这样的精度误差
                                        float floatValue = dbRs.getFloat(i);
                                        double doubleValue = Double.valueOf(Float.toString(floatValue));
                                        cell.setDoubleValue(doubleValue);
                                        break;
                                    default:
                                        cell.setDoubleValue(getDoubleValue(this.viewState.getDbType(), dbRs, i));
                                }
                                // The display is formatted before wasNull is checked; a null total
                                // is then flagged.
                                cell.setDisplayValue(format.formatDouble(cell.getDoubleValue(), formats[i - 1]));
                                if (dbRs.wasNull()) {
                                    cell.setNull(true);
                                }
                                break;
                            case STRING:
                                cell.setStringValue(dbRs.getString(i));
                                cell.setDisplayValue(cell.getStringValue());
                                if (dbRs.wasNull()) {
                                    cell.setNull(true);
                                }
                                break;
                            case DATE:
                                cell.setDateValue(ValueType.DATE, dbRs.getDate(i));
                                cell.setDisplayValue(format.formatDate(cell.getDateValue(), formats[i - 1]));
                                if (cell.getDateValue() == null) {
                                    cell.setNull(true);
                                }
                                break;
                            case TIME:
                                cell.setDateValue(ValueType.TIME, dbRs.getTime(i));
                                cell.setDisplayValue(format.formatTime(cell.getDateValue(), formats[i - 1]));
                                if (cell.getDateValue() == null) {
                                    cell.setNull(true);
                                }
                                break;
                            case DATETIME:
                                cell.setDateValue(ValueType.DATETIME, dbRs.getTimestamp(i));
                                cell.setDisplayValue(format.formatTimestamp(cell.getDateValue(), formats[i - 1]));
                                if (cell.getDateValue() == null) {
                                    cell.setNull(true);
                                }
                                break;
                            default:// case UNKNOWN:
                                cell.setStringValue("");
                                cell.setDisplayValue("<"
                                        + this.viewState.getOutputFields().get(i - 1).getDataType().name() + ">");
                                break;
                        }
                        result.add(cell);
                    }
                }
            }
        } catch (QuararixException ex) {
            throw ex;
        } catch (Exception e) {
            throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e).setDetail(sql + ";" + e.getMessage());
        } finally {
            // TaskHelper结束
            QuararixTaskHelper.endTask();
            // The result set and statement are closed, cleanup SQL and temporary tables are
            // handled, and the connection is released last.
            try {
                closeDBObject(dbRs, dbStat, null);
                if (expr != null && dbConn != null) {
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
        return result;
    }

	/**
	 * 获取存储行数
	 */
	private int getResultSetCount() {
		//授权判定，未授权则不继续
		SQLExecutor.assertDBLicense(viewState.getDsId());
		
		// Counts the view's rows. Usually this wraps the SQL in "select count(*)"; INFORMIX and
		// KYLIN results are counted row by row, and procedures are run and counted up to
		// MEMDB_MAXROW. Integer.MAX_VALUE means the count is unknown. The view state's database
		// type and data source are restored in finally.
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
			// The system repository source is not logged; every other source is.
			if("DS.SYSTEM知识库".equals(getView().getDataSourceID())){
				
			}else{
				isWriteSQLExecuteLog = true;
			}
			// Without a data source no count is possible, so the unknown value is returned.
			if(getView().getDataSource() == null){
				return Integer.MAX_VALUE;//数据源未初始化时无法计算行数
			}
			dbConn = ConnectionPool.getInstance().getConnection(getView().getDataSourceID());
			PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
			Connection c = dbConn instanceof DelegatingConnection ? 
					((DelegatingConnection)dbConn).getInnermostDelegate() : dbConn;
			// Script connections cannot be counted.
			if((c instanceof ScriptConnection)) return Integer.MAX_VALUE; //JS数据源无法获取行数
			if (getView().getDataSource().getTransactionIsolation() != Connection.TRANSACTION_NONE && DbUtil.supportsTransactions(dbConn)) {
				dbConn.setAutoCommit(false);
			}
			
			// A procedure is run and its rows counted up to the cap. With maxRows 1000, reaching
			// row 1001 sets tooMuchRows and returns Integer.MAX_VALUE.
			if(isProcedureView){
				ISystemConfigService configService = FreeQueryModule.getInstance().getSystemConfigService();
				ISystemConfig config = configService.getSystemConfig(SysParams.MEMDB_MAXROW.name());
				int maxRows = config == null ? 1000 : Integer.parseInt(config.getValue());
				dbRs = runProcedure(dbConn, viewState.getDbType(), 0, maxRows);
        		int count = 0;
        		tooMuchRows = false;
        		while(dbRs.next()){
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
			// The prepare part of a multi-statement expression runs before counting.
			if(expr.isMutilSql() && expr.getOutputSql() > 0){
	   			String prepareSQL = expr.getExpressionItems().get(0).getSQLPart().getSqlStr();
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
				// With a finished extract, the cleanup script runs on the original connection, and
				// counting moves to the cache database with the state temporarily switched.
				DatasetExtractMark extractTOMppMark = getExtractTOMppMark();
				if(extractTOMppMark != null){
					tmpExpr = getMppExpr(extractTOMppMark, viewState);
					// The cleanup script runs on the original connection, where the prepare script
					// ran; the cache's expression then leaves finally none to run.
					try{
						runPrepareSQL(dbConn, expr.getSQLPart().getCleanupSqlStr().split(SQLSplitRegex.SPLIT_REGEX_STRING));
					}catch(SQLException e){
						log.warn("Run Clean Up fail.", e);
					}
					expr = tmpExpr;
					closeDBObject(null,null,dbConn);
					//替换掉dsId为缓存库
					String destDSId = QUARARIX_MPP_ID;
					DataSource dataSource = DataSourceService.getInstance().getDataSource(destDSId);
					dbConn = ConnectionPool.getInstance().getConnection(destDSId);
					viewState.setDbType(dataSource.getDriverType());
					viewState.setDsId(destDSId);
					getView().setTempDataSource(dataSource);
				}
				sql = SQLBuilder.getSQL(tmpExpr,viewState);
			}
			// INFORMIX and KYLIN are counted by reading every row of the query itself.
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
			// The count statement is registered separately from the running query statement, so
			// each can be reached.
			setRunningCountStat(dbStat);//设置执行对象dbStat
			// The query becomes a subquery: "select a from t" turns into "select count(*) from
			// (select a from t) tcounttable".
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
				// If counting fails, PostgreSQL and Greenplum roll back first, since their
				// transaction cannot continue after an error. The count is then retried without
				// ORDER BY, and retried once more with the looser pattern of removeOrderByClause2.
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
			// A count query that returns no row is reported as Integer.MAX_VALUE.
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
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR_FOR_GET_TOTAL_ROW, e).setDetail(sql);
		} finally {
			//恢复
			viewState.setDbType(dbType);
			viewState.setDsId(dsId);
			getView().setTempDataSource(null);
			QuararixTaskHelper.endTask();
			try{
				closeDBObject(dbRs, dbStat, null);
				if(expr != null && expr.isMutilSql() && expr.getOutputSql() < expr.getExpressionItems().size() - 1){//SQL已经执行完毕，运行收尾脚本
		   			String prepareSQL = expr.getExpressionItems().get(expr.getOutputSql() + 1).getSQLPart().getSqlStr();
		   			try{
		   				runPrepareSQL(dbConn, prepareSQL.split(SQLSplitRegex.SPLIT_REGEX_STRING));
		   			}catch(SQLException e){//运行收尾脚本出错，仅记录在日志中
		   				log.warn("Run Clean Up fail.", e);
		   			}
				}
				cleanup(dbConn);
			}finally{
				closeDBObject(null, null, dbConn);
				// Reset so the next call logs SQL execution only when it detects a data source
				// other than the system repository again.
				isWriteSQLExecuteLog = false;
			}
		}
	}

	/**
	 * Removes every ORDER BY list, including those in subqueries, and replaces each with a space.
	 * The final \b ends the match at a word edge: in "order by concat(a,b)" it stops after "b", so
	 * ")" stays.
	 */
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
		// Same pattern without the final \b, so in "order by concat(a,b)" the trailing ")" is
		// removed too.
		if(sql == null) return null;
		String regex = "\\s+ORDER\\s+BY\\s+[^\\s,]+(\\s+(ASC|DESC))?"
				+ "(\\s+NULLS\\s+(FIRST|LAST))?(\\s*,\\s*[^\\s,]+(\\s+(ASC|DESC))?(\\s+NULLS\\s+(FIRST|LAST))?)*";
		sql = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(sql).replaceAll(" ");
		return sql;
	}

	/**
	 * Drops the temporary tables #tb on MSSQL and FQIfxTemp on INFORMIX, which the view's SQL may
	 * create. Errors are ignored, as the table may not exist.
	 */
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
		// Calls the view's procedure and returns the result set with rows of earlier pages already
		// skipped. The result is an OUT cursor, a function return value or the n-th result set,
		// depending on the database and the procedure's result index.
		ProcedureQuery query = (ProcedureQuery)getView().getMainQuery();
		BasicProcedure proc = FreeQueryDAOFactory.getBasicProcedureDAO().load(query.getProcedureId());
		if(proc == null)
			throw new QuararixException(FreeQueryErrorCode.META_PROC_NOT_EXISTS).setDetail(query.getProcedureId()); 
		boolean isPgSQL = ((dbType == DBType.POSTGRESQL) || (dbType ==DBType.GREENPLUM));
		String sql ="";
		// MACRO procedures are called with "EXEC"; others use the JDBC call escape.
		if(proc.getTableType()!=null && proc.getTableType()==JDBCTableType.MACRO)
			sql = getExecableSQL(proc,dbType);
		else
			sql = getCallableSQL(proc,dbType);
		// An Oracle or TimesTen procedure described as a function gets "? = " after the brace: "{
		// call P(?) }" becomes "{ ? =  call P(?) }".
		if ((dbType == DBType.ORACLE || dbType == DBType.TIMESTEN) && proc.getDesc()!=null && proc.getDesc().indexOf("function")!=-1){
			sql = "{ ? = " + sql.substring(1);
		}
		JdbcUtil.logSqlInfo("Proc:"+sql);
		// A positive stored index names an OUT parameter. Zero or a negative index, once negated,
		// is the 0-based position among returned result sets, so -2 selects the third.
		int resultIndex = proc.getResultIndex();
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
            // Update counts are passed over. The loop stops at the wanted result set or when no
            // results remain, leaving rs at the last result set seen.
            while(hasResultSet || prep.getUpdateCount() != -1) {
                if(hasResultSet){
                	rs = prep.getResultSet();
                	if(rsCount == resultIndex) break;
                	rsCount++ ;
                }
                hasResultSet = prep.getMoreResults();
            }

            if(rs!=null){
            	int i = 0;
            	// Earlier pages are skipped by hand: page 2 at 50 rows per page skips 100 rows.
            	int to = getRowsPerPage() * pageNum;
	        	while(++i <= to && rs.next()); 
				return rs;
            }else
            	throw new QuararixException(FreeQueryErrorCode.SQL_ERROR).setDetail(StringUtil.getLanguageValue("Noresultset")); 
		}else{
			CallableStatement call = dbConn.prepareCall(sql);
			setRunningStat(call);
			// The cursor OUT parameter is registered with the database's cursor type before
			// parameters are bound.
			if(proc.getResultIndex() > 0){
				//游标作为输出参数，按数据库类型注册输出类型
				int resultSetType = getResultSetType(viewState.getDbType());
				call.registerOutParameter(proc.getResultIndex(), resultSetType);
				
			}else if(isPgSQL){ //PgSQL特殊：返回第1个参数,固定为游标类型。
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

				// For MACRO calls, further results are stepped through until the wanted index is
				// reached.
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
			// Oracle-family cursors are read from the OUT parameter or from parameter 1 for
			// functions, and cast to ResultSet.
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
			// Other databases step through returned results. Reaching neither a result set nor an
			// update count before the wanted index fails with a no-result-set error.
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

	

	/**
	 * Binds the view's parameter values to the procedure's parameters by mapped id and returns
	 * them as text for logging, such as "[ 5,abc]". With no values the text is "[]", since the
	 * trailing space is replaced.
	 */
	private String setProcedureParams(ProcedureQuery query, BasicProcedure proc, CallableStatement call) throws SQLException, ParseException {
		Map<String, BasicProcedureParam> paramIdToProcParam = new HashMap<String, BasicProcedureParam>();
		StringBuilder buff = new StringBuilder("[ ");
		for (BasicProcedureParam param : proc.getParams())
			paramIdToProcParam.put(param.getId(), param);

		DBType dbType = proc.getDataSource().getDriverType();
		boolean isPgSQL = (dbType == DBType.POSTGRESQL || dbType == DBType.GREENPLUM);

		// 支持存储过程调用时使用有返回值的调用方式，即PostgreSQL、Greenplum、Oracle的function类型调用方式
		int paramIndexOffset = (isPgSQL) ? 1 : 0;
		if (dbType == DBType.ORACLE || dbType == DBType.TIMESTEN) {
			// An Oracle or TimesTen procedure counts as a function only when its description
			// contains the word "function". Only then does its index move up like PostgreSQL's,
			// matching the "? = " that runProcedure puts before the call.
			if (proc.getDesc() != null && proc.getDesc().indexOf("function") != -1)
				paramIndexOffset = 1;
		}

		Map<String, ParamValue> paramValues = viewState.getParamValues();

		SimpleDateFormat dateFormat = null, timeFormat = null, datetimeFormat = null;
		for (OutputParameter outputParam : viewState.getOutputParameters()) {
			ParamValue paramValue = paramValues.get(outputParam.getId());

			String charset = outputParam.getDataSource().getDbCharset();
			String toCharset = outputParam.getDataSource().getDbToCharset();

            for (String paramId : outputParam.getChildren())
            {
                for(String basicProcParamId : query.getBasicProcParamIdByParamId(paramId)){
                	BasicProcedureParam param = paramIdToProcParam.get(basicProcParamId);
                	int index = param.getIndex() + paramIndexOffset;

					if (paramValue instanceof StrValue) {
						String value = ((StrValue) paramValue).getValue();
						// A quoted string loses its surrounding quotes: "'abc'" becomes "abc".
						if (value != null && value.length() > 0 && value.charAt(0) == '\'')
							value = value.substring(1, value.lastIndexOf('\''));

						log.debug("proc param " + index + " value: " + value);
						buff.append(value).append(',');
	
						switch (param.getDataType()) {
						case INTEGER:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.INTEGER);
							else
								call.setInt(index, Integer.parseInt(value));
							break;
	
						case DOUBLE:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.DOUBLE);
							else
								call.setDouble(index, Double.parseDouble(value));
							break;
	
						case STRING:
							String newValue = null;
							// Values go to the database in the direction opposite to reading, from
							// toCharset back to the source charset.
							if (!StringUtil.isNullOrEmpty(toCharset))
								newValue = StringUtil.changeCharsetFromTo(value, toCharset, charset);
							else
								newValue = StringUtil.changeCharsetTo(value, charset);// 字符转码
							call.setString(index, newValue);
							break;
	
						case DATE:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.DATE);
							else {
								// The date format is created lazily and shared for the whole call;
								// time and datetime formats are made for each value, as the StrValue
								// and DateValue branches parse them with different patterns.
								if (dateFormat == null)
									dateFormat = new SimpleDateFormat("yyyy-MM-dd");
								call.setDate(index, new java.sql.Date(dateFormat.parse(value).getTime()));
							}
							break;
	
						case TIME:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.TIME);
							else {
								// Time values from text use HH:mm:ss; DateValue values use HH:mm
								// below.
								timeFormat = new SimpleDateFormat("HH:mm:ss");
								call.setTime(index, new Time(timeFormat.parse(value).getTime()));
							}
							break;
	
						case DATETIME:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.TIMESTAMP);
							else {
								datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								call.setTimestamp(index, new Timestamp(datetimeFormat.parse(value).getTime()));
							}
							break;
						case ARRAY:
							
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.ARRAY);
							else {
								// Arrays are comma-separated text. Oracle binds them through the
								// ARRAY_NUM type on the inner connection; other databases use
								// createArrayOf("VARCHAR").
								String[] strs = value.split(",");	
								Array strArray = null;
                                if(dbType == DBType.ORACLE) {//Oracle独有的
                                    Connection c =call.getConnection();
                                    if(c instanceof DelegatingConnection) {
                                        PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
                                        c = ((DelegatingConnection) c).getInnermostDelegate();
                                    }
                                    ArrayDescriptor arrayDescriptor = ArrayDescriptor.createDescriptor("ARRAY_NUM", c);
                                    strArray = new ARRAY(arrayDescriptor, c, strs);
								} else {
                                    strArray = call.getConnection().createArrayOf("VARCHAR", strs);
                                }
								call.setArray(index, strArray);
							}
					        break;
						default:
							throw new QuararixException(FreeQueryErrorCode.PARAM_TYPE_ERROR)
								.setDetail(param.getName() + "\n" + paramValue.getClass().getName() + " --> " + param.getDataType());
						}						
					} else if (paramValue instanceof NumValue) {
						log.debug("proc param " + index + " value: " + paramValue);
						buff.append(((NumValue) paramValue).getNumber()).append(',');
	
						switch (param.getDataType()) {
						case INTEGER:
							// The cast drops any fraction, so 3.9 binds as 3.
							call.setInt(index, (int) ((NumValue) paramValue).getNumber());
							break;
	
						case DOUBLE:
							call.setDouble(index, ((NumValue) paramValue).getNumber());
							break;
	
						case STRING:
							// A number bound as a string uses Double.toString, so 5 binds as
							// "5.0".
							call.setString(index, Double.toString(((NumValue) paramValue).getNumber()));
							break;
	
						default:
							throw new QuararixException(FreeQueryErrorCode.PARAM_TYPE_ERROR)
								.setDetail(param.getName() + "\n" + paramValue.getClass().getName() + " --> " + param.getDataType());
						}
					} else if (paramValue instanceof DateValue) {
						String value = ((DateValue) paramValue).getValue();
						log.debug("proc param " + index + " value: " + value);
						buff.append(value).append(',');
	
						switch (param.getDataType()) {
						case DATE:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.DATE);
							else {
								if (dateFormat == null)
									dateFormat = new SimpleDateFormat("yyyy-MM-dd");
								call.setDate(index, new java.sql.Date(dateFormat.parse(value).getTime()));
							}
							break;
	
						case TIME:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.TIME);
							else {
								timeFormat = new SimpleDateFormat("HH:mm");
								call.setTime(index, new Time(timeFormat.parse(value).getTime()));
							}
							break;
	
						case DATETIME:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.TIMESTAMP);
							else {
								datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
								call.setTimestamp(index, new Timestamp(datetimeFormat.parse(value).getTime()));
							}
							break;
	
						default:
							throw new QuararixException(FreeQueryErrorCode.PARAM_TYPE_ERROR)
								.setDetail(param.getName() + "\n" + paramValue.getClass().getName() + " --> " + param.getDataType());
						}
					} else if (paramValue instanceof MultiValue) {
						// MultiValue 与字符串等价
						String value = SQLPartBuilder.getSQLPart((MultiValue) paramValue).getSqlStr();

						log.debug("proc param " + index + " value: " + value);
						buff.append(value).append(',');
						
						if (param.getDataType() == ValueType.STRING) {
							call.setString(index, value);
						} else {
							throw new QuararixException(FreeQueryErrorCode.PARAM_TYPE_ERROR)
								.setDetail(param.getName() + "\n" + paramValue.getClass().getName() + " --> " + param.getDataType());
						}
					} else if (paramValue == null) {
						log.debug("proc param " + index + " value: null");
						buff.append("null,");

						int type = -1;
						switch (param.getDataType()) {
						case INTEGER:
							type = Types.INTEGER;
							break;

						case DOUBLE:
							type = Types.DOUBLE;
							break;

						case STRING:
							type = Types.VARCHAR;
							break;

						case DATE:
							type = Types.DATE;
							break;

						case TIME:
							type = Types.TIME;
							break;

						case DATETIME:
							type = Types.TIMESTAMP;
							break;
						default:
							break;
						}

						call.setNull(index, type);
					} else {
						throw new QuararixException(FreeQueryErrorCode.PARAM_TYPE_ERROR)
							.setDetail(param.getName() + "\n" + paramValue.getClass().getName() + " --> " + param.getDataType());
					}
                }
                
            }
		}

		if (buff.length() > 0)
			buff.setCharAt(buff.length() - 1, ']');
		return buff.toString();
	}

	/**
	 * The PreparedStatement version used for TERADATA_V12 binds indexes without an offset. It has
	 * no ARRAY case and no branch for a missing value. With no values it returns "]", since the
	 * opening bracket is the last character.
	 */
	private String setProcedureParams(ProcedureQuery query, BasicProcedure proc, PreparedStatement call) throws SQLException, ParseException {
		Map<String, BasicProcedureParam> paramIdToProcParam = new HashMap<String, BasicProcedureParam>();
		StringBuilder buff = new StringBuilder("[");
		for (BasicProcedureParam param : proc.getParams())
			paramIdToProcParam.put(param.getId(), param);

		Map<String, ParamValue> paramValues = viewState.getParamValues();

		SimpleDateFormat dateFormat = null, timeFormat = null, datetimeFormat = null;
		for (OutputParameter outputParam : viewState.getOutputParameters()) {
			ParamValue paramValue = paramValues.get(outputParam.getId());

			String charset = outputParam.getDataSource().getDbCharset();
			String toCharset = outputParam.getDataSource().getDbToCharset();

            for (String paramId : outputParam.getChildren()){
                for(String basicProcParamId : query.getBasicProcParamIdByParamId(paramId)){
                	BasicProcedureParam param = paramIdToProcParam.get(basicProcParamId);
                	int index = param.getIndex();
					
					if (paramValue instanceof StrValue) {
						String value = ((StrValue) paramValue).getValue();
						if (value != null && value.length() > 0 && value.charAt(0) == '\'')
							value = value.substring(1, value.lastIndexOf('\''));

						log.debug("proc param " + index + " value: " + value);
						buff.append(value).append(',');
	
						switch (param.getDataType()) {
						case INTEGER:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.INTEGER);
							else
								call.setInt(index, Integer.parseInt(value));
							break;
	
						case DOUBLE:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.DOUBLE);
							else
								call.setDouble(index, Double.parseDouble(value));
							break;
	
						case STRING:
							String newValue = null;
							if (!StringUtil.isNullOrEmpty(toCharset))
								newValue = StringUtil.changeCharsetFromTo(value, toCharset, charset);
							else
								newValue = StringUtil.changeCharsetTo(value, charset);// 字符转码
							call.setString(index, newValue);
							break;
	
						case DATE:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.DATE);
							else {
								if (dateFormat == null)
									dateFormat = new SimpleDateFormat("yyyy-MM-dd");
								call.setDate(index, new java.sql.Date(dateFormat.parse(value).getTime()));
							}
							break;
	
						case TIME:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.TIME);
							else {
								timeFormat = new SimpleDateFormat("HH:mm:ss");
								call.setTime(index, new Time(timeFormat.parse(value).getTime()));
							}
							break;
	
						case DATETIME:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.TIMESTAMP);
							else {
								datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								call.setTimestamp(index, new Timestamp(datetimeFormat.parse(value).getTime()));
							}
							break;
						default:
							throw new QuararixException(FreeQueryErrorCode.PARAM_TYPE_ERROR)
								.setDetail(param.getName() + "\n" + paramValue.getClass().getName() + " --> " + param.getDataType());
						}						
					} else if (paramValue instanceof NumValue) {
						log.debug("proc param " + index + " value: " + paramValue);
						buff.append(((NumValue) paramValue).getNumber()).append(',');
	
						switch (param.getDataType()) {
						case INTEGER:
							call.setInt(index, (int) ((NumValue) paramValue).getNumber());
							break;
	
						case DOUBLE:
							call.setDouble(index, ((NumValue) paramValue).getNumber());
							break;
	
						case STRING:
							call.setString(index, Double.toString(((NumValue) paramValue).getNumber()));
							break;
	
						default:
							throw new QuararixException(FreeQueryErrorCode.PARAM_TYPE_ERROR)
								.setDetail(param.getName() + "\n" + paramValue.getClass().getName() + " --> " + param.getDataType());
						}
					} else if (paramValue instanceof DateValue) {
						String value = ((DateValue) paramValue).getValue();
						log.debug("proc param " + index + " value: " + value);
						buff.append(value).append(',');
	
						switch (param.getDataType()) {
						case DATE:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.DATE);
							else {
								if (dateFormat == null)
									dateFormat = new SimpleDateFormat("yyyy-MM-dd");
								call.setDate(index, new java.sql.Date(dateFormat.parse(value).getTime()));
							}
							break;
	
						case TIME:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.TIME);
							else {
								timeFormat = new SimpleDateFormat("HH:mm");
								call.setTime(index, new Time(timeFormat.parse(value).getTime()));
							}
							break;
	
						case DATETIME:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.TIMESTAMP);
							else {
								datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
								call.setTimestamp(index, new Timestamp(datetimeFormat.parse(value).getTime()));
							}
							break;
	
						default:
							throw new QuararixException(FreeQueryErrorCode.PARAM_TYPE_ERROR)
								.setDetail(param.getName() + "\n" + paramValue.getClass().getName() + " --> " + param.getDataType());
						}
					} else if (paramValue instanceof MultiValue) {
						// MultiValue 与字符串等价
						String value = SQLPartBuilder.getSQLPart((MultiValue) paramValue).getSqlStr();
	
						log.debug("proc param " + index + " value: " + value);
						buff.append(value).append(',');
						
						if (param.getDataType() == ValueType.STRING) {
							call.setString(index, value);
						} else {
							throw new QuararixException(FreeQueryErrorCode.PARAM_TYPE_ERROR)
								.setDetail(param.getName() + "\n" + paramValue.getClass().getName() + " --> " + param.getDataType());
						}
					} else {
						throw new QuararixException(FreeQueryErrorCode.PARAM_TYPE_ERROR)
							.setDetail(param.getName() + "\n" + paramValue.getClass().getName() + " --> " + param.getDataType());
					}
                }
                
            }
		}
		
		if (buff.length() > 0)
			buff.setCharAt(buff.length() - 1, ']');
		return buff.toString();
	}

	/**
	 * Builds a JDBC call escape. Schema S, name P, two parameters and a result index give "{ call
	 * "S"."P"( ?,?,?) }" when the quote is a double quote. With no parameters the text is "{ call
	 * P() }".
	 */
	private String getCallableSQL(BasicProcedure proc, DBType dbType) {
		String identifierQuoteString = proc.getDataSource().getIdentifierQuoteString();
		if (StringUtil.isNullOrEmpty(identifierQuoteString))
			identifierQuoteString = "";

		StringBuilder buff = new StringBuilder();

		buff.append("{ ");
		
		// PostgreSQL、Greenplum使用有返回值的调用方式
		if (dbType == DBType.POSTGRESQL || dbType == DBType.GREENPLUM) {
			buff.append("? = ");
		}
		
		buff.append("call ");

		if (!StringUtil.isNullOrEmpty(proc.getSchema()))
			buff.append(identifierQuoteString).append(proc.getSchema()).append(identifierQuoteString).append('.');
		buff.append(identifierQuoteString);
		// Oracle and Dameng keep the full name; other databases drop everything up to the first
		// dot, so "pkg.proc" becomes "proc".
		if (dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI || dbType == DBType.DAMENG || dbType == DBType.DAMENG_V6) {
			buff.append(proc.getName());
		} else {
			int index = proc.getName().indexOf('.');
			if (index < 0)
				buff.append(proc.getName());
			else
				buff.append(proc.getName().substring(index + 1));
		}
		buff.append(identifierQuoteString);

		buff.append("( ");
		for (int i = 0; i < proc.getParams().size(); i++)
			buff.append("?,");
		if (proc.getResultIndex() > 0)
			buff.append("?,");

		buff.setCharAt(buff.length() - 1, ')');
		buff.append(" }");

		return buff.toString();
	}
	
	/**
	 * Builds an EXEC call; the schema is not quoted here. Two parameters give "{ EXEC S.P( ?,?)}".
	 * Teradata with no parameters has no parentheses, and TERADATA_V12 loses the braces: " EXEC
	 * S.P( ?,?)".
	 */
	private String getExecableSQL(BasicProcedure proc, DBType dbType) {
		StringBuilder buff = new StringBuilder();
		
		buff.append("{ EXEC ");
		if (!StringUtil.isNullOrEmpty(proc.getSchema()))
			buff.append(proc.getSchema()).append('.');
			
		String identifierQuoteString = proc.getDataSource().getIdentifierQuoteString();
		if (StringUtil.isNullOrEmpty(identifierQuoteString))
			identifierQuoteString = "";
		
		buff.append(identifierQuoteString);  
		
		if (dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI) {
			buff.append(proc.getName());  
		} else {
			int index = proc.getName().indexOf('.');
			if (index < 0)
				buff.append(proc.getName());
			else
				buff.append(proc.getName().substring(index + 1));
		}	
		
		buff.append(identifierQuoteString); 
		
		if (proc.getParams().size() > 0) {
			buff.append("( ");
			for (int i = 0; i < proc.getParams().size(); i++)
				buff .append("?,");
			if (proc.getResultIndex() > 0)
				buff.append("?,");
			
			buff.setCharAt(buff.length() - 1, ')');	
		} else if (dbType == DBType.TERADATA || dbType == DBType.TERADATA_V12) {
			// TERADATA存储过程在执行时如果存储过程没有参数,参数的小括号不能带
		} else {
			buff.append("()");
		}

		buff.append("}");
		
		// TERADATA_V12 去掉外层的花括号
		if (dbType == DBType.TERADATA_V12) {
			return buff.substring(1, buff.length() - 1);
		}
		
		return buff.toString();
	}

	/**
	 * Oracle, ORACLE_OCI and TimesTen use the driver's cursor type for OUT cursors; others use
	 * Types.OTHER.
	 */
	private int getResultSetType(DBType dbType) {
		switch (dbType) {
		case ORACLE:
		case ORACLE_OCI:
		case TIMESTEN:
			return OracleTypes.CURSOR;// Oracle 游标类型
		default:
			return Types.OTHER;
		}
	}

	// Runs the query for the view's database type with paging applied, then logs the run time.
	private ResultSet runSQL(Connection dbConn, String sql, int pageNum,
			int maxRows) throws SQLException {
		PreparedStatement dbPrep = null;
		ResultSet dbRs = null;
		long startTime = System.currentTimeMillis();
		commitRepoConnection();
		switch (viewState.getDbType()) {
		case MSSQL: {
			// The offset is rows per page times the page. Page 2 at 50 rows per page with maxRows
			// 1000 asks for 1000 rows after the first 100.
			sql = SQLLimits.sqlserverLimit(sql, getRowsPerPage() * pageNum,
					maxRows);
			dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
			final Statement cancelStat = dbPrep;
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			setRunningStat(dbPrep);
			dbRs = PreparedStatementWarp.executeQuery(
					dbPrep,
					DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
							.getInstance().getStateModule(), sql));
			break;
		}
		case ORACLE: {
			sql = SQLLimits.oracleLimit(sql, getRowsPerPage() * pageNum,
					maxRows);
			dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
			final Statement cancelStat = dbPrep;
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			setRunningStat(dbPrep);
			dbRs = PreparedStatementWarp.executeQuery(
					dbPrep,
					DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
							.getInstance().getStateModule(), sql));
			break;
		}
		case DB2:
		case DB2_V9: {
			// The first page binds one value, maxRows. Later pages bind a start of rows per page
			// times the page and an end of start plus maxRows: page 2 at 50 rows with maxRows 1000
			// binds 100 and 1100.
			if(pageNum == 0) {
				sql = SQLLimits.db2Limit(sql,false);
				dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
				setRunningStat(dbPrep);
				dbPrep.setInt(1, maxRows);
			}else {
				sql = SQLLimits.db2Limit(sql,true);
				dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
				setRunningStat(dbPrep);
				dbPrep.setInt(1, getRowsPerPage() * pageNum);
				dbPrep.setInt(2, getRowsPerPage() * pageNum + maxRows);
			}
			final Statement cancelStat = dbPrep;
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			dbRs = PreparedStatementWarp.executeQuery(dbPrep,
					DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
							.getInstance().getStateModule(), sql));
			break;
		}
		case DB2_400: {
			if(pageNum == 0) {
				// Hibernate's DB2400Dialect writes the limit, with offset placeholders only after
				// the first page; values are bound as for DB2.
				sql = new DB2400Dialect().getLimitString(sql,false);
				dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
				setRunningStat(dbPrep);
				dbPrep.setInt(1, maxRows);
			}else {
				sql = new DB2400Dialect().getLimitString(sql,true);
				dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
				setRunningStat(dbPrep);
				dbPrep.setInt(1, getRowsPerPage() * pageNum);
				dbPrep.setInt(2, getRowsPerPage() * pageNum + maxRows);
			}
			final Statement cancelStat = dbPrep;
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			dbRs = PreparedStatementWarp.executeQuery(dbPrep,
					DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
							.getInstance().getStateModule(), sql));
			break;
		}
		case KYLIN:
		case HANA:
		case POSTGRESQL:
		case GREENPLUM:
		case VERTICA:
		case DAMENG:
		case DAMENG_V6: {
			sql = SQLLimits.postgreSQLLimit(sql, getRowsPerPage() * pageNum,
					maxRows);
			dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
			final Statement cancelStat = dbPrep;
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			setRunningStat(dbPrep);
			dbRs = PreparedStatementWarp.executeQuery(
					dbPrep,
					DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
							.getInstance().getStateModule(), sql));
			dbRs.getMetaData();
			break;
		}
		case PRESTO:
		case ALIYUN_MAX_COMPUTE: {
			
			// The ORDER BY list comes from the view's order-bys, or from all output fields when
			// none is set, taking the alias after " as ". "t.a as F1" contributes "F1".
			StringBuffer sb = new StringBuffer();
			List<OrderBy> orderBys = viewState.getOrderBys();
			if (orderBys.size() > 0) {
				for (OrderBy orderBy : orderBys) {
					String fieldId = orderBy.getFieldId();
					if (fieldId == null) {
						continue;
					}
					AbstractFieldBO fieldBO = MetaDataRuntimeContext
							.getInstance().searchAbstractFieldBO(fieldId);
					if (fieldBO == null) {
						continue;
					}
					String sqlPart = fieldBO.getSelectSqlPart().getSqlStr();
					if (sqlPart.indexOf(" as ") != -1) {
						sqlPart = sqlPart.substring(sqlPart.indexOf("" + " as ") + " as ".length());
					}
					sb.append(sqlPart).append(
							" ").append(orderBy.getOrderByType()).append(",");
				}
			} else {
				for (ReportField rf : viewState.getOutputFields()) {
					String fieldId = rf.getId();
					if (fieldId == null) {
						continue;
					}
					AbstractFieldBO fieldBO = MetaDataRuntimeContext
							.getInstance().searchAbstractFieldBO(fieldId);
					if (fieldBO == null) {
						continue;
					}
					String sqlPart = fieldBO.getSelectSqlPart().getSqlStr();
					if (sqlPart.indexOf(" as ") != -1) {
						sb.append(sqlPart.substring(sqlPart.indexOf("" + " as ") + " as ".length())).append(",");
					} else {
						sb.append(sqlPart).append(",");
					}
				}
			}
			if ((sb.length()) > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
			sql = SQLLimits.prestoLimit(sql, getRowsPerPage() * pageNum,
					maxRows, sb.toString());
			dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
			final Statement cancelStat = dbPrep;
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			setRunningStat(dbPrep);
			dbRs = PreparedStatementWarp.executeQuery(
					dbPrep,
					DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
							.getInstance().getStateModule(), sql));
			break;
		}
		// INFORMIX SQL is several statements split on ";". The first page caps rows with
		// setMaxRows. Later pages use a scrollable result and absolute(): page 3 at 20 rows with
		// maxRows 20 caps at 81 rows and moves to row 60, so the next row read is 61.
		case INFORMIX: {
			if(pageNum == 0) {
				List<String> str = StringUtil.split(sql, ";");
				int len = str.size()-1;
				for(int i = 0;i < len;i++) {
					dbPrep = JdbcUtil.prepareStatement(dbConn, str.get(i));
					boolean hasRs = PreparedStatementWarp.execute(dbPrep,
							DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule.getInstance()
									.getStateModule(), str.get(i)));
					if (hasRs) {
						dbPrep.getResultSet().close();
					}
					dbPrep.close();
				}
				String tmpSQL = str.get(str.size()-1);
				dbPrep = JdbcUtil.prepareStatement(dbConn, tmpSQL);
				final Statement cancelStat = dbPrep;
				QuararixTaskHelper.startTask("Execute SQL", tmpSQL, new Runnable() {
					public void run() {
						try {
							cancelStat.cancel();
						} catch (SQLException e) {
						}
					}
				});
				dbPrep.setMaxRows(maxRows);
				setRunningStat(dbPrep);
				dbRs = PreparedStatementWarp.executeQuery(dbPrep,
						DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule.getInstance()
								.getStateModule(), tmpSQL));
			}else {
				List<String> str = StringUtil.split(sql, ";");
				int len = str.size()-1;
				for(int i = 0;i < len;i++) {
					dbPrep = JdbcUtil.prepareStatement(dbConn, str.get(i));
					final Statement cancelStat = dbPrep;
					QuararixTaskHelper.startTask("Execute SQL", str.get(i),
							new Runnable() {
								public void run() {
									try {
										cancelStat.cancel();
									} catch (SQLException e) {
									}
								}
							});
					boolean hasRs = PreparedStatementWarp.execute(dbPrep,
							DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule.getInstance()
									.getStateModule(), str.get(i)));
					if (hasRs) {
						dbPrep.getResultSet().close();
					}
					dbPrep.close();
				}
				
				dbPrep = JdbcUtil.prepareStatement(dbConn, str.get(str.size()-1), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				final Statement cancelStat = dbPrep;
				QuararixTaskHelper.startTask("Execute SQL", str.get(str.size()-1),
						new Runnable() {
							public void run() {
								try {
									cancelStat.cancel();
								} catch (SQLException e) {
								}
							}
						});
				setRunningStat(dbPrep);
				dbPrep.setMaxRows(maxRows + getRowsPerPage() * pageNum + 1);
				dbRs = PreparedStatementWarp.executeQuery(
						dbPrep,
						DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
								.getInstance().getStateModule(), str.get(str.size()-1)));
				dbRs.absolute(getRowsPerPage() * pageNum);
			}
			break;
		}
		case TIMESTEN: {
			sql = SQLLimits.timesTenLimit(sql, getRowsPerPage() * pageNum,
					maxRows);
			dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
			final Statement cancelStat = dbPrep;
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			setRunningStat(dbPrep);
			dbRs = PreparedStatementWarp.executeQuery(
					dbPrep,
					DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
							.getInstance().getStateModule(), sql));
			break;
		}
		case GBASE8T: {
			sql = SQLLimits.gbaseLimit(sql, getRowsPerPage() * pageNum,
					maxRows);
			dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
			final Statement cancelStat = dbPrep;
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			setRunningStat(dbPrep);
			dbRs = PreparedStatementWarp.executeQuery(
					dbPrep,
					DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
							.getInstance().getStateModule(), sql));
			break;
		}
		case MYSQL:
		case INFOBRIGHT:
		case GBASE:
		case GBASE8S_V84:
		case XINGHUAN:
		case HADOOP_HIVE:
		case CLICK_HOUSE: {
			// Hive and Xinghuan skip the limit when all rows are requested
			if (maxRows !=  Integer.MAX_VALUE || ((viewState.getDbType() != DBType.HADOOP_HIVE) && (viewState.getDbType() != DBType.XINGHUAN))) {
				  sql = SQLLimits.mysqlLimit(sql, getRowsPerPage() * pageNum, maxRows);
			}
			dbPrep = JdbcUtil.prepareStatement(dbConn, sql);

			final Statement cancelStat = dbPrep;
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			setRunningStat(dbPrep);
			dbRs = PreparedStatementWarp.executeQuery(dbPrep,  DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule.getInstance()
							.getStateModule(), sql));
			break;
		}
		case ALIYUN_ANALYTIC_DB: {
			// The limit is added, then AnalyticDB engine handling, and rows before the page are
			// skipped with next().
			sql = SQLLimits.onlySupportLimit(sql, getRowsPerPage() * pageNum, maxRows);
			DataSource ds = this.getView().getDataSource();
			sql = AliyunAnalyticDBHelper.dealEngine(sql, ds.getUrl());
			dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
			final Statement cancelStat = dbPrep;
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			setRunningStat(dbPrep);
			dbRs = dbPrep.executeQuery();
			int index = 0;
			int to = getRowsPerPage() * pageNum;
			while (++index <= to && dbRs.next());
			break;
		}
		case IMPALA: {
			String orderField = null;
			// With no order-by, Impala paging sorts on the first output field's SQL.
			if (viewState.getOrderBys().size() == 0) {// 如果orderBy列表为空,取所选择输出字段的第1个字段作为order by
				String firstFieldId = viewState.getOutputFields().get(0)
						.getId();
				orderField = MetaDataRuntimeContext.getInstance()
						.searchAbstractFieldBO(firstFieldId).getSQLPart()
						.getSqlStr();
			}

			sql = SQLLimits.impalaLimit(sql, getRowsPerPage() * pageNum,
					maxRows, orderField);
			dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
			final Statement cancelStat = dbPrep;
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			setRunningStat(dbPrep);
			dbRs = PreparedStatementWarp.executeQuery(
					dbPrep,
					DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
							.getInstance().getStateModule(), sql));
			break;
		}
		case SPARK_SQL: {
			// Spark gets its limit, and rows before the page are also skipped with next().
			sql = SQLLimits.sparkSQLLimit(sql, getRowsPerPage() * pageNum,
					maxRows);
			dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
			final Statement cancelStat = dbPrep;
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			setRunningStat(dbPrep);
			dbRs = PreparedStatementWarp.executeQuery(
					dbPrep,
					DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
							.getInstance().getStateModule(), sql));
			int idx = 0;
			int offset = getRowsPerPage() * pageNum;
			while (++idx <= offset && dbRs.next())
				;
			break;
		}
		case TERADATA:
		case TERADATA_V12:{
			// SQL that already has a QUALIFY clause is not wrapped; it is capped with setMaxRows
			// and the earlier pages are skipped by hand, so the cap includes them.
			if (sql.toLowerCase().indexOf("qualify") < 0) {
				// Without QUALIFY the SQL is wrapped with 1-based bounds: page 2 at 50 rows with
				// maxRows 1000 asks for rows 101 to 1100.
				sql = SQLLimits.teradataLimit(sql,
						getRowsPerPage() * pageNum + 1, getRowsPerPage()
								* pageNum + maxRows);
				dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
				final Statement cancelStat2 = dbPrep;
				QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
					public void run() {
						try {
							cancelStat2.cancel();
						} catch (SQLException e) {
						}
					}
				});
				setRunningStat(dbPrep);
				dbRs = PreparedStatementWarp.executeQuery(
						dbPrep,
						DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
								.getInstance().getStateModule(), sql));
			} else {
				dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
				final Statement cancelStat2 = dbPrep;
				QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
					public void run() {
						try {
							cancelStat2.cancel();
						} catch (SQLException e) {
						}
					}
				});
				dbPrep.setMaxRows(getRowsPerPage() * pageNum + maxRows);
				setRunningStat(dbPrep);
				dbRs = PreparedStatementWarp.executeQuery(
						dbPrep,
						DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
								.getInstance().getStateModule(), sql));
				int index = 0;
				int to = getRowsPerPage() * pageNum;
				while (++index <= to && dbRs.next());
			}
			break;
			}
		// Other databases are capped with setMaxRows at the offset plus maxRows, and the offset
		// rows are skipped by hand. Page 2 at 50 rows with the cache off caps at 150 and skips
		// 100.
		default: {
			dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
			final Statement cancelStat = dbPrep;
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			int to = getRowsPerPage() * pageNum;
			if (this.getView().isEnabledCache()) {
				ISystemConfig config = FreeQueryModule.getInstance()
						.getSystemConfigService()
						.getSystemConfig(SysParams.MEMDB_MAXROW.name());
				maxRows = config == null ? 1000 : Integer.parseInt(config.getValue());
			}
			maxRows = Math.max(maxRows, viewState.getRowsPerPage());
			try {
				dbPrep.setMaxRows(to + maxRows);
			} catch (SQLException e) {
			}
			setRunningStat(dbPrep);
			dbRs = PreparedStatementWarp.executeQuery(
					dbPrep,
					DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
							.getInstance().getStateModule(), sql));
			int index = 0;
			to = getRowsPerPage() * pageNum;
			while (++index <= to && dbRs.next());
			break;
		}
		}
		// Run time is measured from before the repository commit to the return of the query.
		long runningTime = System.currentTimeMillis() - startTime;
		JdbcUtil.logSqlInfo("executeQuery: " + runningTime + "ms. --> " + sql);
		if (isWriteSQLExecuteLog)
			writeSQLExecuteLog(runningTime, sql);
		return dbRs;
	}

	

	private ResultSet runRawSQL(Connection dbConn, String sql, int pageNum)
			throws SQLException {
		PreparedStatement dbPrep = null;
		ResultSet dbRs = null;

		//必须从index=0开始，如果要查后5页，先从前算
		int to = getRowsPerPage() * pageNum; // 不准，对于查询的数据有影响
		if (to < 0) {
			to = Integer.MAX_VALUE;  
		}

		ISystemConfig config = FreeQueryModule.getInstance().getSystemConfigService()
				.getSystemConfig(SysParams.MEMDB_MAXROW.name());
		int maxRows = config == null ? 1000 : Integer.parseInt(config.getValue());
		maxRows = Math.max(maxRows, viewState.getRowsPerPage());

		// Keeps offset plus maxRows within int range: an offset of Integer.MAX_VALUE with maxRows
		// 1000 becomes Integer.MAX_VALUE - 1000.
		if (Integer.MAX_VALUE - to < maxRows) {
			to = Integer.MAX_VALUE - maxRows;
		}

		boolean isNeedDoNext = true;
		// When the view asks for a limit and the data source supports one, the database skips the
		// offset and no rows are skipped by hand.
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
		setRunningStat(dbPrep);
		QuararixTaskHelper.startTask("Execute SQL", sql);

        try {
			if (viewState.getDbType() == DBType.GBASE) {
				// GBASE gets -1, while other drivers are capped at the offset plus the page cap;
				// drivers that reject the cap are ignored.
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
	

		// Rows of earlier pages are skipped. hasRow records whether the last next() found a row.
		if (isNeedDoNext) {
            //跳过当前页之前的数据
			int index = 0;
			boolean hasRow = true;
			// Skips the rows of earlier pages by hand when the SQL could not be given a
			// database-side limit. The loop stops after `to` rows or at the end of the result, and
			// `hasRow` keeps whether the last next() found a row.
			while (++index <= to && (hasRow = dbRs.next())) {
			}
			
			//数据已读完时，DB2重新执行查询并定位到末尾
			if (!hasRow) { 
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
	 * Runs each non-empty statement of a prepare or cleanup script on one statement object, in
	 * order. For statements that return an update count it records the 1-based index, the SQL and
	 * the count. When the first entry is not empty, that record becomes the JSON text in
	 * updateRowCountInfo.
	 */
	public void runPrepareSQL(Connection dbConn, String[] sqlList) throws SQLException {
		// An empty array returns before a statement is created.
		if (sqlList.length == 0)
			return;

		Statement dbStat = dbConn.createStatement();
		StuckSQLTask task = null;

		try {
			List<Map> updateRowCountList = new ArrayList();
			for (int i = 0; i < sqlList.length; i++) {
				// Blank entries, such as those left between two separators, are skipped but still
				// advance the index.
				if (StringUtil.isNullOrEmpty(sqlList[i])) {
					continue;
				}
				
				// 对于前置sql进行ddl\dml的校验
                if (SQLPartUtil.isDDLOrDMLSql(sqlList[i]) && "true".equals(SystemConfigService.getInstance().getValue(
                        "SQLDDLDMLAUTHORITY_CONTROL_SWITCH"))) {
					// When SQLDDLDMLAUTHORITY_CONTROL_SWITCH is "true", DDL or DML in the script
					// fails with SQLDDLDML_NO_PERMISSION before it runs.
					throw new QuararixException(FreeQueryErrorCode.SQLDDLDML_NO_PERMISSION).setDetail(sqlList[i]);
				}

				JdbcUtil.logSqlInfo("PrepareSQL[" + i + "]:" + sqlList[i]);
				QuararixTaskHelper.startTask("Execute SQL", sqlList[i]);
				long startTime = System.currentTimeMillis();
				task = new StuckSQLTask(sqlList[i]);
				
				// 执行前先提交资源库连接上的事务
				commitRepoConnection();
				
				boolean hasRs = PreparedStatementWarp.execute(dbStat,
						DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule.getInstance().getStateModule(), sqlList[i]));
				// The stuck-statement task is cancelled as soon as the statement returns; finally
				// cancels it if execution threw.
				task.cancel();
				task = null;
				// Statements that return rows report -1, and their result set is closed so the
				// statement can be reused.
				int updateCount = hasRs ? -1 : dbStat.getUpdateCount();
				long runningTime = System.currentTimeMillis() - startTime;
		        JdbcUtil.logSqlInfo("executeQuery: " + runningTime + "ms. --> " + sqlList[i]);
                if (isWriteSQLExecuteLog) {
                    writeSQLExecuteLog(runningTime, sqlList[i], updateCount);
                }
				
				if (hasRs){
					dbStat.getResultSet().close();
				}else{
					HashMap map = new HashMap();
					map.put("index", i+1);
					map.put("sql", sqlList[i]);
					map.put("count", updateCount);
					updateRowCountList.add(map);
				}
			}
			if (sqlList.length > 0 && !StringUtil.isNullOrEmpty(sqlList[0]) && updateRowCountList.size() > 0){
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
	 * Returns the extract mark when the view's data should be read from the cache database. This
	 * requires a view that is not a preview, has no output parameters and no parameter values, and
	 * whose client config has extractSettings of type INCREMENTAL or FULL with an existing mark. A
	 * mark in any state other than "DONE" fails with EXTRACT_UNFINISHED_OR_FAIL.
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
			// A datasetId in the extract settings points the lookup at another dataset.
			if(extractSettings != null && extractSettings.has("datasetId")) {
				originQueryId = extractSettings.optString("datasetId");
			}
		} catch(Exception e) {
			// A client config that cannot be parsed is logged; extractSettings stays null, so no
			// mark is returned.
			LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
		}
		if(extractSettings == null) return null;
		String type = extractSettings.optString("type");
		if("INCREMENTAL".equals(type) || "FULL".equals(type)) {
			DatasetExtractMark extractMark = FreeQueryDAOFactory.getDatasetExtractMarkDAO().getByDatasetId(originQueryId);
			try {
				// The catalog name and alias of the source dataset replace the view's in the error
				// detail; failures of this lookup are ignored.
				CatalogElement catalogElement = FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementByIdIgnorePurview(originQueryId);
				if (catalogElement != null) {
					viewName = catalogElement.getName();
					viewAlias = catalogElement.getAlias();
				}
				// 业务视图有输出参数，则返回null
				BusinessViewBO originBo = MetaDataRuntimeContext.getInstance().searchBusinessView(originQueryId);
				// When the source dataset has output parameters, its extract cannot serve this
				// view.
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
		// Reads one page of the extracted table from the cache database. Each output field's name,
		// with dots turned into underscores, is quoted and aliased as the field's temporary id,
		// and the row permission becomes the WHERE clause. "sales.amount" becomes "sales_amount"
		// as its temp id.
		Connection mppConn = null;
		String schema = BusinessViewScheduleService.getInstance().getDbMppSchema();
		String table = extractTOMppMark.getTable();
		String destDSId = QUARARIX_MPP_ID;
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
			colName = colName.replace('.', '_');
			mppSql.append(identifierQuoteString + colName + identifierQuoteString).append(" as ").append(field.getTempID()).append(",");
		}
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
		// Offset is rows per page times the page. Page 2 at 50 rows per page asks for 50 rows
		// after the first 100.
		sql = SQLLimits.getLimitSql(ds, sql, rowsPerPage * pageNum, viewState.getRowsPerPage());
		
		GridData data = SQLExecutor.execute(destDSId, sql, viewState.getRowsPerPage(), true, view.isEnabledCache(), viewState);
		
		return data;
	}
	
	private Expression getMppExpr(DatasetExtractMark extractTOMppMark,
			BusinessViewState viewState) {
		// Builds "(select … from table [where permission]) as <table temp id>" to stand in for the
		// view's table expression, so SQLBuilder generates SQL against the extracted table. Column
		// names follow the same dot-to-underscore rule as selectFromMpp.
		BusinessViewBO view = getView();
		Expression expr = null;
		String schema = BusinessViewScheduleService.getInstance().getDbMppSchema();
		String table = extractTOMppMark.getTable();
		String destDSId = QUARARIX_MPP_ID;
		String tableName = (StringUtil.isNullOrEmpty(schema) ? "" : schema +".") + table;
		// The temporary table id comes from the view's temp id when it has one, otherwise from its
		// id.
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
		// Counts the extracted table's rows under the current user's row permission and returns
		// the first cell as an int.
		Connection mppConn = null;
		String schema = BusinessViewScheduleService.getInstance().getDbMppSchema();
		String table = extractTOMppMark.getTable();
		String destDSId = QUARARIX_MPP_ID;
		String tableName = (StringUtil.isNullOrEmpty(schema) ? "" : schema +".") + table;
		
		String tableId = BusinessViewScheduleService.getInstance().getMppTableId(extractTOMppMark.getId());
		BusinessViewBO view = getView();
		String rowPermissionSql = getRowPermission(view, tableId);
        
		StringBuilder mppSql = new StringBuilder();
		mppSql.append("select count(*) from  " + tableName);
		if(!StringUtil.isNullOrEmpty(rowPermissionSql)) {
			mppSql.append(" where ").append(rowPermissionSql);
		}
		String sql = mppSql.toString();
		
		GridData data = SQLExecutor.execute(destDSId, sql, extractTOMppMark.getId());
		CellData cellData = data.get(0, 0);
		return cellData.getIntValue();
	}
	

	@Override
	protected GridData getGridDataInternal(int pageNum){
		// Default paging formats display values.
		return getGridDataInternal(pageNum, true);
	}

	
	@Override
	protected GridData getGridDataInternal(int pageNum, boolean useFormat) {
		// Reads one page. Raw, Java and procedure views with a finished extract read it from the
		// cache database. Otherwise the page is ensured in the memory table and selected from it
		// with HSQL's "select limit", with warning columns added. Cells are then built, and
		// calculated fields and subtotals are applied.
		SQLExecutor.assertDBLicense(viewState.getDsId());
		BusinessViewBO view = getView();
		DatasetExtractMark extractTOMppMark = getExtractTOMppMark();
		
		if(extractTOMppMark != null && (view.isRawSqlView()||view.isJavaQuery()||view.isProcedureView())){
			return selectFromMpp(extractTOMppMark,pageNum);
		}
		
		// Cleared first so a value from an earlier call cannot be returned; only
		// executeInJavaQuery's paged path sets it.
		javaQuerySimpleGridData = null;
		ensureGridDataInMemDB(pageNum); //需要先调用
		
		
		if(javaQuerySimpleGridData!=null){
			javaQuerySimpleGridData.setHeaders(viewState.getOutputFields());
			javaQuerySimpleGridData.setOrderBys(viewState.getOrderBys());
			return javaQuerySimpleGridData;
		}
		
		GridData result = new GridData();
		result.setHeaders(viewState.getOutputFields());
		result.setOrderBys(viewState.getOrderBys());
		int from;
		// The offset is relative to the loaded range: with startPage 2, page 4 and 50 rows per
		// page, the select skips 100 rows.
		from = getRowsPerPage() * (pageNum-startPage);
		StringBuilder sql = new StringBuilder();
		// HSQL's "select limit offset count" form; with unlimited rows per page no limit is
		// written.
		if(getRowsPerPage() == Integer.MAX_VALUE) {
			sql.append("select ");
		} else {
			sql.append("select ").append("limit ");
			sql.append(from).append(' ');
			sql.append(getRowsPerPage()).append(' ');
		}
		boolean isProcView= getView().isProcedureView();
		
		boolean isRaw = (getView().getQueryType() == CatalogElementType.RAWSQL_BUSINESS_VIEW);
		boolean useCalculator = false;
		// Procedure columns are named "PROC_" plus the text after the field id's last dot, keeping
		// letters, digits and CJK characters, and aliased F0, F1 and so on. INFORMIX-family
		// databases use the field name.
		if(isProcView) {
			for(int i = 0; i < viewState.getOutputFields().size(); i++) {
				ReportField field = viewState.getOutputFields().get(i);
				String colName=field.getId().substring(field.getId().lastIndexOf('.')+1);
				colName="PROC_"+colName.replaceAll("[^a-zA-Z0-9\u4e00-\u9fa5]", "");
				if(viewState.getDbType()==DBType.INFORMIX||viewState.getDbType()==DBType.GBASE8T||viewState.getDbType()==DBType.GBASE8S_V84){
					colName=field.getName();
				}
				sql.append(colName).append(" as F").append(i).append(',');
			}
		} else if(getView().getMainQuery().getQueryType()==QueryType.JAVA) {
			for(int i = 0; i < viewState.getOutputFields().size(); i++) {
				ReportField field = viewState.getOutputFields().get(i);
				String colName=field.getBusinessViewField().getName();
				if(colName==null)
					sql.append("'Deleted',");
				else{
					colName="JAVA"+i+"_"+colName.replaceAll("[^a-zA-Z0-9]", "");
					sql.append(colName).append(" as ").append(field.getTempId()).append(',');
				}
				
			}
		}else if(isRaw) {
			sql.append(" * ");
		}else {
			// For other views each column is a field temp id. Calculated fields evaluated in Java
			// use the report field's temp id, others an id built from the business view field's
			// temp field id.
			boolean isUseCalculator = false;
			for(ReportField field : viewState.getOutputFields()) {
				AbstractFieldBO innerField = field.getBusinessViewField().getReferencedField();
				if(useCalculator==false){
					if(innerField instanceof BusinessViewCalcFieldBO)
						isUseCalculator = ((BusinessViewCalcFieldBO)innerField).isBuildSql() == false;
					else if(innerField instanceof CalcFieldBO)
						isUseCalculator = ((CalcFieldBO)innerField).getIsBuildSql() == false;
					else if(innerField instanceof BusinessAttributeBO)
						isUseCalculator = ((BusinessAttributeBO)innerField).getIsBuildSql() == false;
					// Once any field needs the calculator, the flag stays true for the page.
					useCalculator = useCalculator?true:isUseCalculator;
				}
				if (!hsqlUseFile) {
					String id=null;
					if(field.getBusinessViewField().getTempFieldId()!=null){
						if(isUseCalculator)
							id = field.getTempId();
						else
							id = SessionUUIDGenerator.buildFieldTempID(field.getBusinessViewField().getTempFieldId());
					}else{
						id= field.getTempId();
					}
					isUseCalculator=false;
					sql.append(id).append(',');
				}
			}
			// With the file cache, the column list is read from the memory table's metadata,
			// leaving out internal columns that some dialects add for row numbering.
			if (hsqlUseFile) {
				DBType dbType = viewState.getDbType();
				switch (dbType) {
				case MSSQL:
					try {
						Connection connection = getCurrentConnection();
						DatabaseMetaData metaData = connection.getMetaData();
						ResultSet rs = metaData.getColumns(connection.getCatalog(), null, dataTableId, "%");
						while (rs.next()) {
							String colName = rs.getString("COLUMN_NAME");
							if (!"QWERTYUIOP".equalsIgnoreCase(colName)) {
								sql.append(colName).append(",");
							}
						}
					} catch (SQLException e) {
						throw new QuararixException(CommonErrorCode.SQL_ERROR);
					}
					break;
				case ORACLE:
				case DB2:
				case DB2_400:
				case DB2_V9:
				case PRESTO:
				case ALIYUN_MAX_COMPUTE:
				case ORACLE_OCI:
					try {
						Connection connection = getCurrentConnection();
						DatabaseMetaData metaData = connection.getMetaData();
						ResultSet rs = metaData.getColumns(connection.getCatalog(), null, dataTableId, "%");
						while (rs.next()) {
							String colName = rs.getString("COLUMN_NAME");
							if (!"ROWNUMBER_".equalsIgnoreCase(colName) && !"ROWNUMB_".equalsIgnoreCase(colName)
									&& !"ROWNUM_".equalsIgnoreCase(colName)) {
								sql.append(colName).append(",");
							}
						}
						break;
					} catch (SQLException e) {
						throw new QuararixException(CommonErrorCode.SQL_ERROR);
					}
				default:
					sql.append(" * ");
				}
				if (sql.charAt(sql.length() - 1) == ',') {
					sql.setCharAt(sql.length() - 1, ' ');
				}
			}
			
		}
		// Each warning adds a column "(condition) as A<warning id>", which tells whether the row
		// triggers that warning.
		List<WarningBO> warns = getView().getWarnings();
		List<IExpressionItem> expressionItems = new ArrayList<IExpressionItem>();
		for(int i=0;i<warns.size();i++)
		{
			WarningBO warn = warns.get(i);
			expressionItems.addAll(warn.getWarningExpr());
		}
		// Repeated parameters in warnings get distinct output ids: the first use of id p keeps
		// "p", the next gets "p0" and the one after "p1".
		Map<String, Integer> params = new LinkedHashMap<String, Integer>();
		String refid=getView().getId();
		for(IExpressionItem paramItem:expressionItems)
		{
			if(paramItem instanceof InnerParamProxy)
			{
				InnerParamProxy paramProxy = (InnerParamProxy)paramItem;
				String id = paramProxy.getParamId();
				String paramname = id.substring(id.lastIndexOf(".")+1);
				Parameter tmpParam=MetaDataRuntimeContext.getInstance().searchParameter(id);
				if(tmpParam!=null&&!tmpParam.checkCombinPara())
				{
					if(params.containsKey(id))
					{
						int number = params.get(id);
						paramProxy.setOutputParamID(OutputParameter.makeWarningOutputParamID(refid,paramname+number));
						number++;
						params.put(id, number);
					}
					else
					{
						paramProxy.setOutputParamID(OutputParameter.makeWarningOutputParamID(refid,paramname));
						params.put(id, 0);
					}
				}
			}
		}
		for(int i=0;i<warns.size();i++) {
			WarningBO warn = warns.get(i);
			sql.append('(');
			List<IExpressionItem> items = warn.getWarningExpr();
			int len = sql.length();
			try {
				buildWarningSQL(sql, isProcView,getView().getMainQuery().getQueryType()==QueryType.JAVA, warn, items);
			} catch (QuararixException e) {
				if(e.getErrorCode() != FreeQueryErrorCode.BUSINESSVIEW_WARN_REF_FIELD_NULL){
					throw e;
				}
				// A warning that references a field no longer in the output becomes " 1 <> 1 ",
				// which never triggers, instead of failing the page.
				sql.setLength(len);
				sql.append(" 1 <> 1 ");
				log.warn(e.toString());
			}
				
			sql.append(") as A").append(warn.getId()).append(',');
		}
		// Drops the last character: the trailing comma of the column list or, after " * ", its
		// trailing space.
		sql.setLength(sql.length() - 1);
		sql.append(" from ").append(dataTableId).append(' ');
		sql.setLength(sql.length() - 1);
		Connection memConn = getCurrentConnection();
		final Connection storeConn = memConn;
		// An active listener replaces the whole select with its own query, paged for Oracle or
		// with "limit offset,count", and run on the listener's data source instead of the memory
		// table.
		Iterator<ISqlChangeListener> it = listeners.iterator();
		while (it.hasNext()) {
			ISqlChangeListener listener = it.next();
			
			if (listener == null) {
				it.remove();
			} else {
				Map<String, Object> paramMap = listener.getParamMap();
				if (listener.isActive()) {
					sql = new StringBuilder(paramMap.get("querySql").toString());
					switch(viewState.getDbType()){
						case ORACLE:
							sql = new StringBuilder( SQLLimits.oracleLimit(paramMap.get("querySql").toString(),pageNum * getRowsPerPage(),getRowsPerPage()) );
							if(pageNum>0){
								// After the first page, the Oracle-limited query is wrapped under
								// the original select list, cut at the first lowercase "from".
								sql = new StringBuilder( paramMap.get("querySql").toString().substring(0, paramMap.get("querySql").toString().indexOf("from"))).append(" from (").append(sql.toString()).append(")");
							}
							break;
						default:
							sql.append(" limit ").append(pageNum * getRowsPerPage()).append(',').append(getRowsPerPage());					
					}
					try {
						memConn = ConnectionPool.getInstance().getConnection(paramMap.get("dataSourceID").toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		PreparedStatement memStat = null;
		ResultSet memRs = null;
		String tip = "";
		try {
			memStat = JdbcUtil.prepareStatement(memConn, sql.toString());
			setRunningStat(memStat);
			
			long t1=System.currentTimeMillis();
			memRs = PreparedStatementWarp.executeQuery(memStat,
					DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule.getInstance().getStateModule(), sql.toString()));
			JdbcUtil.logSqlInfo("executeQuery: "+(System.currentTimeMillis()-t1)+"ms. --> "+sql.toString());
			ResultSetMetaData meta = memRs.getMetaData();
			List<List<CellData>> data = new ArrayList<List<CellData>>();
			DataFormatBO format = new DataFormatBO();
			TransformRuleBO ruleBO = new TransformRuleBO();
			String ruleId = null;
			
			ValueType[] dataTypes = new ValueType[viewState.getOutputFields().size()];
			String[] formats = new String[dataTypes.length];
			for(int i = 0; i < dataTypes.length; i++) {
				dataTypes[i] = viewState.getOutputFields().get(i).getDataType();
				formats[i] = viewState.getOutputFields().get(i).getDataFormat();
			}
			SimpleDateFormat dateFormat = null;
			while(memRs.next()) {
				List<CellData> row = new ArrayList<CellData>(viewState.getOutputFields().size());
				data.add(row);
				for(int i = 1; i <= meta.getColumnCount(); i++) {
					String colName = meta.getColumnLabel(i);
					//增加columnLabel为空的时候获取columnName
					if(StringUtil.isNullOrEmpty(colName)){
						colName = meta.getColumnName(i);
					}
					//warn column
					if (isRaw || 	// 不能把非法的列名也添加进RawSQL视图
							StringUtil.isNullOrEmpty(colName) || (colName.charAt(0) != 'A')) {
						CellData cell = new CellData();
						if(i <= dataTypes.length) {
							ValueType dataType = dataTypes[i - 1];
							cell.setType(dataType);
							tip = viewState.getOutputFields().get(i - 1).getAlias();
							switch(dataType) {
							case INTEGER:
								switch(meta.getColumnType(i)) {
								case Types.TINYINT:
								case Types.SMALLINT:
								case Types.INTEGER:
									cell.setIntValue(memRs.getInt(i));
									break;
								case Types.BIGINT:
									long tmpLong = memRs.getLong(i);
                                    // Values outside the int range are kept as double so they do
                                    // not wrap when cast to int.
                                    if (tmpLong < Integer.MAX_VALUE && tmpLong >= Integer.MIN_VALUE)
                                        cell.setIntValue((int)tmpLong);
                                    else
                                        cell.setDoubleValue(tmpLong);
                                    break;
                                case Types.DOUBLE:
                                	double tmpDouble = memRs.getDouble(i);
                                	// Within the int range the double is truncated to int, so any
                                	// fraction is dropped.
                                	if (tmpDouble < Integer.MAX_VALUE && tmpDouble >= Integer.MIN_VALUE)
                                        cell.setIntValue((int)tmpDouble);
                                    else
                                        cell.setDoubleValue(tmpDouble);
                                	break;
								case Types.CHAR:
								case Types.VARCHAR:
								case Types.LONGVARCHAR:
								case Types.NVARCHAR:
									String str = null;
									try {
										str = memRs.getString(i);
										if(!StringUtil.isNullOrEmpty(str)){
											cell.setIntValue(Integer.parseInt(memRs.getString(i)));
										}
									} catch(NumberFormatException ex) {
										//想办法增加数据类型信息
										throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR).setDetail(
												StringUtil.getLanguageValue("Putoutputfield") +
												" '" + 
												viewState.getOutputFields().get(i - 1).getAlias() +
												"' " + StringUtil.getLanguageValue("Fromstringtype") + " '" +
												str  +
												"' " + StringUtil.getLanguageValue("Converttointeger"));
									}
									break;
								default:
									cell.setIntValue(memRs.getInt(i));
									break;
								}
								if(!memRs.wasNull()) {
									ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();
									if (ruleBO.hasTransformRule(ruleId) && ruleBO.transformInteger(cell.getIntValue(), ruleId, viewState) != null) {
										cell.setUseTransformRule(true);
										cell.setDisplayValue(ruleBO.transformInteger(cell.getIntValue(), ruleId, viewState));
									} else {
										if (useFormat) {
											cell.setDisplayValue(format.formatInteger(cell.getIntValue(), formats[i - 1]));
										}
									}
								}
								else {
									cell.setNull(true);
								}
								break;
							case DOUBLE:
								switch(meta.getColumnType(i)) {
							    case Types.DECIMAL:
								case Types.DOUBLE:
								case Types.DATE:
								case Types.NUMERIC:
									cell.setDoubleValue(memRs.getDouble(i));
									break;
							    case Types.FLOAT:
							    case Types.REAL:
							    	float floatValue = memRs.getFloat(i);
							    	double doubleValue = Double.valueOf(Float.toString(floatValue));
							        cell.setDoubleValue(doubleValue);
							        break;
                                case Types.CHAR:
                                case Types.VARCHAR:
                                case Types.LONGVARCHAR:
                                case Types.NVARCHAR:
									String str = null;
									try {
										str = memRs.getString(i);
										if(!StringUtil.isNullOrEmpty(str)){
											cell.setDoubleValue(Double.parseDouble(memRs.getString(i)));
										}
									} catch(NumberFormatException ex) {
										//想办法增加数据类型信息
										throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR).setDetail(
												StringUtil.getLanguageValue("Putoutputfield") +
												" '" + 
												viewState.getOutputFields().get(i - 1).getAlias() +
												"' " + StringUtil.getLanguageValue("Fromstringtype") + " '" +
												str  +
												"' " + StringUtil.getLanguageValue("Converttofloat"));
									}
									break;
								default:
									cell.setDoubleValue(memRs.getDouble(i));
								}
								if(!memRs.wasNull()) {
									ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();
									if (ruleBO.hasTransformRule(ruleId) && ruleBO.transformDouble(cell.getDoubleValue(), ruleId, viewState) != null) {
										cell.setUseTransformRule(true);
										cell.setDisplayValue(ruleBO.transformDouble(cell.getDoubleValue(), ruleId, viewState));
									} else {
										// A tiny offset away from zero moves a value stored just
										// below a rounding midpoint past it before formatting, so
										// 0.285, held as 0.28499999999999998, is rounded as if it
										// were exactly 0.285.
										double cValue = cell.getDoubleValue();
										if(cValue > 0)
											cValue += 0.000000000000001;
										if(cValue < 0)
											cValue -= 0.000000000000001;
										if (useFormat) {
											cell.setDisplayValue(format.formatDouble(cValue, formats[i - 1]));
										}
									}
								}
								else {
									cell.setNull(true);
								}
								// NaN marks the cell null after formatting.
								if(Double.isNaN(cell.getDoubleValue())) {
									cell.setNull(true);
								}
								break;
							case STRING:
								switch(meta.getColumnType(i)) {
								case Types.BIT:
								case Types.TINYINT:
								case Types.SMALLINT:
									int intValue = memRs.getInt(i);
									if(memRs.wasNull()) {
										cell.setStringValue(null);
									} else {
										cell.setStringValue(Integer.toString(intValue));
									}
									break;
								case Types.INTEGER:
									intValue = memRs.getInt(i);
									if(memRs.wasNull()) {
										cell.setStringValue(null);
									} else {
										cell.setStringValue(Integer.toString(intValue));
									}
									break;
								case Types.BIGINT:
									long longValue = memRs.getLong(i);
									if(memRs.wasNull()) {
										cell.setStringValue(null);
									} else {
										cell.setStringValue(Long.toString(longValue));
									}
									break;
								case Types.BINARY:
								case Types.VARBINARY:
								case  Types.LONGVARBINARY:
								case Types.BLOB:
									    try{
									        Blob blob = memRs.getBlob(i);
										    if(blob != null){
									          // Binary content is exposed as Base64 text for the
									          // string value and the display, and as raw bytes
									          // too.
									          // Lines of 76 characters split by \n, as sun.misc.BASE64Encoder wrote them.
									          byte[] bs = StringUtil.streamToByteArray(blob.getBinaryStream());
										      if(bs != null) {
										    	 String value = Base64.getMimeEncoder(76, new byte[] { 10 }).encodeToString(bs);
										    	 // A fixed Base64 text is treated as a null value.
										    	 if ("KG51bGwp".equals(value)) {
											    	cell.setNull(true);
											      } else {
										    		 cell.setStringValue(value);
										    		 cell.setDisplayValue(value);
										    		 cell.setByteArrayValue(bs);
										    	 }
										      }  
										    }
										    else{
										    	cell.setNull(true);
										    	cell.setStringValue(null);
										    	cell.setDisplayValue("");
									            cell.setByteArrayValue(null);
									        }
									    }
									    catch(IOException e){
									        if(tip==""){	  
								          throw new QuararixException(FreeQueryErrorCode.SQL_ERROR_FOR_GET_DATA, e);
									        }
									        else{
								          throw new QuararixException(FreeQueryErrorCode.SQL_ERROR_FOR_GET_DATA, e).setDetail(" in " + tip); }
									    }
									    break;
								// LONGVARCHAR and CLOB text is read as a stream; SQL NULL gives no
								// stream.
								case Types.LONGVARCHAR:
								case Types.CLOB:
									    Reader reader = memRs.getCharacterStream(i);
									    if (reader == null) {
									    	cell.setNull(true);
									    	break;
									    }
									    try{
								          StringBuilder sb = new StringBuilder(4096);
								          char[] charbuf = new char[4096];
								          for(int z=reader.read(charbuf); z>0; z=reader.read(charbuf)){
								              sb.append(charbuf, 0, z);
								          }
								          cell.setStringValue(sb.toString());
								          cell.setDisplayValue(cell.getStringValue());
									    }catch(IOException e){
									        if(tip==""){
								          throw new QuararixException(FreeQueryErrorCode.SQL_ERROR_FOR_GET_DATA, e);
									        }
									        else{
								          throw new QuararixException(FreeQueryErrorCode.SQL_ERROR_FOR_GET_DATA, e).setDetail(" in " + tip); }
									    }
								          break;
								case Types.REAL:
								    float floatValue = memRs.getFloat(i);
								    if(memRs.wasNull()) {
								        cell.setStringValue(null);
								    } else {
								        cell.setStringValue(Float.toString(floatValue));
								    }
								    break;
								case Types.FLOAT:
								case Types.DOUBLE:
								case Types.DECIMAL:
								case Types.NUMERIC:
							        double doubleValue = memRs.getDouble(i);
							        if(memRs.wasNull()) {
							            cell.setStringValue(null);
							        } else {
							            cell.setStringValue(Double.toString(doubleValue));
							        }
								   break;
								// Time, date and timestamp columns under a string field are
								// written as timestamp text.
								case Types.TIME:
									cell.setStringValue(format.formatTimestamp(memRs.getTime(i), null));
									break;
								case Types.DATE:
									cell.setStringValue(format.formatTimestamp(memRs.getDate(i), null));
									break;
								case Types.TIMESTAMP:
									cell.setStringValue(format.formatTimestamp(memRs.getTimestamp(i), null));
									break;
								default:
									cell.setStringValue(memRs.getString(i));
								}
								if(memRs.wasNull()) {
									cell.setNull(true);
								}
								ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();
								if (ruleBO.hasTransformRule(ruleId) && ruleBO.transformString(cell.getStringValue(), ruleId, viewState) != null) {
									cell.setUseTransformRule(true);
									cell.setDisplayValue(ruleBO.transformString(cell.getStringValue(), ruleId, viewState));
								} else {
									if (useFormat) {
										cell.setDisplayValue(format.formatString(cell.getStringValue(), formats[i - 1]));
									}
								}
								break;
							case DATE:
								// Date fields stored as INTEGER or DOUBLE hold yyyyMMdd digits and
								// are parsed with that pattern.
								if(meta.getColumnType(i) == Types.INTEGER || meta.getColumnType(i) == Types.DOUBLE) {
									if (dateFormat == null) {
										dateFormat = new SimpleDateFormat("yyyyMMdd");
									}
									try {
										cell.setDateValue(ValueType.DATE, dateFormat.parse(Integer.toString(memRs.getInt(i))));
									} catch(ParseException e) {
										if(tip==""){
										    throw new QuararixException(FreeQueryErrorCode.DATE_FORMAT_ERROR, e);	  
								    	}
								    	else{
										    throw new QuararixException(FreeQueryErrorCode.DATE_FORMAT_ERROR, e).setDetail(" in " + tip); 
										}
									}
								} else {
									cell.setDateValue(ValueType.DATE, memRs.getDate(i));
								}
								if(cell.getDateValue() == null) {
									cell.setNull(true);
								} else {
									ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();
									if (ruleBO.hasTransformRule(ruleId) && ruleBO.transformDate(cell.getDateValue(), ruleId, viewState) != null) {
										cell.setUseTransformRule(true);
										cell.setDisplayValue(ruleBO.transformDate(cell.getDateValue(), ruleId, viewState));
									} else {
										if (useFormat) {
											cell.setDisplayValue(format.formatDate(cell.getDateValue(), formats[i - 1]));
										}
									}
								}
								break;
							case TIME:
								cell.setDateValue(ValueType.TIME, memRs.getTime(i));
								if(cell.getDateValue() == null) {
									cell.setNull(true);
								} else {
									ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();
									if (ruleBO.hasTransformRule(ruleId) && ruleBO.transformTime(cell.getDateValue(), ruleId, viewState) != null) {
										cell.setUseTransformRule(true);
										cell.setDisplayValue(ruleBO.transformTime(cell.getDateValue(), ruleId, viewState));
									} else {
										if (useFormat) {
											cell.setDisplayValue(format.formatTime(cell.getDateValue(), formats[i - 1]));
										}
									}
								}
								break;
							case DATETIME:
								cell.setDateValue(ValueType.DATETIME, memRs.getTimestamp(i));
								if(cell.getDateValue() == null) {
									cell.setNull(true);
								} else {
									ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();
									if (ruleBO.hasTransformRule(ruleId) && ruleBO.transformTimestamp(cell.getDateValue(), ruleId, viewState) != null) {
										cell.setUseTransformRule(true);
										cell.setDisplayValue(ruleBO.transformTimestamp(cell.getDateValue(), ruleId, viewState));
									} else {
										if (useFormat) {
											cell.setDisplayValue(format.formatTimestamp(cell.getDateValue(), formats[i - 1]));
										}
									}
								}
								break;
							case ASCII:
								Reader reader = memRs.getCharacterStream(i);
								try{
								    if(reader!=null){
								        StringBuilder sb = new StringBuilder(4096);
								        char[] charbuf = new char[4096];
								        for(int z=reader.read(charbuf); z>0; z=reader.read(charbuf)){
								            sb.append(charbuf, 0, z);
								        }
								        cell.setStringValue(sb.toString());
								        cell.setDisplayValue(cell.getStringValue());
								    }else{
								    	cell.setStringValue(null);
									    cell.setDisplayValue(null);
								    }
								}catch(IOException e){
								    if(tip==""){
									throw new QuararixException(FreeQueryErrorCode.SQL_ERROR_FOR_GET_DATA, e);}
								    else{
									throw new QuararixException(FreeQueryErrorCode.SQL_ERROR_FOR_GET_DATA, e).setDetail(" in " + tip); }
								}      
								break;
							// Binary fields backed by VARCHAR show the text. Blobs become Base64
							// for display and keep their raw bytes.
							case BINARY:
							    try{
							        String str = null;
							        switch(meta.getColumnType(i)){
							         case Types.VARCHAR:
							             str = memRs.getString(i);
							             cell.setStringValue(str);
							             cell.setDisplayValue(str);
							             break;
							         default:
								        Blob b =  memRs.getBlob(i);
							            byte[] bs = StringUtil.streamToByteArray(b==null?null:b.getBinaryStream());
								        if(bs != null) {
									        String value = Base64.getMimeEncoder(76, new byte[] { 10 }).encodeToString(bs);
									        if ("KG51bGwp".equals(value)) {
										        cell.setNull(true);
									        } else {
											    cell.setDisplayValue(value);
											    cell.setByteArrayValue(bs);
									        }
								        }
							        }
							    }catch(IOException e){
							        if(tip==""){
								      throw new QuararixException(FreeQueryErrorCode.SQL_ERROR_FOR_GET_DATA, e);
							        }
								    else{
									  throw new QuararixException(FreeQueryErrorCode.SQL_ERROR_FOR_GET_DATA, e).setDetail(" in " + tip); }
							    }
								break;
							default:
								String str = null;
								try{
									str = memRs.getString(i);
									cell.setStringValue(str);
									cell.setDisplayValue(str);
								}catch(Exception e){
									cell.setStringValue("");
									cell.setDisplayValue("<" + viewState.getOutputFields().get(i - 1).getDataType().name() + ">");
								}
							}
							
							row.add(cell);
						}
					} else {
						// A positive number or true flags the current row with the warning id,
						// which is the column name without its leading "A": "A17" gives "17".
						switch(meta.getColumnType(i)) {
						case Types.TINYINT:
						case Types.SMALLINT:
						case Types.INTEGER:
							if(memRs.getInt(i) > 0) {
								result.setWarning(data.size()-1, meta.getColumnName(i).substring(1));
							}
							break;
						case Types.BIGINT:
						case Types.FLOAT:
						case Types.DOUBLE:
                        case Types.DECIMAL:
                        case Types.NUMERIC:
							if(memRs.getDouble(i) > 0) {
								result.setWarning(data.size()-1, meta.getColumnName(i).substring(1));
							}
							break;
						case Types.REAL:
							if(memRs.getFloat(i) > 0) {
								result.setWarning(data.size()-1, meta.getColumnName(i).substring(1));
							}
							break;
						case Types.BOOLEAN:
							if(memRs.getBoolean(i)) {
								result.setWarning(data.size()-1, meta.getColumnName(i).substring(1));
							}
							break;
						default:
							/* do nothing */
						}
					}
				}
			}
			result.setData(data);
			// The total is the one recorded when the range was loaded, not the number of rows in
			// this page.
			result.setTotalRowsCount(currentTotalRowsCount);
			if(useCalculator) {
				new Calculator().calculate(this, pageNum, result);
			}
			
			// Subtotals and the grand total are added only when the page has rows and the setting
			// has Y-axis fields; the grand total comes from a fresh aggregate query.
			if(viewState.getSubtotal() != null){
				SubtotalSetting setting =  viewState.getSubtotal();
				if (result.getData() != null && result.getData().size() > 0 && setting.getYAxis().size() > 0) {
					SubtotalCalculator calculator = new SubtotalCalculator(format, ruleBO, viewState.getSubtotal(),result,viewState);
					calculator.calculate();
					calculator.insertTotalAll(getTotalAllCellData(true));
				}
			}
			return result;
		} catch(SQLException e) {
			if(tip==""){
				throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e).setDetail(sql.toString());
			}
			else {
				throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e).setDetail(" in " + tip + ":" + sql.toString());
			}
		}
		finally {
			// Result set and statement are always closed. The store's own connection is left
			// open; a listener's connection goes back to its pool.
			closeDBObject(memRs,memStat,memConn != storeConn ? memConn : null);
		}
	}

	/**
	 * Set once by the static block from HSQL_EnableHqlFileCache. When true, memory tables live in
	 * files shared through HSQLDBFileManager, and page ranges can be reused by other stores.
	 */
	private static boolean hsqlUseFile = false;

	/**
	 * Keyed by the store's hex hash code; close() and finalize() remove the entry.
	 */
	private static Hashtable<String, WeakReference> storeMap = new Hashtable();

	/**
	 * Appends a warning condition as SQL over the memory table's columns, recursing into optional
	 * parameter areas. A null item fails with BUSINESSVIEW_WARN_REF_FIELD_NULL.
	 */
	private void buildWarningSQL(StringBuilder sql, boolean isProcView,
			boolean isJavaView, WarningBO warn, List<IExpressionItem> items) {
		for (IExpressionItem item : items) {
			if (item == null) {
				throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_WARN_REF_FIELD_NULL)
						.setDetail(warn.getName());
			} else if (item instanceof BusinessViewOutputFieldBO) {
				// 将字段转化为结果集中的位置
				BusinessViewOutputFieldBO field = (BusinessViewOutputFieldBO) item;
				String fieldId = field.getId();

				// The field must be among the output fields; when several match, the last position
				// found is used for Java column naming.
				int index = -1;
				if (this.viewState.getOutputFields() != null && fieldId != null) {
					for (int i = 0; i < this.viewState.getOutputFields().size(); i++) {
						ReportField f = this.viewState.getOutputFields().get(i);
						if (fieldId.equals(f.getId())) {
							index = i;
						}
					}
				}
				if (index < 0) {
					throw new QuararixException(

					FreeQueryErrorCode.BUSINESSVIEW_WARN_REF_FIELD_NULL).setDetail(fieldId);
				}
				// Field references use the same column names as the select: PROC_ names or field
				// names for procedures, JAVA<i>_ names for Java views, temp ids otherwise.
				if (isProcView) {
					if ((this.viewState.getDbType() == DBType.INFORMIX) || (this.viewState.getDbType() == DBType.GBASE8T) || (this.viewState.getDbType() == DBType.GBASE8S_V84)) {
						sql.append(field.getName());
					} else
						sql.append("PROC_" + fieldId.substring(fieldId.lastIndexOf('.') + 1));
				} else if (isJavaView) {
					String colName = field.getName();
					colName = "JAVA" + index + "_" + colName.replaceAll("[^a-zA-Z0-9]", "");
					sql.append(colName);
				} else {
					//用临时字段id，具有唯一性，多个[.]在mysql中不符合sql规范，并且也没法转化为字段
					if(field.getTempFieldId() != null){
						sql.append(SessionUUIDGenerator.buildFieldTempID(field.getTempFieldId()));
					}else{
						sql.append(field.getTempID());
					}
				}
			} else if ((item instanceof InnerParamProxy)) {
				SQLBuilder.setParametersValue((InnerParamProxy) item, viewState);
				sql.append(item.getSQLPart().getSqlStr());
			} else if ((item instanceof ParamIgnoreAreaItem)) {
				SQLBuilder.setParametersValue((ParamIgnoreAreaItem) item, viewState);
				ParamIgnoreAreaItem ignore = (ParamIgnoreAreaItem) item;
				int len = sql.length();
				try {
					buildWarningSQL(sql, isProcView, isJavaView, warn, ignore.getExpression()
							.getExpressionItems());
				} catch (QuararixException e) {
					if (e.getErrorCode() == FreeQueryErrorCode.EXPR_PARAME_NULL_VALUE) {
						sql.setLength(len);
						sql.append(" 1 = 1 ");
					} else {
						throw e;
					}
				}

			} else {
				sql.append(item.getSQLPart().getSqlStr());
			}
		}
	}

	private void ensureGridDataInMemDB(int pageNum) {
		// The half-open range check: with startPage 2 and endPage 5, pages 2, 3 and 4 are served
		// without a query.
		if ((pageNum >= startPage) && (pageNum < endPage)) {
			return;
		}

		// 判断是否需要在缓存文件中查询结果集
		if ((hsqlUseFile) && (ensureInHsqlFile(pageNum)) && getView().isEnabledCache()) {
			return;
		}

		currentTotalRowsCount = executeInDatabase(pageNum);
	}

	private boolean ensureInHsqlFile(int pageNum) {
		// Adopts the first recorded range containing the page, including its total and tooMuchRows
		// flag, and returns whether one was found.
		List<PageRangeData> pageRange = HSQLDBFileManager.getInstance().getPageRange(keyIdentity);
		if ((pageRange != null) && (pageRange.size() > 0)) {
			for (int i = 0; i < pageRange.size(); i++) {
				PageRangeData range = pageRange.get(i);

				if ((pageNum >= range.getStartPage()) && (pageNum < range.getEndPage())) {
					this.startPage = range.getStartPage();
					this.endPage = range.getEndPage();
					this.currentTotalRowsCount = range.getRowsCount();
					this.tooMuchRows = range.isTooMuchRows();
					// 如果是原SQL，pageRangeData中的columnname是临时表中的，rawsql做特殊处理一下
					if (getBusinessViewState().isRawSQL()) {
						List<ReportField> outputFields = range.getOutputFields();
						if (outputFields != null && outputFields.size() > 0) {
							ReportField reportField = outputFields.get(0);
							String id = reportField.getId();
							AbstractFieldBO fieldBO = null;
							try {
								fieldBO = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(id);
								if (fieldBO != null) {
									List<ReportField> originOutputFields = getBusinessViewState().getOutputFields();
									originOutputFields.clear();
									originOutputFields.addAll(outputFields);
								}
							} catch (QuararixException e) {
								log.warn(e.getMessage(), e);
							}
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	protected Connection createConnection(){
		// Each call opens a new in-memory HSQLDB database with a random name. "shutdown" set to
		// true ends the database when its last connection closes. Five failed attempts end in
		// CONNECTION_POOL_NOT_INITIAL.
		for (int i = 0; i < 5; i++) {
			try {
				Class.forName("org.hsqldb.jdbcDriver");
				Properties prop = new Properties();
				prop.setProperty("shutdown", "true");
				String id = UUIDGenerator.generate();
				return DriverManager.getConnection("jdbc:hsqldb:mem:" + id, prop);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		throw new QuararixException(FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL);
	}

	/**
	 * 初始化数据表，该数据表用于存储正式的查询数据
	 * 
	 * @param memConn
	 * @throws SQLException
	 */
	private void initDataTable(Connection memConn) throws SQLException {
		// Builds the memory table from the procedure's declared fields, for INFORMIX-family
		// procedure views. Any existing table of the same name is dropped first.
		Statement stat = memConn.createStatement();

		PreparedStatementWarp.executeUpdate(stat, DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule
				.getInstance().getStateModule(), "drop table if exists " + dataTableId));

		StringBuilder sql = new StringBuilder();
		sql.append('(');
		ProcedureQuery procQuery = (ProcedureQuery) getView().getMainQuery();

		BasicProcedure proc = FreeQueryDAOFactory.getBasicProcedureDAO().load(
				procQuery.getProcedureId());
		for (BasicProcedureField field : proc.getFields()) {
			sql.append(field.getName());
			switch (field.getDataType()) {
			case INTEGER:
				sql.append(" integer,");
				break;
			case DOUBLE:
				sql.append(" double,");
				break;
			case STRING:
				sql.append(" varchar(2048),");
				break;
			case DATE:
				sql.append(" date,");
				break;
			case TIME:
				sql.append(" time,");
				break;
			case DATETIME:
				sql.append(" timestamp,");
				break;
			case ASCII:
				sql.append(" LONGVARCHAR,");
				break;
			case BINARY:
				sql.append(" LONGVARBINARY,");
				break;
			default:
				sql.append(" varchar(2048),");
			}
		}
		sql.setCharAt(sql.length() - 1, ')');
		traceLog.debug("initDataTable: " + sql.toString());
		PreparedStatementWarp.executeUpdate(stat, DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule
				.getInstance().getStateModule(),
				"create table " + dataTableId + sql.toString()));
		stat.close();
	}

	/**
	 * Builds the memory table from result metadata after dropping the old one. Raw SQL columns
	 * become "RAW_<letters and digits>_<i>" and procedure columns "PROC_<letters, digits, CJK>"; a
	 * repeated name gets "__DUPLICATE__0", then "__DUPLICATE__1", and so on.
	 */
	protected void initDataTable(ResultSetMetaData meta, Connection memConn) throws SQLException {
		Statement stat = memConn.createStatement();
		PreparedStatementWarp.executeUpdate(stat, DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule
				.getInstance().getStateModule(), "drop table if exists " + dataTableId));

		StringBuilder sql = new StringBuilder();
		sql.append('(');

		boolean isProc = getView().getMainQuery().getQueryType() == QueryType.PROC;
		Set<String> columnNames = new HashSet<String>();

		for (int i = 1; i <= meta.getColumnCount(); i++) {
			// Procedures use column names and other queries use labels, falling back to the name
			// when the label is empty.
			String columnName = (isProc) ? meta.getColumnName(i) : meta.getColumnLabel(i);

			if (StringUtil.isNullOrEmpty(columnName))
				columnName = meta.getColumnName(i);
			// 原sql应特殊处理，columnLabel会有特殊字符
			CatalogElementType queryType = this.getView().getQueryType();
			if (queryType == CatalogElementType.RAWSQL_BUSINESS_VIEW) {
				columnName = columnName.replaceAll("[^a-zA-Z0-9]", "");
				columnName = "RAW_" + columnName + "_" + i;
			} else if (isProc) {
				columnName = ("PROC_" + columnName.replaceAll("[^a-zA-Z0-9一-龥]", ""));
			}
			int suffix = 0;
			String originalColumnName = columnName;
			while (!columnNames.add(columnName)) {
				columnName = originalColumnName + "__DUPLICATE__" + suffix++;
			}
			sql.append(columnName);
			switch (meta.getColumnType(i)) {
			case Types.BLOB:
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
				sql.append(" LONGVARBINARY,");
				break;
			case Types.BIGINT:
				sql.append(" BIGINT,");
				break;
			case Types.LONGVARCHAR:
			case Types.CLOB:
				sql.append(" LONGVARCHAR,");
				break;
			case Types.NVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
				// Text wider than 2048 display characters becomes LONGVARCHAR, so long values are
				// not cut off.
				int columnDisplaySize = meta.getColumnDisplaySize(i);
				if (columnDisplaySize > 2048) {
					sql.append(" LONGVARCHAR ,");
				} else {
					sql.append(" varchar(2048),");
				}
				break;
			case Types.TIME:
				sql.append(" time,");
				break;
			case Types.DATE:
				// Oracle DATE gets a timestamp column to keep its time of day, matching
				// insertIntoHsql.
				if (getBusinessViewState().getDbType() == DBType.ORACLE) {
					sql.append(" timestamp,");
				} else {
					sql.append(" date,");
				}
				break;
			case Types.TIMESTAMP:
				sql.append(" timestamp,");
				break;
			case Types.TINYINT:
			case Types.INTEGER:
			case Types.SMALLINT:
				sql.append(" integer,");
				break;
			case Types.DOUBLE:
            case Types.FLOAT:
            case Types.DECIMAL:
            case Types.NUMERIC:
            	// DECIMAL or NUMERIC with scale 0 and precision from 1 to 9 becomes an integer
            	// column on Teradata and Oracle, matching the integer binding in insertIntoHsql.
            	int sqlType = meta.getColumnType(i) ;
            	
            	/**
            	 * Teradata和Oracle中小数位为0、精度小于10的DECIMAL/NUMERIC按整型存储
            	 */
            	if((sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) 
            			&& meta.getScale(i) == 0
            			&& (meta.getPrecision(i) > 0 && meta.getPrecision(i) < 10)
            			&& (
            					(this.viewState.getDbType() == DBType.TERADATA || 
            							 this.viewState.getDbType() == DBType.TERADATA_V12)
            					||(this.viewState.getDbType() == DBType.ORACLE 
            						|| this.viewState.getDbType() == DBType.ORACLE_OCI))){
            		sql.append(" integer,");
            	}else{
					sql.append(" double,");
            	}
				break;
			case Types.REAL:
				sql.append(" float,");
				break;
			default:
				sql.append(" varchar(2048),");
			}

		}
		sql.setCharAt(sql.length() - 1, ')');
		traceLog.trace("initDataTable: " + sql.toString());
		PreparedStatementWarp.executeUpdate(stat, DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule
				.getInstance().getStateModule(),
				"create table " + dataTableId + sql.toString()));
		stat.close();
	}

	/**
	 * Builds the Java query table: one "JAVA<i>_" column per output field backed by a business
	 * view field, where i is the list position. With such fields at positions 0 and 2, the columns
	 * are JAVA0_ and JAVA2_.
	 */
	protected void initDataTable(List<ReportField> fields, Connection memConn) throws SQLException {
		Statement stat = memConn.createStatement();
		PreparedStatementWarp.executeUpdate(stat, DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule
				.getInstance().getStateModule(), "drop table if exists " + dataTableId));

		StringBuilder sql = new StringBuilder();
		sql.append('(');

		for (int i = 0; i < fields.size(); i++) {
			ReportField field = fields.get(i);
			if (field.getBusinessViewField() != null) {
				String columnName = field.getBusinessViewField().getName();
				if (StringUtil.isNullOrEmpty(columnName))
					columnName = field.getName();
				columnName = "JAVA" + i + "_" + columnName.replaceAll("[^a-zA-Z0-9]", "");
				sql.append(columnName);
				switch (field.getDataType()) {
				case INTEGER:
					sql.append(" integer,");
					break;
				case DOUBLE:
					sql.append(" double,");
					break;
				case STRING:
					sql.append(" varchar(2048),");
					break;
				case DATE:
					sql.append(" date,");
					break;
				case TIME:
					sql.append(" time,");
					break;
				case DATETIME:
					sql.append(" timestamp,");
					break;
				case BINARY:
					sql.append(" LONGVARBINARY,");
					break;
				default:
					sql.append(" varchar(2048),");
				}
			}
		}
		sql.setCharAt(sql.length() - 1, ')');
		traceLog.trace("initDataTable: " + sql.toString());
		PreparedStatementWarp.executeUpdate(stat, DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule
				.getInstance().getStateModule(),
				"create table " + dataTableId + sql.toString()));
		stat.close();
	}

	/**
	 * This store's own memory connection when the file cache is off; it is created lazily and
	 * closed by close().
	 */
	private Connection memConnection = null;

	static {
		// Reads the file-cache switch once when the class loads; only the exact value "true" turns
		// it on.
		SystemConfig config = SystemConfigService.getInstance().getSystemConfig(
				"HSQL_EnableHqlFileCache");
		if ((config != null) && ("true".equals(config.getValue()))) {
			hsqlUseFile = true;
		}
	}

	/**
	 * With the file cache, HSQLDBFileManager supplies the connection for this key and start page.
	 * Otherwise the store's connection is created on first use and recreated when it is closed or
	 * its state cannot be read.
	 */
	protected Connection getCurrentConnection() {
		if (hsqlUseFile) {
			return HSQLDBFileManager.getInstance().getConnection(keyIdentity, this, this.startPage);
		}
		if (this.memConnection == null) {
			this.memConnection = createConnection();
		} else {
			boolean connClosed = true;
			try{
				connClosed = this.memConnection.isClosed();
			}catch(SQLException e){
				//无法判断时按已关闭处理，重新创建连接
			}
			if (connClosed) {
				this.memConnection = createConnection();
			}
		}
		return this.memConnection;
	}

	/**
	 * The Java query rebuild uses a separate file-cache key with a suffix, so its "datas" table
	 * does not share a connection with the page data.
	 */
	protected Connection getJavaDataConnection() {
		if (hsqlUseFile) {
			return HSQLDBFileManager.getInstance().getConnection(keyIdentity + "JAVAQueryData",
					this, 0);
		}
		return getCurrentConnection();
	}

	/**
	 * Rows per JDBC batch when copying into the memory table.
	 */
	public int getBatchSize() {
		return 25;
	}

	@Override
	public List<CellData> getDistinctValue(String reportFieldId, int maxLength) {
        List<CellData> values = null;
        if (maxLength < 1) {
        	maxLength = Integer.MAX_VALUE - 1;
        }
        // One extra value is fetched to detect overflow: with maxLength 100, 101 values are asked
        // for.
        int dataLength = maxLength + 1;
        //有过滤条件时在源库执行去重
        hasFilterWhenExeInDB = (viewState.getSimpleFilter() != null && viewState.getSimpleFilter().getExpression(viewState.getDbType()) != null);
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
				// HSQL's "select limit 0 N distinct" form takes the first N distinct values of the
				// field's temp-id column.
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
					// Calculated fields evaluated in Java have no values in the memory table, so
					// none are collected for them.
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
		// The entry at position maxLength is turned into the "More......" marker instead of a
		// value.
		if (values != null && values.size() > maxLength) {
			values.get(maxLength).setStringValue(StringUtil.getLanguageValue("More") + "......");
			values.get(maxLength).setDisplayValue(StringUtil.getLanguageValue("More") + "......");
		}
        return values;
	}
	
	private List<CellData> getDistinctValueInDatabase(String reportFieldId, int maxRow) {
		// Queries distinct values of one field in the source database. The field is set as the
		// view state's distinct field while the SQL is built and cleared in finally. The filter's
		// automatic condition is turned off for this field while building and turned back on
		// afterwards.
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
			// With a finished extract, a plain "select distinct" runs on the extracted table in
			// the cache database.
			if (extractTOMppMark != null) {
				charset = FreeQueryDAOFactory.getDataSourceDAO().load(QUARARIX_MPP_ID).getDbCharset();
				String schema = BusinessViewScheduleService.getInstance().getDbMppSchema();
				String table = extractTOMppMark.getTable();
				String destDSId = QUARARIX_MPP_ID;
				String tableName = (StringUtil.isNullOrEmpty(schema) ? "" : schema + ".") + table;
				sql = "select distinct " + viewState.getDistinctField().getName() + " from " + tableName;
				dbConn = ConnectionPool.getInstance().getConnection(QUARARIX_MPP_ID);
			} else {
				expr = getView().getTableExpression();
				SQLBuilder.setParametersValue(expr, viewState);
				dbConn = ConnectionPool.getInstance().getConnection(getView().getDataSourceID());
				charset = getView().getDataSource().getDbCharset();
				if (getView().getDataSource().getTransactionIsolation() != Connection.TRANSACTION_NONE && DbUtil.supportsTransactions(dbConn)) {
					dbConn.setAutoCommit(false);
				}
				if(expr.isMutilSql() && expr.getOutputSql() > 0){
					String prepareSQL = expr.getExpressionItems().get(0).getSQLPart().getSqlStr();
					runPrepareSQL(dbConn, prepareSQL.split(SQLSplitRegex.SPLIT_REGEX_STRING));
				}
				viewState.getSimpleFilter().disabledAutoCondition(reportFieldId);
				if(expr.isMutilSql()){
					sql = SQLBuilder.getSQL((Expression)(expr.getExpressionItems().get(expr.getOutputSql())), viewState);
				}else{
					sql = SQLBuilder.getSQL(expr, viewState);
				}
			}
			viewState.getSimpleFilter().enabledAutoCondition();
			// INFORMIX SQL runs as split statements, with the last one returning the values.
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
				List<String> sqlParts = StringUtil.split(sql, ";");
				int len = sqlParts.size() - 1;
				for (int i = 0; i < len; i++) {
					dbPrep = JdbcUtil.prepareStatement(dbConn, sqlParts.get(i));
					boolean hasRs = PreparedStatementWarp.execute(dbPrep, DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(), sqlParts.get(i)));
					if (hasRs) {
						dbPrep.getResultSet().close();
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
			// At most maxRow values are converted, using the data source's charset.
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
			if (expr != null && expr.isMutilSql() && expr.getOutputSql() < (expr.getExpressionItems().size() - 1)) {
				String prepareSQL = expr.getExpressionItems().get(expr.getOutputSql() + 1).getSQLPart().getSqlStr();
				try {
					runPrepareSQL(dbConn, prepareSQL.split(SQLSplitRegex.SPLIT_REGEX_STRING));
				} catch (SQLException e) {
					log.warn("Run Clean Up fail.", e);
				}
			}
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
			if (tooMuchRows || this.getView().getQueryType() == CatalogElementType.TEXT_BUSINESS_VIEW) {
				return -1;
			}
		} catch (Exception e) {
			return -1;
		}
		String filterSQL = null;
		if (!tooMuchRows && viewState.getSimpleFilter() != null) {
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
				if (memRs.next()) {
					dataRows = memRs.getInt(1);
				}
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
		// -1 means no affected-rows line is logged.
		writeSQLExecuteLog(runningTime, sql, -1);
	}

    /**
     * Writes an EXECUTE_SQL operation log entry with timing, client address, data source,
     * formatted SQL and, when the update count is not negative, affected rows. The description
     * lists the query and its parameter values, using the output parameter's alias where one
     * exists.
     */
    public void writeSQLExecuteLog(long runningTime, String sql, int updateCount) {

        List<OperationLogDetail> details = new ArrayList<OperationLogDetail>();

        int order = 0;
        String time = runningTime + "ms";
        String rowCount = String.valueOf(updateCount);
        details.add(new OperationLogDetail(StringUtil.getLanguageValue("ExcuteTime") + ":", OperationLogDetailType.STRING, time, order++));
        String remoteAddr = FreeQueryModule.getInstance().getStateModule().getRemoteAddr();
        details.add(new OperationLogDetail("IP" + StringUtil.getLanguageValue("Address") + ":", OperationLogDetailType.STRING, remoteAddr, order++));
        details.add(new OperationLogDetail(StringUtil.getLanguageValue("Datasource") + ":", OperationLogDetailType.STRING, getView().getDataSource().getAlias(), order++));
        details.add(new OperationLogDetail("SQL" + StringUtil.getLanguageValue("Content") + ":", OperationLogDetailType.SQL, new SqlText(sql).format(), order++));
        if (updateCount > -1)
            details.add(new OperationLogDetail(StringUtil.getLanguageValue("Affectedrows") + ":", OperationLogDetailType.STRING, rowCount, order++));

        StringBuffer description = new StringBuffer();

        description.append("{" + StringUtil.getLanguageValue("ExcuteTime") + ":" + time + ";");
        if (!StringUtil.isNullOrEmpty(getView().getAlias()))
            description.append(StringUtil.getLanguageValue("Queryname") + ":" + getView().getAlias() + ";");
        String viewId = getView().getId();
        description.append(StringUtil.getLanguageValue("Query") + "ID:" + viewId + ";");
        description.append(StringUtil.getLanguageValue("Path") + ":" + FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(viewId) + ";");
        Map<String, ParamValue> paramValues = viewState.getParamValues();

        List<OutputParameter> params = viewState.getOutputParameters();
        Map<String, String> paramMap = new HashMap<String, String>();
        for (OutputParameter param : params) {
            paramMap.put(param.getId(), param.getAlias());
        }

        StringBuffer sb = new StringBuffer();
        Iterator<String> it = paramValues.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            ParamValue value = paramValues.get(key);
            if (value != null) {
                sb.append(paramMap.get(key) == null ? key : paramMap.get(key));
                sb.append(" : ");
                sb.append(value.toString());
            }
        }
        description.append(StringUtil.getLanguageValue("Parameters") + ":[" + sb.toString() + "];");
        description.append("IP" + StringUtil.getLanguageValue("Address") + ":" + remoteAddr + ";");
        description.append("}");

        OperationLog.getInstance().addOperationLog(OperationType.EXECUTE_SQL, description.toString(), details);
    }

    @Override
    public String getExecuteSql() {
        String sql = null;
        BusinessViewBO view = getView();
        CatalogElementType queryType = view.getQueryType();
        if (queryType != CatalogElementType.JAVA_BUSINESS_VIEW) {
            Expression expr = view.getTableExpression();
            SQLBuilder.setParametersValue(expr, viewState);
            if (view.isProcedureView()) {
                ProcedureQuery query = (ProcedureQuery) view.getMainQuery();
                BasicProcedure proc = FreeQueryDAOFactory.getBasicProcedureDAO().load(query.getProcedureId());
                if (proc == null)
                    throw new QuararixException(FreeQueryErrorCode.META_PROC_NOT_EXISTS).setDetail(query.getProcedureId());
                DBType dbType = viewState.getDbType();
                if (proc.getTableType() != null && proc.getTableType() == JDBCTableType.MACRO) {
                    sql = this.getExecableSQL(proc, dbType);
                } else {
                    sql = this.getCallableSQL(proc, dbType);
                }
            } else if (queryType == CatalogElementType.RAWSQL_BUSINESS_VIEW) {
                sql = SQLBuilder.getRawSQL(expr, viewState);
            } else {
                sql = SQLBuilder.getSQL(expr, viewState);
            }
        }

        return sql;
    }

    @Override
    public void finalize() {
        storeMap.remove(Integer.toHexString(this.hashCode()));
    }

    @Override
    public List<CellData> getTotalAllCellData(boolean recalculate) {
        if (recalculate)
            return updateTotalCell();
        return totalCell;
    }

    public void commitRepoConnection() {
        // Clears the cached catalog element map in the request, then commits the repository
        // transaction before a long-running query.
        FreeQueryModule.getInstance().getStateModule().setRequestAttribute("CATALOGELEMENT_MAP", null);
        FreeQueryModule.getInstance().getDaoModule().doCommit();
    }

    public void setRunningStat(Statement stat) {
        // The statement is also handed to the session's export status when one exists, so export
        // handling holds the same statement.
        runningStat = stat;
        ExportStatus status = (ExportStatus) FreeQueryModule.getInstance().getStateModule().getSessionAttribute("ExportStatus");
        if (status != null)
            status._setRunningStat(stat);
    }

    public void setRunningCountStat(Statement stat) {
        // Counting statements go to the same export status entry as running queries.
        runningCountStat = stat;
        ExportStatus status = (ExportStatus) FreeQueryModule.getInstance().getStateModule().getSessionAttribute("ExportStatus");
        if (status != null)
            status._setRunningStat(stat);
    }

	public String getRowPermission(BusinessViewBO bizViewBO, String tableId) {
		// Returns the row-permission condition for the table as SQL without the table's temporary
		// prefix, or null when there is none or it does not apply to the current user. "<table
		// temp id>.REGION = 'x'" becomes "REGION = 'x'".
		RowPermissionService rowPermService = RowPermissionService.getInstance();
		RowPermissionDAO rowPermDAO = FreeQueryDAOFactory.getRowPermissionDAO();
		int priority = 0;
		AbstractTable tmpTable = null;
		// 1. 根据表ID，搜索行权限表，并得到优先级最高的权限
		List<RowPermission> rps = rowPermDAO.findObjectsByTableID(tableId);
		for (RowPermission rp : rps) {
			int tmpPriority = rp.getPriority();
			if (tmpPriority > priority) {
				priority = tmpPriority;
			}
			// The table is resolved only when the table has at least one permission row.
			tmpTable = MetaDataRuntimeContext.getInstance().searchInnerTable(tableId);
		}
		if (tmpTable != null){
			// 应用范围是否为空（为空表示对所有用户生效）
			boolean isApplyEmpty = rowPermService.isApplyRangeEmpty(tableId, null);
			if (!isApplyEmpty) {
				bizViewBO.setReadOnly(false);
			}
			
			boolean allowPermission = true;
			if(allowPermission){
				// 判断用户是否属于指定用户,如果是则进一步判断,否则表示该报表不需要权限控制，这时则不需要进一步处理。
				if(isApplyEmpty||(!isApplyEmpty&&rowPermService.checkCurrentUserInApplyRange(tableId, null))){
					// 3. 根据权限取过滤条件 
					// 3.0 生成完整的表达式
					Expression tmp = tmpTable.getRowPermissionExp(null);
					if (tmp != null) {
						// 3.1 去掉过滤条件中表的“前缀”
						String rtn = tmp.getSQLPart().getSqlStr();
						String prefix = SessionUUIDGenerator.buildTableTempID(tmpTable.getId()) + ".";
						rtn = rtn.replace(prefix, ""); // 去掉前缀
	
						// 4. 返回过滤条件
						return rtn;
					}
				}
			}
		}
		return null;
	}
}
