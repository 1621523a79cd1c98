package quararix.freequery.basicdata;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicProcedureParam;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.DBSQLUtil;
import quararix.freequery.util.NameValidate;
import quararix.freequery.util.OperationType;
import quararix.log.PreparedStatementWarp;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.JdbcUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class MetaDataServiceImpl {
	private static final Logger log = Logger.getLogger(MetaDataServiceImpl.class);
	
	private static MetaDataServiceImpl meta = new MetaDataServiceImpl();
	

	    private ICatalogTreeModule catalogTreeModule;
	
	
	/**
	 * 同步Schema
	 */
	public int[] syncSchema(String schemaId) {
		//取Schema的名称
		ICatalogElement scemaCatalog = catalogTreeModule.getCatalogElementById(schemaId);
		
		if (scemaCatalog == null) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_SCHEMAS_ERROR);
		}
		
		//新增表的数量
		int addCount = 0;
		//修改表的数量
		int modifyCount = 0;
		//删除表的数量
		int deleteCount = 0;
		
		String dsId;
		String schemaName;
		// The id has the form "SCHEMA.<ds>.<schema>", so after the prefix is stripped the data
		// source name runs up to the first dot. A data source name containing a dot would be cut
		// short here.
		schemaId = schemaId.substring("SCHEMA.".length());
		int index = schemaId.indexOf('.');
		String dsName = schemaId.substring(0,index);
        dsId = "DS." + dsName;
        schemaName = scemaCatalog.getName();
        
        // The literal names "null" and "DEFAULT" stand for no schema, so null is passed on to the
        // metadata calls.
        if(schemaName.equals("null") || schemaName.equals("DEFAULT")){
        	schemaName = null;
        }
		
		//数据源中schema下面的所有表
		List<JDBCTable> tables = this.getTables(dsId,schemaName);
		//知识库中schema下面需要删除的表或视图
		List<ICatalogElement> deletedCatalog = new ArrayList<ICatalogElement>();
		//已经找到知识库里有的数据源的表
		List<String> foundNameList = new ArrayList<String>();
		
		
		for(ICatalogElement element : catalogTreeModule.getChildElements(scemaCatalog.getId())){
			CatalogElementType type = CatalogElementType.valueOf(element.getType());
			boolean deleted;
			switch(type){
			case BASETABLE:
			case BASEVIEW:
			case BASETABLE_REF:
			case BASEVIEW_REF:
				deleted = true;
				String elementName = element.getName();
				// Reference elements are named "<x>.<table>", so only the part after the first dot
				// is compared with the table names from the data source.
				if (element.getType().toString().endsWith("_REF")) {
					String tempName = element.getName();
					elementName = tempName
							.substring(tempName.indexOf(".") + 1);
				}
				for(Iterator<JDBCTable> it = tables.iterator(); it.hasNext();){
					JDBCTable table = it.next();
					if(table.getName().equals(elementName)){
						deleted = false;
						// Matched names are removed from the table list only after the whole loop
						// ends. Removing them here would hide the table from another element that
						// shares the same name, for example a view and its reference.
						foundNameList.add(elementName);
						break;
					}
				}
				if(deleted){
					deletedCatalog.add(element);
					deleteCount++;
				}else{
					if(syncTable(element.getId())){
						modifyCount++;
					}
				}
				break;
			case BASEPROCEDURE:
					deleted = true;
					// Procedure ids are built as "PROC.<ds>.<schema>.<catalog>.<name>". When there
					// is no schema, the literal "null" appears in that position, which matches how
					// the prefix is built here.
					String prefix = "PROC." + dsName + "." + schemaName + ".";
					int catalogIndex = element.getId().indexOf('.',prefix.length());
					String catalog = element.getId().substring(prefix.length(), catalogIndex);
					if ("null".equals(catalog)) {
						catalog = null;
					}
					String procName = element.getId().substring(catalogIndex + 1);
					for(Iterator<JDBCTable> it = tables.iterator(); it.hasNext();){
						JDBCTable table = it.next();
						if(StringUtil.equalsIgnoreNull(catalog, table.getCatalog()) && StringUtil.equalsIgnoreNull(procName, table.getName())){
							deleted = false;
							// A matched procedure is removed at once. Procedures are matched on
							// catalog and name, not through foundNameList, so they have to be
							// dropped here or they would be added again as new.
							it.remove();
							break;
						}
					}
					if(deleted){
						deletedCatalog.add(element);
						deleteCount++;
					}
			}
		}
		
		//从数据源的表中减去知识库已有的表
		for(String str : foundNameList){
			for(Iterator<JDBCTable> it = tables.iterator(); it.hasNext();){
				JDBCTable table = it.next();
				if(table.getName().equals(str)){
					it.remove();
					break;
				}
			}
		}
		
		/*跳过知识库临时Schema中已有的表*/
	    String tempSchemaId = "SCHEMA.TEMP." + schemaId;
	    // Tables already held under the temporary schema are neither added again nor counted as
	    // new.
	    if(catalogTreeModule.getCatalogElementById(tempSchemaId)!=null){
	    	List<? extends ICatalogElement> catalogElements = catalogTreeModule.getChildElements(tempSchemaId);
		    for(ICatalogElement element:catalogElements){
		    	String elementName = element.getName();
		    	for(Iterator<JDBCTable> it = tables.iterator(); it.hasNext();){
		    		JDBCTable table = it.next();
		    		if(table.getName().equals(elementName)){
		    			it.remove();
		    			break;
		    		}
		    	}
		    }
	    }
	    
	    /*数据源中剩余的表添加到知识库中*/
	    //新增表的数量
		addCount = tables.size();
		
	    List<JDBCTable> procList = new ArrayList<JDBCTable>();
	    for(Iterator<JDBCTable> it = tables.iterator(); it.hasNext();){
	    	JDBCTable table = it.next();
	    	// Procedures are split off because they go through addProcedures rather than
	    	// addTables.
	    	if (table.getType() == JDBCTable.Type.PROC) {
	    		it.remove();
	    		procList.add(table);
	    	}
	    }
	    
	    addTables(dsId,tables);
	    addProcedures(dsId, procList);
	    
	    /*删除知识库中剩余的表*/
	    for(ICatalogElement element:deletedCatalog){
	    	// Deletion happens only after the new entries have been added, so a failure during the
	    	// add step leaves the old entries in place.
	    	catalogTreeModule.deleteCatalogElement(element.getId());
	    }
	    
	    /*新增日志*/
		String logDetail = "{"+StringUtil.getLanguageValue("Datasourcename")+":"+dsName+";"+StringUtil.getLanguageValue("Datasource")+"ID:"+dsId+";SCHEMA"+StringUtil.getLanguageValue("Name")+":"+schemaName+"}";
		// A log entry is written for every sync, whether or not anything changed.
		OperationLog.getInstance().addOperationLog(OperationType.DATASOURCES_SCHEMA_SYNCHRONIZATION, logDetail);
		
	    return new int[] { addCount, modifyCount, deleteCount };
	}



	public List<JDBCTable> getProcedures(String dsId, String schemaName) {
		List<JDBCTable> result = new ArrayList<JDBCTable>();
		Connection conn = null;

		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if(ds==null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}

		try {
			// Oracle data sources, other than the system repository, get their connection from
			// getOracleConnection instead of the pool.
			if(ds.getId().equals("DS.SYSTEM知识库") || (ds.getDriverType() != DBType.ORACLE 
					&& ds.getDriverType() != DBType.ORACLE_OCI))
				conn = ConnectionPool.getInstance().getConnection(ds);
			else
				conn = getOracleConnection(ds);
			// GBASE8T, GBASE8S_V84 and TIMESTEN return their lists from helpers. The finally block
			// still closes the connection on those paths.
			if (ds.getDriverType() == DBType.GBASE8T || ds.getDriverType() == DBType.GBASE8S_V84) {
				return Gbase8THelper.getProcedures(conn, schemaName);
			}
			if (ds.getDriverType() == DBType.TIMESTEN) {
				return TimesTenHelper.getProcedures(conn, schemaName);
			}
			DatabaseMetaData meta = conn.getMetaData();
			ResultSet rs = meta.getProcedures(conn.getCatalog(),schemaName, "%");
			ResultSetMetaData rsMeta = rs.getMetaData();
			boolean hasRemarks = false;
			// Not every driver returns a REMARKS column, so it is checked once before the rows are
			// read.
			for(int i=1 ; i<=rsMeta.getColumnCount() ; i++) {
				if(rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS"))
					hasRemarks = true;
			}
			List<String> aliasList = new ArrayList<String>();
			while (rs.next()) {
				if (hasRemarks){
					String charset=ds.getDbCharset();
					String alias = null;
					try{
						alias = rs.getString("REMARKS");
						if(ds.getDriverType() == DBType.VERTICA
									&& (alias != null && alias.contains(" in Library "))) {
								// On Vertica, rows whose remark contains " in Library " are left
								// out of the result entirely.
								continue;
						}
					}catch(Exception e){}
					alias = alias == null ? null : alias.trim();
					alias = StringUtil.changeCharsetFrom(alias, charset);
			    	alias = NameValidate.replaceSpecialChar(alias, ds.getDriverType());
			    	//验证别名冲突
			    	if(!StringUtil.isNullOrEmpty(alias)){
			    		// When the same remark appears twice, the later procedure uses its own
			    		// name as the alias, so aliases stay distinct among the rows that have
			    		// remarks.
			    		if(aliasList.indexOf(alias)>-1)
			    			alias=rs.getString("PROCEDURE_NAME"); 
			    		else
			    			aliasList.add(alias); 
			    	}
					result.add(new JDBCTable(rs.getString("PROCEDURE_SCHEM"), rs.getString("PROCEDURE_NAME"),
							JDBCTable.Type.PROC,alias));
				}else{
					result.add(new JDBCTable(rs.getString("PROCEDURE_SCHEM"), rs.getString("PROCEDURE_NAME"),
							JDBCTable.Type.PROC,null));
				}
			}
			rs.close();
		} catch (SQLException e) {
			throw new QuararixException(
					FreeQueryErrorCode.META_GET_PROCEDURES_ERROR, e);
		} catch (Exception e) {
			throw new QuararixException(
					FreeQueryErrorCode.META_GET_PROCEDURES_ERROR, e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					log.error("Close connection fail.",e);
				}
			}
		}

		return result;
	}

	public List<BasicProcedureParam> autoDetectProcedure(String procId) {
		BasicProcedure proc = getProcedure(procId);
		if(proc==null){
			throw new QuararixException(FreeQueryErrorCode.META_PROC_NOT_EXISTS).setDetail(procId);
		}
		DataSource ds = proc.getDataSource();

		// A Teradata macro has no procedure metadata, so its columns are read from the DBC tables
		// instead.
		if(proc.getTableType()!=null && proc.getTableType()==JDBCTableType.MACRO)
			return autoDetectTeradataMacro(procId);

		Connection conn = null;

		ResultSet rs = null;
		try {
			if(ds.getId().equals("DS.SYSTEM知识库") || (ds.getDriverType() != DBType.ORACLE 
					&& ds.getDriverType() != DBType.ORACLE_OCI))
				conn = ConnectionPool.getInstance().getConnection(ds);
			else
				conn = getOracleConnection(ds);
			String procName = proc.getName();
			// Any name prefix is removed before the metadata lookup, except on Dameng, where the
			// full name is passed.
			if(ds.getDriverType()!=DBType.DAMENG && ds.getDriverType()!=DBType.DAMENG_V6){
				int index = procName.lastIndexOf('.');
				if(index>=0){
					procName = procName.substring(index+1);
				}
			}
			if (ds.getDriverType() == DBType.TIMESTEN) {
				return TimesTenHelper.getProcedureParams(conn, procName);
			}
			rs = conn.getMetaData().getProcedureColumns(proc.getCatalog(),
					proc.getSchema(), procName, "%");
			if(rs==null) return new ArrayList<BasicProcedureParam>();
			ResultSetMetaData rsMeta = rs.getMetaData();
			boolean hasRemarks = false;
			for(int i=1 ; i<=rsMeta.getColumnCount() ; i++) {
				if(rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS"))
					hasRemarks = true;
			}
			List<String> aliasList=new ArrayList<String>();
			List<BasicProcedureParam> params = new ArrayList<BasicProcedureParam>();
			int index = 0;
			while(rs.next()){
				index++;
				String name = rs.getString("COLUMN_NAME");
				int type = rs.getInt("COLUMN_TYPE");

				ValueType dataType = DbUtil.getValueType(rs.getInt("DATA_TYPE"), rs);
				// ASCII is reported as STRING for procedure parameters.
				if(dataType == ValueType.ASCII){
					dataType = ValueType.STRING;
				}

				String remark = null;
				try{
					remark = hasRemarks?rs.getString("REMARKS"):null;
				}catch(Exception e){}
				remark = remark==null ? null : remark.trim();
				String charset=ds.getDbCharset();
				//过滤中文乱码
				remark=StringUtil.changeCharsetFrom(remark, charset);
				remark = NameValidate.replaceSpecialChar(remark, ds.getDriverType());
				//验证别名冲突
				if(!StringUtil.isNullOrEmpty(remark)){
					if(aliasList.indexOf(remark)>-1)
						remark=rs.getString("COLUMN_NAME"); 
					else
						aliasList.add(remark); 
				}
				// Result and return columns are skipped, but index was already counted, so the
				// parameter indexes keep the original column positions and may have gaps.
				switch(type){
				case DatabaseMetaData.procedureColumnResult:
				case DatabaseMetaData.procedureColumnReturn:
					break;
				default:

					BasicProcedureParam param = new BasicProcedureParam();
					param.setName(name);
					param.setAlias(name);
					param.setDesc(remark);
					param.setDataType(dataType);
					param.setIndex(index);
					// "OUT" in the id marks a parameter that must be registered as an output.
					// IN/OUT parameters are marked the same way.
					if(type == DatabaseMetaData.procedureColumnInOut ||
					   type == DatabaseMetaData.procedureColumnOut){
						param.setId("OUT");
					}
					params.add(param);
				}
			}

			return params;
		} catch (Exception ex) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_PROCEDURE_COLUMN_ERROR,ex);
		} finally {
			try {if(rs!=null) rs.close();} catch (SQLException e1) {}
			try {if(conn!=null) conn.close();} catch (SQLException e1) {}
		}

	}

	/**
	 * 得到Teradata MACRO的返回结构。
	 */
	public List<BasicProcedureParam> autoDetectTeradataMacro(String procId) {
		BasicProcedure proc = getProcedure(procId);
		if(proc==null){
			throw new QuararixException(FreeQueryErrorCode.META_PROC_NOT_EXISTS).setDetail(procId);
		}
		DataSource ds = proc.getDataSource();
		Connection conn = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getInstance().getConnection(ds);
			
			String procName = proc.getName();
			int index = procName.lastIndexOf('.');
			if(index>=0){
				procName = procName.substring(index+1);
			}
			
			String sql = "SELECT C.* " +
				 "FROM DBC.TABLES T,DBC.COLUMNS C " +
				 "WHERE T.DATABASENAME=? AND T.TABLENAME=? " +
				 " AND T.TABLEKIND='M'" +
				 "AND T.DATABASENAME=C.DATABASENAME AND T.TABLENAME=C.TABLENAME";
			PreparedStatement pstmt = JdbcUtil.prepareStatement(conn, sql);
			// Trimmed because the DBC name columns may hold padded values.
			pstmt.setString(1, proc.getSchema().trim());
			pstmt.setString(2, procName.trim());
			rs = PreparedStatementWarp.executeQuery(pstmt, DBSQLUtil.createSQLLog(ds.getAlias(), "", FreeQueryModule.getInstance().getStateModule(), sql));
			// A null result set gives an empty parameter list instead of an error.
			if(rs==null) return new ArrayList<BasicProcedureParam>();
			ResultSetMetaData rsMeta = rs.getMetaData();
			boolean hasRemarks = false;
			for(int i=1 ; i<=rsMeta.getColumnCount() ; i++) {
				if(rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS"))
					hasRemarks = true;
			}
			List<String> aliasList=new ArrayList<String>();
			List<BasicProcedureParam> params = new ArrayList<BasicProcedureParam>();
			index = 0;
			while(rs.next()){
				index++;
				String name = rs.getString("ColumnName").trim();
				String type = rs.getString("ColumnType").trim();

				ValueType dataType = null;
				// Teradata column type codes are mapped to value types. Any unknown code becomes
				// UNKNOWN rather than causing an error.
				if(type.equalsIgnoreCase("I")
						|| type.equalsIgnoreCase("I1")
						|| type.equalsIgnoreCase("I2")){
					dataType = ValueType.INTEGER;
				}else if(type.equalsIgnoreCase("F")
						|| type.equalsIgnoreCase("D")){
					dataType = ValueType.DOUBLE;
				}else if(type.equalsIgnoreCase("CV")
						|| type.equalsIgnoreCase("CF")){
					dataType = ValueType.STRING;
				}else if(type.equalsIgnoreCase("DA")){
					dataType = ValueType.DATE;
				}else if(type.equalsIgnoreCase("AT")){
					dataType = ValueType.TIME;
				}else if(type.equalsIgnoreCase("TS")){
					dataType = ValueType.DATETIME;
				}else if(type.equalsIgnoreCase("BO")){
					dataType = ValueType.BINARY;
				}else if(type.equalsIgnoreCase("CO")){
					dataType = ValueType.ASCII;
				}else{
					dataType = ValueType.UNKNOWN;
				}

				String remark = null;
				try{
					remark = hasRemarks?rs.getString("REMARKS"):null;
				}catch(Exception e){}
				remark = remark==null ? null : remark.trim();
				String charset=ds.getDbCharset();
				//过滤中文乱码
				remark=StringUtil.changeCharsetFrom(remark, charset);
				//验证别名冲突
				if(!StringUtil.isNullOrEmpty(remark)){
					if(aliasList.indexOf(remark)>-1)
						remark=rs.getString("ColumnName"); 
					else
						aliasList.add(remark); 
				}
				BasicProcedureParam param = new BasicProcedureParam();
				param.setName(name);
				param.setAlias(name);
				param.setDesc(remark);
				param.setDataType(dataType);
				param.setIndex(index);
				// Every column of a macro is an output, so each one is marked "OUT".
				param.setId("OUT");
				params.add(param);
			}
			return params;
		} catch (Exception ex) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_PROCEDURE_COLUMN_ERROR,ex);
		} finally {
			try {if(rs!=null) rs.close();} catch (SQLException e1) {}
			try {if(conn!=null) conn.close();} catch (SQLException e1) {}
		}
	}

	/**
	 * 得到存储过程的调用的SQL<br/>
	 * 形式如下：<br/>
	 * &lt;CALL proc_name&gt;[(param_value,...)]
	 */
	private String getCallableSQL(BasicProcedure proc, DBType dbType) {
		StringBuilder buff = new StringBuilder();
		String identifierQuoteString = proc.getDataSource().getIdentifierQuoteString();
		if(StringUtil.isNullOrEmpty(identifierQuoteString)){
			identifierQuoteString="";
		}
		buff.append("{ ");
		if(dbType == DBType.POSTGRESQL || dbType == DBType.GREENPLUM){
			// On POSTGRESQL and GREENPLUM the call is written with a leading return marker, so the
			// caller must register one more parameter in front of the declared ones.
			buff.append("? = ");
		}
		buff.append("call ");
		if(!StringUtil.isNullOrEmpty(proc.getSchema())){
			buff.append(identifierQuoteString).append(proc.getSchema()).append(identifierQuoteString).append('.');
			}
		buff.append(identifierQuoteString);
		if(dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI ||
				dbType == DBType.DAMENG || dbType == DBType.DAMENG_V6){
			buff.append(proc.getName());
		}else{
			// On other databases only the part after the first dot is kept, because the schema is
			// already written separately above. Oracle and Dameng names are kept whole because
			// they may carry a package prefix.
			int index = proc.getName().indexOf('.');
			if(index<0){
				buff.append(proc.getName());
			}else{
				buff.append(proc.getName().substring(index+1));
			}
		}
		buff.append(identifierQuoteString);
		buff.append("( ");
		for(int i=0 ; i<proc.getParams().size() ; i++){
			buff.append("?,");
		}
		// A positive result index adds one more marker after the declared parameters, for the
		// result set output.
		if(proc.getResultIndex()>0){
			buff.append("?,");
		}
		// Every branch above appends a trailing comma, or "( " when there are no markers, so
		// replacing the last character always closes the list. With two params and a result index
		// it gives "( ?,?,?)", and with none it gives "()".
		buff.setCharAt(buff.length()-1, ')');
		buff.append(" }");
		return buff.toString();
	}
	
	/**
	 * 得到存储过程的调用的SQL<br/>
	 * 形式如下：<br/>
	 * &lt;EXEC proc_name&gt;[(param_value,...)]
	 */
	private String getExecableSQL(BasicProcedure proc, DBType dbType) {
		StringBuilder buff = new StringBuilder();
		buff.append("{ EXEC ");
		String identifierQuoteString = proc.getDataSource().getIdentifierQuoteString();
		if(StringUtil.isNullOrEmpty(identifierQuoteString)){
			identifierQuoteString="";
		}
		if(!StringUtil.isNullOrEmpty(proc.getSchema())){
			buff.append(identifierQuoteString).append(proc.getSchema()).append(identifierQuoteString).append('.');
			}
		buff.append(identifierQuoteString);
		if(dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI
				 || dbType == DBType.DAMENG || dbType == DBType.DAMENG_V6){
			buff.append(proc.getName());
		}else{
			int index = proc.getName().indexOf('.');
			if(index<0){
				buff.append(proc.getName());
			}else{
				buff.append(proc.getName().substring(index+1));
			}
		}
		buff.append(identifierQuoteString);
		if(proc.getParams().size()>0){
			buff.append("( ");
			for(int i=0 ; i<proc.getParams().size() ; i++){
				buff.append("?,");
			}
			if(proc.getResultIndex()>0){
				buff.append("?,");
			}
			// This is only reached when there is at least one parameter, so the last character is
			// always a comma that becomes the closing parenthesis.
			buff.setCharAt(buff.length()-1, ')');
		}else if(dbType!=DBType.TERADATA 
				&& dbType!=DBType.TERADATA_V12){//Teradata无参数时不加括号
			buff.append("()");
		}
		buff.append(" }");
		if(dbType==DBType.TERADATA_V12){
			// For TERADATA_V12 the leading "{" and the trailing "}" are cut off, so the statement
			// is returned without the JDBC escape braces. The one space after "{" remains at the
			// front and the one before "}" remains at the end.
			return buff.substring(1,buff.length()-1);
		}else
			return buff.toString();
	}
	
	/**
	 * 返回查询结果集的类型
	 */
	private int getResultSetType(DBType dbType){
		// Oracle and TimesTen return results through a cursor type code. Every other database uses
		// Types.OTHER.
		switch(dbType){
		case ORACLE:
		case TIMESTEN:
			//游标类型
			return -10;
		default:
			return Types.OTHER;
		}
	}
	
}
