package quararix.freequery.querydata.store;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.basicdata.AliyunAnalyticDBHelper;
import quararix.freequery.expression.Expression;
import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.metadata.SQLBuilder;
import quararix.freequery.metadata.SQLSplitRegex;
import quararix.freequery.querydata.CellData;
import quararix.freequery.report.ReportField;
import quararix.freequery.report.SubtotalFieldDefine;
import quararix.freequery.repository.BusinessViewOutputField;
import quararix.freequery.repository.DataSource;
import quararix.freequery.util.AggregateMethod;
import quararix.freequery.util.DBSQLUtil;
import quararix.freequery.util.SessionUUIDGenerator;
import quararix.log.PreparedStatementWarp;
import quararix.oltp.FreeQueryModule;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.JdbcUtil;
import quararix.util.QuararixTaskHelper;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class DBSQLResultStore extends SQLResultStore {

    private static final Logger log = Logger.getLogger(DBSQLResultStore.class);
    /**
     * 是否记录SQL的执行日志
     * 数据源不是系统知识库时记录
     */
    private boolean isWriteSQLExecuteLog = false;

    /**
     * 获取合计数据
     */
    public List<CellData> getAggregateData() throws SQLException {
        String sql = null;
        List<CellData> result = new ArrayList<>(viewState.getOutputFields().size());

        boolean isProcedureView = getView().isProcedureView();
        boolean isRawSqlView = getView().isRawSqlView();
        Expression expr = getView().getTableExpression();
        SQLBuilder.setParametersValue(expr, viewState);
        Map<String, String> tempFileNames = new HashMap<>();

        // 非过程化视图为各字段生成临时ID
        if (!isProcedureView) {
            tempFileNames.clear();
            for (BusinessViewOutputField field : getView().getFields()) {
                tempFileNames.put(field.getId(), SessionUUIDGenerator.buildFieldTempID(field.getId()));
            }
        }
        Connection dbConn = null;
        Statement dbStat = null;
        ResultSet dbRs = null;
        try {
            dbConn = ConnectionPool.getInstance().getConnection(getView().getDataSourceID());


            // Execution time is logged for every data source except the system repository. The
            // flag is set again on each call and cleared in the finally block.
            if(!"DS.SYSTEM知识库".equals(getView().getDataSourceID())){
                 isWriteSQLExecuteLog = true;
            }
            // Auto-commit is turned off only when the data source asks for an isolation level and
            // the driver supports transactions. This keeps the prepare, query and cleanup
            // statements on one transaction.
            if (getView().getDataSource().getTransactionIsolation() != Connection.TRANSACTION_NONE
                    && DbUtil.supportsTransactions(dbConn)) {
                dbConn.setAutoCommit(false);
            }
            if (!isProcedureView) {
                String prepareSQL = expr.getSQLPart().getPrepareSqlStr();
                // Prepare SQL runs before the aggregate query and on the same connection, so
                // temporary objects it creates are visible to the query.
                runPrepareSQL(dbConn, prepareSQL.split(SQLSplitRegex.SPLIT_REGEX_STRING));
                if (!isRawSqlView) {
                    sql = SQLBuilder.getAggregateSQL(expr, this.viewState);

                    JdbcUtil.logSqlInfo("AggregateSQL: " + sql);
                    //Informix 按 ';' 拆分后逐句执行
                    if (this.viewState.getDbType() != DBType.INFORMIX) {
                        dbStat = dbConn.createStatement();
                        // The cancel callback lets the task framework abort a long-running
                        // aggregate query. Any failure while cancelling is ignored.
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
                            // For AnalyticDB the SQL is rewritten using the data source URL before
                            // it runs, so the timing and the log record the rewritten statement.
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
                        // The last element of the split is left out of this loop and run
                        // afterwards as the query. With a single statement the loop does nothing.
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
                            FreeQueryModule.getInstance().getDaoModule().doCommit();
                            boolean hasRs = PreparedStatementWarp.execute(dbPrep, DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(), str.get(i)));
                            // Any result set from a preparatory statement is closed at once,
                            // because only the final statement's rows are used.
                            if (hasRs) {
                                ResultSet tmpRs = dbPrep.getResultSet();
                                tmpRs.close();
                            }
                            dbPrep.close();
                        }
                        String execSql = str.get(str.size() - 1);
                        dbPrep = JdbcUtil.prepareStatement(dbConn, execSql);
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


            // dbRs is only assigned for non-procedure, non-raw-SQL views. For other views this
            // line throws, and the error is reported as SQL_ERROR.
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
                // The last Y-axis define with a non-null method that matches this field's id wins,
                // so later subtotal definitions override earlier ones for the same field.
                for (SubtotalFieldDefine define : this.viewState.getSubtotal().getYAxis()) {
                    AggregateMethod method = define.getType();
                    if (method != null && define.getId().equals(fields.get(i).getId())) {
                        tmpMethod = method;
                    }
                }
                // COUNT and DISTINCT_COUNT always give whole numbers, whatever the field's own
                // type. A field with no matching define, or with method NULL, is read as a string,
                // so its raw column text is kept.
                if (tmpMethod == AggregateMethod.COUNT || tmpMethod == AggregateMethod.DISTINCT_COUNT) {
                    dataTypes[i] = ValueType.INTEGER;
                } else if (tmpMethod == AggregateMethod.NULL || tmpMethod == null) {
                    dataTypes[i] = ValueType.STRING;
                } else {
                    dataTypes[i] = fields.get(i).getDataType();
                }
                formats[i] = fields.get(i).getDataFormat();
            }

            List<String> columnIDs = this.viewState.getSubtotal().getXAxis();
            // 没有分组列时以第一个字段作为分组列
            if (columnIDs.size() == 0) {
                columnIDs.add(fields.get(0).getId());
            }

            while (dbRs.next()) {
                // Result columns are read by position. Column i is taken to hold output field i-1,
                // so the aggregate SQL must list its columns in the same order as
                // viewState.getOutputFields().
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
                        // Only the grouping columns show the total caption. Other placeholder
                        // columns stay null with no text.
                        if (!StringUtil.isNullOrEmpty(totalDesc) && fields.get(i - 1) != null && columnIDs.contains(fields.get(i - 1).getId())) {
                            cell.setStringValue(totalDesc);
                            cell.setDisplayValue(totalDesc);
                        }
                        result.add(cell);
                    } else {
                        switch (dataType) {
                            case INTEGER:
                                // When the INTEGER branch gets a text column, the value is parsed.
                                // An empty or null string leaves the cell unset rather than
                                // failing, and text that is not an integer ends the whole call
                                // with SQL_TYPE_ERROR.
                                switch ((rsMeta.getColumnType(i))) {
                                    case Types.NVARCHAR:
                                    case Types.LONGVARCHAR:
                                    case 1:
                                    case 12:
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
                                    // BIGINT is kept as a long so that counts above
                                    // Integer.MAX_VALUE do not overflow. Its display text is not
                                    // passed through the field format.
                                    case Types.BIGINT:
                                        Long longValue = dbRs.getLong(i);
                                        cell.setLongValue(longValue);
                                        cell.setDisplayValue(longValue.toString());
                                        break;
                                    case Types.DECIMAL:
                                        BigDecimal bigValue = dbRs.getBigDecimal(i);
                                        if (bigValue != null) {
                                            // DECIMAL counts are truncated to a long with
                                            // longValue(). A value such as 12.9 is shown as 12.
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
                                // wasNull refers to the last getter called in the switch above, so
                                // it marks SQL NULL for every inner case.
                                if (dbRs.wasNull()) {
                                    cell.setNull(true);
                                }
                                break;
                            case DOUBLE:
                                switch ((rsMeta.getColumnType(i))) {
                                    case Types.NVARCHAR:
                                    case Types.LONGVARCHAR:
                                    case 1: //char
                                    case 12: //varchar
                                        try {
                                            String str = dbRs.getString(i);
                                            // An empty string is not skipped here as it is in the
                                            // INTEGER branch. Double.parseDouble("") throws, which
                                            // is reported as SQL_TYPE_ERROR.
                                            if (str != null) {
                                                cell.setDoubleValue(Double.parseDouble(dbRs.getString(i)));
                                            }
                                        } catch (NumberFormatException ex) {
                                            throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR)
                                                    .setDetail(StringUtil.getLanguageValue("Put") + " '"
                                                            + this.viewState.getOutputFields().get(i - 1).getAlias()
                                                            + "' " + StringUtil.getLanguageValue("Convertfromstringtointeger"));
                                        }
                                        break;
                                    case 6://float
                                    case 7://real
                                        // 经 Float.toString 转换，避免出现"2.2700000762939453"这样的精度误差
                                        float floatValue = dbRs.getFloat(i);
                                        // A FLOAT column read as 2.27f would widen to
                                        // 2.2700000762939453. Going through its shortest decimal
                                        // text gives 2.27 instead.
                                        double doubleValue = Double.valueOf(Float.toString(floatValue));
                                        cell.setDoubleValue(doubleValue);
                                        break;
                                    default:
                                        double doubleV = getDoubleValue(this.viewState.getDbType(), dbRs, i);
                                        cell.setDoubleValue(doubleV);
                                }
                                // The display text is formatted before the null check. A NULL
                                // aggregate still gets display text from the default double value,
                                // and the null flag is what marks it.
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
                                cell.setDisplayValue(format.formatTime(cell.getDateValue(), formats[i - 1]));
                                // For date and time values, nullness is judged by the returned
                                // object rather than by wasNull.
                                if (cell.getDateValue() == null) {
                                    cell.setNull(true);
                                }
                                break;
                            case TIME:
                                cell.setDateValue(ValueType.TIME, dbRs.getTime(i));
                                cell.setDisplayValue(format.formatDate(cell.getDateValue(), formats[i - 1]));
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
                            // An unknown type is never read from the row. The display text shows
                            // the field's declared type name in angle brackets.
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
            // Any other failure is wrapped with the SQL text that was tried. The text is null if
            // the failure happened before the SQL was built.
            throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e).setDetail(sql + ";" + e.getMessage());
        } finally {
            // TaskHelper结束
            QuararixTaskHelper.endTask();
            try {
                closeDBObject(dbRs, dbStat, null);
                if (expr != null && dbConn != null) {
                    // Cleanup SQL runs on the same connection as the prepare SQL. A failure here
                    // is only logged, so it does not hide the main result or exception.
                    try {
                        String cleanupSQL = expr.getSQLPart().getCleanupSqlStr();
                        runPrepareSQL(dbConn, cleanupSQL.split(SQLSplitRegex.SPLIT_REGEX_STRING));
                    } catch (SQLException e) {
                        log.warn("Run Clean Up fail.", e);
                    }
                }
                cleanup(dbConn);
            } finally {
                // The inner finally makes sure the connection goes back to the pool and the log
                // flag is reset, even if cleanup throws.
                closeDBObject(null, null, dbConn);
                isWriteSQLExecuteLog = false;
            }
        }
        return result;
    }

}
