/*
 * Manages free-query parameters: creating and updating parameter records through the metadata
 * service, logging each change, and turning a parameter's standby, root or default setting into
 * grid data or runnable SQL. A value is read according to its expression type. SQL text is split
 * into prepare, output and clean-up statements and recombined before it runs. Constant lists are
 * wrapped directly. Function classes are loaded by name from the expression.function package.
 * Object values are read through a temporary business view and report. splitExp writes the split
 * pieces into instance fields and getExpression reads them, so the split must happen before the
 * combine, as runTextQuery does.
 */
package quararix.freequery.client.parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.ObjectNotFoundException;

import quararix.QuararixException;
import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeModule;
import quararix.framework.IModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.client.businessview.BusinessViewService;
import quararix.freequery.client.simplereport.ClientReportService;
import quararix.freequery.client.simplereport.ClientReportView;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.TextQueryColumnParser;
import quararix.freequery.expression.function.ParamFunction;
import quararix.freequery.expression.function.ParamTreeFunction;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.SQLQuery;
import quararix.freequery.metadata.SQLSplitRegex;
import quararix.freequery.querydata.ConstParamValue;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.report.SimpleReportBO;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.Parameter;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.ComponentType;
import quararix.freequery.util.DropDownTreeExtendType;
import quararix.freequery.util.OperationType;
import quararix.freequery.util.ParamExprType;
import quararix.freequery.util.QueryRelationType;
import quararix.oltp.FreeQueryModule;
import quararix.pool.BusinessViewBOPool;
import quararix.state.IStateModule;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class ParamService implements IModule {
    private static final Logger log = Logger.getLogger(ParamService.class);

    /**
     * Statements before the output query from the last splitExp call; null when there are none,
     * and likewise for cleanUpExp after it.
     */
    private Expression prepareExp;
    private Expression outputExp ;
    private Expression cleanUpExp;

    private static ParamService _instance = null;

    public void activate(){
    }

    /**
     * Lazily created singleton; every caller shares the split state held in the fields above, so
     * runTextQuery splits and combines under the instance's lock.
     */
    public static ParamService getInstance() {
        if (_instance == null) {
            _instance = new ParamService();
        }
        return _instance;
    }

    protected ParamService(){

    }

    /**
     * Builds a transient Parameter from the arguments and hands it to the metadata service; the
     * returned object, not the one built here, supplies the id and alias used for the operation
     * log and the result.
     */
    public String createParam(String dsId, String parentNodeId, String name, String alias, String desc, ValueType type,
                              ParamExprType standByType, String standByValue, ParamExprType defaultType, String defaultValue,
                              boolean display, boolean manual, ComponentType componentType, String componentDefine, ParamExprType rootType, String rootValue,
                              DropDownTreeExtendType treeExtType,String checkedInStandby,boolean multSelect, String cacheable, String extended) {
        Parameter param = new Parameter();
        param.setName(name);
        param.setAlias(alias);
        param.setDesc(desc);
        param.setType(type);
        param.setStandByType(standByType);
        param.setStandByValue(standByValue);
        param.setDefaultType(defaultType);
        param.setDefaultValue(defaultValue);
        param.setDisplay(display);
        param.setManual(manual);
        param.setComponentType(componentType);
        param.setComponentDefine(componentDefine);
        param.setRootType(rootType);
        param.setRootValue(rootValue);
        param.setTreeExtType(treeExtType);
        param.setCheckedInStandby(checkedInStandby);
        param.setMultSelect(multSelect);
        param.setCacheable(cacheable);
        param.setExtension(extended);
        param = MetaDataServiceImpl.getInstance().createParameter(dsId, parentNodeId, param);

        OperationLog.getInstance().addOperationLog(CatalogElementType.PARAM, param.getId(), param.getAlias(), "", OperationType.PARAMS_PARAM_CREATE);

        return param.getId();
    }

    /**
     * Returns null when no parameter has this id. Touching the alias forces the data source to
     * load, so a Hibernate ObjectNotFoundException for a missing data source surfaces here as
     * META_DATASOURCE_NOT_EXIST.
     */
    public Parameter getParamById(String paramId){
        Parameter param = MetaDataServiceImpl.getInstance().getParameter(paramId);
        if (param != null){
            DataSource ds = param.getDataSource();
            try{
                ds.getAlias();
            }catch(ObjectNotFoundException e){
                throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
            }
        }

        return param;
    }

    /**
     * The id selects the stored record; the name is not set on the object passed to
     * updateParameter.
     */
    public void updateParam(String id, String alias, String desc,
                            ValueType type, ParamExprType standByType, String standByValue,
                            ParamExprType defaultType, String defaultValue, boolean display, boolean manual, ComponentType componentType, String componentDefine,
                            ParamExprType rootType, String rootValue, DropDownTreeExtendType treeExtType,String checkedInStandby,boolean multSelect, String cacheable, String extended) {
        Parameter param = new Parameter();
        param.setId(id);
        param.setAlias(alias);
        param.setDesc(desc);
        param.setType(type);
        param.setStandByType(standByType);
        param.setStandByValue(standByValue);
        param.setDefaultType(defaultType);
        param.setDefaultValue(defaultValue);
        param.setDisplay(display);
        param.setManual(manual);
        param.setComponentType(componentType);
        param.setComponentDefine(componentDefine);
        param.setRootType(rootType);
        param.setRootValue(rootValue);
        param.setTreeExtType(treeExtType);
        param.setCheckedInStandby(checkedInStandby);
        param.setMultSelect(multSelect);
        param.setCacheable(cacheable);
        param.setExtension(extended);

        MetaDataServiceImpl.getInstance().updateParameter(param);
        // The business view pool is cleaned against the parameter after the update is stored.
        BusinessViewBOPool.getInstance().cleanInvalidateObjects(param, null);

        OperationLog.getInstance().addOperationLog(CatalogElementType.PARAM, param.getId(), param.getAlias(), "", OperationType.PARAMS_PARAM_UPDATE);
    }

    /**
     * Delegates to the text-query parser; each array describes one output column of the given
     * expression.
     */
    public List<String[]> getOutputColumns(String express){

        return TextQueryColumnParser.parseExpression(express);
    }
    /**
     * className is relative to quararix.freequery.expression.function. Load, cast or creation
     * failures become PARAM_VALUE_ERROR.
     */
    public List<List<String>> getOutputTreeColumns(String className) {
        try {
            ParamTreeFunction pf = (ParamTreeFunction) FreeQueryModule.getInstance().getDaoModule().
                    loadClass("quararix.freequery.expression.function."+className).newInstance();
            if (pf == null) return null;
            return pf.getSelectOptions();
        } catch (Exception e) {
            throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR, e);
        }
    }
    /**
     * Takes comma-separated class names and keeps only classes whose direct superclass is
     * ParamTreeFunction. For example, "A,B", where only A extends it directly, gives ["A"]. Names
     * are not trimmed, so "A, B" tries to load " B" and fails with PARAM_VALUE_ERROR. Null or
     * empty input returns null rather than an empty list.
     */
    public List<String> getParamTreeFunction(String classNames) {
        List<String> list = new ArrayList<String>();
        if(StringUtil.isNullOrEmpty(classNames)) {
            return null;
        }else {
            String[] names = classNames.split(",");
            String parent = ParamTreeFunction.class.getName();
            for (String className : names) {
            	Class functionClass = null;
                try {
                    functionClass = FreeQueryModule.getInstance().getDaoModule().
                            loadClass("quararix.freequery.expression.function."+className);
                    if(parent.equals(functionClass.getSuperclass().getName())) {
                    	list.add(functionClass.getSimpleName());
                    }
                } catch (ClassNotFoundException e) {
                    throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR, e);
                }
            }
        }
        return list;
    }

    /**
     * Throws META_DATASOURCE_NOT_EXIST through getParamById when the data source is gone; standby
     * types without a case below return null.
     */
    public GridData getParamStandbyValue(String paramId) {
        Parameter tmpParam = getParamById(paramId);

        switch (tmpParam.getStandByType()) {
        case SQL:
            String sql = tmpParam.getStandByValue();
            sql = runTextQuery(sql);
            // An explicit "true" or "false" on the parameter, in any case, wins. Any other value
            // defers to the PARAM_AUTOCACHE setting, which turns caching off only when it reads
            // "false". So a null cacheable with an unset config still caches.
            boolean cacheable = true;
            if("true".equalsIgnoreCase(tmpParam.getCacheable())) {
                cacheable = true;
            }else if("false".equalsIgnoreCase(tmpParam.getCacheable())){
                cacheable = false;
            }else {
                String value=FreeQueryModule.getInstance().getSystemConfigService().getValue("PARAM_AUTOCACHE");
                if("false".equalsIgnoreCase(value)){
                    cacheable = false;
                }
            }
            return getSQLResult(tmpParam.getDataSource().getId(),sql,cacheable);
        // The standby value itself is the list and is parsed by ConstParamValue.
        case CONSTLIST:
            return new ConstParamValue(tmpParam.getStandByValue());

        case FUNC:
            try {
                // The standby value is a class name relative to
                // quararix.freequery.expression.function. Any failure to load, create or run it is
                // reported as PARAM_VALUE_ERROR.
                ParamFunction pf = (ParamFunction) Class.forName("quararix.freequery.expression.function."+tmpParam.getStandByValue()).newInstance();
                return pf.getGridData(tmpParam,null);
            } catch (Exception e) {
                throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR, e);
            }

        // Here the standby value is a field list in ^C_name^ markers, resolved against the
        // parameter's data source.
        case OBJECT:
            return getDataFromObject(tmpParam.getDataSource().getId(), tmpParam.getStandByValue());
        }

        return null;
    }

    /**
     * Builds a temporary business view on the data source with one distinct select field per
     * marker, wraps it in a simple report, reads the first page, and always tears the view and
     * report down in finally. Any exception is logged and gives null instead of propagating.
     */
    private GridData getDataFromObject(String dsId, String v) {
        ClientReportService reportService = ClientReportService.getInstance();
        IStateModule stateModule = FreeQueryModule.getInstance().getStateModule();

        //创建业务视图
        BusinessViewBO view = new BusinessViewBO();
        String viewId = view.getBusinessViewId();
        String reportId = null;
        // The view is stored in the session under its own id so it can be referred to by viewId
        // below and closed in finally.
        stateModule.setSessionAttribute(viewId, view);

        try {
            view.setDataSourceID(dsId);

            SQLQuery sqlQuery = view.createSQLQuery();
            sqlQuery.setQueryRelation(QueryRelationType.MAIN);
            sqlQuery.setDistinct(true);

            // Example: "^C_a^^C_b^" finds "^C_" at 0, reads from 3 to the caret at 4 giving "a",
            // then finds the next marker at 5 and reads "b". A marker with no closing caret makes
            // substring throw, which ends in the logged null result.
            int index = v.indexOf("^C_");
            while(index >= 0) {
                index = index + "^C_".length();

                int endIndex = v.indexOf('^', index);
                sqlQuery.createSelectField(v.substring(index, endIndex));
                index = v.indexOf("^C_", index);
            }

            //创建简单报表
            ClientReportView clientReportView = reportService.createSimpleReport();
            reportId = clientReportView.getClientId();

            //引入业务视图
            reportService.initFromBizViewInternal(reportId, viewId);

            //取数据
            SimpleReportBO tmpReport = (SimpleReportBO) stateModule.getSessionAttribute(reportId);
            // The single page read below is therefore capped at 10001 rows.
            tmpReport.setRowsPerPage(10001);

            return tmpReport.getGridData(0);
        }catch(Exception e) {
            log.error(e.getMessage(), e);
        }  finally {
            // reportId stays null if the failure came before the report was created, so closeQuery
            // runs only for a report that exists.
            if (reportId != null ) reportService.closeQuery(reportId);

            stateModule.removeSessionAttribute(reportId);
            BusinessViewService.getInstance().closeBusinessView(viewId);
        }

        // Reached only after an exception was caught above.
        return null;
    }

    /**
     * Mirrors getParamStandbyValue for the root setting, with the same cacheable rules, but has no
     * OBJECT case, so an OBJECT root type returns null.
     */
    public GridData getParamRootValue(String paramId) {
        Parameter tmpParam = getParamById(paramId);

        switch (tmpParam.getRootType()) {
        case SQL:
            String sql = tmpParam.getRootValue();
            sql = runTextQuery(sql);
            boolean cacheable = true;
            if("true".equalsIgnoreCase(tmpParam.getCacheable())) {
                cacheable = true;
            }else if("false".equalsIgnoreCase(tmpParam.getCacheable())){
                cacheable = false;
            }else {
                String value=FreeQueryModule.getInstance().getSystemConfigService().getValue("PARAM_AUTOCACHE");
                if("false".equalsIgnoreCase(value)){
                    cacheable = false;
                }
            }
            return getSQLResult(tmpParam.getDataSource().getId(),sql,cacheable);
        case CONSTLIST:
            return new ConstParamValue(tmpParam.getRootValue());

        case FUNC:
            try {
                ParamFunction pf = (ParamFunction) Class.forName("quararix.freequery.expression.function."+tmpParam.getRootValue()).newInstance();
                return pf.getGridData(tmpParam,null);
            } catch (Exception e) {
                throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR, e);
            }
        }

        return null;
    }

    /**
     * Empty SQL, including the null runTextQuery returns for empty text, gives null without
     * touching the data source.
     */
    public GridData getSQLResult(String dsId, String sql, boolean cacheable) {
        if(StringUtil.isNullOrEmpty(sql)) {
            return null;
        }
        return SQLExecutor.execute(dsId, sql, Integer.MAX_VALUE,true,cacheable);
    }

    /**
     * Splits the text into prepare, output and clean-up pieces, then recombines them in that order
     * and returns the combined SQL; null or empty input returns null.
     */
    public synchronized String runTextQuery(String sql){
        if(StringUtil.isNullOrEmpty(sql)) {
            return null;
        }
        splitExp(sql);
        return getExpression().getSQLPart().getSqlStr();
    }

    // The last select/with statement is the output query; statements before it prepare, statements after it clean up
    private String splitExp(String sql){
        // Reset first so pieces from an earlier call are never recombined with this one.
        prepareExp = null;
        cleanUpExp = null;
        String[] sqlList  = sql.split(SQLSplitRegex.SPLIT_REGEX_STRING);
        int len = sqlList.length - 1;
        String sqlStr = "";
        if (len>=0)
        {
            sqlStr = sqlList[len].trim().toLowerCase();
        }

        // Walks back from the last piece, skipping empty pieces and any whose trimmed, lower-cased
        // text does not start with select, sel or with followed by a space or newline. For pieces
        // P0, P1, P2 where P1 is the last such query, P0 becomes prepare, P1 output and P2
        // clean-up.
        while(len>=0 &&
                (StringUtil.isNullOrEmpty(sqlList[len]) ||
                        !(sqlStr.startsWith("select ") || sqlStr.startsWith("select\n") ||
                                sqlStr.startsWith("sel ") || sqlStr.startsWith("sel\n")||
                                sqlStr.startsWith("with\n") || sqlStr.startsWith("with ")
                        )
                )
        )
        {
            len--;
            if (len>=0)
            {
                sqlStr = sqlList[len].trim().toLowerCase();
            }
            else
            {
                sqlStr = "";
            }
        }
        String bizViewId = null;
        // With no query piece at all, the output is an empty expression and both prepare and
        // clean-up stay null.
        if (len<0)
        {
            outputExp = new Expression("",bizViewId);
        }
        else
        {
            StringBuilder buff = new StringBuilder();
            // Pieces before the output query are rejoined with ";\n"; prepare is created only when
            // at least one exists.
            for(int i=0; i<len; i++) {
                buff.append(sqlList[i]).append(";\n");
            }
            if(len>0) {
                prepareExp =new Expression(buff.toString(),bizViewId);
            }

            outputExp = new Expression(sqlList[len],bizViewId);

            buff.setLength(0);
            for(int i=len+1; i<sqlList.length; i++) {
                buff.append(sqlList[i]).append(";\n");
            }
            if(sqlList.length - 1 > len) {
                cleanUpExp = new Expression(buff.toString(),bizViewId);
            }
        }

        // Returns the trimmed, lower-cased output text, or "" if none was found; runTextQuery does
        // not use it.
        return sqlStr;
    }

    /**
     * Builds a fresh empty expression and appends prepare, output and clean-up in that order,
     * reading the fields set by the latest splitExp call.
     */
    public Expression getExpression(){
        String bizViewId = null;

        Expression exp = new Expression("", bizViewId);
        if (prepareExp != null)
        {
            exp.addExpressionItem(prepareExp);
        }
        exp.addExpressionItem(outputExp);
        if (cleanUpExp != null)
        {
            exp.addExpressionItem(cleanUpExp);
        }

        return exp;
    }

    /**
     * Only a SQL default type yields SQL; every other type gives "" rather than null.
     */
    public String getParameterDefaultSQLById(String paramId){
        Parameter tmpParam = getParamById(paramId);

        switch (tmpParam.getDefaultType()) {
        case SQL:
            return runTextQuery(tmpParam.getDefaultValue());
        }

        return "";
    }

    /**
     * Only a SQL standby type yields SQL; every other type gives "".
     */
    public String getParameterStandbySQLById(String paramId){
        Parameter tmpParam = getParamById(paramId);

        switch (tmpParam.getStandByType()) {
        case SQL:
            return runTextQuery(tmpParam.getStandByValue());
        }

        return "";
    }

    /**
     * Returns one map per parameter catalog element, with keys "id" and "alias", in the order the
     * catalog tree returns them.
     */
    public List<Map<String, String>> getParamList(String id) {
        List<Map<String, String>> lists=new ArrayList<Map<String, String>>();
        Map<String, String> map=new HashMap<String, String>();
        List<CatalogElement> list = CatalogTreeModule.getInstance().getParamElements();
        for (CatalogElement catalogElement : list) {
            map=new HashMap<String, String>();
            map.put("id", catalogElement.getId());
            map.put("alias", catalogElement.getAlias());
            lists.add(map);
        }

        return lists;
    }
}
