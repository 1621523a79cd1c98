package quararix.freequery.basicdata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.catalogtree.ResourceTreeNode;
import quararix.catalogtree.ResourceTreeNodeDAO;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.client.datasource.DataSourceService;
import quararix.freequery.client.parameter.ParamService;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicFieldDAO;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.BusinessObject;
import quararix.freequery.repository.BusinessView;
import quararix.freequery.repository.BusinessViewOutputField;
import quararix.freequery.repository.CalcField;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.Parameter;
import quararix.freequery.util.ComponentType;
import quararix.freequery.util.ParamExprType;
import net.sf.json.JSONObject;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class MetaDataServiceImpl {

    public String getFieldAttribute(String fieldId) {
        Connection conn = null;
        BasicField field = getField(fieldId);
        try {
            BasicTable table = field.getTable();
            DataSource ds = table.getDataSource();
            // The system knowledge-base source and all non-Oracle sources use the pooled
            // connection; other Oracle sources get their connection from getOracleConnection.
            if (ds.getId().equals("DS.SYSTEM\u77e5\u8bc6\u5e93") || (!(ds.getDriverType() == DBType.ORACLE || ds.getDriverType() == DBType.ORACLE_OCI))) {
                conn = ConnectionPool.getInstance().getConnection(ds);
            } else {
                conn = getOracleConnection(ds);
            }
            String tableName = table.getName();
            if (ds.getDriverType() == DBType.EXCEL) {// 如果是Excel
                // Excel table names are stored with one enclosing character on each side, which is
                // stripped before the metadata lookup.
                tableName = tableName.substring(1, tableName.length() - 1);
            }
            // Only the first matching row is read; if none matches, the JSON carries just id and
            // name.
            ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(), table.getSchema(), tableName, field.getName());
            JSONObject jObj = new JSONObject();
            jObj.put("id", fieldId);
            jObj.put("name", field.getName());
            if (rs.next()) {
                jObj.put("dateType", DbUtil.getSqlTypeName(rs.getInt("DATA_TYPE")));
                jObj.put("columnSize", rs.getInt("COLUMN_SIZE"));
                jObj.put("decimalDigits", rs.getInt("DECIMAL_DIGITS"));
            }
            rs.close();
            return jObj.toString();
        } catch (QuararixException e) {
            throw e;
        } catch (Exception e) {
            throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    log.error("Close connection fail.", e);
                }
            }
        }
    }

    private static final Logger log = Logger.getLogger(MetaDataServiceImpl.class);
    private ICatalogTreeModule catalogTreeModule;

    public ReIndexingCache reIndexingCache;

    /**
     * 缓存所有业务主题字段
     */
    public void cacheBasicFields() {
        reIndexingCache = new ReIndexingCache();
    }

    /**
     * 清空缓存的所有业务主题字段
     */
    public void clearBasicFieldsCache() {
        reIndexingCache = null;
    }


    /**
     * 创建字段默认参数
     *
     * @param dsId         数据源Id
     * @param parentNodeID 父节点ID
     * @param paramName    参数名
     * @param paramAlias   别名
     * @param type         参数类型
     * @param standBySql   备选值SQL
     * @throws QuararixException
     */
    public Parameter createFieldDefaultParameter(String dsId, String parentNodeID, String paramName, String paramAlias, ValueType type, ParamExprType paramExprType, String standBySql) {
        return createFieldDefaultParameterInner(dsId, parentNodeID, paramName, paramAlias, type, paramExprType, standBySql, null);
    }

    /**
     * 创建字段默认参数内部
     *
     * @param dsId         数据源Id
     * @param parentNodeID 父节点ID
     * @param paramName    参数名
     * @param paramAlias   别名
     * @param type         参数类型
     * @param standBySql   备选值SQL
     * @param p0           初始参数
     * @return
     * @throws QuararixException
     */
    public Parameter createFieldDefaultParameterInner(String dsId, String parentNodeID, String paramName, String paramAlias, ValueType type, ParamExprType paramExprType, String standBySql, Parameter p0) {
        DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
        if (dataSource == null) {
            throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
        }

        // Writing the parameter needs WRITE access on the parent node, which is checked before
        // anything is saved.
        ICatalogElement parentCatalog = catalogTreeModule.getCatalogElementById(parentNodeID);
        catalogTreeModule.assertAccessible(parentCatalog.getId(), PurviewType.WRITE);
        Parameter param;
        // A given p0 is saved as is, without the duplicate-id check or any defaults; only its data
        // source is overwritten.
        if (p0 == null) {
            // 参数基本信息
            param = new Parameter();
            param.setName(paramName);
            param.setAlias(paramAlias);
            param.setDesc("");
            param.setType(type);

            if (paramExprType == null) {
                param.setStandByType(ParamExprType.SQL);
            } else {
                param.setStandByType(paramExprType);
            }
            param.setStandByValue(standBySql);
            param.setDefaultType(ParamExprType.SQL);
            param.setDisplay(true);
            param.setManual(false);
            // 根据参数类型设置默认值
            param.setComponentType(ComponentType.LISTDIALOG);
            // Numeric and date/time parameters use free input (manual entry), all other types a
            // multi-select list dialog.
            if (type == ValueType.DOUBLE || type == ValueType.INTEGER || type == ValueType.LONG) {
                param.setComponentType(ComponentType.TEXTINPUT);
                param.setManual(true);
            } else if (type == ValueType.DATE || type == ValueType.TIME || type == ValueType.DATETIME) {
                param.setComponentType(ComponentType.DATETIMEPICK);
                param.setManual(true);
            }
            // 根据备选值SQL计算出备选别名和备选值
            String standbyAlias = "";
            String standbyValue = "";
            JSONObject componentDefine = new JSONObject();
            // The standby alias and value default to the parameter name and become the first
            // output column of the standby SQL when it can be parsed; any failure keeps the name.
            if (ParamExprType.SQL == paramExprType || ParamExprType.OBJECT == paramExprType) {
                standbyAlias = paramName;
                standbyValue = paramName;
                try {
                    List<String[]> columns = ParamService.getInstance().getOutputColumns(standBySql);
                    if (columns.size() > 0) {
                        standbyAlias = columns.get(0)[0];
                        standbyValue = columns.get(0)[0];
                    }
                } catch (Exception e) {
                    // 忽略异常
                }
            }
            componentDefine.put("standby_alias", standbyAlias);
            componentDefine.put("standby_value", standbyValue);
            componentDefine.put("default_alias", "");
            componentDefine.put("default_value", "");
            componentDefine.put("titleWidth", "");
            componentDefine.put("width", "");
            componentDefine.put("noNull", false);
            componentDefine.put("noTitle", false);
            componentDefine.put("combinPara", true);
            componentDefine.put("mdxUseQuotationMark", true);
            param.setComponentDefine(componentDefine.toString());
            param.setRootType(ParamExprType.SQL);
            param.setMultSelect(ComponentType.LISTDIALOG == param.getComponentType());
            param.setCacheable("system");
            param.setExtension("");
            // The id is the parent node id plus ".defaultparameter", so each node has at most one
            // default parameter and a second create fails with SYSRES_DUPLICATE_NAME.
            param.setId(parentNodeID + ".defaultparameter");
            if (FreeQueryDAOFactory.getParameterDAO().load(param.getId()) != null) {
                throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME);
            }
        } else {
            param = p0;
        }
        param.setDataSource(dataSource);
        FreeQueryDAOFactory.getParameterDAO().save(param);
        catalogTreeModule.createResourceNode(parentCatalog.getId(), param,CatalogElementType.PARAM.name());
        return param;
    }

    /**
     * Recursive over child objects; each attribute maps to a list whose first item is its
     * expression text followed by the JSON of each PARAM child node.
     */
    private void getBusinessAttributeMap(BusinessObject bizObj, Map<String, List> parameterSettingMap) {
        List<BusinessAttribute> attrs = bizObj.getAttributes();
        if (null == attrs) {
            return;
        }

        for (BusinessAttribute attr : attrs) {
            List<Object> lists = new ArrayList();

            lists.add(attr.getExpressionText());
            ICatalogElement attrElem = catalogTreeModule.getCatalogElementById(attr.getId());
            if (attrElem != null) {
                List<? extends ICatalogElement> childElems = catalogTreeModule.getChildElements(attr.getId());
                for (ICatalogElement childElem : childElems) {
                    if ("PARAM".equals(childElem.getType())) {
                        Parameter param = (Parameter) FreeQueryDAOFactory.getParameterDAO().load(childElem.getId());
                        if (param != null) {
                            JSONObject paramJObj = JSONObject.fromBean(param);
                            paramJObj.remove("checkDescendents");
                            paramJObj.remove("paramType");
                            lists.add(paramJObj);
                        }
                    }
                }

            }
            parameterSettingMap.put(attr.getId(), lists);
        }
        List<BusinessObject> childObjs = bizObj.getChildObjects();
        if (childObjs != null) {
            for (BusinessObject childObj : childObjs) {
                getBusinessAttributeMap(childObj, parameterSettingMap);
            }
        }
    }

    public void createBasicFieldParameter(BasicTable table, BasicField field, String dsId) {
        String paramName = field.getName();
        String paramAlias = field.getAlias();
        // ^C_id^ and ^T_id^ refer to the field and table by id.
        String standBySql = "select distinct ^C_" + field.getId() + "^ from ^T_" + table.getId() + "^";
        String paramId = field.getId() + ".defaultparameter";
        ICatalogElement elem = CatalogTreeModule.getInstance().getCatalogElementById(paramId);
        if (elem == null) {
            createFieldDefaultParameter(dsId, field.getId(), paramName, paramAlias, field.getDataType(), ParamExprType.SQL, standBySql);
        }
    }


    public void createCalcFieldParameter(CalcField field, String dsId) {
        String paramId = field.getId() + ".defaultparameter";
        ICatalogElement elem = CatalogTreeModule.getInstance().getCatalogElementById(paramId);
        if (elem == null) {
            String paramName = field.getName();
            String paramAlias = field.getAlias();
            String standBySql = " ^C_" + field.getId() + "^ ";
            createFieldDefaultParameter(dsId, field.getId(), paramName, paramAlias, field.getDataType(), ParamExprType.OBJECT, standBySql);
        }
    }


    public void createBusinessViewOutputFieldParameter(BusinessView view, BusinessViewOutputField field, Map<String, ValueType> valueTypeMap) {
        String paramName = field.getName();
        String paramAlias = field.getAlias();
        String standBySql = " ^C_" + field.getId() + "^ ";
        String paramId = field.getId() + ".defaultparameter";
        ICatalogElement elem = CatalogTreeModule.getInstance().getCatalogElementById(paramId);
        if (elem == null) {
            MetaDataServiceImpl.getInstance().createFieldDefaultParameter(view.getDataSource().getId(), field.getId(), paramName, paramAlias, valueTypeMap.get(field.getId()), ParamExprType.OBJECT, standBySql);
        }
    }

    public void createBusinessAttributeParameter(BusinessAttribute attr, String dsId) {
        String paramName = attr.getName();
        String paramAlias = attr.getAlias();
        String standBySql = " ^C_" + attr.getId() + "^ ";
        String paramId = attr.getId() + ".defaultparameter";
        ICatalogElement elem = CatalogTreeModule.getInstance().getCatalogElementById(paramId);
        if (elem == null) {
            MetaDataServiceImpl.getInstance().createFieldDefaultParameter(dsId, attr.getId(), paramName, paramAlias, attr.getDataType(), ParamExprType.OBJECT, standBySql);
        }
    }

    private void addPrestoAllFields(Connection conn, ICatalogElement tableNode, DataSource ds, BasicTable table) {
        PreparedStatement ps = null;

        ResultSet rs = null;
        String tableName = table.getName();
        try {
            if (ds.getDriverType() == DBType.EXCEL) {// 如果是Excel
                tableName = tableName.substring(1, tableName.length() - 1);
            }
            String getColumnsTable = tableName;
            if (ds.getDriverType() == DBType.ORACLE || ds.getDriverType() == DBType.ORACLE_OCI) {
                // For Oracle, each slash in the table name is doubled before being passed as the
                // getColumns pattern.
                getColumnsTable = getColumnsTable.replace("/", "//");
            }
            if (ds.getDriverType() == DBType.PRESTO) {
                int idx = table.getSchema().indexOf('.');
                // Presto schemas are stored as "catalog.schema", so the text before the first dot
                // becomes the JDBC catalog and the rest the schema; a schema without a dot gives
                // idx -1 and substring throws, which ends up as META_GET_COLUMNS_ERROR.
                rs = conn.getMetaData().getColumns(table.getSchema().substring(0, idx), table.getSchema().substring(idx + 1), getColumnsTable, "%");
            } else {

                //Catlog (catalog - 表示编目名称;"" retrieves those without a catalog; null 表示该名称不应该用于缩小搜索范围)
                conn.getCatalog();
                // In the non-Presto branch the schema's part after the last dot is what goes to
                // getColumns; a schema with no dot is passed as is, and the catalog always comes
                // from the connection.
                table.getSchema().lastIndexOf(".");
                if (table.getSchema().lastIndexOf(".") == -1) {
                    table.getSchema();
                    rs = conn.getMetaData().getColumns(conn.getCatalog(), table.getSchema(), getColumnsTable, "%");
                } else {
                    table.getSchema().substring(table.getSchema().lastIndexOf("."));
                    rs = conn.getMetaData().getColumns(conn.getCatalog(), table.getSchema().substring(table.getSchema().lastIndexOf(".") + 1), getColumnsTable, "%");

                }
            }

            ResultSetMetaData rsMeta = rs.getMetaData();
            boolean hasRemarks = false;
            for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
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
                // spaces, e.g. "unit-price(usd)" becomes "unitpriceusd".
                field.setAlias(field.getName() == null ? null : field.getName().replaceAll("[^\\w\\u4e00-\\u9fa5\\_\\ ]", ""));
                field.setId("FIELD." + table.getDataSource().getName() + "." + table.getSchema() + "."
                        + table.getName() + "." + field.getName());
                // 获取列的类型
                int sqlType = rs.getInt("DATA_TYPE");
                ValueType dataType = DbUtil.getValueType(sqlType, rs);
                // BIGINT is stored as DOUBLE whatever DbUtil maps it to.
                if (sqlType == Types.BIGINT) {// BIGINT 按 double 处理
                    dataType = ValueType.DOUBLE;
                }
                field.setDataType(dataType);

                // 获取列的中文描述
                String desc = null;
                if (hasRemarks) {
                    String charset = ds.getDbCharset();

                    try {

                        desc = rs.getString("REMARKS");
                    } catch (Exception e) {

                    }

                    // Remarks are first converted with the data source's charset; for MySQL and
                    // Infobright a non-empty result is then replaced by the raw bytes decoded as
                    // UTF-8.
                    desc = StringUtil.changeCharsetFrom(desc, charset);

                    if (!StringUtil.isNullOrEmpty(desc) && (ds.getDriverType() == DBType.MYSQL || ds.getDriverType() == DBType.INFOBRIGHT)) {
                        // MySQL（UTF-8）直接读取
                        desc = new String(rs.getBytes("REMARKS"), "UTF-8");
                    }

                    desc = desc == null ? null : desc.trim();

                    // Descriptions are trimmed and then limited by limit255, so a description that
                    // was only spaces becomes empty and falls back to the alias below.
                    desc = StringUtil.limit255(desc);
                }
                // ALIAS（别名）默认明细字段中文描述
                if (isCommentAsAias() && !StringUtil.isNullOrEmpty(desc)) {
                    String alias = desc;
                    // A comment already used as an alias in this table falls back to the column
                    // name, so the first column with a given comment keeps it and later ones do
                    // not.
                    if (aliasList.indexOf(alias) > -1) {
                        alias = rs.getString("COLUMN_NAME");
                    } else {
                        aliasList.add(alias);
                    }
                    field.setAlias(alias);
                }
                field.setDesc(StringUtil.isNullOrEmpty(desc) ? field.getAlias() : desc);
            }
            int index = fields.size();

            // 元数据取不到列时，通过查询语句获取列信息
            if (index == 0 && !DataSourceService.getInstance().isScriptDataSource(ds.getId())) {
                rs.close();
                Map<String, String> commentsMap = new HashMap<String, String>();
                // Oracle reports no columns for a synonym through getColumns, so comments are
                // fetched through ALL_SYNONYMS and matched by column name; this applies to the
                // ORACLE driver type only, not ORACLE_OCI.
                if (ds.getDriverType() == DBType.ORACLE) {
                    String sql = "SELECT A.COLUMN_NAME,A.COMMENTS " +
                            "FROM ALL_COL_COMMENTS A " +
                            " INNER JOIN ALL_SYNONYMS B ON A.OWNER=B.TABLE_OWNER AND A.TABLE_NAME=B.TABLE_NAME " +
                            " WHERE B.SYNONYM_NAME = ? and B.OWNER = ?";

                    ps = conn.prepareStatement(sql);
                    ps.setString(1, tableName);
                    ps.setString(2, table.getSchema());
                    rs = ps.executeQuery();
                    while (rs.next()) {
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
                tableName = identifierQuoteString + tableName + identifierQuoteString;
                String psSchema = "";
                if (!StringUtil.isNullOrEmpty(table.getSchema()) && ((table.getSchema().indexOf(".") > -1))){
                    // Only the second dotted part of the schema is used to qualify the table,
                    // matching the "catalog.schema" form; a schema with no dot leaves the table
                    // unqualified.
                    psSchema = identifierQuoteString + table.getSchema().split("\\.")[1] + identifierQuoteString + ".";
                }
                ps = conn.prepareStatement("SELECT * FROM " + psSchema + tableName + " WHERE 1=0");
                rs = ps.executeQuery();
                rsMeta = rs.getMetaData();

                for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
                    BasicField field = new BasicField();
                    field.setTable(table);
                    String columnName = rsMeta.getColumnName(i);
                    field.setName(columnName);
                    String desc = commentsMap.get(columnName);
                    if (isCommentAsAias() && !StringUtil.isNullOrEmpty(desc)) {
                        field.setAlias(StringUtil.limit255(desc));
                    } else {
                        field.setAlias(columnName);
                    }
                    field.setId("FIELD." + table.getDataSource().getName() + "." + table.getSchema() + "."
                            + table.getName() + "." + field.getName());
                    // 获取列的类型
                    int sqlType = rsMeta.getColumnType(i);
                    ValueType dataType = DbUtil.getValueType(sqlType, null);
                    // DECIMAL or NUMERIC with scale 0 and precision under 10, e.g. NUMBER(9),
                    // always fits in an int, so it is typed INTEGER; NUMBER(10) keeps the driver's
                    // mapping.
                    if ((sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) && rsMeta.getScale(i) == 0 && rsMeta.getPrecision(i) < 10) {
                        // 小数位为0且精度小于10时，按照int型处理
                        dataType = ValueType.INTEGER;
                    }
                    field.setDataType(dataType);
                    fields.add(field);
                }
            }
            index = fields.size();
            for (BasicField field : fields) {
                fieldDAO.save(field);
                // Order values count down from the field count minus one to zero, so the first
                // column returned gets the highest order value.
                catalogTreeModule.createResourceNode(tableNode.getId(), field,CatalogElementType.FIELD.name(), --index);
                String paramName = field.getName();
                String paramAlias = field.getAlias();
                String standBySql = "select distinct ^C_" + field.getId() + "^ from ^T_"
                        + table.getId() + "^";
            }
            table.setFields(fields);
            rs.close();
        } catch (QuararixException e) {
            throw e;
        } catch (Exception e) {
            // The detail shows the table as "schema.table", or the table alone when the schema is
            // empty; for Excel the name is without its stripped outer characters.
            throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, e).setDetail((StringUtil.isNullOrEmpty(table.getSchema()) ? "" : table.getSchema() + ".") + tableName);
        } finally {
            try {
                // rs or ps can still be null here, and the resulting exception is swallowed along
                // with any close failure.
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
     * presto同步表数据到数据源下
     *
     * @param prestoDs
     * @param tableList
     * @param dsId
     */
    public void syncTablesPrestoToDatasource(DataSource prestoDs, List<BasicTable> tableList, String dsId) {
        List<BasicTable> saveTables = new ArrayList<BasicTable>();
        if (tableList != null && tableList.size() > 0) {
            for (BasicTable basicTable : tableList) {
                List<BasicField> fields = basicTable.getFields();
                List<BasicField> saveFields = new ArrayList<BasicField>();
                List<BasicField> newFields = new ArrayList<BasicField>();
                // Tables and fields are cloned so the source objects keep their ids while the
                // copies get Presto ids.
                BasicTable saveTable = basicTable.clone();
                String schema = basicTable.getSchema();
                if (schema == null) {
                    schema = "DEFAULT";
                }
                // The copied table's schema is prefixed with the source data source id minus
                // "DS.", for example "DS.sales" with schema "dbo" becomes "sales.dbo", which is
                // the "catalog.schema" shape that addPrestoAllFields splits on the first dot.
                saveTable.setSchema(dsId.replace("DS.", "") + "." + schema);
                saveTable.setDataSource(prestoDs);
                saveTable.setId("TAB." + prestoDs.getName() + "." + saveTable.getSchema() + "." + saveTable.getName());
                FreeQueryDAOFactory.getBasicTableDAO().save(saveTable);
                ICatalogElement schemaCatalog = FreeQueryCatalogTreeHelper.getInstance().getSchemaCatalogElement(saveTable);
                ICatalogElement tableNode = catalogTreeModule.createResourceNode(schemaCatalog.getId(), saveTable, CatalogElementType.BASETABLE.name());
                saveTables.add(saveTable);
                for (BasicField basicField : fields) {
                    BasicField field = basicField.clone();
                    field.setTable(saveTable);
                    field.setId("FIELD." + saveTable.getDataSource().getName() + "." + saveTable.getSchema() + "." + saveTable.getName() + "." + field.getName());
                    FreeQueryDAOFactory.getBasicFieldDAO().save(field);
                    ResourceTreeNode res = (ResourceTreeNode) ResourceTreeNodeDAO.getInstance().load(basicField.getId());
                    if (res == null) {
                        // When no tree node exists under the source field's id, the node is looked
                        // up by an id rebuilt with the literal schema "null"; field.getId() split
                        // on dots at index 3 is the second part of the new schema, i.e. the
                        // original schema name, assuming the data source name itself holds no dot.
                        res = (ResourceTreeNode) ResourceTreeNodeDAO.getInstance().load("FIELD." + field.getId().split("\\.")[3] + "." + "null" + "." + field.getTable().getName() + "." + field.getName());
                    }
                    // res is used without a null check, so a field with neither tree node makes
                    // this throw and stops the sync partway, after earlier tables were already
                    // saved.
                    catalogTreeModule.createResourceNode(tableNode.getId(), field, CatalogElementType.FIELD.name(), res.getOrder());
                    newFields.add(field);
                }
                saveTable.setFields(newFields);
            }
            // Tables are flushed once after all are saved, before the data source's table list is
            // updated.
            FreeQueryDAOFactory.getBasicTableDAO().flush();
            if (prestoDs.getTables() == null) {
                prestoDs.setTables(saveTables);
            } else {
                prestoDs.getTables().addAll(saveTables);
            }
            FreeQueryDAOFactory.getDataSourceDAO().update(prestoDs);
            FreeQueryDAOFactory.getDataSourceDAO().flush();
        }
    }
}
