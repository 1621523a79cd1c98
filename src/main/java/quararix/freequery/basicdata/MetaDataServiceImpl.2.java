package quararix.freequery.basicdata;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.util.DBSQLUtil;
import quararix.freequery.util.NameValidate;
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

	public List<JDBCTable> getTables(String dsId, String schemaName) {
		// The table list is cached in the session under "<dsId>_<schemaName>", e.g. "DS1_SCOTT",
		// or "DS1_null" when no schema is given. A hit is returned as it is, without loading the
		// data source or opening a connection.
		if(FreeQueryModule.getInstance().getStateModule().getSessionAttribute(dsId + "_" + schemaName) != null){
			return (List<JDBCTable>) FreeQueryModule.getInstance().getStateModule().getSessionAttribute(dsId + "_" + schemaName);
		}
		catalogTreeModule.assertAccessible(dsId,PurviewType.READ);
		List<JDBCTable> result = new ArrayList<JDBCTable>();
		Connection conn = null;
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if(ds == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		boolean isOrclConn = false;
		try {
			// Oracle and Oracle OCI sources get their connection from getOracleConnection instead
			// of the pool, except for the system data source id, which always uses the pool.
			if (ds.getId().equals("DS.SYSTEM\u77e5\u8bc6\u5e93") || !(ds.getDriverType() == DBType.ORACLE || ds.getDriverType() == DBType.ORACLE_OCI)) {
				conn = ConnectionPool.getInstance().getConnection(ds);
			}else {
				// On the Oracle path, a null schema or the text "null" returns an empty list
				// before any connection is opened.
				if(schemaName == null || schemaName.equals("null")) { //未指定schema时返回空列表
					return result;
				}
				conn = getOracleConnection(ds);
				isOrclConn = true;
			}

			// These dialects build the whole list themselves, so none of the type, remark, alias
			// or procedure handling below applies to them. The connection is still closed in the
			// finally block.
			if (ds.getDriverType() == DBType.SPARK_SQL)
				return SparkSQLHelper.getJDBCTables(conn, schemaName);
			if (ds.getDriverType() == DBType.GBASE8T || ds.getDriverType() == DBType.GBASE8S_V84)
				return Gbase8THelper.getJDBCTables(conn, schemaName);
			if (ds.getDriverType() == DBType.DAMENG_V6)
				return DaMeng6Helper.getJDBCTables(conn, schemaName);
			if (ds.getDriverType() == DBType.ALIYUN_ANALYTIC_DB)
				return AliyunAnalyticDBHelper.getJDBCTables(conn, schemaName);

			// 获取所有相关表信息
			DatabaseMetaData meta = conn.getMetaData();

			// For Presto the schema arrives as "catalog.schema", e.g. "hive.default". The catalog
			// ("hive") is set on the connection and only "default" is used as the schema pattern.
			// Line 204 rebuilds the combined form for each row.
			if (ds.getDriverType() == DBType.PRESTO) {
				int idx = schemaName.indexOf('.');
				conn.setCatalog(schemaName.substring(0, idx));
				schemaName = schemaName.substring(idx + 1);
			}

			// Types requested from getTables. Sybase is limited to TABLE and VIEW, Excel and
			// ClickHouse pass null (all types), and HANA adds its calc and join view types.
			String[] types = new String[] { "TABLE", "BASE TABLE", "VIEW", "MATERIALIZED QUERY TABLE", "SYNONYM", "ALIAS", "EXTERNAL TABLE" };
			if (ds.getDriverType() == DBType.SYBASE)
				types = new String[] { "TABLE", "VIEW" };
			if (ds.getDriverType() == DBType.EXCEL || ds.getDriverType() == DBType.CLICK_HOUSE)
				types = null;
			// hana的获取表类型
			if (ds.getDriver().equals("com.sap.db.jdbc.Driver") || ds.getDriverType()==DBType.HANA)
				types = new String[] { "TABLE", "VIEW", "MATERIALIZED QUERY TABLE", "SYNONYM", "ALIAS",
						"EXTERNAL TABLE", "CALC VIEW", "JOIN VIEW" };
			String s = schemaName;
			// With no schema, Kylin is queried under "DEFAULT" and Phoenix under the empty string.
			if ((schemaName == null || schemaName.equals("null")) && ds.getDriverType() == DBType.KYLIN) {
				s = "DEFAULT";
			}
			if ((schemaName == null || schemaName.equals("null")) && ds.getDriver().equals("org.apache.phoenix.jdbc.PhoenixDriver"))  {
				s = "";
			}
			ResultSet rs = null;

			// The XCloud driver gets a null table name pattern; every other driver gets "%".
			String tableNamePattern = "com.bonc.xcloud.jdbc.XCloudDriver".equals(ds.getDriver()) ? null : "%";

			// If the driver rejects the type list, the query is retried once with only TABLE and
			// VIEW. A second failure goes to the outer catch and becomes META_GET_TABLES_ERROR.
			try {
				rs = meta.getTables(conn.getCatalog(), s, tableNamePattern, types);
			} catch (Exception e) {
				// 获取失败时只按表和视图再次获取
				types = new String[] { "TABLE", "VIEW" };
				rs = meta.getTables(conn.getCatalog(), s, tableNamePattern, types);
		    }

			ResultSetMetaData rsMeta = rs.getMetaData();
			boolean hasRemarks = false;
			String charset = ds.getDbCharset();
			// Not every driver returns a REMARKS column, so its presence is checked once from the
			// result metadata before it is read per row.
			for(int i = 1; i <= rsMeta.getColumnCount(); i ++) {
				if(rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS")) {
					hasRemarks = true;
					break;
				}
			}

			Map<String, String> tableComments = new HashMap<String, String>();
			if(ds.getDriverType() == DBType.MYSQL) {
				//MYSQL低版本没有information_schema, 在获取时会报错，但不影响表的正常获取
				try {
					String schema = null;
					Matcher m = Pattern.compile("(?<=/)[^/]*?(?=\\?)").matcher(ds.getUrl());
					if(m.find()) {
						schema = m.group();
					}

					if(schema != null) {
						String sql = "select TABLE_NAME, TABLE_COMMENT from information_schema.TABLES " +
								"where TABLE_SCHEMA = ? and TABLE_COMMENT <> '' and TABLE_COMMENT is not null " +
								"and TABLE_TYPE not in ('VIEW')";
						PreparedStatement stat = JdbcUtil.prepareStatement(conn, sql);
						stat.setString(1, schema);
						ResultSet crs = PreparedStatementWarp.executeQuery(
								stat,
								DBSQLUtil.createSQLLog(ds.getAlias(), "", FreeQueryModule.getInstance().getStateModule(), sql));
						while(crs.next()) {
							String name = crs.getString("TABLE_NAME");
							String comment = crs.getString("TABLE_COMMENT").trim();
							comment = StringUtil.changeCharsetFrom(comment, charset);
							tableComments.put(name, comment);
						}
					}
				}catch (SQLException e) {
					log.warn("MYSQL version is lower than 5.0, can't get table comments from information_schema");
				}
			}

			List<String> aliasList = new ArrayList<String>();
			while (rs.next()) {
				String tableName = rs.getString("TABLE_NAME");
				// On the Oracle path, recycle-bin objects named "BIN$...$0" are left out of the
				// list.
				if(isOrclConn){
					String tname = tableName.toUpperCase();
					if(tname.startsWith("BIN$") && tname.endsWith("$0")){
						continue;
					}
				}
				String type = rs.getString("TABLE_TYPE");
				JDBCTable.Type tableType = JDBCTable.Type.TABLE;
				if (type != null && type.trim().toUpperCase().equals("VIEW"))
					tableType = JDBCTable.Type.VIEW;
				//hana中计算视图的表类型
				if ((ds.getDriverType() == DBType.HANA) && (type != null && type.trim().toUpperCase().contains("VIEW"))) {
					tableType = JDBCTable.Type.VIEW;
				}

				String desc = null;
				if(hasRemarks) {
					try {
						desc = rs.getString("REMARKS");
					} catch (Exception e) {

					}
					desc = desc == null ? null : desc.trim();
					desc = StringUtil.changeCharsetFrom(desc, charset);
				}

				// MySQL table comments fill in only where the driver's REMARKS was empty.
				if (StringUtil.isNullOrEmpty(desc)) {
					if (tableComments.containsKey(tableName))
						desc = tableComments.get(tableName);
				}

				desc = NameValidate.replaceSpecialChar(desc, ds.getDriverType());

				// Descriptions must be unique in the list. The first table keeps a repeated
				// description, and later ones fall back to their own table name.
				if(!StringUtil.isNullOrEmpty(desc)) {
					if (aliasList.indexOf(desc) > -1) {
						desc = tableName;
					} else {
						aliasList.add(desc);
					}
				}

				// s now holds each row's schema. The pattern value set above is no longer needed
				// at this point.
				s = rs.getString("TABLE_SCHEM");
				// Kylin's "DEFAULT" schema is reported as null, the reverse of the default applied
				// at line 97.
				if(ds.getDriverType() == DBType.KYLIN && "DEFAULT".equals(s)) {
					s = null;
				}else if(ds.getDriverType() == DBType.PRESTO) {
					s = rs.getString("TABLE_CAT") + "." + s;
				}else if(ds.getDriverType()  == DBType.ALIYUN_MAX_COMPUTE && StringUtil.equalsIgnoreCase(s,schemaName)){
					s = schemaName;
				}
				result.add(new JDBCTable(s, tableName, tableType, desc));
			}
			rs.close();
			//系统函数、macro
			if (ds.getDriverType() == DBType.TERADATA || ds.getDriverType() == DBType.TERADATA_V12) {
				String sql = "SELECT TABLENAME,COMMENTSTRING FROM DBC.TABLES WHERE DATABASENAME=? AND TABLEKIND='M'";
				PreparedStatement pstmt = JdbcUtil.prepareStatement(conn, sql);
				pstmt.setString(1, schemaName);
				rs = PreparedStatementWarp.executeQuery(
						pstmt,
						DBSQLUtil.createSQLLogInSystem(FreeQueryModule.getInstance().getStateModule(), sql)
						);
				// The alias check for macros starts fresh, so a macro comment may repeat a table
				// description.
				aliasList.clear();
				while(rs.next()) {
					String tableName = rs.getString("tablename").trim();
					String commentString = rs.getString("commentstring");
					if (StringUtil.isNullOrEmpty(commentString)) {
						commentString = tableName;
					}else {
						commentString = StringUtil.changeCharsetFrom(commentString.trim(), charset);
						if(aliasList.indexOf(commentString) > -1) {
							commentString = tableName;
						}else {
							aliasList.add(commentString);
						}
					}
					result.add(new JDBCTable(schemaName,tableName, JDBCTable.Type.PROC, JDBCTableType.MACRO, commentString));
				}

				return result;
			} else if(ds.getDriverType() == DBType.TIMESTEN){
				List<JDBCTable> procedures = TimesTenHelper.getProcedures(conn,schemaName);
				result.addAll(procedures);
				return result;
			}
			// Excel sources have no procedures. For other sources a failure while reading
			// procedures is only logged, and the tables already collected are still returned.
			if(ds.getDriverType() != DBType.EXCEL){
				// 表，过程
				try {
					rs = meta.getProcedures(conn.getCatalog(), schemaName, "%");
					if(rs!=null){
						rsMeta = rs.getMetaData();
						hasRemarks = false;
						for(int i = 1; i <= rsMeta.getColumnCount(); i ++) {
							if(rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS")) {
								hasRemarks = true;
								break;
							}
						}
						aliasList.clear();
						while (rs.next()) {
							String desc = null;
							if(hasRemarks) {
								try {
									desc = rs.getString("REMARKS");
									//vertica中在Library里面的存储过程不显示
									if (ds.getDriverType() == DBType.VERTICA && desc.contains(" in Library ")) {
										continue;
									}
								} catch (Exception e) {

								}
								desc = desc == null ? null : desc.trim();
								desc = StringUtil.changeCharsetFrom(desc, charset);

								desc = NameValidate.replaceSpecialChar(desc, ds.getDriverType());

								// A repeated procedure description falls back to the procedure
								// name, the same rule as for tables.
								if(!StringUtil.isNullOrEmpty(desc)) {
									if (aliasList.indexOf(desc) > -1) {
										desc = rs.getString("PROCEDURE_NAME");
									} else {
										aliasList.add(desc);
									}
								}
							}

							result.add(new JDBCTable(rs.getString("PROCEDURE_CAT"),
									rs.getString("PROCEDURE_SCHEM"),
									rs.getString("PROCEDURE_NAME"),
									JDBCTable.Type.PROC,
									desc));
						}
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				} finally {
					try {
						if (rs != null)
							rs.close();
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			}
			return result;
		} catch (SQLException e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_TABLES_ERROR,e);
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_TABLES_ERROR,e);
		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {
					log.error("Close connection fail.", e);
				}
		}
	}

	/**
	 * Exact, case-sensitive name match over the full list from getTables, including any cached
	 * list. Returns null when nothing matches.
	 */
	public JDBCTable getJDBCTable(String dsId, String schemaName, String tableName) {
		List<JDBCTable> tables = getTables(dsId, schemaName);
		for (JDBCTable table : tables) {
			if (table.getName().equals(tableName)) {
				return table;
			}
		}
		return null;
	}

	/**
	 * Same as getJDBCTable, but the name comparison ignores case. The first match in list order
	 * wins.
	 */
	public JDBCTable getJDBCTableIgnoreCase(String dsId, String schemaName, String tableName) {
		List<JDBCTable> tables = getTables(dsId, schemaName);
		for (JDBCTable table : tables) {
			if (table.getName().equalsIgnoreCase(tableName)) {
				return table;
			}
		}
		return null;
	}

	/**
	 * 添加临时数据集（非导入方式）
	 *
	 * @param dsId
	 * @param tableList
	 */
	public void addTables(String dsId, List<JDBCTable> tableList) {
		addTables(dsId, tableList, false);
	}

    /**
     * Returns schema -> table name -> fields for every column in the given schemas, using one
     * connection that is always closed.
     */
    private Map<String, Map<String, List<BasicField>>> getAllFields(DataSource ds,
                                                                    Set<String> schemaList) {
        Map<String, Map<String, List<BasicField>>> result = new HashMap<String, Map<String, List<BasicField>>>();
        Connection conn = null;
        try {
            if (!ds.getId().equals("DS.SYSTEM\u77e5\u8bc6\u5e93") && (ds.getDriverType() == DBType.ORACLE || ds.getDriverType() == DBType.ORACLE_OCI)) {
                conn = getOracleConnection(ds);
            }else {
                conn = ConnectionPool.getInstance().getConnection(ds);
            }
            for (String schema : schemaList) {
                Map<String, List<BasicField>> tableFields = new HashMap<String, List<BasicField>>();
                result.put(schema, tableFields);
                ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(), schema, "%", "%");

                ResultSetMetaData rsMeta = rs.getMetaData();
                boolean hasRemarks = false;
                for(int i = 1; i <= rsMeta.getColumnCount(); i ++) {
                    if(rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS")) {
                        hasRemarks = true;
                        break;
                    }
                }
                List<String> aliasList = new ArrayList<String>();
                String lastTableName = null;
                List<BasicField> currentFields = null;
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME");
                    BasicField field = new BasicField();
                    // Rows are grouped by consecutive table name, which assumes the driver returns
                    // the columns of a table together. If a table's rows were split, the later
                    // group would replace the earlier list in the map.
                    if (!tableName.equals(lastTableName)) {
                        currentFields = new ArrayList<BasicField>();
                        lastTableName = tableName;
                        tableFields.put(tableName, currentFields);
                    }
                    currentFields.add(field);
                    field.setName(rs.getString("COLUMN_NAME"));
                    field.setAlias(field.getName());
                    field.setId("FIELD." + ds.getName() + "."
                            + schema + "." + tableName + "." + field.getName());

                    int sqlType = rs.getInt("DATA_TYPE");
                    ValueType dataType = DbUtil.getValueType(sqlType, rs);
                    // BIGINT columns are typed as DOUBLE, overriding the value type derived from
                    // the SQL type.
                    if (sqlType == Types.BIGINT)
                        dataType = ValueType.DOUBLE;
                    field.setDataType(dataType);

                    String desc = null;
                    if(hasRemarks) {
                        String charset = ds.getDbCharset();
                        try {
                            desc = rs.getString("REMARKS");
                        } catch (Exception e) {

                        }
                        desc = StringUtil.changeCharsetFrom(desc, charset);
                        if(!StringUtil.isNullOrEmpty(desc)) {
                            // For MySQL and Infobright, a non-empty remark is decoded again from
                            // its raw bytes as UTF-8, replacing the charset conversion above.
                            if(ds.getDriverType() == DBType.MYSQL || ds.getDriverType() == DBType.INFOBRIGHT) {
                                desc = new String(rs.getBytes("REMARKS"),"UTF-8");
                            }
                        }
                        desc = desc == null ? null : desc.trim();
                        desc = NameValidate.replaceSpecialChar(desc, ds.getDriverType());
                        // The description is passed through StringUtil.limit255 before it is
                        // stored.
                        desc = StringUtil.limit255(desc);
                    }
                    // The alias list is per schema, not per table. A comment already used by any
                    // column in the schema makes later columns fall back to their column name.
                    if(isCommentAsAias() && !StringUtil.isNullOrEmpty(desc)) {
                        String alias = desc;
                        if(aliasList.indexOf(alias) > -1) {
                            alias = rs.getString("COLUMN_NAME");
                        }else {
                            aliasList.add(alias);
                        }
                        field.setAlias(alias);
                    }
                    // With no description, the field description is set to its alias, which is the
                    // column name unless a comment was used as the alias.
                    field.setDesc(StringUtil.isNullOrEmpty(desc) ? field.getAlias() : desc);
                }
                rs.close();
            }
            return result;

        } catch (QuararixException e){
            throw e;
        } catch (Exception e) {
            throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR,e);
        } finally {
            try {
                if (conn != null)
                    conn.close();
            } catch (SQLException e) {
            	log.error("Close connection fail.", e);
            }
        }
    }

    public BasicTable addTableToTempTableSpace(String dsId, JDBCTable table) {
    	catalogTreeModule.assertAccessible(dsId,PurviewType.WRITE);
    	DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
    	if(dataSource == null)
    		throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
    	ICatalogElement dsCatalog = catalogTreeModule.getCatalogElementById(dsId);
    	if (dataSource != null && dsCatalog != null) {
            List<BasicTable> addedTables = new ArrayList<BasicTable>();
            boolean isExcel = dataSource.getDriverType() == DBType.EXCEL;
            BasicTable newTable = new BasicTable();
            // The table id upper-cases the table name, e.g. "TAB.TEMP.<ds name>.<schema>.ORDERS".
            // For Excel the stored name is wrapped in brackets, as in "[Sheet1$]".
            newTable.setId("TAB.TEMP." + dataSource.getName() + "."
                    + table.getSchema() + "." + table.getName().toUpperCase());

            if(isExcel)
            	newTable.setName('[' + table.getName() + ']');
            else
            	newTable.setName(table.getName());
            
            String alias = table.getName();
            if(isCommentAsAias() && !StringUtil.isNullOrEmpty(table.getDesc())) {
            	alias = table.getDesc();
            }
            newTable.setAlias(alias);
            newTable.setDesc(table.getDesc());
            newTable.setSchema(table.getSchema());
            newTable.setDataSource(dataSource);
            
            JDBCTable.Type type = table.getType();
            
            // The table is saved and its catalog node is created before the fields are read,
            // because addAllFields takes that node. Views get a BASEVIEW node, everything else a
            // BASETABLE node.
            FreeQueryDAOFactory.getBasicTableDAO().save(newTable);
            
            ICatalogElement schemaCatalog = FreeQueryCatalogTreeHelper.getInstance().getTempSchemaCatalogElement(newTable);
            ICatalogElement tableNode =catalogTreeModule.createResourceNode(schemaCatalog.getId(),newTable,type == JDBCTable.Type.VIEW?CatalogElementType.BASEVIEW.name():CatalogElementType.BASETABLE.name());
            Connection conn = null;
            try {
            	
            	if (!dataSource.getId().equals("DS.SYSTEM\u77e5\u8bc6\u5e93") && (dataSource.getDriverType() == DBType.ORACLE || dataSource.getDriverType() == DBType.ORACLE_OCI)) {
                    conn = getOracleConnection(dataSource);
                }else {
                    conn = ConnectionPool.getInstance().getConnection(dataSource);
                }
            	addAllFields(conn, tableNode,dataSource,newTable);//调用获取表字段的方法
            } catch (QuararixException e) {
				throw e;
			} catch (Exception e) {
				throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR,e);
			} finally {
				// Errors while closing this connection are ignored.
				try {
                    if (conn != null)
                        conn.close();
                } catch (SQLException e) {
                }

			}
            addedTables.add(newTable);
			// The flush happens only after the fields have been added. The new table is then
			// appended to the data source's table list, and the list is created if it is missing.
			FreeQueryDAOFactory.getBasicTableDAO().flush();
            if (dataSource.getTables() == null)
                dataSource.setTables(addedTables);
            else
                dataSource.getTables().addAll(addedTables);

            return newTable;
    	}else
    		throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
    }

}
