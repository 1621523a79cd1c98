package quararix.freequery.basicdata;

import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.sql.Connection;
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
import java.util.List;
import java.util.Set;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.PoolingDriver;

import quararix.QuararixException;
import quararix.catalogtree.CatalogTreeErrorCode;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicProcedureField;
import quararix.freequery.repository.BasicProcedureParam;
import quararix.freequery.repository.BusinessTheme;
import quararix.freequery.repository.DataFormat;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.OperationType;
import net.sf.json.JSONObject;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class MetaDataServiceImpl {

	private ICatalogTreeModule catalogTreeModule;

	public List<List<BasicProcedureField>> autoDetectProcedureResultSet(BasicProcedure proc, List<String> paramsValue) {
		BasicProcedure dbProc = (BasicProcedure) FreeQueryDAOFactory.getBasicProcedureDAO().load(proc.getId());
		if (dbProc == null)
			throw new QuararixException(FreeQueryErrorCode.META_PROC_NOT_EXISTS).setDetail(proc.getId());
		proc.setAlias(dbProc.getAlias());
		proc.setName(dbProc.getName());
		proc.setDataSource(dbProc.getDataSource());
		proc.setSchema(dbProc.getSchema());

		DataSource ds = dbProc.getDataSource();
		Connection conn = null;
		ResultSet rs = null;
		CallableStatement call = null;
		PreparedStatement prep = null;
		List<List<BasicProcedureField>> result = new ArrayList<List<BasicProcedureField>>();

		try {
			conn = ConnectionPool.getInstance().getConnection(ds);
			if (ds.getTransactionIsolation() != Connection.TRANSACTION_NONE 
				&& DbUtil.supportsTransactions(conn))
			    conn.setAutoCommit(false);
			
			String procName = proc.getName();
			int index = procName.lastIndexOf('.');
			if (index >= 0)
				procName = procName.substring(index + 1);

			DBType dbType = ds.getDriverType();
			boolean isPgSQL = (dbType == DBType.POSTGRESQL || dbType == DBType.GREENPLUM);
			
			String sql = "";
			if (dbProc.getTableType() != null && dbProc.getTableType() == JDBCTableType.MACRO) {
				sql = getExecableSQL(proc, ds.getDriverType());
			} else {
				sql = getCallableSQL(proc, ds.getDriverType());
			}

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
			SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			if (ds.getDriverType() == DBType.TERADATA_V12) {
				prep = conn.prepareStatement(sql);
				for (int i = 0; i < paramsValue.size(); i++) {
					String value = paramsValue.get(i);
					BasicProcedureParam param = proc.getParams().get(i);

					try {
						switch (param.getDataType()) {
							case INTEGER :
								prep.setInt(param.getIndex(), Integer.parseInt(value));
								break;
							case DOUBLE :
								prep.setDouble(param.getIndex(), Double.parseDouble(value));
								break;
							case STRING :
								prep.setString(param.getIndex(), value);
								break;
							case DATE :
								prep.setDate(param.getIndex(), new java.sql.Date(dateFormat.parse(value).getTime()));
								break;
							case DATETIME :
								prep.setTimestamp(param.getIndex(), new java.sql.Timestamp(datetimeFormat.parse(value).getTime()));
								break;
							case TIME :
								prep.setTime(param.getIndex(), new java.sql.Time(timeFormat.parse(value).getTime()));
								break;
						}
					} catch (ParseException e) {
				   	   throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR, e).setDetail(Integer.toString(i));
					} catch (NumberFormatException e) {
						throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR, e).setDetail(Integer.toString(i));
					}
				}
				boolean hasResultSet = prep.execute();
				while (hasResultSet || prep.getUpdateCount() != -1) {
					if (hasResultSet) {
						rs = prep.getResultSet();
						result.add(getProcedureFieldsFromResultSet(rs));
					}
					hasResultSet = prep.getMoreResults();
				}
			} else {
				int resultIndex = proc.getResultIndex();
				int paramIndexOffset = 0;
				if (isPgSQL) {
					paramIndexOffset = 1;
					resultIndex = 1;
				}
				if (ds.getDriverType() == DBType.ORACLE && "function".equals(dbProc.getDesc())) {
					sql = "{ ? = " + sql.substring(1);
					paramIndexOffset = 1;
					resultIndex = 1;
				}
				call = conn.prepareCall(sql);
				for (int i = 0; i < paramsValue.size(); i++) {
					String value = paramsValue.get(i);
					BasicProcedureParam param = proc.getParams().get(i);
					int paramIndex = param.getIndex() + paramIndexOffset;
					
					try {
						switch (param.getDataType()) {
							case INTEGER :
								call.setInt(paramIndex, Integer.parseInt(value));
								break;
							case DOUBLE :
								call.setDouble(paramIndex, Double.parseDouble(value));
								break;
							case STRING :
								call.setString(paramIndex, value);
								break;
							case DATE :
								call.setDate(paramIndex, new java.sql.Date(dateFormat.parse(value).getTime()));
								break;
							case DATETIME :
								call.setTimestamp(paramIndex, new java.sql.Timestamp(datetimeFormat.parse(value).getTime()));
								break;
							case TIME :
								call.setTime(paramIndex, new java.sql.Time(timeFormat.parse(value).getTime()));
								break;
							case ARRAY:
								 String[] strs = value.split(",");
								 
								 java.sql.Array strArray = null;
							     if(ds.getDriverType() == DBType.ORACLE){
							    	 Connection c = conn;
									 if(c instanceof DelegatingConnection) {
										PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
										c = ((DelegatingConnection)c).getInnermostDelegate();
									 }
									 ARRAY array = null;
							    	 ArrayDescriptor arrayDept = ArrayDescriptor.createDescriptor ("ARRAY_NUM", c);
									 array = new ARRAY(arrayDept, c, strs); 
									 strArray = array;
							    }else{
							    	strArray = conn.createArrayOf("VARCHAR", strs);
							     }
								 call.setArray(paramIndex, strArray);
								 break;
						}
					} catch (ParseException e) {
				   	   throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR, e).setDetail(Integer.toString(i));
					} catch (NumberFormatException e) {
						throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR, e).setDetail(Integer.toString(i));
					}
				}
				if (resultIndex > 0) {
					int resultSetType = getResultSetType(ds.getDriverType());
					call.registerOutParameter(resultIndex, resultSetType);
				}
	
				if (dbProc.getTableType() != null && dbProc.getTableType() == JDBCTableType.MACRO) {
					rs = call.executeQuery();
					result.add(getProcedureFieldsFromResultSet(rs));
					while (call.getMoreResults()) {
						rs = call.getResultSet();
						result.add(getProcedureFieldsFromResultSet(rs));
					}
				} else {
					if (resultIndex <= 0) {
						boolean hasResultSet = call.execute();
						while (true) {
							if (hasResultSet) {
								rs = call.getResultSet();
								result.add(getProcedureFieldsFromResultSet(rs));
							} else {
								if (call.getUpdateCount() < 0)
									break;
							}
							hasResultSet = call.getMoreResults();
						}
					} else {
						call.execute();
						rs = (ResultSet) call.getObject(resultIndex);
						result.add(getProcedureFieldsFromResultSet(rs));
					}
				}
			}
			return result;
		} catch (Exception ex) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_PROCEDURE_COLUMN_ERROR, ex);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
			}
			try {
				if (call != null)
					call.close();
			} catch (SQLException e) {
			}
			try {
				if (prep != null)
					prep.close();
			} catch (SQLException e) {
			}
			try {
				if (conn != null) {
					if (DbUtil.supportsTransactions(conn) && ds.getTransactionIsolation() != Connection.TRANSACTION_NONE) {
						conn.commit();
						conn.setAutoCommit(true);
					}
					conn.close();
				}
			} catch (SQLException e) {
			}
		}
	}

	private List<BasicProcedureField> getProcedureFieldsFromResultSet(ResultSet rs) throws SQLException {
		List<BasicProcedureField> fields = new ArrayList<BasicProcedureField>();
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			BasicProcedureField field = new BasicProcedureField();
			// 字段名
			String colName = meta.getColumnName(i);
			String colAlias = colName;
			colName = colName.replace("(", "_");
			colName = colName.replace(")", "_");
			field.setName(colName);
			field.setAlias(colAlias);
			// 字段序号
			field.setIndex(i);
			// 字段类型
			int sqlType = meta.getColumnType(i);
			ValueType dataType = DbUtil.getValueType(sqlType, null);
			if ((sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) && meta.getScale(i) == 0 && meta.getPrecision(i) < 10) {
				dataType = ValueType.INTEGER;
			}
			field.setDataType(dataType);
			fields.add(field);
		}
		return fields;
	}

	public void updateProcedure(BasicProcedure proc) {
		catalogTreeModule.assertAccessible(proc.getId(), PurviewType.WRITE);

		BasicProcedure dbProc = this.getProcedure(proc.getId());
		if (dbProc == null)
			throw new QuararixException(FreeQueryErrorCode.META_PROC_NOT_EXISTS);
		int order = proc.getFields().size();
		dbProc.setAlias(proc.getAlias());
		dbProc.setResultIndex(proc.getResultIndex());

		for (Iterator<BasicProcedureParam> dbIt = dbProc.getParams().iterator(); dbIt.hasNext();) {
			BasicProcedureParam dbParam = dbIt.next();
			boolean found = false;
			for (Iterator<BasicProcedureParam> it = proc.getParams().iterator(); it.hasNext();) {
				BasicProcedureParam param = it.next();
				if (dbParam.getName().equals(param.getName())) {
					found = true;
					dbParam.setAlias(param.getAlias());
					dbParam.setDataType(param.getDataType());
					dbParam.setIndex(param.getIndex());
					it.remove();
					FreeQueryDAOFactory.getBasicProcedureParamDAO().update(dbParam);
					break;
				}
			}
			if (!found) {
				dbIt.remove();
				dbProc.getParams().remove(dbParam);
				FreeQueryDAOFactory.getBasicProcedureParamDAO().delete(dbParam);
			}
		}
		for (BasicProcedureParam param : proc.getParams()) {
			String prefix = dbProc.getId().substring(dbProc.getId().indexOf('.') + 1);
			param.setId("PROCPARAM." + prefix + "." + param.getName());
			param.setProcedure(dbProc);
			dbProc.getParams().add(param);

			FreeQueryDAOFactory.getBasicProcedureParamDAO().save(param);
		}

		Set<String> aliasSet = new HashSet<String>();
		for (Iterator<BasicProcedureField> it = proc.getFields().iterator(); it.hasNext();) {
			String alias = it.next().getAlias();
			if (!aliasSet.contains(alias)) {
				aliasSet.add(alias);
			} else {
				throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER).setDetail(": " + alias);
			}
		}

		for (Iterator<BasicProcedureField> dbIt = dbProc.getFields().iterator(); dbIt.hasNext();) {
			BasicProcedureField dbField = dbIt.next();
			boolean found = false;
			for (Iterator<BasicProcedureField> it = proc.getFields().iterator(); it.hasNext();) {
				BasicProcedureField field = it.next();
				if (dbField.getName().equals(field.getName())) {
					found = true;
					dbField.setAlias(field.getAlias());
					dbField.setDataType(field.getDataType());
					dbField.setIndex(field.getIndex());
					dbField.setDataFormat(field.getDataFormat());
					it.remove();
					FreeQueryDAOFactory.getBasicProcedureFieldDAO().update(dbField);
					
					JSONObject obj = new JSONObject();
					obj.put("alias", dbField.getAlias());
					obj.put("desc", dbField.getDesc());
					obj.put("checkedAlias",true);
					catalogTreeModule.updateCatalogNode(dbField.getId(), obj.toString(), null);
					catalogTreeModule.changeOrder(dbField.getId(), order --);
					
					break;
				}
			}
			if (!found) {
				dbIt.remove();
				dbProc.getFields().remove(dbField);
				catalogTreeModule.deleteCatalogElement(dbField.getId());
				FreeQueryDAOFactory.getBasicProcedureFieldDAO().delete(dbField);
			}
		}
		ICatalogElement procElement = catalogTreeModule.getCatalogElementById(dbProc.getId());

		for (BasicProcedureField field : proc.getFields()) {
			String prefix = dbProc.getId().substring(dbProc.getId().indexOf('.') + 1);
			field.setId("PROCFIELD." + prefix + "." + field.getName());
			field.setProcedure(dbProc);
			dbProc.getFields().add(field);

			FreeQueryDAOFactory.getBasicProcedureFieldDAO().save(field);
			catalogTreeModule.createResourceNode(procElement.getId(), field, CatalogElementType.PROC_FIELD.name(), order --);
		}
		FreeQueryDAOFactory.getBasicProcedureDAO().update(dbProc);
		catalogTreeModule.updateCatalogElement(dbProc.getId(), dbProc.getAlias(), dbProc.getDesc());

		String logDetail = "{" + StringUtil.getLanguageValue("Tablename") + ":" + dbProc.getAlias() + ";" + StringUtil.getLanguageValue("Table") + "ID:" + dbProc.getId() + "}";
		OperationLog.getInstance().addOperationLog(OperationType.DATASOURCES_TABLE_UPDATE, logDetail);
	}

	public void deleteDataFormat(String name) {
		catalogTreeModule.assertAccessible("DATAFORMATS", PurviewType.WRITE);
		if (name == null || name.equals("")) {
			throw new QuararixException(FreeQueryErrorCode.DATAFORMAT_NOT_EXIST_NAME);
		}
		DataFormat dataFormat = (DataFormat) FreeQueryDAOFactory.getDataFormatDAO().load(name);
		if (dataFormat == null) {
			throw new QuararixException(FreeQueryErrorCode.DATAFORMAT_NOT_EXIST_NAME);
		}
		String logDetail = "{" + StringUtil.getLanguageValue("Dataformattype") + ":" + dataFormat.getType() + ";" + StringUtil.getLanguageValue("Name") + ":" + dataFormat.getName() + "}";
		OperationLog.getInstance().addOperationLog(OperationType.ADVANCED_SECURITY_DATAFORMATS_DELETE, logDetail);
		FreeQueryDAOFactory.getDataFormatDAO().delete(dataFormat);
	}
	
	public String replaceSpace(String str){
		byte[] bytes = {(byte) 0xc2,(byte)0xa0};
		String UTFSpace = null;
		try{
			 UTFSpace = new String(bytes,"utf-8");
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		str = str.replaceAll(UTFSpace, "&nbsp;");
		return str;
	}
	public DataFormat updateDataFormat(DataFormat dataFormat) {
		catalogTreeModule.assertAccessible("DATAFORMATS", PurviewType.WRITE);
		if (dataFormat.getName() == null || dataFormat.getName().equals("")) {
			throw new QuararixException(FreeQueryErrorCode.DATAFORMAT_NAME_IS_NULL);
		}
		DataFormat dbDF = (DataFormat) FreeQueryDAOFactory.getDataFormatDAO().load(dataFormat.getName());

		if (dbDF == null) {
			throw new QuararixException(FreeQueryErrorCode.DATAFORMAT_NOT_EXIST_NAME);
		}
		dbDF.setName(dataFormat.getName());
		dbDF.setType(dataFormat.getType());
		//去掉前缀和后缀中的a0空格
		String prefix = replaceSpace(dataFormat.getPrefix());
		prefix = fixMessycode(prefix);
		dbDF.setPrefix(prefix);
		
		String suffix = replaceSpace(dataFormat.getSuffix());
		suffix = fixMessycode(suffix);
		dbDF.setSuffix(suffix);
		dbDF.setViewType(dataFormat.getViewType());
		dbDF.setScale(dataFormat.getScale());
		dbDF.setDecimal(dataFormat.getDecimal());
		dbDF.setDate(dataFormat.getDate());
		dbDF.setTime(dataFormat.getTime());
		
		FreeQueryDAOFactory.getDataFormatDAO().update(dbDF);
		String logDetail = "{" + StringUtil.getLanguageValue("Dataformattype") + ":" + dbDF.getType() + ";" + StringUtil.getLanguageValue("Name") + ":" + dbDF.getName() + "}";
		OperationLog.getInstance().addOperationLog(OperationType.ADVANCED_SECURITY_DATAFORMATS_UPDATE, logDetail);
		return dbDF;
	}
	
	/**
	 * 将字节序列 0xC2 0xA0 （不间断空格）替换为普通空格
	 */
	private String fixMessycode(String str) {
		List<Integer> position = new ArrayList<Integer>();
		byte[] strBytes = str.getBytes();
		for(int i = 0;i < strBytes.length - 1;i ++) {
			if(strBytes[i] == -62 && strBytes[i + 1] == -96) {
				position.add(i);
			}
		}
		byte[] newStrBytes = new byte[strBytes.length - position.size()];
		int j = 0;
		for(int i = 0;i < strBytes.length;i ++) {
			if(position.contains(i)) {
				newStrBytes[j] = 32;
				i ++;
			}else {
				newStrBytes[j] = strBytes[i];
			}
			j ++;
		}
		return new String(newStrBytes);
	}
	
	public DataFormat createDataFormat(DataFormat dataFormat) {
		catalogTreeModule.assertAccessible("DATAFORMATS", PurviewType.WRITE);
		if (dataFormat.getName() == null || dataFormat.getName().equals("")) {
			throw new QuararixException(FreeQueryErrorCode.DATAFORMAT_NAME_IS_NULL);
		}
		DataFormat dbDF = (DataFormat) FreeQueryDAOFactory.getDataFormatDAO().load(dataFormat.getName());

		if (dbDF != null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATAFORMAT_EXIST);
		}
		FreeQueryDAOFactory.getDataFormatDAO().save(dataFormat);

		String logDetail = "{" + StringUtil.getLanguageValue("Dataformattype") + ":" + dataFormat.getType() + ";" + StringUtil.getLanguageValue("Name") + ":" + dataFormat.getName() + "}";
		OperationLog.getInstance().addOperationLog(OperationType.ADVANCED_SECURITY_DATAFORMATS_CREATE, logDetail);
		return dataFormat;
	}

	public List<DataFormat> getDataFormatByType(ValueType type) {
		return FreeQueryDAOFactory.getDataFormatDAO().getByType(type);
	}

	public DataFormat getDataFormatByName(String name) {
		return FreeQueryDAOFactory.getDataFormatDAO().getByName(name);
	}
	
	public void existDataFormat(String name) {
		DataFormat dbDF = (DataFormat) FreeQueryDAOFactory.getDataFormatDAO().load(name);
		if (dbDF != null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATAFORMAT_EXIST);
		}
	}

	public BusinessTheme getBusinessTheme(String id) {
		return (BusinessTheme) FreeQueryDAOFactory.getBusinessThemeDAO().load(id);
	}

}
