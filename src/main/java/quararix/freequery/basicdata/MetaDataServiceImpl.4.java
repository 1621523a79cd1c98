package quararix.freequery.basicdata;
import java.util.List;
import java.util.Map;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.client.businesstheme.BusinessThemeService;
import quararix.freequery.querydata.GridData;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.BusinessObject;
import quararix.freequery.repository.BusinessTheme;
import quararix.freequery.repository.CalcField;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.OrderRule;
import quararix.freequery.repository.Parameter;
import quararix.freequery.repository.ScheduleTask;
import quararix.freequery.repository.ScheduleTaskDAO;
import quararix.freequery.repository.TableLinkView;
import quararix.freequery.repository.TransformRule;
import quararix.freequery.repository.TransformRuleDAO;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;

public class MetaDataServiceImpl
{
	private ICatalogTreeModule catalogTreeModule;
	public ReIndexingCache reIndexingCache;
	
	public void updateTableLinkView(TableLinkView tableLinkView) {
		String viewId = tableLinkView.getId();
		catalogTreeModule.assertAccessible(viewId, PurviewType.WRITE);
		
		FreeQueryDAOFactory.getTableLinkViewDAO().beginTransaction();
		
		TableLinkView dbView = (TableLinkView) FreeQueryDAOFactory.getTableLinkViewDAO().load(tableLinkView.getId());
		if(dbView==null){
			throw new QuararixException(FreeQueryErrorCode.META_LINK_VIEW_NOT_EXIST);
		}
		//数据源相同且别名不同时则检查别名是否存在
		if(StringUtil.isNullOrEmpty(tableLinkView.getAlias())){
			tableLinkView.setAlias(dbView.getName());
		}
		if(!dbView.getAlias().equals(tableLinkView.getAlias()))
		{
			if(FreeQueryDAOFactory.getTableLinkViewDAO().getByAlias(dbView.getDataSource().getId(), tableLinkView.getAlias())!=null){
				throw new QuararixException(FreeQueryErrorCode.META_TABLE_LINK_VIEW_EXIST);
			}
		}
		
		dbView.setAlias(tableLinkView.getAlias());
		dbView.setDesc(tableLinkView.getAlias());
		dbView.setLayout(tableLinkView.getLayout());
		
		catalogTreeModule.updateCatalogElement(tableLinkView.getId(), tableLinkView.getAlias(), tableLinkView.getDesc());
	}	
	
	public TableLinkView getTableLinkView(String id)
	{
		if(reIndexingCache == null)
			return (TableLinkView) FreeQueryDAOFactory.getTableLinkViewDAO().load(id);
		return reIndexingCache.tableLinkViewsCache.get(id);
	}
	
	public TableLinksViewBO createTableLinkViewBO(String dataSourceId)
	{
		ICatalogElement catalogElement = catalogTreeModule.getCatalogElementById(dataSourceId);
		if(catalogElement == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST).setDetail(dataSourceId);
		//检查当前用户对选定目录是否具有写权限
		if("DS.QuararixUnionDB".equals(dataSourceId)){ //不同数据源管理界面
			catalogElement = catalogTreeModule.getChildElementByType(dataSourceId, CatalogElementType.DATASOURCE.name());
			if(catalogElement == null)
				throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(CatalogElementType.DATASOURCE.name());
		}else{
			catalogElement = catalogTreeModule.getChildElementByType(dataSourceId, CatalogElementType.LINK_VIEWS.name());
			if(catalogElement == null)
				throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(CatalogElementType.LINK_VIEWS.name());
		}
		catalogTreeModule.assertAccessible(catalogElement.getId(), PurviewType.WRITE);
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dataSourceId);
		
		if(ds==null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		
		TableLinksViewBO vo = new TableLinksViewBO(ds);
		return vo;
	}
	
	
	
