package quararix.freequery.basicdata;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicFieldDAO;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.DataFormat;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.NameValidate;
import quararix.freequery.util.OperationType;
import quararix.jdbc.ScriptConnection;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class MetaDataServiceImpl {
	private static final Logger log = Logger.getLogger(MetaDataServiceImpl.class);
	private ICatalogTreeModule catalogTreeModule;


	/**
	 * Copies a table as a reference table. This covers the table record, its fields and its
	 * catalog nodes, and the copy is registered on the same data source. Throws if the table or
	 * its data source node is missing.
	 */
	public BasicTable cloneTable(String tableId)
	{
		BasicTable table = this.getTable(tableId);
		if (table==null)
		{
			throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
		}
		BasicTable newTable=table.clone();
		DataSource dataSource=table.getDataSource();

		// 校验数据源节点是否存在
		ICatalogElement dsCatalog = this.catalogTreeModule.getCatalogElementById(dataSource.getId());
		if (dsCatalog == null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		ICatalogElement tableCatalog = this.catalogTreeModule.getCatalogElementById(tableId);

		// 取数据表所在的schema节点
		ICatalogElement schemaCatalog = null;
		schemaCatalog = FreeQueryCatalogTreeHelper.getInstance().getSchemaCatalogElement(table);
		if (table.getId().startsWith("TAB.QuararixCache") || table.getId().startsWith("TAB.QuararixUnionDB.QuararixCache."))
		{
			// Tables in the cache space are cloned under the DATAACQUISITIONSPACE child of the
			// schema node, not directly under the schema.
			schemaCatalog = this.catalogTreeModule.getChildElementByName(schemaCatalog.getId(), "DATAACQUISITIONSPACE");
		}
		String genId="";
		int genIndex=0;
		String suffix = newTable.getId().substring("TAB.".length());
		// Probes ids until one is free. The first try uses an empty genId, giving
		// "TABREF.<suffix>"; after that "TABREF0.", "TABREF1." and so on. The genId found here is
		// reused for the field ids, so they share the table's REF prefix.
		while (FreeQueryDAOFactory.getBasicTableDAO().load("TABREF"+genId+"."+suffix)!=null)
		{
			genId=Integer.toString(genIndex++);
		}
		newTable.setId("TABREF"+genId+"."+suffix);
		newTable.setName("REF"+genId+"."+table.getName());
		newTable.setAlias(table.getAlias()+StringUtil.getLanguageValue("Copy2")+genId);
		// Name and alias can still clash inside the schema node even when the id is free. Bumping
		// genIndex here also changes genId, so the field ids built below follow the final genId,
		// not the one that freed the table id.
		while (this.catalogTreeModule.hasDuplicateName(schemaCatalog.getId(),newTable.getName(),newTable.getAlias()))
		{
			genId=Integer.toString(genIndex++);
			newTable.setAlias(table.getAlias()+StringUtil.getLanguageValue("Copy2")+genId);
			newTable.setName(table.getName()+StringUtil.getLanguageValue("Copy2")+genId);
		}
		newTable.setDesc(table.getDesc());
		newTable.setSchema(table.getSchema());
		newTable.setDataSource(dataSource);

		List<BasicField> cloneFields = new ArrayList<BasicField>();
		newTable.setFields(cloneFields);
		List<CatalogElement> nodeLst = new ArrayList<CatalogElement>();
		if (table.getFields()!=null)
			for (BasicField field : table.getFields()) {
				BasicField cloneField = field.clone();
				nodeLst.add(CatalogTreeModule.getInstance().getCatalogElementById(cloneField.getId()));
				cloneField.setId("FIELDREF"+genId +"."+ cloneField.getId().substring("FIELD.".length()));
				cloneField.setTable(newTable);
				cloneFields.add(cloneField);
			}
		FreeQueryDAOFactory.getBasicTableDAO().save(newTable);

		dataSource.getTables().add(newTable);
		FreeQueryDAOFactory.getDataSourceDAO().update(dataSource);
		ICatalogElement tableNode = catalogTreeModule.createResourceNode(schemaCatalog.getId(), newTable, (tableCatalog.getType().equals(CatalogElementType.BASEVIEW.name()))?CatalogElementType.BASEVIEW_REF.name():CatalogElementType.BASETABLE_REF.name());
		int index = 0;
		BasicFieldDAO fieldDAO = FreeQueryDAOFactory.getBasicFieldDAO();
		for (BasicField field : cloneFields) {
			fieldDAO.save(field);
			// 复制字段节点时,保持原始表字段顺序
			int order = nodeLst.get(index++).getOrder();
			catalogTreeModule.createResourceNode(tableNode.getId(), field, CatalogElementType.FIELD.name(),order);
		}
		return newTable;
	}

	/**
	 * Re-reads a table's columns from the database. New ones are added, vanished ones deleted, and
	 * type, alias, description and format are refreshed. Returns false when the table has no
	 * catalog node; otherwise returns whether anything changed. Requires write access.
	 */
	public boolean syncTable(String tableId)
	{
		BasicTable table = this.getTable(tableId);
		if (table==null)
		{
			throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
		}
		ICatalogElement tableNode = this.catalogTreeModule.getCatalogElementById(tableId);
		if (tableNode==null)
		{
			return false;
		}
		this.catalogTreeModule.assertAccessible(tableNode.getId(), PurviewType.WRITE);

		Connection conn = null;
		try
		{
			DataSource ds = table.getDataSource();
			// The system data source always goes through the pool, even when its driver is Oracle.
			if(!ds.getId().equals("DS.SYSTEM\u77e5\u8bc6\u5e93") && (ds.getDriverType()==DBType.ORACLE || ds.getDriverType()==DBType.ORACLE_OCI))
				conn = getOracleConnection(ds);
			else
				conn = ConnectionPool.getInstance().getConnection(ds);
			
			if (ds.getDriverType()==DBType.HANA)
			{
				//如果为hana数据库,则删除这个视图的参数缓存
				if (CatalogElementType.BASEVIEW.name().equals(tableNode.getType()) || CatalogElementType.BASEVIEW_REF.name().equals(tableNode.getType()))
					HANAHelper.removeViewParameterCache(table);
			}
			
			boolean isReference = table.getId().startsWith("TABREF");
			String tableName = null;
			if(isReference)
				tableName = table.getName().substring(table.getName().indexOf(".")+1);
			else
				tableName = table.getName();

			ResultSet rs = null;
			if (ds.getDriverType()==DBType.PRESTO) {
				// The PRESTO schema holds "catalog.schema", split at the first dot. For
				// "hive.sales" this gives catalog "hive" and schema "sales". A schema with no dot
				// gives idx -1, and substring(0,-1) throws.
				int idx = table.getSchema().indexOf('.');
				rs = conn.getMetaData().getColumns(table.getSchema().substring(0,idx), table.getSchema().substring(idx+1), tableName, "%");
			} else
				rs = conn.getMetaData().getColumns(conn.getCatalog(),table.getSchema(),tableName,"%");
			log.info("catalog:" +conn.getCatalog()+";schema:"+table.getSchema()+";table:"+tableName);
			ResultSetMetaData rsMeta = rs.getMetaData();
			boolean hasRemarks = false;
			for (int i=1;i<=rsMeta.getColumnCount();i++)
			{
				if (rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS"))
				{
					hasRemarks = true;
					break;
				}
			}
			List<String> aliasList = new ArrayList<String>();
			BasicFieldDAO fieldDAO = FreeQueryDAOFactory.getBasicFieldDAO();
			List<BasicField> fields = table.getFields();
			if (fields==null)
			{
				fields = new ArrayList<BasicField>();
				table.setFields(fields);
			}

			//删除多余的字段
			List<BasicField> deletedFields = new ArrayList<BasicField>(fields);
			List<BasicField> newFields = new ArrayList<BasicField>();
			int index = 0;
			List<? extends ICatalogElement> children = this.catalogTreeModule.getChildElements(tableNode.getId());
			if (children.size()>0)
			{
				// New field nodes are created below this starting order and counted down with
				// index--. With the last child at order 5, new fields get 4, 3, 2 and so on.
				index = children.get(children.size()-1).getOrder()-1;
			}
			boolean modified = false;
			while (rs.next())
			{
				String desc = null;
				if(hasRemarks)
				{
					String charset=ds.getDbCharset();
					try
					{
						desc = rs.getString("REMARKS");				
					}
					catch (Exception e)
					{
					}
					// Charset conversion runs after the getString attempt. If reading REMARKS
					// threw, desc is still null here.
					desc = StringUtil.changeCharsetFrom(desc,charset);
					if(!StringUtil.isNullOrEmpty(desc) && (ds.getDriverType()==DBType.MYSQL || ds.getDriverType()==DBType.INFOBRIGHT))
						desc = new String(rs.getBytes("REMARKS"),"UTF-8");
					if(ds.getDriverType()==DBType.INFOBRIGHT && desc != null)
					{
						// Only the text before the first ';' is kept for Infobright comments.
						String[]  descList = desc.split(";");
						desc = descList[0];
					}
					desc = desc == null ? null : desc.trim();
					desc = NameValidate.replaceSpecialChar(desc,ds.getDriverType());
					desc = StringUtil.limit255(desc);
				}
				String name = rs.getString("COLUMN_NAME");
				//检查当前表字段是否存在
				boolean exist = false;
				for (Iterator<BasicField> it = deletedFields.iterator();it.hasNext();)
				{
					BasicField f = it.next();
					if (f.getName().equals(name))
					{
						String oldAlias = f.getAlias();
						if (this.isCommentAsAias() &&  !StringUtil.isNullOrEmpty(desc)) {
							String alias= desc;
							//检查别名是否重复
							if (aliasList.indexOf(alias) > -1) {
								alias =rs.getString("COLUMN_NAME");
							} else {
								aliasList.add(alias);
							}
							// modified is never reset between columns. Once one field changes,
							// every later matched field is also updated and written back.
							if (!modified && !alias.equals(oldAlias)) 
							{
								modified = true;
							}
							f.setAlias(alias);
						}
						String oldDesc = f.getDesc();
						f.setDesc(StringUtil.isNullOrEmpty(desc)?f.getAlias():desc);
						if (!modified && !f.getDesc().equals(oldDesc))
						{
							modified = true;
						}
						int sqlType = rs.getInt("DATA_TYPE");
						ValueType dataType = DbUtil.getValueType(sqlType,rs);
						// BIGINT is stored as DOUBLE.
						if (sqlType==Types.BIGINT)//BIGINT按DOUBLE处理
							dataType=ValueType.DOUBLE;
						// SQL Server date and time columns can map to STRING, so they are
						// recognised by TYPE_NAME instead.
						if(ds.getDriverType()==DBType.MSSQL && dataType==ValueType.STRING){//sql server的date/time类型按类型名识别
							String typeName=rs.getString("TYPE_NAME");
							if("date".equals(typeName))
								dataType=ValueType.DATE;
							else if("time".equals(typeName))
								dataType=ValueType.TIME;
						}
						ValueType oldDataType = f.getDataType();
						f.setDataType(dataType);
						if (!dataType.equals(oldDataType))
						{
							modified = true;
						}
						String oldDataFormat = f.getDataFormat();
						DataFormat dataFormat = null;
						try {
							dataFormat = new DataFormatBO().getDefaultFormat(dataType);
						} catch (QuararixException e) {
							dataFormat = null;
						}
						if (dataFormat!=null && dataFormat.getName()!=null && !dataFormat.getName().equals(oldDataFormat))
						{
							f.setDataFormat(dataFormat.getName());
							modified = true;
						}
						if (modified)
						{
							fieldDAO.update(f);
							this.catalogTreeModule.updateCatalogElement(f.getId(), f.getAlias(), f.getDesc());
						}
						exist = true;
						it.remove();
						break;
					}
				}
				if (!exist)
				{
					modified = true;
					//添加到新增集合
					BasicField field = new BasicField();
					field.setTable(table);
					fields.add(field);
					field.setName(name);
					field.setAlias(field.getName());
					String preffix = null;
					if(isReference)
					{
						// Reference tables give their new fields the same numbered prefix. For
						// example, "TABREF2.x" yields "FIELDREF2".
						String tempId = table.getId().replaceFirst("TAB", "FIELD");
						preffix = tempId.substring(0, tempId.indexOf("."));
					}
					else
						preffix = "FIELD";
					field.setId(preffix+"."+table.getDataSource().getName()+"."+table.getSchema()+"."+tableName+"."+field.getName());
					ValueType dataType = DbUtil.getValueType(rs.getInt("DATA_TYPE"),rs);
					field.setDataType(dataType);
					if (this.isCommentAsAias() &&  !StringUtil.isNullOrEmpty(desc)) {
						String alias= desc;
						//检查别名是否重复
						if (aliasList.indexOf(alias) > -1) {
							alias =rs.getString("COLUMN_NAME");
						} else {
							aliasList.add(alias);
						}
						field.setAlias(alias);
					}
					field.setDesc(StringUtil.isNullOrEmpty(desc)?field.getAlias():desc);
					newFields.add(field);
				}
			}
			rs.close();
			rs = null;
			PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
			// The pool wraps the real connection. The innermost delegate is needed to tell whether
			// the driver is a ScriptConnection, which is why access to the underlying connection
			// is switched on just above.
			Connection c = conn instanceof DelegatingConnection ? ((DelegatingConnection)conn).getInnermostDelegate() : conn;
			// Second pass, run only when the metadata scan added nothing but some stored fields
			// were left unmatched. A zero-row SELECT is used to find columns that getColumns did
			// not report, such as those reached through an Oracle synonym. Script connections are
			// skipped.
			if (newFields.size()==0 && deletedFields.size()>0 && !(c instanceof ScriptConnection)) {
				Map<String, String> commentsMap = new HashMap<String, String>();
				Statement ps = null;
				if(ds.getDriverType()==DBType.ORACLE){
					// Comments for synonym-backed tables are looked up through the synonym owner.
					// A table name and schema that match no synonym just leave commentsMap empty.
					String sql = "SELECT A.COLUMN_NAME,A.COMMENTS FROM ALL_COL_COMMENTS A  INNER JOIN ALL_SYNONYMS B ON A.OWNER=B.TABLE_OWNER AND A.TABLE_NAME=B.TABLE_NAME  WHERE B.SYNONYM_NAME = ? and B.OWNER = ?";
					PreparedStatement pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, tableName);
					pstmt.setString(2, table.getSchema());
					ps = pstmt;
					rs = pstmt.executeQuery();
					while (rs.next()) 
					{
						String columnName = rs.getString(1);
						String comments = rs.getString(2);
						commentsMap.put(columnName, comments);
					}
					rs.close();
					ps.close();
				}
				String identifierQuoteString = ds.getIdentifierQuoteString();
				if (StringUtil.isNullOrEmpty(identifierQuoteString)) {
					identifierQuoteString = "";
				}
				String newTableName=identifierQuoteString + tableName+identifierQuoteString;
				String sql = "SELECT * FROM " + ((table.getSchema() == null) ? (newTableName) : (table.getSchema() + "." + newTableName)) + " WHERE 1=0";
				ps = conn.createStatement();
				rs = ps.executeQuery(sql);
				rsMeta = rs.getMetaData();
				for (int i=1;i<=rsMeta.getColumnCount();i++)
				{
					boolean exist = false;
					String name = rsMeta.getColumnName(i);
					//检查当前表字段是否存在
					for (Iterator<BasicField> it = deletedFields.iterator();it.hasNext();)
					{
						BasicField f = it.next();
						if (f.getName().equals(name))
						{
							exist = true;
							it.remove();
							break;
						}
					}
					if (!exist)
					{
						//添加到新增集合
						BasicField field = new BasicField();
						field.setTable(table);
						String columnName = rsMeta.getColumnName(i);
						field.setName(columnName);
						String desc = commentsMap.get(columnName);
						if (this.isCommentAsAias() && !StringUtil.isNullOrEmpty(desc)) {
							field.setAlias(StringUtil.limit255(desc));
						} else {
							field.setAlias(columnName);
						}
						field.setId("FIELD."+table.getDataSource().getName()+"."+table.getSchema()+"."+table.getName()+"."+field.getName());
						int sqlType = rsMeta.getColumnType(i);
						ValueType dataType = DbUtil.getValueType(sqlType,null);
						// DECIMAL or NUMERIC columns with scale 0 and precision under 10 fit in an
						// int, so they are stored as INTEGER.
						if ((sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) && rsMeta.getScale(i) == 0 && rsMeta.getPrecision(i) < 10)
							dataType = ValueType.INTEGER;
						field.setDataType(dataType);
						// This relies on BasicField.equals; the field is added only if no equal
						// entry is already present.
						if (!fields.contains(field)) {
							fields.add(field);
							newFields.add(field);
						}
					}
				}
				rs.close();
				ps.close();
			}
			//删除不存在的字段
			for (BasicField f:deletedFields)
			{
				fieldDAO.delete(f);
				this.catalogTreeModule.deleteCatalogElement(f.getId());
			}
			table.getFields().removeAll(deletedFields);
			FreeQueryDAOFactory.getBasicTableDAO().update(table);
			// Deletions and the table update are committed before new fields are saved. New fields
			// are saved after this commit.
			fieldDAO.doCommit();

			//添加新增字段
			for (BasicField f:newFields)
			{
				fieldDAO.save(f);
				this.catalogTreeModule.createResourceNode(tableNode.getId(), f,CatalogElementType.FIELD.name(), index--);
			}

			//记录操作日志
			String logDetail="{"+StringUtil.getLanguageValue("Datasourcename")+":"+ds.getAlias()+";"+StringUtil.getLanguageValue("Datasource")+"ID:"+ds.getId()+";"+StringUtil.getLanguageValue("Tablename")+":"+table.getAlias()+"}";
			OperationLog.getInstance().addOperationLog(OperationType.DATASOURCES_TABLE_SYNCHRONIZATION, logDetail);
			return modified;
		}
		catch (QuararixException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			String schema = null;
			if (table.getSchema() == null)
			{
				schema = "DEFAULT";
			}
			else
			{
				schema = table.getSchema();
			}
			throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR,e).setDetail(schema+"."+table.getName());
		}
		finally
		{
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					log.error("Close connection fail.",e);
				}
			}
		}
		
	}

}
