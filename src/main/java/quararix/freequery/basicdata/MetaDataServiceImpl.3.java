package quararix.freequery.basicdata;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.client.datasource.DataSourceService;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicFieldDAO;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicProcedureField;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.TempTable;
import quararix.freequery.util.NameValidate;
import net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.repository.DAOModule;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class MetaDataServiceImpl {
	private static final Logger log = Logger.getLogger(MetaDataServiceImpl.class);
	
	private ICatalogTreeModule catalogTreeModule;
	
	public ReIndexingCache reIndexingCache;
	
	/**
	 * 获取一个新的Oracle JDBC连接
	 * @param ds
	 * @return
	 * @throws Exception 
	 */
	private Connection getOracleConnection(DataSource ds) throws Exception {
		
		// JNDI模式时从连接池获取连接
		if (ds.getUrl().startsWith("JNDI:")) {
			return ConnectionPool.getInstance().getConnection(ds);
		}
		
		Connection conn = null;
		Driver driver = (Driver)DAOModule.classLoader.loadClass(ds.getDriver()).newInstance();
		Properties prop = new Properties();
		if (StringUtil.equals(ds.getAuthenticationType(), "DYNAMIC")) {
			prop.setProperty("user", ds.getDynamicUser());
			prop.setProperty("password", ds.getDynamicPassword());
		} else {
			prop.setProperty("user", ds.getUser());
			prop.setProperty("password", ds.getPassword());
		}
		if (isCommentAsAias()) {
			prop.setProperty("remarks", "true");
		}
		conn = driver.connect(ds.getUrl(), prop);
		
		return conn;
	}
	private boolean isCommentAsAias() {
		String fileRoot = FreeQueryModule.getInstance().getSystemConfigService().getValue("Notes_Fname");
		return  (fileRoot == null || "YES".equals(fileRoot))?true:false;
	}
	private void addAllFields(Connection conn, ICatalogElement tableNode, DataSource ds, BasicTable table) {
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		String tableName = table.getName();
		try {
			// Excel table names are stored wrapped in one delimiter character on each side, so the
			// first and last characters are stripped before the metadata lookup; a name shorter
			// than two characters would throw here.
			if (ds.getDriverType() == DBType.EXCEL) {
				tableName = tableName.substring(1, tableName.length() - 1);
			}
			String getColumnsTable = tableName;
			if (ds.getDriverType() == DBType.ORACLE || ds.getDriverType() == DBType.ORACLE_OCI) {
				// Mac下由于斜杠被转义成冒号，不转义不能连接
				getColumnsTable = getColumnsTable.replace("/", "//");
			}
			if (ds.getDriverType() == DBType.MSSQL) {
				// SQL SERVER 的表名含转义符
				getColumnsTable = getColumnsTable.replace("\\", "\\\\");
			}
			// Presto schemas hold both catalog and schema as "catalog.schema" and are split at the
			// first dot; a schema without a dot gives an index of -1 and substring throws, which
			// surfaces as META_GET_COLUMNS_ERROR.
			if (ds.getDriverType() == DBType.PRESTO) {
				// schema 形如 catalog.schema
				int idx=table.getSchema().indexOf('.'); 
				rs = conn.getMetaData().getColumns(table.getSchema().substring(0, idx), table.getSchema().substring(idx+1), getColumnsTable, "%");
			} else {
				rs = conn.getMetaData().getColumns(conn.getCatalog(), table.getSchema(), getColumnsTable, "%");
			}
			// Not every driver returns a REMARKS column from getColumns, so its presence is
			// checked once up front instead of reading it on each row.
			ResultSetMetaData rsMeta = rs.getMetaData();
			boolean hasRemarks = false;
			for (int i = 1; i <= rsMeta.getColumnCount(); i ++) {
				if (rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS")) {
					hasRemarks = true;
				}
			}
			List<String> aliasList = new ArrayList<String>();
			BasicFieldDAO fieldDAO = FreeQueryDAOFactory.getBasicFieldDAO();
			List<BasicField> fields = new ArrayList<BasicField>();
			while (rs.next()) {
				BasicField field = new BasicField();
				field.setTable(table);
				fields.add(field);
				field.setName(rs.getString("COLUMN_NAME"));
				// The default alias keeps only word characters, CJK ideographs, underscores and
				// spaces; for example "amount($)" becomes "amount".
				field.setAlias(field.getName() == null ? null : field.getName().replaceAll("[^\\w\\u4e00-\\u9fa5\\_\\ ]", ""));
				field.setId("FIELD." + table.getDataSource().getName() + "." + table.getSchema() + "." + table.getName() + "." + field.getName());
				int sqlType = rs.getInt("DATA_TYPE");
				ValueType dataType = DbUtil.getValueType(sqlType, rs);
				// This overrides whatever DbUtil mapped, so every BIGINT column is stored as
				// DOUBLE.
				if (sqlType == Types.BIGINT) {
					// BIGINT按DOUBLE处理
					dataType = ValueType.DOUBLE;
				}
				// The SQL Server date and time types can reach here as STRING and are recognised
				// by their TYPE_NAME instead.
				if(ds.getDriverType()==DBType.MSSQL && dataType== ValueType.STRING
				){
					String typeName=rs.getString("TYPE_NAME");
					if ("date".equals(typeName)) {
						dataType=ValueType.DATE;
					}else if("time".equals(typeName)){
						dataType=ValueType.TIME;
					}
				}
				field.setDataType(dataType);
				String desc = null;
				if (hasRemarks) {
					String charset = ds.getDbCharset();
					try {
						desc = rs.getString("REMARKS");
					} catch (Exception e) {
					}
					desc = StringUtil.changeCharsetFrom(desc, charset);
					if (!StringUtil.isNullOrEmpty(desc)) {
						// MySQL或Infobright数据库的注释用UTF-8编码转一下，防止中文乱码
						if (ds.getDriverType() == DBType.MYSQL || ds.getDriverType() == DBType.INFOBRIGHT) {
							// For MySQL and Infobright the remark is decoded again from the raw
							// bytes as UTF-8, replacing the charset-converted value from above.
							desc = new String(rs.getBytes("REMARKS"), "UTF-8");
						}
					}
					desc = (desc == null ? null : desc.trim());
					// 替换特殊字符，否则报名称不合规则
					desc = NameValidate.replaceSpecialChar(desc, ds.getDriverType());
					desc = StringUtil.limit255(desc);
				}
				// A remark already used as an alias in this table is not reused; the duplicate
				// column falls back to its column name so aliases within the table stay distinct.
				if (isCommentAsAias() && !StringUtil.isNullOrEmpty(desc)) {
					String alias = desc;
					if (aliasList.indexOf(alias) > -1) {
						alias = rs.getString("COLUMN_NAME");
					}else {
						aliasList.add(alias);
					}
					field.setAlias(alias);
				}
				// The description falls back to the alias when there is no remark, so it is never
				// left empty when an alias exists.
				field.setDesc(StringUtil.isNullOrEmpty(desc) ? field.getAlias() : desc);
			}
			// An empty getColumns result (as for some Oracle synonyms) falls back to reading the
			// result-set metadata of a query that returns no rows; script data sources are
			// excluded from this fallback.
			int index = fields.size();
			if(index ==0 && !DataSourceService.getInstance().isScriptDataSource(ds.getId())) {
				rs.close();
				Map<String,String> commentsMap = new HashMap<String,String>();
				// On Oracle, column comments are looked up through ALL_SYNONYMS because getColumns
				// does not resolve the synonym; a failure here is only logged, and the fields are
				// then built without comments.
				if(ds.getDriverType() == DBType.ORACLE) {
					try {
						String sql = "SELECT A.COLUMN_NAME,A.COMMENTS FROM ALL_COL_COMMENTS A  INNER JOIN ALL_SYNONYMS B ON A.OWNER=B.TABLE_OWNER AND A.TABLE_NAME=B.TABLE_NAME  WHERE B.SYNONYM_NAME = ? and B.OWNER = ?";
						ps = conn.prepareStatement(sql);
						ps.setString(1, tableName);
						ps.setString(2, table.getSchema());
						rs = ps.executeQuery();
						while(rs.next()) {
							String columnName = rs.getString(1);
							String comments = rs.getString(2);
							commentsMap.put(columnName, comments);
						}
						rs.close();
						ps.close();
						
					}catch(Exception e) {
						log.error(e.getMessage(), e);
					}
				}
				String identifierQuoteString = ds.getIdentifierQuoteString();
				if(StringUtil.isNullOrEmpty(identifierQuoteString)) identifierQuoteString = "";
				tableName = identifierQuoteString + tableName + identifierQuoteString;
				// "WHERE 1=0" returns no rows but still exposes the column metadata; schema and
				// table are wrapped in the data source's identifier quote, which may be empty.
				ps = conn.prepareStatement("SELECT * FROM " + (StringUtil.isNullOrEmpty(table.getSchema()) ? "" : identifierQuoteString + table.getSchema() + identifierQuoteString + ".") + tableName + " WHERE 1=0");
				rs = ps.executeQuery();
				rsMeta = rs.getMetaData();
				for (int i=1;i<=rsMeta.getColumnCount();i++) {
					// 添加字段
					BasicField field = new BasicField();
					field.setTable(table);
					String columnName = rsMeta.getColumnName(i);
					field.setName(columnName);
					String desc = commentsMap.get(columnName);
					if(isCommentAsAias() && !StringUtil.isNullOrEmpty(desc)) {
						field.setAlias(StringUtil.limit255(desc));
					}else {
						field.setAlias(columnName);
					}
					field.setId("FIELD." + table.getDataSource().getName() + "." + table.getSchema() + "." + table.getName() + "." + field.getName());
					int sqlType = rsMeta.getColumnType(i);
					ValueType dataType = DbUtil.getValueType(sqlType, null);
					// DECIMAL or NUMERIC with scale 0 and precision below 10 is treated as
					// INTEGER, since such values fit in a 32-bit int (at most 999,999,999).
					if ((sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) && rsMeta.getScale(i) == 0 && rsMeta.getPrecision(i) < 10) {// 整型
						dataType = ValueType.INTEGER;
					}
					field.setDataType(dataType);
					fields.add(field);
				}
			}
			// Catalog nodes receive descending order numbers: with 3 fields, the first gets 2,
			// then 1, then 0.
			index = fields.size();
			for (BasicField field : fields) {
				fieldDAO.save(field);
				// 将字段放入资源目录里
				catalogTreeModule.createResourceNode(tableNode.getId(), field, CatalogElementType.FIELD.name(), --index);
				
				String name = field.getName();
				String alias = field.getAlias();
				String standBySql = "select distinct ^C_"+field.getId()+"^ from ^T_"+table.getId()+"^";
			}
			table.setFields(fields);
			rs.close();
		} catch (QuararixException e) {
			throw e;
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, e).setDetail((StringUtil.isNullOrEmpty(table.getSchema()) ? "" : table.getSchema() + ".") + tableName);
		} finally {
			// ps and rs may still be null, or already closed, on some paths; any failure while
			// closing is ignored on purpose.
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				ps.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * 获取表的列信息
	 */
	public List<BasicField> getAllJDBCFields(String dsId, String schema, String tableName) {
		Connection conn = null;
		try{
			DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
			
			// The pooled connection is closed in finally; the result set here is closed only on
			// success.
			conn = ConnectionPool.getInstance().getConnection(ds);
			ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(), schema, tableName, "%");
			ResultSetMetaData rsMeta = rs.getMetaData();
			boolean hasRemarks = false;
			for (int i = 1; i <= rsMeta.getColumnCount(); i ++) {
				if (rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS")) {
					hasRemarks = true;
					break;
				}
			}
			List<BasicField> fields = new ArrayList<BasicField>();
			while(rs.next()){
				BasicField field = new BasicField();
				fields.add(field);
				field.setName(rs.getString("COLUMN_NAME"));
				field.setAlias(field.getName());

				int sqlType = rs.getInt("DATA_TYPE");
				ValueType dataType = DbUtil.getValueType(sqlType, rs);
				if (sqlType == Types.BIGINT) {
					// BIGINT按DOUBLE处理
					dataType = ValueType.DOUBLE;
				}
				field.setDataType(dataType);
				String desc = null;
				if (hasRemarks) {
					try {
						desc = rs.getString("REMARKS");
					} catch (Exception e) {
					}
					if (!StringUtil.isNullOrEmpty(desc)) {
						// MySQL或Infobright数据库的注释用UTF-8编码转一下，防止中文乱码
						if (ds.getDriverType() == DBType.MYSQL || ds.getDriverType() == DBType.INFOBRIGHT) {
							desc = new String(rs.getBytes("REMARKS"), "UTF-8");
						}
					}
					desc = (desc == null ? null: desc.trim());
					desc = StringUtil.limit255(desc);
				}
				if(isCommentAsAias() && !StringUtil.isNullOrEmpty(desc)) {
					field.setAlias(desc);
				}
				field.setDesc(StringUtil.isNullOrEmpty(desc) ? field.getAlias() : desc);
			}
			rs.close();
			return fields;
		}catch (QuararixException e) {
			throw e;
		}catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, e);
		}finally{
			if(conn!=null)
				try {
					conn.close();
				} catch (SQLException e) {
					log.error("Close connection fail.", e);
				}
		}
	}
	
	/**
	 * 删除已添加的表
	 * @param dsId
	 * @param tableList
	 */
	public void removeTables(String dsId,List<BasicTable> tableList) {
		catalogTreeModule.assertAccessible(dsId, PurviewType.WRITE);
		
		if (tableList == null) {
			return;
		}
		
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if(ds==null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		
		for (BasicTable table : tableList) {
			catalogTreeModule.deleteCatalogElement(table.getId());
		}
		// 删除表
		
		ds.getTables().removeAll(tableList);
	}
	
	/**
	 * 删除已添加的过程
	 * @param dsId
	 * @param selectProc
	 */
	public void removeProcedures(String dsId,List<BasicProcedure> selectProc) {
		catalogTreeModule.assertAccessible(dsId, PurviewType.WRITE);
		
		if (selectProc == null) {
			return;
		}
		
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if(ds==null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		
		for (BasicProcedure proc : selectProc) {
			catalogTreeModule.deleteCatalogElement(proc.getId());
		}
		// 删除过程
		
		ds.getProcedures().removeAll(selectProc);
	}
	
	
	/**
	 * 添加存储过程
	 * @param dsId
	 * @param addProcList
	 */
	
	public void addProcedures(String dsId, List<JDBCTable> addProcList) {
		catalogTreeModule.assertAccessible(dsId, PurviewType.WRITE);
		
		if (addProcList.size() == 0) {
			return ;
		}
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if(dataSource==null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		ICatalogElement dsCatalog = catalogTreeModule.getCatalogElementById(dsId);
		if(dataSource==null || dsCatalog==null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		// 添加过程
		try {
			for (JDBCTable table : addProcList) {
				BasicProcedure newProc = new BasicProcedure();
				// The id joins data source name, schema, catalog and name, so adding the same
				// procedure twice gives the same id.
				newProc.setId("PROC." + dataSource.getName() + "." + table.getSchema() + "." + table.getCatalog() + "." + table.getName());
				newProc.setCatalog(table.getCatalog());
				
				// On Dameng V6 the catalog is never put into the name or alias, even when it is
				// present.
				if (!StringUtil.isNullOrEmpty(table.getCatalog()) && dataSource.getDriverType() != DBType.DAMENG_V6
						) {
					newProc.setName(table.getCatalog()+"."+table.getName());
				}else {
					newProc.setName(table.getName());
				}
				if (!StringUtil.isNullOrEmpty(table.getCatalog()) && dataSource.getDriverType() != DBType.DAMENG_V6
						) {
					newProc.setAlias(table.getCatalog()+"."+table.getAlias());
				}else {
					String alias = StringUtil.isNullOrEmpty(table.getDesc()) ? table.getName() : table.getDesc();
					newProc.setAlias(alias);
				}
				newProc.setDesc(table.getDesc());
				newProc.setSchema(table.getSchema());
				newProc.setDataSource(dataSource);
				newProc.setTableType(table.getTableType());
				FreeQueryDAOFactory.getBasicProcedureDAO().save(newProc);
				
				ICatalogElement schameCatalogElement = FreeQueryCatalogTreeHelper.getInstance().getSchemaCatalogElement(newProc);
				catalogTreeModule.createResourceNode(schameCatalogElement.getId(), newProc, CatalogElementType.BASEPROCEDURE.name());
			}
		}catch(Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_SCHEMAS_ERROR, e);
		}
	}
	
	/**
	 * 通过tempTableID,查询结果集生成的临时表
	 */
	public TempTable getTempTable(String tempTableID) {
		return (TempTable)FreeQueryDAOFactory.getTempTableDAO().load(tempTableID);
	}
	
	/**
	 * 使用tableId来获取表
	 */
	public BasicTable getTable(String tableId) {
		// When a reindexing cache is set, only the cache is consulted; a miss returns null without
		// falling back to the DAO.
		if (reIndexingCache == null) {
			return (BasicTable)FreeQueryDAOFactory.getBasicTableDAO().load(tableId);
		}
		return reIndexingCache.basicTablesCache.get(tableId);
	}
	
	public BasicField getField(String field) {
		if (reIndexingCache == null) {
			return (BasicField)FreeQueryDAOFactory.getBasicFieldDAO().load(field);
		}
		return reIndexingCache.basicFieldsCache.get(field);
	}
	
	public BasicProcedure getProcedure(String procId) {
		return (BasicProcedure)FreeQueryDAOFactory.getBasicProcedureDAO().load(procId);
	}
	
	public BasicProcedureField getProcedureField(String fieldId) {
		return (BasicProcedureField)FreeQueryDAOFactory.getBasicProcedureFieldDAO().load(fieldId);
	}
	
	/**
	 * 获取字段
	 * @param tableId
	 * @return
	 */
	public List<BasicField> getFields(String tableId) {
		BasicTable table = (BasicTable) getTable(tableId);
		if(table==null){
			 throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST).setDetail(tableId);
		}
		
		// Each field's position in the original list becomes its sort key, so the sort keeps that
		// list order.
		Map<String, Integer> orders = new HashMap<String, Integer>();
		List<BasicField> fields = getFieldsOfTable(tableId);
		for (int i=0;i<fields.size();i++) {
			orders.put(fields.get(i).getId(), i);
		}
		Iterator<BasicField> it = fields.iterator();
		while (it.hasNext()) {
			BasicField field = it.next();
			if (!orders.containsKey(field.getId())) {
				it.remove();
			}
		}
		Collections.sort(fields, new Comparator<BasicField>() {
			public int compare(BasicField a, BasicField b) {
				Integer orderA = orders.get(a.getId());
				Integer orderB = orders.get(b.getId());
				// Subtracting positions cannot overflow, since both are list indexes that are zero
				// or positive.
				return orderA - orderB;
			}
		});
		return fields;
	}
	
	/**
	 * 修改字段
	 * @param field
	 */
	public void updateField(BasicField field,boolean checkedAlias) {
		catalogTreeModule.assertAccessible(field.getId(), PurviewType.WRITE);
		
		// The transaction is opened before loading, so the field changes below are part of it; it
		// is not committed here.
		FreeQueryDAOFactory.getBasicFieldDAO().beginTransaction();
		BasicField dbField = (BasicField) FreeQueryDAOFactory.getBasicFieldDAO().load(field.getId());
		if(dbField==null){
			throw new QuararixException(FreeQueryErrorCode.META_BASE_FIELD_NOT_EXIST);
		}
		// An empty alias is reset to the column name, which is then checked for uniqueness like
		// any other alias.
		if (StringUtil.isNullOrEmpty(field.getAlias())) {
			field.setAlias(dbField.getName());
		}
		// A new alias must not already be used by another field of the same table; keeping the
		// current alias skips this check.
		if(!dbField.getAlias().equals(field.getAlias())){
			if(FreeQueryDAOFactory.getBasicFieldDAO().getByAlias(dbField.getTable().getId(), field.getAlias())!=null)
				throw new QuararixException(FreeQueryErrorCode.META_FIELD_EXIST);
		}
		dbField.setAlias(field.getAlias());
		dbField.setDesc(field.getDesc());
		dbField.setDataFormat(field.getDataFormat());
		//更新节点属性
		JSONObject obj = new JSONObject();
		obj.put("alias", dbField.getAlias());
		obj.put("desc", dbField.getDesc());
		// checkedAlias is written into the catalog node only when true; it is never written as
		// false.
		if(checkedAlias) {
			obj.put("checkedAlias", true); 
		}
		catalogTreeModule.updateCatalogNode(field.getId(), obj.toString(), null);
	}
	
	/**
	 * 修改表的别名、描述
	 * @param table
	 */
	public void updateTable(BasicTable table) {
		catalogTreeModule.assertAccessible(table.getId(), PurviewType.WRITE);
		
		FreeQueryDAOFactory.getBasicTableDAO().beginTransaction();
		BasicTable dbTable = (BasicTable) FreeQueryDAOFactory.getBasicTableDAO().load(table.getId());
		if(dbTable==null){
			throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
		}
		if (StringUtil.isNullOrEmpty(table.getAlias())) {
			table.setAlias(dbTable.getName());
		}
		// A table alias must be unique within its data source, checked only when the alias
		// actually changes.
		if(!dbTable.getAlias().equals(table.getAlias())){
			if(FreeQueryDAOFactory.getBasicTableDAO().getByAlias(dbTable.getDataSource().getId(), table.getAlias())!=null)
				throw new QuararixException(FreeQueryErrorCode.META_TABLE_EXIST);
		}
		dbTable.setAlias(table.getAlias());
		dbTable.setDesc(table.getDesc());
		//更新节点属性
		catalogTreeModule.updateCatalogElement(table.getId(), dbTable.getAlias(), dbTable.getDesc());
	}
}
