package quararix.freequery.querydata.store;
import java.lang.ref.WeakReference;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.basicdata.JDBCTableType;
import quararix.freequery.client.permission.RowPermissionService;
import quararix.freequery.export.ExportStatus;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.format.sql.SqlText;
import quararix.freequery.metadata.AbstractTable;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.metadata.ProcedureQuery;
import quararix.freequery.metadata.SQLBuilder;
import quararix.freequery.querydata.CellData;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.RowPermission;
import quararix.freequery.repository.RowPermissionDAO;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.OperationType;
import quararix.freequery.util.SessionUUIDGenerator;
import quararix.oltp.FreeQueryModule;
import quararix.repository.OperationLogDetail;
import quararix.repository.OperationLogDetailType;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.StringUtil;

public class DBSQLResultStore extends SQLResultStore {

    private List<CellData> totalCell = new ArrayList<CellData>(); // 存放需要计算总计的列下面的值
    private static Hashtable<String, WeakReference> storeMap;

    public void writeSQLExecuteLog(long runningTime, String sql, int updateCount) {

        List<OperationLogDetail> details = new ArrayList<OperationLogDetail>();

        int order = 0;
        String time = runningTime + "ms";
        String rowCount = String.valueOf(updateCount);
        // The order counter rises by one for each detail added, giving the sequence in which
        // details are shown; the affected-rows entry, when present, is always last.
        details.add(new OperationLogDetail(StringUtil.getLanguageValue("ExcuteTime") + ":", OperationLogDetailType.STRING, time, order++));
        String remoteAddr = FreeQueryModule.getInstance().getStateModule().getRemoteAddr();
        details.add(new OperationLogDetail("IP" + StringUtil.getLanguageValue("Address") + ":", OperationLogDetailType.STRING, remoteAddr, order++));
        details.add(new OperationLogDetail(StringUtil.getLanguageValue("Datasource") + ":", OperationLogDetailType.STRING, getView().getDataSource().getAlias(), order++));
        details.add(new OperationLogDetail("SQL" + StringUtil.getLanguageValue("Content") + ":", OperationLogDetailType.SQL, new SqlText(sql).format(), order++));
        // An update count of -1 means the statement did not report affected rows, so that detail
        // is left out of the log.
        if (updateCount > -1)
            details.add(new OperationLogDetail(StringUtil.getLanguageValue("Affectedrows") + ":", OperationLogDetailType.STRING, rowCount, order++));

        StringBuffer description = new StringBuffer();

        description.append("{" + StringUtil.getLanguageValue("ExcuteTime") + ":" + time + ";");
        if (!StringUtil.isNullOrEmpty(getView().getAlias()))
            description.append(StringUtil.getLanguageValue("Queryname") + ":" + getView().getAlias() + ";");
        String viewId = getView().getId();
        description.append(StringUtil.getLanguageValue("Query") + "ID:" + viewId + ";");
        description.append(StringUtil.getLanguageValue("Path") + ":" + FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(viewId) + ";");
        Map<String, ParamValue> paramValues = viewState.getParamValues();

        List<OutputParameter> params = viewState.getOutputParameters();
        Map<String, String> paramMap = new HashMap<String, String>();
        for (OutputParameter param : params) {
            paramMap.put(param.getId(), param.getAlias());
        }

        StringBuffer sb = new StringBuffer();
        Iterator<String> it = paramValues.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            ParamValue value = paramValues.get(key);
            if (value != null) {
                // Parameter IDs are shown by their output-parameter alias when one exists,
                // otherwise the raw ID. Null values are skipped, and entries are appended with no
                // separator between them.
                sb.append(paramMap.get(key) == null ? key : paramMap.get(key));
                sb.append(" : ");
                sb.append(value.toString());
            }
        }
        description.append(StringUtil.getLanguageValue("Parameters") + ":[" + sb.toString() + "];");
        description.append("IP" + StringUtil.getLanguageValue("Address") + ":" + remoteAddr + ";");
        description.append("}");

