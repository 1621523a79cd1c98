package quararix.freequery.querydata.store;
import java.io.IOException;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.ISqlChangeListener;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.expression.InnerParamProxy;
import quararix.freequery.metadata.AbstractFieldBO;
import quararix.freequery.metadata.BusinessAttributeBO;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.BusinessViewCalcFieldBO;
import quararix.freequery.metadata.CalcFieldBO;
import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.metadata.TransformRuleBO;
import quararix.freequery.metadata.WarningBO;
import quararix.freequery.querydata.Calculator;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.querydata.SubtotalCalculator;
import quararix.freequery.report.ReportField;
import quararix.freequery.report.SubtotalSetting;
import quararix.freequery.repository.DatasetExtractMark;
import quararix.freequery.repository.Parameter;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.DBSQLUtil;
import quararix.freequery.util.QueryType;
import quararix.freequery.util.SessionUUIDGenerator;
import quararix.log.PreparedStatementWarp;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;
import quararix.util.CommonErrorCode;
import quararix.util.DBType;
import quararix.util.JdbcUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

import sun.misc.BASE64Encoder;

public class DBSQLResultStore extends SQLResultStore {
	private static Set<ISqlChangeListener> listeners = new HashSet<ISqlChangeListener>();

	private static final Logger log = Logger.getLogger(DBSQLResultStore.class);

	private static boolean hsqlUseFile;
	protected String dataTableId = "T" + SessionUUIDGenerator.getTempID(dataTableLongId);
	