	/**
	 * 检查获取表链接对象
	 */
	public TableLinksViewBO createThemeTableLinkViewBO(String dataSourceId)
	{
		ICatalogElement catalogElement = catalogTreeModule.getCatalogElementById(dataSourceId);
		if(catalogElement == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST).setDetail(dataSourceId);
		//检查当前用户对选定目录是否具有写权限
		if("DS.QuararixUnionDB".equals(dataSourceId)){ //不同数据源管理界面
			catalogElement = catalogTreeModule.getChildElementByType(dataSourceId, CatalogElementType.DATASOURCE.name());
			if(catalogElement == null)
				throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(CatalogElementType.DATASOURCE.name());
		}else{
			catalogElement = catalogTreeModule.getChildElementByType(dataSourceId, CatalogElementType.LINK_VIEWS.name());
			if(catalogElement == null)
				throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(CatalogElementType.LINK_VIEWS.name());
		}
		
		//仅在全局表关系配置开启时检查写权限
		if(BusinessThemeService.getInstance().isGlobalTableLinks())
		{
			catalogTreeModule.assertAccessible(catalogElement.getId(), PurviewType.WRITE);
		}
		
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dataSourceId);
		if(ds==null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		
		TableLinksViewBO vo = new TableLinksViewBO(ds);
		return vo;
	}
	
	public TableLinksViewBO getTableLinkViewBO(String tableLinkViewId)
	{
		TableLinksViewBO vo = new TableLinksViewBO(tableLinkViewId);
		return vo;
	}
	
	public CalcField createCalcField(String dataSourceId, String parentNodeId, CalcField field)
	{
		ICatalogElement catalogElement = catalogTreeModule.getCatalogElementById(dataSourceId);
		if(catalogElement == null)
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(dataSourceId);
		//检查当前用户对选定目录是否具有写权限
		ICatalogElement parent = catalogTreeModule.getCatalogElementById(parentNodeId);
		if(parent == null)
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(parentNodeId);
		catalogTreeModule.assertAccessible(parentNodeId, PurviewType.WRITE);
		if(StringUtil.isNullOrEmpty(field.getAlias())){
			field.setAlias(field.getName());
		}
		if(FreeQueryDAOFactory.getCalcFieldDAO().getByName(dataSourceId, field.getName())!=null)
		{
			throw new QuararixException(FreeQueryErrorCode.META_CALC_FIELD_EXIST);
		}
		field.setId("CALCFIELD." + catalogElement.getName() + "." + field.getName());
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dataSourceId);
		if(ds==null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		field.setDataSource(ds);
		
		FreeQueryDAOFactory.getCalcFieldDAO().save(field);
		//添加计算字段节点
		catalogTreeModule.createResourceNode(parentNodeId, field, CatalogElementType.CALC_FIELD.name());
		return field;
	}
	
	//更新计算字段
	public void updateCalcField(CalcField field)
	{
		catalogTreeModule.assertAccessible(field.getId(), PurviewType.WRITE);
		FreeQueryDAOFactory.getCalcFieldDAO().beginTransaction();
		CalcField dbField = (CalcField) FreeQueryDAOFactory.getCalcFieldDAO().load(field.getId());			
		if(dbField==null){
			throw new QuararixException(FreeQueryErrorCode.META_CALC_FIELD_NOT_EXIST);
		}
		if(StringUtil.isNullOrEmpty(field.getAlias())){
			field.setAlias(dbField.getName());
		}
		dbField.setAlias(field.getAlias());
		dbField.setDesc(field.getDesc());
		dbField.setExpression(field.getExpression());
		dbField.setDataType(field.getDataType());
		dbField.setDataFormat(field.getDataFormat());
		dbField.setCondition(field.getCondition());//载入条件
		dbField.setIsInGroup(field.getIsInGroup());//是否分组
		dbField.setIsBuildSql(field.getIsBuildSql()); //生成sql
		
		catalogTreeModule.updateCatalogElement(field.getId(), dbField.getAlias(), dbField.getDesc());
		
	}
	