        OperationLog.getInstance().addOperationLog(OperationType.EXECUTE_SQL, description.toString(), details);
    }

    @Override
    public String getExecuteSql() {
        String sql = null;
        BusinessViewBO view = getView();
        CatalogElementType queryType = view.getQueryType();
        // Java business views build no SQL here, so null is returned for them.
        if (queryType != CatalogElementType.JAVA_BUSINESS_VIEW) {
            Expression expr = view.getTableExpression();
            SQLBuilder.setParametersValue(expr, viewState);
            if (view.isProcedureView()) {
                ProcedureQuery query = (ProcedureQuery) view.getMainQuery();
                BasicProcedure proc = (BasicProcedure) FreeQueryDAOFactory.getBasicProcedureDAO().load(query.getProcedureId());
                // The procedure ID is attached as the detail so a missing procedure can be
                // identified.
                if (proc == null)
                    throw new QuararixException(FreeQueryErrorCode.META_PROC_NOT_EXISTS).setDetail(query.getProcedureId());
                DBType dbType = viewState.getDbType();
                // Macro-type procedures are run as executable SQL, while all other procedures,
                // including those with no table type, are wrapped as a callable statement.
                if (proc.getTableType() != null && proc.getTableType() == JDBCTableType.MACRO) {
                    sql = this.getExecableSQL(proc, dbType);
                } else {
                    sql = this.getCallableSQL(proc, dbType);
                }
            } else if (queryType == CatalogElementType.RAWSQL_BUSINESS_VIEW) {
                sql = SQLBuilder.getRawSQL(expr, viewState);
            } else {
                sql = SQLBuilder.getSQL(expr, viewState);
            }
        }

        return sql;
    }

    @Override
    public void finalize() {
        // Entries in storeMap are keyed by the hex identity hash of the store, so the key built
        // here must match the key used when the store was registered.
        storeMap.remove(Integer.toHexString(this.hashCode()));
    }

    @Override
    public List<CellData> getTotalAllCellData(boolean recalculate) {
        // Passing true rebuilds the totals; passing false returns the cached list, which starts
        // empty.
        if (recalculate)
            return updateTotalCell();
        return totalCell;
    }

    public void commitRepoConnection() {
        // The request-scoped catalog element map is cleared before commit so later lookups in the
        // same request do not reuse cached entries.
        FreeQueryModule.getInstance().getStateModule().setRequestAttribute("CATALOGELEMENT_MAP", null);
        FreeQueryModule.getInstance().getDaoModule().doCommit();
    }

    public void setRunningStat(Statement stat) {
        runningStat = stat;
        ExportStatus status = (ExportStatus) FreeQueryModule.getInstance().getStateModule().getSessionAttribute("ExportStatus");
        if (status != null)
            status._setRunningStat(stat);
    }

    public void setRunningCountStat(Statement stat) {
        // The count statement is passed to the same export-status setter as the main statement, so
        // whichever is set last is the one the export status holds.
        runningCountStat = stat;
        ExportStatus status = (ExportStatus) FreeQueryModule.getInstance().getStateModule().getSessionAttribute("ExportStatus");
        if (status != null)
            status._setRunningStat(stat);
    }

	public String getRowPermission(BusinessViewBO bizViewBO, String tableId) {
		RowPermissionService rowPermService = RowPermissionService.getInstance();
		RowPermissionDAO rowPermDAO = FreeQueryDAOFactory.getRowPermissionDAO();
		int priority = 0;
		AbstractTable tmpTable = null;
		// 1. 根据表ID，搜索行权限表，并得到优先级最高的权限
		List<RowPermission> rps = rowPermDAO.findObjectsByTableID(tableId);
		// Priority only ever rises from 0, so rules with zero or negative priority never change
		// it; the computed value is not used further in this method.
		for (RowPermission rp : rps) {
			int tmpPriority = rp.getPriority();
			if (tmpPriority > priority) {
				priority = tmpPriority;
			}
			// The inner table lookup depends only on tableId, so it is non-null whenever at least
			// one row permission exists for the table; with no rules the method returns null.
			tmpTable = MetaDataRuntimeContext.getInstance().searchInnerTable(tableId);
		}
		if (tmpTable != null){
			// 应用范围是否为空（为空表示对所有用户生效）
			boolean isApplyEmpty = rowPermService.isApplyRangeEmpty(tableId, null);
			// The view is marked not read-only only when the range is non-empty; an empty range
			// leaves the flag as it was.
			if (!isApplyEmpty) {
				bizViewBO.setReadOnly(false);
			}
			
			boolean allowPermission = true;
			if(allowPermission){
				// 判断用户是否属于指定用户,如果是则进一步判断,否则表示该报表不需要权限控制，这时则不需要进一步处理。
				if(isApplyEmpty||(!isApplyEmpty&&rowPermService.checkCurrentUserInApplyRange(tableId, null))){
					// 3. 根据权限取过滤条件 
					// 3.0 生成完整的表达式
					Expression tmp = tmpTable.getRowPermissionExp(null);
					if (tmp != null) {
						// 3.1 去掉过滤条件中表的“前缀”
						String rtn = tmp.getSQLPart().getSqlStr();
						// The filter SQL refers to columns through the table's temporary ID
						// followed by a dot; stripping that prefix yields bare column names. Every
						// occurrence is replaced, including any inside string literals.
						String prefix = SessionUUIDGenerator.buildTableTempID(tmpTable.getId()) + ".";
						rtn = rtn.replace(prefix, ""); // 去掉前缀
	
						// 4. 返回过滤条件
						return rtn;
					}
				}
			}
		}
		return null;
	}

}