	private int startPage = -1;	
	private int currentTotalRowsCount = Integer.MAX_VALUE;
	private GridData javaQuerySimpleGridData;
	@Override
	protected GridData getGridDataInternal(int pageNum, boolean useFormat) {
		SQLExecutor.assertDBLicense(viewState.getDsId());
		BusinessViewBO view = getView();
		DatasetExtractMark extractTOMppMark = getExtractTOMppMark();
		
		// Raw SQL, Java query and procedure views read from the MPP extract when one exists,
		// skipping the in-memory table.
		if(extractTOMppMark != null && (view.isRawSqlView()||view.isJavaQuery()||view.isProcedureView())){
			return selectFromMpp(extractTOMppMark,pageNum);
		}
		
		javaQuerySimpleGridData = null;
		// Must run before anything below. It fills the in-memory table and sets startPage and
		// currentTotalRowsCount. It may instead set javaQuerySimpleGridData, which is why that
		// field is cleared just above.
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
		// Row offset is relative to the first page loaded into the table, so startPage must
		// already be set by ensureGridDataInMemDB. Example: 20 rows per page, pageNum 5, startPage
		// 3 gives from = 40.
		from = getRowsPerPage() * (pageNum-startPage);
		StringBuilder sql = new StringBuilder();
		// With an unlimited page size no LIMIT clause is added. Otherwise this builds the
		// in-memory engine's "select limit <offset> <count>" form.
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
		if(isProcView) {
			for(int i = 0; i < viewState.getOutputFields().size(); i++) {
				ReportField field = (ReportField) viewState.getOutputFields().get(i);
				String colName=field.getId().substring(field.getId().lastIndexOf('.')+1);
				// Procedure columns are stored as PROC_ plus the id suffix with characters outside
				// letters, digits and CJK ideographs removed. Informix and GBase use the field
				// name as is.
				colName="PROC_"+colName.replaceAll("[^a-zA-Z0-9\u4e00-\u9fa5]", "");
				if(viewState.getDbType()==DBType.INFORMIX||viewState.getDbType()==DBType.GBASE8T||viewState.getDbType()==DBType.GBASE8S_V84){
					colName=field.getName();
				}
				sql.append(colName).append(" as F").append(i).append(',');
			}
		} else if(getView().getMainQuery().getQueryType()==QueryType.JAVA) {
			for(int i = 0; i < viewState.getOutputFields().size(); i++) {
				ReportField field = (ReportField) viewState.getOutputFields().get(i);
				String colName=field.getBusinessViewField().getName();
				if(colName==null)
					sql.append("'Deleted',");
				else{
					// Java query columns are stored as JAVA<index>_<name with non-alphanumerics
					// removed>.
					colName="JAVA"+i+"_"+colName.replaceAll("[^a-zA-Z0-9]", "");
					sql.append(colName).append(" as ").append(field.getTempId()).append(',');
				}
				
			}
		}else if(isRaw) {
			sql.append(" * ");
		}else {
			boolean isUseCalculator = false;
			for(ReportField field : viewState.getOutputFields()) {
				AbstractFieldBO innerField = field.getBusinessViewField().getReferencedField();
				// Once any field needs the Calculator, useCalculator stays true. isUseCalculator
				// is reset per field at the end of the loop.
				if(useCalculator==false){
					if(innerField instanceof BusinessViewCalcFieldBO)
						isUseCalculator = ((BusinessViewCalcFieldBO)innerField).isBuildSql() == false;
					else if(innerField instanceof CalcFieldBO)
						isUseCalculator = ((CalcFieldBO)innerField).getIsBuildSql() == false;
					else if(innerField instanceof BusinessAttributeBO)
						isUseCalculator = ((BusinessAttributeBO)innerField).getIsBuildSql() == false;
					useCalculator = useCalculator?true:isUseCalculator;
				}
				if (!hsqlUseFile) {
					String id=null;
					// Calculator-backed fields are selected by their report temp id. Others with a
					// temp field id use the id built from it.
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
			// With file-backed storage, columns are read from the database catalog for the table
			// instead of from the field list.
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
							// This one column name is excluded from the MSSQL select list.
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
							// Row-number helper columns are excluded from the select list on these
							// databases.
							if (!"ROWNUMBER_".equalsIgnoreCase(colName) && !"ROWNUMB_".equalsIgnoreCase(colName)
									&& !"ROWNUM_".equalsIgnoreCase(colName)) {
								sql.append(colName).append(",");
							}
						}
						break;
					} catch (SQLException e) {
						throw new QuararixException(CommonErrorCode.SQL_ERROR);
					}
				// Other databases select every column.
				default:
					sql.append(" * ");
				}
				// Turns the trailing comma into a space so warning columns can follow.
				if (sql.charAt(sql.length() - 1) == ',') {
					sql.setCharAt(sql.length() - 1, ' ');
				}
			}
			
		}
		List<WarningBO> warns = getView().getWarnings();
		List<IExpressionItem> expressionItems = new ArrayList<IExpressionItem>();
		for(int i=0;i<warns.size();i++)
		{
			WarningBO warn = warns.get(i);
			expressionItems.addAll(warn.getWarningExpr());
		}
		// Counts how often each parameter id appears across warnings. The first use gets the plain
		// name, and later uses get name plus a counter, so output parameter ids stay unique.
		// Example: p, p0, p1.
		Map<String, Integer> params = new LinkedHashMap<String, Integer>();
		String refid=getView().getId();
		for(IExpressionItem paramItem:expressionItems)
		{
			if(paramItem instanceof InnerParamProxy)
			{
				InnerParamProxy temp = (InnerParamProxy)paramItem;
				String id = temp.getParamId();
				String paramname = id.substring(id.lastIndexOf(".")+1);
				Parameter tmpParam=MetaDataRuntimeContext.getInstance().searchParameter(id);
				// Combined parameters and ids not found at runtime keep their existing output
				// parameter id.
				if(tmpParam!=null&&!tmpParam.checkCombinPara())
				{
					if(params.containsKey(id))
					{
						int number = params.get(id);
						temp.setOutputParamID(OutputParameter.makeWarningOutputParamID(refid,paramname+number));
						number++;
						params.put(id, number);
					}
					else
					{
						temp.setOutputParamID(OutputParameter.makeWarningOutputParamID(refid,paramname));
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
				// A warning that references a missing field becomes an always-false expression
				// instead of failing the query. Any other error is rethrown.
				if(e.getErrorCode() != FreeQueryErrorCode.BUSINESSVIEW_WARN_REF_FIELD_NULL){
					throw e;
				}
				// Discards the partial expression text written before the failure.
				sql.setLength(len);
				sql.append(" 1 <> 1 ");
				log.warn(e.toString());
			}
				
			sql.append(") as A").append(warn.getId()).append(',');
		}
		// Drops the trailing comma left by the last column or warning expression. If nothing was
		// appended after "select ", this removes a real character instead.
		sql.setLength(sql.length() - 1);
		sql.append(" from ").append(dataTableId).append(' ');
		// Removes the space appended just after the table id, so the statement ends exactly at the
		// table name.
		sql.setLength(sql.length() - 1);
		Connection memConn = getCurrentConnection();
		Iterator<ISqlChangeListener> it = listeners.iterator();
		while (it.hasNext()) {
			ISqlChangeListener listener = it.next();
			
			// Null entries are pruned from the shared static listener set while iterating, through
			// the iterator so no concurrent-modification error occurs.
			if (listener == null) {
				it.remove();
			} else {
				Map<String, Object> paramMap = listener.getParamMap();
				if (listener.isActive()) {
					// An active listener replaces the whole statement with its own query and
					// paging. Warning columns built above are discarded for that run.
					sql = new StringBuilder(paramMap.get("querySql").toString());
					switch(viewState.getDbType()){
						case ORACLE:
							// Oracle gets row limits through SQLLimits instead of LIMIT. Past page
							// 0, the wrapped query is put under the select list taken from the
							// text before the first "from".
							sql = new StringBuilder( SQLLimits.oracleLimit(paramMap.get("querySql").toString(),pageNum * getRowsPerPage(),getRowsPerPage()) );
							if(pageNum>0){
								sql = new StringBuilder( paramMap.get("querySql").toString().substring(0, paramMap.get("querySql").toString().indexOf("from"))).append(" from (").append(sql.toString()).append(")");
							}
							break;
						default:
							// Offset is pageNum times page size, not relative to startPage as in
							// the in-memory query. Example: pageNum 2 at 50 rows gives "limit
							// 100,50".
							sql.append(" limit ").append(pageNum * getRowsPerPage()).append(',').append(getRowsPerPage());					
					}
					try {
						// The listener's query runs on its own data source connection. If that
						// lookup fails, memConn keeps its earlier value.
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
				dataTypes[i] = ((ReportField)(viewState.getOutputFields().get(i))).getDataType();
				formats[i] = ((ReportField)viewState.getOutputFields().get(i)).getDataFormat();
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
						// Extra result columns beyond the declared output fields get a CellData
						// with no type or value.
						if(i <= dataTypes.length) {
							ValueType dataType = dataTypes[i - 1];
							cell.setType(dataType);
							tip = ((ReportField)viewState.getOutputFields().get(i - 1)).getAlias();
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
                                    // Values from Integer.MAX_VALUE upward are kept as double so
                                    // they do not wrap when cast to int.
                                    if (tmpLong < Integer.MAX_VALUE)
                                        cell.setIntValue((int)tmpLong);
                                    else
                                        cell.setDoubleValue(tmpLong);
                                    break;
                                case Types.DOUBLE:
                                	double tmpDouble = memRs.getDouble(i);
                                	// Below Integer.MAX_VALUE the double is truncated to int, so
                                	// any fraction is dropped.
                                	if (tmpDouble < Integer.MAX_VALUE)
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
												((ReportField)viewState.getOutputFields().get(i - 1)).getAlias() +
												"' " + StringUtil.getLanguageValue("Fromstringtype") + " '" +
												str  +
												"' " + StringUtil.getLanguageValue("Converttointeger"));
									}
									break;
								default:
									cell.setIntValue(memRs.getInt(i));
									break;
								}
								// wasNull refers to the last getter called in the switch above.
								// For character columns that is the second getString.
								if(!memRs.wasNull()) {
									ruleId = ((ReportField)viewState.getOutputFields().get(i - 1)).getTransformRule();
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
							    	// Converting through the float's decimal string avoids
							    	// widening artifacts. Example: 0.1f becomes 0.1, not
							    	// 0.10000000149011612.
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
												((ReportField)viewState.getOutputFields().get(i - 1)).getAlias() +
												"' " + StringUtil.getLanguageValue("Fromstringtype") + " '" +
												str  +
												"' " + StringUtil.getLanguageValue("Converttofloat"));
									}
									break;
								default:
									cell.setDoubleValue(memRs.getDouble(i));
								}
								if(!memRs.wasNull()) {
									ruleId = ((ReportField)viewState.getOutputFields().get(i - 1)).getTransformRule();
									if (ruleBO.hasTransformRule(ruleId) && ruleBO.transformDouble(cell.getDoubleValue(), ruleId, viewState) != null) {
										cell.setUseTransformRule(true);
										cell.setDisplayValue(ruleBO.transformDouble(cell.getDoubleValue(), ruleId, viewState));
									} else {
										// A tiny nudge away from zero before formatting, so values
										// stored just below a rounding boundary round outward. It
										// affects only the display value; the stored double is
										// unchanged.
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
								// NaN read from the database is shown as null.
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
								case 2004/* Types.BLOB*/:
									    try{
									        Blob blob = memRs.getBlob(i);
										    if(blob != null){
									          // Binary content is exposed as Base64 text for the
									          // string value and the display, and as raw bytes
									          // too.
									          byte[] bs = StringUtil.streamToByteArray(blob.getBinaryStream());
										      if(bs != null) {
										    	 String value = new BASE64Encoder().encode(bs);
										    	 // This fixed encoded value is treated as null
										    	 // instead of data.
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
								// Not reached for LONGVARCHAR, since the BLOB group does not list
								// it; no earlier case in this switch does. Only CLOB gets here.
								case Types.LONGVARCHAR:
								case Types.CLOB:
									    Reader reader = memRs.getCharacterStream(i);
									    try{
								          StringBuilder sb = new StringBuilder(4096);
								          char[] charbuf = new char[4096];
								          // Reads in 4096-char chunks until read returns -1 or 0.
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
								// wasNull reflects the last getter in the switch. For BLOB and
								// CLOB cases that getter returns an object, not a primitive.
								if(memRs.wasNull()) {
									cell.setNull(true);
								}
								ruleId = ((ReportField)viewState.getOutputFields().get(i - 1)).getTransformRule();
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
								// Integer or double columns are read as yyyyMMdd numbers. Example:
								// 20240131 parses to January 31 of that year. The formatter is
								// created lazily once per call.
								if(meta.getColumnType(i) == Types.INTEGER || meta.getColumnType(i) == Types.DOUBLE) {
									if (dateFormat == null) {
										dateFormat = new SimpleDateFormat("yyyyMMdd");
									}
									try {
										// getInt truncates a double value before parsing.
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
									ruleId = ((ReportField)viewState.getOutputFields().get(i - 1)).getTransformRule();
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
									ruleId = ((ReportField)viewState.getOutputFields().get(i - 1)).getTransformRule();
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
									ruleId = ((ReportField)viewState.getOutputFields().get(i - 1)).getTransformRule();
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
								    // A null reader means a SQL NULL and leaves the cell with null
								    // string and display values.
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
									new QuararixException(FreeQueryErrorCode.SQL_ERROR_FOR_GET_DATA, e);}
								    else{
									new QuararixException(FreeQueryErrorCode.SQL_ERROR_FOR_GET_DATA, e).setDetail(" in " + tip); }
								}      
								break;
							case BINARY:
							    try{
							        String str = null;
							        switch(meta.getColumnType(i)){
							         // A varchar column is passed through as text, not Base64.
							         case Types.VARCHAR:
							             str = memRs.getString(i);
							             cell.setStringValue(str);
							             cell.setDisplayValue(str);
							             break;
							         default:
								        Blob b =  memRs.getBlob(i);
							            byte[] bs = StringUtil.streamToByteArray(b==null?null:b.getBinaryStream());
								        if(bs != null) {
									        String value = new BASE64Encoder().encode(bs);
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
								      new QuararixException(FreeQueryErrorCode.SQL_ERROR_FOR_GET_DATA, e);
							        }
								    else{
									  new QuararixException(FreeQueryErrorCode.SQL_ERROR_FOR_GET_DATA, e).setDetail(" in " + tip); }
							    }
								break;
							// Unknown types fall back to getString. Any failure shows the type
							// name in angle brackets instead of a value.
							default:
								String str = null;
								try{
									str = memRs.getString(i);
									cell.setStringValue(str);
									cell.setDisplayValue(str);
								}catch(Exception e){
									cell.setStringValue("");
									cell.setDisplayValue("<" + ((ReportField)viewState.getOutputFields().get(i - 1)).getDataType().name() + ">");
								}
							}
							
							// Cells are added only for non-warning columns, so a row's cell index
							// matches the output field order as long as the columns come back in
							// select order.
							row.add(cell);
						}
					} else {
						// A warning flag counts as raised when it is positive or true. Any other
						// column type is ignored. The warning id is the column name minus its
						// leading 'A'.
						switch(meta.getColumnType(i)) {
						case Types.TINYINT:
						case Types.SMALLINT:
						case Types.INTEGER:
							if(memRs.getInt(i) > 0) {
								// data.size()-1 is the index of the row just added for this
								// result-set row.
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
			// Total count comes from the in-memory load, not from the rows read here. It stays
			// Integer.MAX_VALUE if nothing set it.
			result.setTotalRowsCount(currentTotalRowsCount);
			// Fields that cannot be built into SQL are filled in afterwards by the Calculator over
			// the page's rows.
			if(useCalculator) {
				new Calculator().calculate(this, pageNum, result);
			}
			
			if(viewState.getSubtotal() != null){
				SubtotalSetting setting =  viewState.getSubtotal();
				// Subtotals run only when there is at least one data row and one Y-axis setting.
				// The grand total row is inserted after the subtotals.
				if (result.getData() != null && result.getData().size() > 0 && setting.getYAxis().size() > 0) {
					SubtotalCalculator calculator = new SubtotalCalculator(format, ruleBO, viewState.getSubtotal(),result,viewState);
					calculator.calculate();
					calculator.insertTotalAll(getTotalAllCellData(true));
				}
			}
			return result;
		} catch(SQLException e) {
			// Error detail includes the failing SQL, prefixed by the alias of the last output
			// field touched when one was reached.
			if(tip==""){
				throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e).setDetail(sql.toString());
			}
			else {
				throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e).setDetail(" in " + tip + ":" + sql.toString());
			}
		}
		finally {
			// Result set and statement are always closed. The connection is left open (null
			// passed).
			closeDBObject(memRs,memStat,null);
		}
	}
}
