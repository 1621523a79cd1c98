package quararix.freequery.querydata.store;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.basicdata.AliyunAnalyticDBHelper;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.metadata.RawSqlQuery;
import quararix.freequery.metadata.SQLBuilder;
import quararix.freequery.metadata.SQLSplitRegex;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.report.ReportField;
import quararix.freequery.repository.DataSource;
import quararix.freequery.util.DBSQLUtil;
import quararix.freequery.util.FieldType;
import quararix.jdbc.ScriptConnection;
import quararix.log.PreparedStatementWarp;
import quararix.oltp.FreeQueryModule;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.JdbcUtil;
import quararix.util.QuararixTaskHelper;
import quararix.util.StringUtil;
import quararix.util.ValueType;
import quararix.util.XmlUtility;

public class DBSQLResultStore extends SQLResultStore
{
	private static final Logger log = Logger.getLogger(DBSQLResultStore.class);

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
		if (!(infoType >= 0 && infoType <= 2))
		{
			throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR).setDetail(infoType + "");
		}
		BusinessViewBO view = getView();
		boolean isRaw = view.isRawSqlView();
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
			// This setting is global and lets the pooled connection be unwrapped so its innermost
			// driver connection can be tested for ScriptConnection.
			PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
			java.sql.Connection c = (dbConn instanceof DelegatingConnection) ? ((DelegatingConnection) dbConn).getInnermostDelegate() : dbConn;
			// 执行sql
			if (c instanceof ScriptConnection)
			{
				dbStat = dbConn.createStatement();
				String s = ((IExpressionItem) expr.getExpressionItems().get(0)).getSQLPart().getSqlStr();
				dbRs = PreparedStatementWarp.executeQuery(dbStat, DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance().getStateModule(), s));
			}
			else
			{
				// 如果是多个SQL语句的,先执行前面的SQL
				if (expr.isMutilSql() && expr.getOutputSql() > 0)
				{
					String prepareSQL = ((IExpressionItem) expr.getExpressionItems().get(0)).getSQLPart().getSqlStr();
					runPrepareSQL(dbConn, prepareSQL.split(SQLSplitRegex.SPLIT_REGEX_STRING));
				}

				if (isRaw)
				{
					if (expr.isMutilSql())
					{
						sql = ((IExpressionItem) expr.getExpressionItems().get(expr.getOutputSql())).getSQLPart().getSqlStr();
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
						sql = SQLBuilder.getSQLFromAllFields((Expression) expr.getExpressionItems().get(expr.getOutputSql()), viewState, true);
					}
					else
					{
						sql = SQLBuilder.getSQLFromAllFields(expr, viewState, true);
					}
				}
				
				if(isRaw)
				{
					if(viewState.getDbType() == DBType.SPARK_SQL){
						// Wrapping the SQL with "where 1=0" returns no rows but still gives column
						// metadata.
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
					// A trailing keyword followed by a number (for example "sample 5") means a row
					// limit is already present, so "sample 0" is not added; TOP queries and UNIONs
					// are left alone because "sample 0" cannot be appended to them there.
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
				// The cancel callback lets a running task stop this statement; endTask in the
				// finally block must always pair with this call.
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
					dbStat.setFetchSize(20);
				}
				catch (Exception e)
				{
					// 有些数据库不支持，catch住
				}
				try
				{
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
					int suffix = 1;
					// The post-increment leaves suffix one past the first free number: if "A" and
					// "A1" are taken, the loop tests "A1" then "A2" and exits with suffix 3, so
					// the label becomes "A3". resetDetectOutputFields uses pre-increment and would
					// produce "A2" for the same names.
					while (columnNames.contains(label + suffix++))
					{
					}
					label += suffix;
				}
				columnNames.add(label);
				if (infoType > 0)// 字段类型
				{
					DBType dbType = view.getDataSource().getDriverType();
					int sqlType = rsmd.getColumnType(i);
					ValueType cType = DbUtil.getValueType(sqlType, dbRs);

					// An integer-like DECIMAL or NUMERIC with precision 1–9 becomes DOUBLE, but
					// INTEGER on Teradata and Oracle; precision 10 or more keeps the driver type.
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
						cType = ValueType.DOUBLE;
					}
					else if (sqlType == java.sql.Types.DATE) // 日期处理(Oracle)
					{
						if (dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI)
						{
							cType = ValueType.DATETIME;
						}
					}
					else if (sqlType == 101) // 类型101按浮点处理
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
						// Map keys join the column name and label with the literal "!@#$%"
						// separator; callers split on it, so a name or label containing that
						// sequence would produce an ambiguous key.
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
			// Items after the output SQL index are clean-up statements, run on the same connection
			// after the query's result set and statement are closed and before the connection is
			// released. A clean-up failure is only logged so that it cannot hide the original
			// exception.
			if (expr != null && expr.isMutilSql() && expr.getOutputSql() < expr.getExpressionItems().size() - 1)
			{
				// 执行CLEAN UP语句
				String prepareSQL = ((IExpressionItem) expr.getExpressionItems().get(expr.getOutputSql() + 1)).getSQLPart().getSqlStr();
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
		// infoType 0 returns the name set, 1 the type list and 2 the name/label type map; the
		// lists stay empty when infoType is 0.
		Object result = (infoType == 0) ? columnNames : ((infoType == 1) ? columnTypeList : columnTypeMap);
		return result;
	}

	/**
	 * 将ResultSet转换成GridData
	 */
	private GridData resultSetToGridData(java.sql.ResultSet dbRs, String charset, String tocharset) throws SQLException
	{
		java.sql.ResultSetMetaData rsMeta = dbRs.getMetaData();
		GridData data = new GridData();
		java.util.List<String> header = new java.util.ArrayList<String>();
		data.setStringHeaders(header);
		try
		{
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
				// Types not listed here leave the cell empty and not marked null.
				switch (rsMeta.getColumnType(i))
				{
					case java.sql.Types.CHAR:
					case java.sql.Types.VARCHAR:
					case java.sql.Types.NVARCHAR:
					case java.sql.Types.LONGNVARCHAR:
					case java.sql.Types.LONGVARCHAR:
					{
						String oldStr = dbRs.getString(i);
						String newStr = oldStr;
						newStr = StringUtil.changeCharsetFrom(oldStr, charset);
						cell.setStringValue(newStr);
						cell.setNull(oldStr == null);
						cell.setDisplayValue(cell.getStringValue());
						break;
					}
					case java.sql.Types.NUMERIC:
					case java.sql.Types.DECIMAL:
					case java.sql.Types.DOUBLE:
					case java.sql.Types.FLOAT:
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
					case java.sql.Types.REAL:
					{
						float floatValue = dbRs.getFloat(i);
						// Converting through Float.toString keeps the float's short decimal form,
						// so 0.1f becomes 0.1 rather than 0.10000000149011612.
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
								// Reads in 4096-character chunks until read returns -1. An
								// IOException leaves the cell with no value and no null flag set.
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
		dbRs.close();
		return data;
	}

	/**
	 * 通过结果集查询字段信息(字段名(字段别名),字段类型);重取的集合更新
	 */
	private void resetDetectOutputFields(ResultSet dbRs)
	{
		java.sql.ResultSetMetaData rsmd = null;
		List<String> fieldNames = new ArrayList<String>();
		List<ValueType> fieldTypes = new ArrayList<ValueType>();
		try
		{
			rsmd = dbRs.getMetaData();
			int cLen = rsmd.getColumnCount();
			for (int i = 1; i <= cLen; i++)
			{
				String cName = rsmd.getColumnName(i);
				// 适配DB2驱动问题(GBASE和DB2使用标签)
				if (viewState.getDbType() == DBType.GBASE || viewState.getDbType() == DBType.DB2 || viewState.getDbType() == DBType.DB2_V9)
				{
					cName = rsmd.getColumnLabel(i);
				}
				if (fieldNames.contains(cName))
				{
					// Pre-increment starts the check at cName + "1"; with "A" and "A1" taken this
					// yields "A2", unlike the suffix rule in getFieldsInfoBySql.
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
				// Types, formats and rules already in the state override what was detected,
				// matched by name ignoring case.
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
			List<BusinessViewOutputFieldBO> veiwFields = view.getOutputFieldList();
			int size = veiwFields.size();
			for (int i = 0; i < size; i++)
			{
				BusinessViewOutputFieldBO viewField = veiwFields.get(i);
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
						if (view.getId().contains("_TAB_") && veiwFields.size() == 1 && "TEXT_FIELD.？".equals(veiwFields.get(0).getReferencedFieldId()))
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
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e);
		}
	}

	public ReportField createRawSqlReportField(String fieldName, ValueType fieldType)
	{
		org.w3c.dom.Element ele = XmlUtility.newDocument().createElement("field");
		ReportField ret = new quararix.freequery.report.ReportField(ele);

		// The field id is "TEXT_FIELD." plus the column name, e.g. "TEXT_FIELD.AMOUNT".
		String fieldId = FieldType.TEXT_FIELD.name() + "." + fieldName;
		ret.setRawSqlFieldId(fieldId);
		ret.setName(fieldName);
		ret.setAlias(fieldName);
		ret.setDataType(fieldType);
		return ret;
	}
}