	public CalcField getCalcField(String filedId)
	{
		CalcField f = (CalcField) FreeQueryDAOFactory.getCalcFieldDAO().load(filedId);
		return f;
	}
	
	//获取系统中所有的数据源
	public List<DataSource> getAllDataSource(){
		List<DataSource> dataSources = FreeQueryDAOFactory.getDataSourceDAO().findAll();
		return dataSources;
	}
	
	public Parameter createParameter(String dataSourceId, String parentNodeId, Parameter param)
	{
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dataSourceId);
		if(dataSource==null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		
		ICatalogElement parentCatalog = catalogTreeModule.getCatalogElementById(parentNodeId);
		catalogTreeModule.assertAccessible(parentCatalog.getId(), PurviewType.WRITE);
		param.setId("PARAM." + dataSource.getName() + "." + param.getName());
		
		Parameter p = (Parameter) FreeQueryDAOFactory.getParameterDAO().load(param.getId());
		
		if(p!=null)
			throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME);
		param.setDataSource(dataSource);
		FreeQueryDAOFactory.getParameterDAO().save(param);
		//添加参数项节点
		catalogTreeModule.createResourceNode(parentCatalog.getId(), param, CatalogElementType.PARAM.name());
		return param;
	}
	
	public Parameter getParameter(String paramId)
	{
		return (Parameter) FreeQueryDAOFactory.getParameterDAO().load(paramId);
	}
	
	public void updateParameter(Parameter param)
	{
		catalogTreeModule.assertAccessible(param.getId(), PurviewType.WRITE);
		FreeQueryDAOFactory.getParameterDAO().beginTransaction();
		
		Parameter dbParam = (Parameter) FreeQueryDAOFactory.getParameterDAO().load(param.getId());			
		if(dbParam==null){
			throw new QuararixException(FreeQueryErrorCode.META_PARAM_NOT_EXIST);
		}
		dbParam.setAlias(param.getAlias());
		dbParam.setDesc(param.getDesc());
		dbParam.setType(param.getType());
		
		dbParam.setStandByType(param.getStandByType());
		dbParam.setStandByValue(param.getStandByValue());
		dbParam.setDefaultType(param.getDefaultType());
		dbParam.setDefaultValue(param.getDefaultValue());
		dbParam.setDisplay(param.isDisplay());
		dbParam.setManual(param.isManual());
		dbParam.setComponentType(param.getComponentType());
		dbParam.setComponentDefine(param.getComponentDefine());
		
		dbParam.setRootType(param.getRootType());
		dbParam.setRootValue(param.getRootValue());
		dbParam.setTreeExtType(param.getTreeExtType());
		dbParam.setCheckedInStandby(param.getCheckedInStandby());
		dbParam.setMultSelect(param.isMultSelect());
		dbParam.setCacheable(param.getCacheable());
		dbParam.setExtension(param.getExtension());

		catalogTreeModule.updateCatalogElement(param.getId(), dbParam.getAlias(), dbParam.getDesc());
	}
	
	
	public TransformRule createTransformRule(String dataSourceId, String parentNodeId, TransformRule rule)
	{
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dataSourceId);
		if(dataSource==null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		
		ICatalogElement parentCatalog = catalogTreeModule.getCatalogElementById(parentNodeId);
		catalogTreeModule.assertAccessible(parentCatalog.getId(), PurviewType.WRITE);
		rule.setId("TRANSFORMRULE." + dataSource.getName() + "." + rule.getName());
		TransformRuleDAO trd = FreeQueryDAOFactory.getTransformRuleDAO();
		TransformRule tr = trd.getTransformRuleByName(rule.getName());
		
		if(tr != null)
			throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME);
		tr = trd.getTransformRuleByAlias(rule.getAlias());
		if(tr != null)
			throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME);
		rule.setDataSource(dataSource);
		FreeQueryDAOFactory.getTransformRuleDAO().save(rule);
		//添加转换规则项节点
		catalogTreeModule.createResourceNode(parentCatalog.getId(), rule, CatalogElementType.TRANSFORMRULE.name());
		return rule;
	}
	
	public TransformRule getTransformRule(String ruleId)
	{
		TransformRule r = (TransformRule) FreeQueryDAOFactory.getTransformRuleDAO().load(ruleId);
		return r;
	}
	
	public List<TransformRule> getAllTransformRules(){
		List<TransformRule> rs = FreeQueryDAOFactory.getTransformRuleDAO().getAllTransformRules();
		return rs;
	}
	
	public List<TransformRule> getAllTransformRulesByDataSourceId(String dataSourceId){
		List<TransformRule> rs = FreeQueryDAOFactory.getTransformRuleDAO().getTransformRuleByDataSourceId(dataSourceId);
		return rs;
	}
	
	public void updateTransformRule(TransformRule rule)
	{
		String ruleId = rule.getId();
		catalogTreeModule.assertAccessible(ruleId, PurviewType.WRITE);
		TransformRuleDAO trd = FreeQueryDAOFactory.getTransformRuleDAO();
		trd.beginTransaction();
		TransformRule dbRule = (TransformRule) FreeQueryDAOFactory.getTransformRuleDAO().load(ruleId);			
		if(dbRule==null){
			throw new QuararixException(FreeQueryErrorCode.META_PARAM_NOT_EXIST);
		}
		if(!dbRule.getAlias().equals(rule.getAlias())){
			if(FreeQueryDAOFactory.getTransformRuleDAO().getTransformRuleByAlias(rule.getAlias())!=null){
				throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME);
			}
		}
		dbRule.setAlias(rule.getAlias());
		dbRule.setRuleType(rule.getRuleType());
		dbRule.setRuleValue(rule.getRuleValue());
		dbRule.setRuleDefine(rule.getRuleDefine());
		dbRule.setDesc(rule.getDesc());
		catalogTreeModule.updateCatalogElement(dbRule.getId(), dbRule.getAlias(), dbRule.getDesc());
		//清除会话中该规则的缓存数据
		Map<String, GridData> sqlRuleGridDataMap = (Map<String, GridData>) FreeQueryModule.getInstance().getStateModule().getSessionAttribute("sqlRuleGridDataMap");
		if(sqlRuleGridDataMap!=null){
			if(sqlRuleGridDataMap.keySet().contains(ruleId)){
				sqlRuleGridDataMap.remove(ruleId);
			}
		}
	}
	
	public OrderRule getOrderRule(String orderRuleId)
	{
		return (OrderRule) FreeQueryDAOFactory.getOrderRuleDAO().load(orderRuleId);
	}
	
	public ScheduleTask createScheduleTask(String parentNodeId, ScheduleTask scheduleTask)
	{
		ICatalogElement parentCatalog = catalogTreeModule.getCatalogElementById(parentNodeId);
		catalogTreeModule.assertAccessible(parentCatalog.getId(), PurviewType.WRITE);
		scheduleTask.setId("SCHEDULETASK." + scheduleTask.getName());
		ScheduleTaskDAO std = FreeQueryDAOFactory.getScheduleTaskDAO();
		
		ScheduleTask s = (ScheduleTask) std.load(scheduleTask.getId());
		if(s != null)
			throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME);
		std.save(scheduleTask);
		catalogTreeModule.createResourceNode(parentCatalog.getId(), scheduleTask, CatalogElementType.SCHEDULETASK.name());
		return scheduleTask;
	}
	
	public ScheduleTask getScheduleTask(String scheduleTaskId)
	{
		ScheduleTask s = (ScheduleTask) FreeQueryDAOFactory.getScheduleTaskDAO().load(scheduleTaskId);
		return s;
	}
	
	public List<ScheduleTask> getAllScheduleTasks(){
		List<ScheduleTask> stl = FreeQueryDAOFactory.getScheduleTaskDAO().findAll();
		return stl;
	}
	
	
	public void updateScheduleTask(ScheduleTask scheduleTask)
	{
		catalogTreeModule.assertAccessible(scheduleTask.getId(), PurviewType.WRITE);
		
		ScheduleTaskDAO std = FreeQueryDAOFactory.getScheduleTaskDAO();
		std.beginTransaction();
		ScheduleTask dbScheduleTask = (ScheduleTask) std.load(scheduleTask.getId());			
		if(dbScheduleTask==null){
			throw new QuararixException(FreeQueryErrorCode.META_PARAM_NOT_EXIST);
		}
		dbScheduleTask.setAlias(scheduleTask.getAlias());
		dbScheduleTask.setDesc(scheduleTask.getDesc());
		dbScheduleTask.setStatus(scheduleTask.getStatus());
		dbScheduleTask.setDefine(scheduleTask.getDefine());
		catalogTreeModule.updateCatalogElement(dbScheduleTask.getId(), dbScheduleTask.getAlias(), dbScheduleTask.getDesc());
	}
	
	public boolean isThemeNameExist(BusinessTheme theme)
	{
		return FreeQueryDAOFactory.getBusinessThemeDAO()
				.load("THEME." + theme.getDataSource().getName() + "." + theme.getName()) != null;
	}
	
	public boolean isBusinessObjectNameExist(BusinessTheme theme, String busObjName)
	{
		return FreeQueryDAOFactory.getBusinessObjectDAO()
				.load("BIZOBJ." + theme.getDataSource().getName() + "." + theme.getName() + "." + busObjName) != null;
	}
	
	public boolean isBusinessAttributeNameExist(BusinessTheme theme, String businessAttrName)
	{
		return FreeQueryDAOFactory.getBusinessAttributeDAO()
				.load("BIZATTR." + theme.getDataSource().getName() + "." + theme.getName() + "." + businessAttrName) != null;
	}
	
	public BusinessTheme openBizTheme(String themeId){
		catalogTreeModule.assertAccessible(themeId, PurviewType.READ);
		BusinessTheme b = (BusinessTheme)FreeQueryDAOFactory.getBusinessThemeDAO().load(themeId);
		b.setRootObjects(FreeQueryDAOFactory.getBusinessObjectDAO().getRoot(themeId));
		if(b.getRootObjects()!=null){
			for(BusinessObject bo : b.getRootObjects()){
				initBusinessObject(bo);
			}
		}
		try{
			b.getDataSource().getAlias();
			if(b.getTableLinkView()!=null)	
				b.getTableLinkView().getAlias();
		}catch(Exception e){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST, e);
		}
		return b;
	}
	
	//访问名称以确保业务对象及其子对象、属性的数据已加载
	private void initBusinessObject(BusinessObject bo){
		@SuppressWarnings("unused")
		String name = bo.getName();
		if(bo.getChildObjects() != null){
			for(BusinessObject childbo : bo.getChildObjects()){
				initBusinessObject(childbo);
			}
		}
		if(bo.getAttributes() !=null){
			for(BusinessAttribute  attribute : bo.getAttributes()){
				@SuppressWarnings("unused")
				String n =  attribute.getName();
			}
		}
	}
	
	public String saveBizTheme(String parentNodeId, BusinessTheme theme, String rootFiltersId)
	{
		ICatalogElement parentCatalogElement = catalogTreeModule.getCatalogElementById(parentNodeId);
		if (parentCatalogElement == null)
		{
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		}
		catalogTreeModule.assertAccessible(parentCatalogElement.getId(), PurviewType.WRITE);		
		
		BusinessTheme newTheme = rebuildTheme(theme);
		
		saveBizTheme(parentCatalogElement, newTheme, rootFiltersId);
		
		FreeQueryDAOFactory.getBusinessThemeDAO().flush();
		return newTheme.getId();
	}
	
}
