package quararix.freequery.basicdata;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.PoolingDriver;
import org.hibernate.dialect.DB2400Dialect;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.querydata.store.SQLLimits;
import quararix.freequery.report.BasicState;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.jdbc.ScriptConnection;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.StringUtil;

public class MetaDataServiceImpl {

    private ICatalogTreeModule catalogTreeModule;

    public GridData getTableDataByPage(String tableId, int pageNum, int rowPerPage) {
        ICatalogElement element = catalogTreeModule.getCatalogElementById(tableId);
        if (element == null) {
            throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
        }
        CatalogElementType type = CatalogElementType.valueOf(element.getType());
        if (type != CatalogElementType.BASETABLE && type != CatalogElementType.BASETABLE_REF &&
                type != CatalogElementType.BASEVIEW && type != CatalogElementType.BASEVIEW_REF) {
            throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
        }
        catalogTreeModule.assertAccessible(element.getId(), PurviewType.READ);
        BasicTable table = FreeQueryDAOFactory.getBasicTableDAO().load(tableId);
        if (table == null) {
            throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
        }
        GridData data = null;
        List<BasicField> fields = this.getFieldsOfTable(element.getId());

        String dsId = "";
        if(table.getDataSource().getId().startsWith("DS.QuararixUnionDB.")){
            dsId = "DS.QuararixUnionDB";
        }else {
            dsId = table.getDataSource().getId();
        }
        ICatalogElement dsElement = catalogTreeModule.getCatalogElementById(dsId);
        if (dsElement.getType().equals(CatalogElementType.SCRIPTDATASOURCE.name())) {
            Connection conn = null;
            try {
                conn = ConnectionPool.getInstance().getConnection(dsId);
                PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
                Connection c = conn instanceof DelegatingConnection ?
                        ((DelegatingConnection) conn).getInnermostDelegate() : conn;
                if (!(c instanceof ScriptConnection.TableDataProvider)) {
                    throw new QuararixException(FreeQueryErrorCode.SCRIPT_DATASOURCE_NOT_IMPLEMENT_TABLE_DATA_PROVIDER).setDetail(dsId);
                }
                ResultSet rs = ((ScriptConnection.TableDataProvider) c).getTableData(tableId, pageNum, rowPerPage);
                try {
                    data = SQLExecutor.getResultSet(rs, rowPerPage, true, null, DBType.QUARARIX_MONGO);
                    if (data == null || data.getData().size() == 0){
                        data = new GridData();
                        List<String> columnsName = new ArrayList<>();
                        List<List<CellData>> cellData = new ArrayList<>();
                        for (BasicField field : fields) {
                            columnsName.add(field.getName());
                        }
                        data.setStringHeaders(columnsName);
                        data.setColumnNames(columnsName);
                        data.setColumnLabels(columnsName);
                        data.setData(cellData);
                    }
                } finally {
                    rs.close();
                }
            } catch (Exception e) {
                throw new QuararixException(FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
            } finally {
                try {
                    if (conn != null){
                        conn.close();
                    }
                } catch (SQLException e) {
                }
            }
        }else {
            StringBuilder buff = new StringBuilder();
            buff.append("select ");
            String identifierQuoteString = "";
            if ("DS.QuararixUnionDB".equals(dsId)){
                identifierQuoteString = FreeQueryDAOFactory.getDataSourceDAO().load("DS.QuararixUnionDB").getIdentifierQuoteString();
            }else {
                identifierQuoteString = table.getDataSource().getIdentifierQuoteString();
            }
            if (StringUtil.isNullOrEmpty(identifierQuoteString)){
                identifierQuoteString = "";
            }
            for(BasicField field : fields) {
                buff.append(identifierQuoteString).append(field.getName()).append(identifierQuoteString).append(',');
            }
            buff.setLength(buff.length() - 1);
            buff.append(" from ");
            if(!StringUtil.isNullOrEmpty(table.getSchema())) {
                if(table.getSchema().contains(".")){
                    String[] schemas = table.getSchema().split("\\.");
                    for (int i = 0; i < schemas.length; i++){
                        buff.append(identifierQuoteString);
                        buff.append(schemas[i]);
                        buff.append(identifierQuoteString);
                        buff.append(".");
                    }
                }else{
                    buff.append(identifierQuoteString).append(table.getSchema()).append(identifierQuoteString).append('.');
                }
            }
            String tabName = null;
            if (table.getId().startsWith("TABREF")) {
                tabName = table.getName().substring(table.getName().indexOf('.') + 1);
            } else {
                tabName = table.getName();
            }
            buff.append(identifierQuoteString).append(tabName).append(identifierQuoteString);
            String sql = buff.toString();
            BusinessViewState state = new BusinessViewState();
            BasicState basicState = new BasicState();
            basicState.setFields(fields);
            state.setBasicState(basicState);
            data = this.getDataByQuerySqlWithState(dsId, sql, pageNum, rowPerPage, state);
        }
        for (int i = 0; i < fields.size(); i++) {
            BasicField f = fields.get(i);
            String alias = f.getAlias();
            if(StringUtil.isNullOrEmpty(alias)) {
                alias = f.getName();
            }
            if (data != null && data.getColumnNames() != null){
                data.getColumnNames().set(i, alias);
            }
        }

        DataFormatBO format = new DataFormatBO();
        for (List<CellData> row : data.getData()) {
            for(int i = 0; i < row.size(); i++) {
                CellData cell = row.get(i);
                if (cell.getDisplayValue() == null || cell.isNull()) {
                    continue;
                }
                BasicField field = fields.get(i);
                switch(field.getDataType()) {
                    case INTEGER:
                        switch (cell.getType()) {
                            case INTEGER:
                                if (!cell.isNull()) {
                                    cell.setDisplayValue(format.formatInteger(cell.getIntValue(), field.getDataFormat()));
                                }
                                break;
                            case DOUBLE:
                                if (!cell.isNull()) {
                                    cell.setDisplayValue(format.formatInteger((int) cell.getDoubleValue(), field.getDataFormat()));
                                }
                                break;
                            case STRING:
                                cell.setDisplayValue(format.formatInteger(Integer.parseInt(cell.getStringValue()), field.getDataFormat()));
                                break;
                        }
                        break;
                    case DOUBLE:
                        switch (cell.getType()) {
                            case INTEGER:
                                if (!cell.isNull()) {
                                    cell.setDisplayValue(format.formatDouble(cell.getIntValue(), field.getDataFormat()));
                                }
                                break;
                            case DOUBLE:
                                if (!cell.isNull()) {
                                    cell.setDisplayValue(format.formatDouble(cell.getDoubleValue(), field.getDataFormat()));
                                }
                                break;
                            case STRING:
                                cell.setDisplayValue(StringUtil.isNullOrEmpty(cell.getStringValue()) ? cell.getStringValue() :
                                        format.formatDouble(Double.parseDouble(cell.getStringValue()), field.getDataFormat()));
                                break;
                        }
                        break;
                    case STRING:
                        switch (cell.getType()) {
                            case INTEGER:
                                if (!cell.isNull()) {
                                    cell.setDisplayValue(format.formatString(Integer.toString(cell.getIntValue()), field.getDataFormat()));
                                }
                                break;
                            case DOUBLE:
                                if (!cell.isNull()) {
                                    cell.setDisplayValue(format.formatString(Double.toString(cell.getDoubleValue()), field.getDataFormat()));
                                }
                                break;
                            case STRING:
                                cell.setDisplayValue(StringUtil.isNullOrEmpty(cell.getStringValue()) ? cell.getStringValue() :
                                        format.formatString(cell.getStringValue(), field.getDataFormat()));
                                break;
                        }
                        break;
                    case DATE:
                        cell.setDisplayValue(format.formatDate(cell.getDateValue(), field.getDataFormat()));
                        break;
                    case DATETIME:
                        cell.setDisplayValue(format.formatTimestamp(cell.getDateValue(), field.getDataFormat()));
                        break;
                    case TIME:
                        cell.setDisplayValue(format.formatTime(cell.getDateValue(), field.getDataFormat()));
                        break;
                }
            }
        }
        return data;
    }

    private List<BasicField> getFieldsOfTable(String tableId) {
        List<BasicField> fields = new ArrayList<>();
        List<? extends ICatalogElement> children = catalogTreeModule.getChildElements(tableId);
        for (ICatalogElement child : children) {
            if (child.getType().equals("DEFAULT_TREENODE")) {
                fields.addAll(getFieldsOfTable(child.getId()));
            } else {
                fields.add(FreeQueryDAOFactory.getBasicFieldDAO().load(child.getId()));
            }
        }
        return fields;
    }

    public GridData getDataByQuerySql(String dsId, String sql, int pageNum, int rowPerPage) {
        return getDataByQuerySqlWithState(dsId, sql, pageNum, rowPerPage, null);
    }

    public GridData getDataByQuerySqlWithState(String dsId, String sql,  int pageNum, int rowPerPage, BusinessViewState state) {
        GridData data = null;
        GridData tempData = null;
        int fromRowNum = rowPerPage * pageNum;
        DataSource ds = this.getDataSource(dsId);
        switch(ds.getDriverType()) {
            case MYSQL:
            case INFOBRIGHT:
            case GBASE:
            case XINGHUAN:
            case CLICK_HOUSE:
                sql = SQLLimits.mysqlLimit(sql, fromRowNum, rowPerPage);
                data = SQLExecutor.execute(dsId, sql, state);
                break;
            case GBASE8T:
            case GBASE8S_V84:
                sql = SQLLimits.gbaseLimit(sql, fromRowNum, rowPerPage);
                data = SQLExecutor.execute(dsId, sql, state);
                break;
            case SPARK_SQL:
            case HUAWEI:
                sql = SQLLimits.sparkSQLLimit(sql, fromRowNum, rowPerPage);
                data = SQLExecutor.execute(dsId, sql, Integer.MAX_VALUE, fromRowNum, state);
                break;
            case POSTGRESQL:
            case GREENPLUM:
            case VERTICA:
            case KYLIN:
            case DAMENG:
            case DAMENG_V6:
            case HANA:
                sql = SQLLimits.postgreSQLLimit(sql, fromRowNum, rowPerPage);
                data = SQLExecutor.execute(dsId, sql, state);
                break;
            case MSSQL:
                sql = SQLLimits.sqlserverLimit(sql, fromRowNum, rowPerPage);
                data = SQLExecutor.execute(dsId, sql, state);
                if (fromRowNum > 0) {
                    data = data.getSubGridData(0, data.getRowsCount(), 1, data.getColumnsCount() - 1);
                }
                break;
            case PRESTO:
            case ALIYUN_MAX_COMPUTE:
                sql = SQLLimits.prestoLimit(sql, fromRowNum, rowPerPage, null);
                data = SQLExecutor.execute(dsId, sql, state);
                data = data.getSubGridData(0, data.getRowsCount(), 0, data.getColumnsCount() - 1);
                break;
            case ORACLE:
                sql = SQLLimits.oracleLimit(sql, fromRowNum, rowPerPage);
                data = SQLExecutor.execute(dsId, sql, state);
                if (fromRowNum > 0) {
                    data = data.getSubGridData(0, data.getRowsCount(), 0, data.getColumnsCount() - 1);
                }
                break;
            case TIMESTEN:
                sql = SQLLimits.timesTenLimit(sql, fromRowNum, rowPerPage);
                data = SQLExecutor.execute(dsId, sql, state);
                break;
            case TERADATA:
            case TERADATA_V12:
                sql = SQLLimits.teradataLimit(sql, fromRowNum + 1, fromRowNum + rowPerPage);
                data = SQLExecutor.execute(dsId, sql, state);
                break;
            case DB2_400:
                if (pageNum == 0) {
                    sql = new DB2400Dialect().getLimitString(sql, false);
                    data = SQLExecutor.executePrepareStatement(dsId, sql, state, rowPerPage);
                } else {
                    sql = new DB2400Dialect().getLimitString(sql, true);
                    data = SQLExecutor.executePrepareStatement(dsId, sql, fromRowNum, state,fromRowNum + rowPerPage);
                }
                break;
            case DB2:
            case DB2_V9:
                if (pageNum == 0) {
                    sql = SQLLimits.db2Limit(sql, false);
                    data = SQLExecutor.executePrepareStatement(dsId, sql, state, rowPerPage);
                } else {
                    sql = SQLLimits.db2Limit(sql, true);
                    data = SQLExecutor.executePrepareStatement(dsId, sql, fromRowNum, state,fromRowNum + rowPerPage);
                }
                data = data.getSubGridData(0,data.getRowsCount(),1,data.getColumnsCount()-1);
                break;
            case KINGBASEANALYTICS:
                sql = SQLLimits.postgreSQLLimit(sql, fromRowNum, rowPerPage);
                data = SQLExecutor.execute(dsId, sql, state);
                break;
            case ALIYUN_ANALYTIC_DB:
                sql = SQLLimits.onlySupportLimit(sql,fromRowNum,rowPerPage);
                data = SQLExecutor.execute(dsId, sql, state);
                data = data.getSubGridData(fromRowNum,fromRowNum + rowPerPage);
                break;
            default:
                tempData = SQLExecutor.execute(dsId, sql, fromRowNum + rowPerPage, state);
                data = tempData.getSubGridData(fromRowNum,fromRowNum + rowPerPage);
                tempData = null;
        }
        return data;
    }

    public GridData getSampleTableData(String tableId, int maxRows) {
        return this.getTableDataByPage(tableId, 0, maxRows);
    }

	public GridData getSampleFieldData(String fieldId, boolean distinct, int maxRows) {
        ICatalogElement element = catalogTreeModule.getCatalogElementById(fieldId);
        if (element == null) {
            throw new QuararixException(FreeQueryErrorCode.META_BASE_FIELD_NOT_EXIST);
        }
        if (!element.getType().equals(CatalogElementType.FIELD.name())) {
            throw new QuararixException(FreeQueryErrorCode.META_BASE_FIELD_NOT_EXIST);
        }
        catalogTreeModule.assertAccessible(element.getId(), PurviewType.READ);
        BasicField field = FreeQueryDAOFactory.getBasicFieldDAO().load(fieldId);
        if (field == null) {
            throw new QuararixException(FreeQueryErrorCode.META_BASE_FIELD_NOT_EXIST);
        }
        StringBuilder buff = new StringBuilder();
        buff.append("select ");
        if(distinct) {
            buff.append("distinct ");
        }
        buff.append(field.getName()).append(" from ");
        if(!StringUtil.isNullOrEmpty(field.getTable().getSchema())) {
            buff.append(field.getTable().getSchema()).append('.');
        }
        if (field.getTable().getId().startsWith("TABREF")) {
            buff.append(field.getTable().getName().substring(field.getTable().getName().indexOf('.') + 1));
        } else {
            buff.append(field.getTable().getName());
        }
        if (field.getTable().getDataSource().getDriverType() == DBType.MYSQL ||
                field.getTable().getDataSource().getDriverType() == DBType.INFOBRIGHT ||
                field.getTable().getDataSource().getDriverType() == DBType.GBASE) {
            buff.append(" limit ").append(maxRows);
        }

        GridData data = SQLExecutor.execute(field.getTable().getDataSource().getId(), buff.toString(), maxRows);

        DataFormatBO format = new DataFormatBO();
        for (List<CellData> row : data.getData()) {
            CellData cell = row.get(0);
            if (cell.getDisplayValue() == null) {
                continue;
            }
            switch(field.getDataType()) {
                case INTEGER:
                    switch (cell.getType()) {
                        case INTEGER:
                            cell.setDisplayValue(format.formatInteger(cell.getIntValue(), field.getDataFormat()));
                            break;
                        case DOUBLE:
                            cell.setDisplayValue(format.formatInteger((int)cell.getDoubleValue(), field.getDataFormat()));
                            break;
                        case STRING:
                            cell.setDisplayValue(format.formatInteger(Integer.parseInt(cell.getStringValue()), field.getDataFormat()));
                            break;
                    }
                    break;
                case DOUBLE:
                    switch (cell.getType()) {
                        case INTEGER:
                            cell.setDisplayValue(format.formatDouble(cell.getIntValue(), field.getDataFormat()));
                            break;
                        case DOUBLE:
                            cell.setDisplayValue(format.formatDouble(cell.getDoubleValue(), field.getDataFormat()));
                            break;
                        case STRING:
                            cell.setDisplayValue(format.formatDouble(Double.parseDouble(cell.getStringValue()), field.getDataFormat()));
                            break;
                    }
                    break;
                case STRING:
                    switch (cell.getType()) {
                        case INTEGER:
                            cell.setDisplayValue(format.formatString(Integer.toString(cell.getIntValue()), field.getDataFormat()));
                            break;
                        case DOUBLE:
                            cell.setDisplayValue(format.formatString(Double.toString(cell.getDoubleValue()), field.getDataFormat()));
                            break;
                        case STRING:
                            cell.setDisplayValue(format.formatString(cell.getStringValue(), field.getDataFormat()));
                            break;
                    }
                    break;
                case DATE:
                    cell.setDisplayValue(format.formatDate(cell.getDateValue(), field.getDataFormat()));
                    break;
                case DATETIME:
                    cell.setDisplayValue(format.formatTimestamp(cell.getDateValue(), field.getDataFormat()));
                    break;
                case TIME:
                    cell.setDisplayValue(format.formatTime(cell.getDateValue(), field.getDataFormat()));
                    break;
            }
        }
        return data;
	}


}
