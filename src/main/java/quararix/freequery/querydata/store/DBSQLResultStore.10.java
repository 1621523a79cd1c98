package quararix.freequery.querydata.store;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.DateValue;
import quararix.freequery.expression.MultiValue;
import quararix.freequery.expression.NumValue;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.expression.SQLPartBuilder;
import quararix.freequery.expression.StrValue;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.metadata.ProcedureQuery;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicProcedureParam;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class DBSQLResultStore extends SQLResultStore {
	
	private static final Logger log = Logger.getLogger(DBSQLResultStore.class);

	/**
	 * Binds every input value of the view state onto a CallableStatement and returns a bracketed
	 * list of the bound values for logging, e.g. "[ 1,abc]". An output parameter whose children
	 * map to several procedure parameters gets the same value bound at each of those positions.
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
		if (dbType == DBType.ORACLE) {
			// An Oracle procedure counts as a function only when its description contains the word
			// "function". Only then does its index move up like PostgreSQL's, and getCallableSQL
			// must emit a matching placeholder layout.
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
                	// A mapped id that is not among proc.getParams() gives null here and fails on
                	// the next line.
                	BasicProcedureParam param = paramIdToProcParam.get(basicProcParamId);
                	int index = param.getIndex() + paramIndexOffset;

					if (paramValue instanceof StrValue) {
						String value = ((StrValue) paramValue).getValue();
						// Strips one pair of surrounding quotes. "'abc'" becomes "abc". Text after
						// the last quote is dropped, and a lone leading quote with no closing
						// quote makes substring throw.
						if (value != null && value.length() > 0 && value.charAt(0) == '\'')
							value = value.substring(1, value.lastIndexOf('\''));

						log.debug("proc param " + index + " value: " + value);
						buff.append(value).append(',');
	
						// An empty or null string becomes SQL NULL for every typed column except
						// STRING, which is passed through the charset conversion as is.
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
							// When a target charset is configured, the value is converted from
							// toCharset to the data source charset. Otherwise it is only
							// re-encoded to the data source charset.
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
								// The formats are created lazily and shared by the StrValue and
								// DateValue branches for the whole call. Whichever branch creates
								// one first fixes its pattern for later parameters.
								if (dateFormat == null)
									dateFormat = new SimpleDateFormat("yyyy-MM-dd");
								call.setDate(index, new java.sql.Date(dateFormat.parse(value).getTime()));
							}
							break;
	
						case TIME:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.TIME);
							else {
								if (timeFormat == null)
									timeFormat = new SimpleDateFormat("HH:mm:ss");
								call.setTime(index, new Time(timeFormat.parse(value).getTime()));
							}
							break;
	
						case DATETIME:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.TIMESTAMP);
							else {
								if (datetimeFormat == null)
									datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								call.setTimestamp(index, new Timestamp(datetimeFormat.parse(value).getTime()));
							}
							break;
						case ARRAY:
							
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.ARRAY);
							else {
								// Elements are split on commas with no trimming or unquoting.
								// "1,2,3" gives three strings.
								String[] strs = value.split(",");	
								Array strArray = null;
                                if(dbType == DBType.ORACLE) {//Oracle独有的
                                    Connection c =call.getConnection();
                                    // The Oracle array descriptor needs the driver's own
                                    // connection, not the pool wrapper. Pool access to the
                                    // underlying connection must be allowed first, or the
                                    // innermost delegate is not returned.
                                    if(c instanceof DelegatingConnection) {
                                        PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
                                        c = ((DelegatingConnection) c).getInnermostDelegate();
                                    }
                                    // Oracle arrays are always bound as the database type
                                    // ARRAY_NUM, whatever the parameter's name or element content.
                                    ArrayDescriptor arrayDept = ArrayDescriptor.createDescriptor("ARRAY_NUM", c);
                                    strArray = new ARRAY(arrayDept, c, strs);
								} else {
                                    // Other databases receive a VARCHAR array built by the JDBC
                                    // driver.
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
							// The cast truncates toward zero, so 3.9 binds as 3. Values beyond the
							// int range do not fail.
							call.setInt(index, (int) ((NumValue) paramValue).getNumber());
							break;
	
						case DOUBLE:
							call.setDouble(index, ((NumValue) paramValue).getNumber());
							break;
	
						case STRING:
							// Whole numbers keep a decimal part here. 5 binds as "5.0".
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
								if (timeFormat == null)
									timeFormat = new SimpleDateFormat("HH:mm");
								call.setTime(index, new Time(timeFormat.parse(value).getTime()));
							}
							break;
	
						case DATETIME:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.TIMESTAMP);
							else {
								if (datetimeFormat == null)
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
						String value = null;
						value = SQLPartBuilder.getSQLPart((MultiValue) paramValue).getSqlStr();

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

						// Types without a mapping, such as ARRAY, are bound with type code -1.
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

		// The buffer always holds at least the opening bracket, so the trailing comma is turned
		// into ']'. "[ 1,abc," becomes "[ 1,abc]".
		if (buff.length() > 0)
			buff.setCharAt(buff.length() - 1, ']');
		return buff.toString();
	}

	/**
	 * Same binding as the CallableStatement variant, but indexes are used without an offset, ARRAY
	 * values are not accepted, and a missing value is not bound as NULL.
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
								if (timeFormat == null)
									timeFormat = new SimpleDateFormat("HH:mm:ss");
								call.setTime(index, new Time(timeFormat.parse(value).getTime()));
							}
							break;
	
						case DATETIME:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.TIMESTAMP);
							else {
								if (datetimeFormat == null)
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
								if (timeFormat == null)
									timeFormat = new SimpleDateFormat("HH:mm");
								call.setTime(index, new Time(timeFormat.parse(value).getTime()));
							}
							break;
	
						case DATETIME:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.TIMESTAMP);
							else {
								if (datetimeFormat == null)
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
						String value = null;
						value = SQLPartBuilder.getSQLPart((MultiValue) paramValue).getSqlStr();
	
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
	 * Builds the JDBC escape call text. For example "{ call "s"."p"( ?,?)}" for two parameters,
	 * with "? = " placed before "call" for PostgreSQL and Greenplum.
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
		// Oracle and Dameng keep a dotted name such as "pkg.proc" whole, for package calls. Other
		// databases use only the part after the first dot, so "pkg.proc" becomes "proc".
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
		// A positive result index adds one extra placeholder for the result set after the declared
		// parameters.
		if (proc.getResultIndex() > 0)
			buff.append("?,");

		// Replaces the trailing comma, or the space after "(" when there are no placeholders, so
		// "( " becomes "()".
		buff.setCharAt(buff.length() - 1, ')');
		buff.append(" }");

		return buff.toString();
	}
	
	/**
	 * Builds an EXEC statement. Unlike the call form, the schema is not quoted.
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
			// Drops the first and last characters, the braces. "{ EXEC p}" becomes " EXEC p".
			return buff.substring(1, buff.length() - 1);
		}
		
		return buff.toString();
	}

	/**
	 * Gives the SQL type used to register the result-set output parameter. Oracle and TimesTen
	 * need their cursor type, and all other databases use Types.OTHER.
	 */
	private int getResultSetType(DBType dbType) {
		switch (dbType) {
		case ORACLE:
		case TIMESTEN:
			return -10;// Oracle 游标类型
		default:
			return Types.OTHER;
		}
	}
}
