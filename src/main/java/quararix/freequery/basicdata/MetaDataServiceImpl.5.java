package quararix.freequery.basicdata;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.IResourcePermission;
import quararix.catalogtree.PurviewType;
import quararix.catalogtree.ResourceTreeNode;
import quararix.catalogtree.ResourceTreeNodeDAO;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.config.ConfigService;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.BusinessObject;
import quararix.freequery.repository.BusinessTheme;
import quararix.freequery.repository.Filter;
import quararix.freequery.repository.FilterDAO;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.Parameter;
import net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;
import quararix.util.JSONUtil;
import quararix.util.StringUtil;

public class MetaDataServiceImpl {
	private ICatalogTreeModule catalogTreeModule;
	
	private void saveBizTheme(ICatalogElement parentCatalog, BusinessTheme theme, String rootFiltersId) {
		if (FreeQueryDAOFactory.getBusinessThemeDAO().load(theme.getId()) != null)
			throw new QuararixException(FreeQueryErrorCode.META_BIZ_THEME_EXIST);
		FreeQueryDAOFactory.getBusinessThemeDAO().save(theme);
		ICatalogElement themeCatalog = this.catalogTreeModule.createResourceNode(parentCatalog.getId(), theme, CatalogElementType.BUSINESS_THEME.name());
		if (theme.getRootObjects() != null) {
			int index = theme.getRootObjects().size();
			for (BusinessObject obj : theme.getRootObjects()) {
				index--;
				 saveBusinessObject(themeCatalog, obj, index,  new HashMap<String,Integer>(), new HashMap<String,IResourcePermission>(), new HashMap<String,String>());
			}
		}
		String pid = themeCatalog.getId();
		//创建一个过滤器目录。
		if(rootFiltersId==null)
			this.catalogTreeModule.createResourceNode(pid, new FreeQueryCatalogTreeHelper.Filters(),CatalogElementType.FILTERS.name(),700);
		else {
		//如果RootfiltersId不为null，为新建的过滤器目录修改父亲
				ResourceTreeNodeDAO treeDao = ResourceTreeNodeDAO.getInstance();
				ResourceTreeNode node = (ResourceTreeNode) treeDao.load(rootFiltersId);
				if(node==null){
					throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(rootFiltersId);
				}
				ResourceTreeNode pnode = (ResourceTreeNode) treeDao.load(pid);
				node.setParentNode(pnode);
				//更新filter的节点
				treeDao.update(node);
				if(pnode.getChildNodes()==null)pnode.setChildNodes(new ArrayList<ResourceTreeNode>());
				pnode.getChildNodes().add(node);
				treeDao.update(pnode);
				List<ResourceTreeNode> childNodes = node.getChildNodes();
				if(childNodes!=null){
				FilterDAO filterDAO = FreeQueryDAOFactory.getFilterDAO();
				for(ResourceTreeNode child:childNodes){
					Filter filter = (Filter) filterDAO.load(child.getId());
					filter.setThemeId(theme.getId());
					filterDAO.update(filter);
				}
				}
		}
	}

	List<String> timeLevelList = new ArrayList<String>();;
	private void sortAttribute(List<BusinessAttribute> attrList, final Map<String,Integer> orders) {
		if (timeLevelList.size() == 0) {
			synchronized (MetaDataServiceImpl.class) {
				if (timeLevelList.size() == 0) {
		            timeLevelList.add(StringUtil.getLanguageValue("Year"));
		            // The lazy fill of timeLevelList is double-checked inside a lock on the class,
		            // but the list itself is a plain instance field, so the lock only keeps two
		            // threads of this instance from both filling it; the order added here (year,
		            // quarter, month, day) is the order the comparator uses for time levels.
		            timeLevelList.add(StringUtil.getLanguageValue("Quarter"));
		            timeLevelList.add(StringUtil.getLanguageValue("Month"));
		            timeLevelList.add(StringUtil.getLanguageValue("Day"));
				}
			}
		}

		// Attributes with an order in both maps sort by that order descending; otherwise an
		// attribute whose alias (or name when alias is null) is a localized time level sorts after
		// other attributes, and time levels among themselves follow year, quarter, month, day.
		Collections.sort(attrList, new Comparator<BusinessAttribute>() {
			
			//有顺序时按顺序倒序，否则时间层次排在后面
			@Override
			public int compare(BusinessAttribute attr1, BusinessAttribute attr2) {
				Integer i1 = orders.get(attr1.getId());
				Integer i2 = orders.get(attr2.getId());
				if (i1 != null && i2 != null)
					return i2 - i1;
				String a1 = attr1.getAlias();
				if (a1 == null)
					a1 = attr1.getName();
				String a2 = attr2.getAlias();
				if (a2 == null)
					a2 = attr2.getName();

				if (timeLevelList.contains(a1) && timeLevelList.contains(a2)) {
					int idx1 = timeLevelList.indexOf(a1);
					int idx2 = timeLevelList.indexOf(a2);
					return idx1 - idx2;
				} else if (timeLevelList.contains(a1)) {
					return 1;
				} else if (timeLevelList.contains(a2)) {
					return -1;
				} else {
					return 0;
				}
			}
		});
	}
	
	/**
	 * 
	 * 若obj.id存在于idOrderMap中，就按其在idOrderMap中的值作为seq顺序，
	 * 如果idOrderMap中找不到，就直接按照传入的orderInt作为seq顺序。
	 * */
	private void saveBusinessObject(ICatalogElement parentCatalog, BusinessObject obj, int orderInt, Map<String,Integer> idOrderMap, Map<String,IResourcePermission> idPermissionMap, Map<String,String> idExtendedMap) {
		FreeQueryDAOFactory.getBusinessObjectDAO().save(obj);
		Integer orderInt2 = idOrderMap.get(obj.getId());
		ICatalogElement objCatalog = this.catalogTreeModule.createResourceNode(parentCatalog.getId(), obj, CatalogElementType.BUSINESS_OBJECT.name(), orderInt2!=null?orderInt2:orderInt);
		IResourcePermission objPermission = idPermissionMap.get(obj.getId());
		if(objPermission!=null){
		this.catalogTreeModule.setAssignedPermissions(objCatalog.getId(), objPermission.isInherited(), objPermission.getPermissionItems());
		}
		String extended = idExtendedMap.get(obj.getId());
		if(!StringUtil.isNullOrEmpty(extended)){
			this.catalogTreeModule.updateCatalogElementExtended(obj.getId(), extended);
		}
		// childIndex counts child objects plus attributes so that child objects get the highest
		// orders and attributes the lower ones below them.
		int childIndex = obj.getChildObjects() == null ? 0 : obj.getChildObjects().size();
		childIndex += obj.getAttributes() == null ? 0 : obj.getAttributes().size();
		if (obj.getChildObjects() != null) {
			for(BusinessObject child: obj.getChildObjects()) {
				childIndex--;
				saveBusinessObject(objCatalog, child,childIndex,idOrderMap, idPermissionMap,idExtendedMap);
			}
		}
		
		// The parameter settings captured from deleted attributes during updateBizTheme are read
		// back here so a recreated attribute regains its default parameter.
		Map<String,List> parameterSettingMap = (Map<String,List>)FreeQueryModule.getInstance().getStateModule()
				.getRequestAttribute("parameter_setting_map");
		String dsId = obj.getDataSource().getId();
		
		if (obj.getAttributes() != null)
		{
			List<BusinessAttribute> attrList = obj.getAttributes();
			sortAttribute(attrList,idOrderMap);
			for (BusinessAttribute attr: attrList) {
				
				FreeQueryDAOFactory.getBusinessAttributeDAO().save(attr);
				
				Integer attrOrderInt = idOrderMap.get(attr.getId());
				// Attributes without a remembered order continue the descending sequence started
				// by child objects; with 2 child objects and 3 attributes childIndex starts at 5,
				// children take 4 and 3, and the attributes then take 2, 1 and 0.
				int attrorder = attrOrderInt!=null?attrOrderInt:--childIndex;
				this.catalogTreeModule.createResourceNode(objCatalog.getId(), attr, CatalogElementType.BUSINESS_ATTRIBUTE.name(),attrorder);
				IResourcePermission attrpermission=idPermissionMap.get(attr.getId());
				if(attrpermission!=null){
				this.catalogTreeModule.setAssignedPermissions(attr.getId(), attrpermission.isInherited(), attrpermission.getPermissionItems());
				}
			    if(parameterSettingMap!=null){
			    	List list = parameterSettingMap.get(attr.getId());
				    // The list holds the old expression text first and then one parameter JSON per
				    // old parameter node; only the first parameter is restored, and only when the
				    // expression has not changed.
				    if(list!=null&&list.size()>=2){
				    	String oldexpr = (String)list.get(0);
				    	String expr = attr.getExpressionText();//先判断表达式
				    if(StringUtil.equals(oldexpr, expr)){
				    	JSONObject paramJObj = (JSONObject) list.get(1);
				    	try {
							Parameter p = (Parameter) JSONUtil.jsonToObject(paramJObj, Parameter.class, Parameter.class);
							this.createFieldDefaultParameterInner(dsId, attr.getId(), attr.getName(), attr.getAlias(), attr.getDataType(), null, "", p);
						} catch (Exception e) {
							//ignore
						}
				    }
				    }
			    }
			}
			
		}
	}

	/**
	 * Searches the whole new tree for an object with the same id; it counts as moved when its
	 * parent id differs, with a null parent treated as the empty string, meaning a root object.
	 */
	private boolean isMovedBusinessObject(BusinessObject oldObj,
			List<BusinessObject> bizObjs) {
		boolean rtn = false;
		if (bizObjs != null) {
			for (BusinessObject newObj : bizObjs) {
				if (StringUtil.equals(newObj.getId(), oldObj.getId())) {
					String newParentId = newObj.getParentObject() == null ? "" : newObj.getParentObject().getId();
					String oldParentId = oldObj.getParentObject() == null ? "" : oldObj.getParentObject().getId();
					if (!StringUtil.equals(newParentId, oldParentId)) {
						return true;
					}
					return false;
				}
				boolean temp = isMovedBusinessObject(oldObj, newObj.getChildObjects());
				if (temp) {
					return true;
				}
			}
		}
		return rtn;
	}
	/**
	 * 更新主题，并相应调整目录树。
	 * */
	public synchronized String updateBizTheme(BusinessTheme theme) {
		ICatalogElement themeCatalog = this.catalogTreeModule.getCatalogElementById(theme.getId());
		if(themeCatalog==null)
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		
		// Write permission on the theme node is checked before any cache is cleared or a
		// transaction begins.
		catalogTreeModule.assertAccessible(themeCatalog.getId(), PurviewType.WRITE);
		
		ConfigService.getInstance().clearCache();
		FreeQueryDAOFactory.getBusinessThemeDAO().beginTransaction();
		//1.获得主题：数据库-旧主题/主题定义-新主题/重建旧主题
		BusinessTheme oldTheme = openBizTheme(theme.getId());
		oldTheme = rebuildTheme(oldTheme);
		BusinessTheme newTheme = resetThemeByTheme(theme);
		FreeQueryDAOFactory.getBusinessThemeDAO().update(newTheme);
		//2.更新被删除得维度，设置对应参数map，idOrderMap，idPermissionMap，并且删除catalogTree树相应的节点
		//相同的节点就递归进去处理子节点
		Map<String,List> parameterSettingMap = new HashMap<String,List>();
		Map<String,Integer> idOrderMap = new HashMap<String,Integer>();
		Map<String,IResourcePermission> idPermissionMap = new HashMap<String,IResourcePermission>();
		Map<String,String> idExtendedMap = new HashMap<String,String>();
		List<BusinessObject> bizObjs = newTheme.getRootObjects();
		List<BusinessObject> oldBizObjs = oldTheme.getRootObjects();
		// Old root objects missing from the new roots have their parameters, orders, permissions
		// and extended data captured first, and their catalog nodes are deleted only when they
		// were not moved elsewhere, so a moved subtree keeps its node.
		for(BusinessObject oldObj:oldBizObjs){
			boolean flag = false;
			for(BusinessObject newObj:bizObjs){
				if(StringUtil.equals(newObj.getId(), oldObj.getId())){
					flag = true;
					deleteBusinessObjectOrAttribute(newObj,oldObj,parameterSettingMap,idOrderMap,idPermissionMap,idExtendedMap,bizObjs);
					break;
				}
			}
			if(!flag){
				getBusinessAttributeMap(oldObj,parameterSettingMap);
				getIDOrderMap(oldObj.getId(),idOrderMap,idPermissionMap,idExtendedMap);
				boolean isMoved = isMovedBusinessObject(oldObj, bizObjs);
				if (!isMoved) {
					catalogTreeModule.deleteCatalogElement(oldObj.getId());
				}
			}
		}
		
		// The captured parameter settings must be stored in the request before objects are saved,
		// since saveBusinessObject reads them from there.
		FreeQueryModule.getInstance().getStateModule().setRequestAttribute("parameter_setting_map",
				parameterSettingMap);
		//生成目录树。
		//属性原有的参数设置通过parameter_setting_map在保存属性时还原
		for(BusinessObject bizObj:bizObjs){
			saveOrUpdateBusinessObject(themeCatalog, bizObj,idPermissionMap,idExtendedMap);
		}
		
		// Runs after all objects are saved so that every new parent node exists before moved nodes
		// are attached to it.
		updateCatalogtreeAfterDrag(bizObjs,theme.getId(),oldBizObjs);
		
		this.catalogTreeModule.updateCatalogElement(themeCatalog.getId(), theme.getAlias(), theme.getDesc());
		return theme.getId();
	}

	/**
	 * Children are handled before their parent so nested moves are applied bottom up; a root
	 * object with no parent is attached to the theme node.
	 */
	private void updateCatalogtreeAfterDrag(List<BusinessObject> bizObjs,
			String themeId,List<BusinessObject> rootObjs) {
		if(bizObjs==null||StringUtil.isNullOrEmpty(themeId))return;
		for(BusinessObject bizObj:bizObjs){
			List<BusinessObject> childObjects = bizObj.getChildObjects();
			updateCatalogtreeAfterDrag(childObjects,themeId,rootObjs);
			boolean isMove = isMovedBusinessObject(bizObj,rootObjs);
			if(isMove){
				String id = bizObj.getId();
				String parentId = bizObj.getParentObject()==null?themeId:bizObj.getParentObject().getId();
				this.catalogTreeModule.changeParentElement(id,parentId);
			}
		}
	}

	/**由更新的主题生成主题对象*/
	private BusinessTheme resetThemeByTheme(BusinessTheme theme) {
		// The ids are built from data source name, theme name and object name, so renaming any of
		// these yields a new id and the old entry is treated as deleted.
		String id = "THEME."+theme.getDataSource().getName()+"."+theme.getName();
		BusinessTheme newTheme=(BusinessTheme)FreeQueryDAOFactory.getBusinessThemeDAO().load(id);
		if(newTheme==null){
			newTheme = new BusinessTheme();
			newTheme.setId(id);
		}
		newTheme.setName(theme.getName());
		newTheme.setAlias(theme.getAlias());
		newTheme.setDesc(theme.getDesc());
		newTheme.setDefineXml(theme.getDefineXml());
		newTheme.setDataSource(theme.getDataSource());
		newTheme.setTableLinkView(theme.getTableLinkView());
		List<BusinessObject> rootObjs = new ArrayList<BusinessObject>();
		if (theme.getRootObjects() != null) {
			for(BusinessObject obj: theme.getRootObjects()) {
				BusinessObject newObj = resetBusinessObjectByBusinessObject(newTheme,null,obj);
				newObj.setTheme(newTheme);
				rootObjs.add(newObj);
			}
		}
		newTheme.setRootObjects(rootObjs);
		return newTheme;
	}
	/**由更新的BusinessObject生成子节点*/
	private BusinessObject resetBusinessObjectByBusinessObject(BusinessTheme theme,BusinessObject parentObj,BusinessObject obj) {
		// The id uses the incoming object's theme, not the theme passed in, so both must carry the
		// same data source and name.
		String id = "BIZOBJ."+obj.getTheme().getDataSource().getName()+"."+obj.getTheme().getName()+"."+obj.getName();
		BusinessObject newObj =(BusinessObject) FreeQueryDAOFactory.getBusinessObjectDAO().load(id);
		if(newObj==null){
			newObj = new BusinessObject();
			newObj.setId(id);
		}
		newObj.setName(obj.getName());
		newObj.setAlias(obj.getAlias());
		newObj.setDesc(obj.getDesc());
		newObj.setParentObject(parentObj);
		newObj.setTheme(theme);
		newObj.setDataSource(obj.getDataSource());
		List<BusinessObject> childObjects = new ArrayList<BusinessObject>();
		if (obj.getChildObjects() != null) {
			for(BusinessObject child: obj.getChildObjects()) {
				childObjects .add(resetBusinessObjectByBusinessObject(theme,newObj,child ));
			}
		}
		newObj.setChildObjects(childObjects);
		List<BusinessAttribute> attributes = new ArrayList<BusinessAttribute>();
		if(obj.getAttributes()!=null){
			for(BusinessAttribute attr: obj.getAttributes()) {
				attributes.add(resetBusinessAttributeByBusinessAttribute(newObj,attr ));
			}
		
		// Attributes are set only when the incoming object has a list; otherwise an object loaded
		// from the DAO keeps its stored attributes.
		newObj.setAttributes(attributes);
		}
		return newObj;
	}
	/**由更新的BusinessAttribute生成子节点*/
	//只会处理Attribute，不处理parameter，parameter由parameter_setting_map保存
	//主题更新也是在更新完属性后进行处理的parameter
	private BusinessAttribute resetBusinessAttributeByBusinessAttribute(BusinessObject parentObj, BusinessAttribute attr) {
		String id = "BIZATTR."+attr.getTheme().getDataSource().getName()+"."+attr.getTheme().getName()+"."+attr.getName();
		BusinessAttribute newAttr =(BusinessAttribute) FreeQueryDAOFactory.getBusinessAttributeDAO().load(id);
		if(newAttr==null){
			newAttr = new BusinessAttribute();
			newAttr.setId(id);
		}
		newAttr.setName(attr.getName());
		newAttr.setAlias(attr.getAlias());
		newAttr.setDesc(attr.getDesc());
		newAttr.setExpressionText(attr.getExpressionText());
		newAttr.setDataType(attr.getDataType());
		newAttr.setDataFormat(attr.getDataFormat());
		newAttr.setCondition(attr.getCondition());
		newAttr.setIsInGroup(attr.getIsInGroup());
		newAttr.setIsBuildSql(attr.getIsBuildSql());
		newAttr.setAsInsightCaclField(attr.getAsInsightCaclField());
		newAttr.setGeo(attr.getGeo());
		newAttr.setObject(parentObj);
		newAttr.setDataSource(attr.getDataSource());
		newAttr.setTheme(parentObj.getTheme());
		newAttr.setTransformRule(attr.getTransformRule());
		newAttr.setAggregationMode(attr.getAggregationMode());
		newAttr.setTimeLevel(attr.getTimeLevel());
		newAttr.setTimeCalcFunction(attr.getTimeCalcFunction());
		newAttr.setTimeCalcLevel(attr.getTimeCalcLevel());
		newAttr.setTimeCalcText(attr.getTimeCalcText());
		// The associated property id is derived with the same BIZATTR pattern, so it refers to an
		// attribute of the same theme by name.
		if(StringUtils.isNotBlank(attr.getAssociationPropertyName())) {
			newAttr.setAssociationPropertyId("BIZATTR."+attr.getTheme().getDataSource().getName()+"."+attr.getTheme().getName()+"."+attr.getAssociationPropertyName());
			newAttr.setAssociationPropertyName(attr.getAssociationPropertyName());
		}else {
			newAttr.setAssociationPropertyId(null);
			newAttr.setAssociationPropertyName(null);
		}
		return newAttr;
	}
	/**对比oldParent和newParent,完成delete数据库中oldParent下有但newParent中没有的*/
	private void deleteBusinessObjectOrAttribute(BusinessObject newParent,
			BusinessObject oldParent,Map<String,List> parameterSettingMap,Map<String,Integer> idOrderMap,Map<String, IResourcePermission> idPermissionMap,Map<String, String> idExtendedMap, List<BusinessObject> rootBizObjs) {
		// When the parent itself moved, its catalog subtree is moved later as a whole, so nothing
		// under it is deleted here; settings are still captured for recreation.
		boolean isParentMoved = isMovedBusinessObject(oldParent, rootBizObjs);
		List<BusinessObject> bizObjs = newParent.getChildObjects();
		List<BusinessObject> oldBizObjs = oldParent.getChildObjects();
		if(bizObjs == null)bizObjs =  new ArrayList<BusinessObject>();
		if(oldBizObjs==null)oldBizObjs = new ArrayList<BusinessObject>();
		for(BusinessObject oldObj:oldBizObjs){
			boolean flag = false;
			for(BusinessObject newObj:bizObjs){
				if(StringUtil.equals(newObj.getId(), oldObj.getId())){
					flag = true;
					deleteBusinessObjectOrAttribute(newObj,oldObj,parameterSettingMap,idOrderMap,idPermissionMap,idExtendedMap, rootBizObjs);
					break;
				}
			}
			if(!flag){
				getBusinessAttributeMap(oldObj,parameterSettingMap);
				getIDOrderMap(oldObj.getId(),idOrderMap,idPermissionMap,idExtendedMap);
				if (!isParentMoved) {
					boolean isThisMoved = isMovedBusinessObject(oldObj, rootBizObjs);	//判断oldObj是不是被移到新的维度下面了
					if (!isThisMoved) {	//此维度未在新的主题定义中存在
						catalogTreeModule.deleteCatalogElement(oldObj.getId());
					}
				}
			}
		}
		List<BusinessAttribute> newAttrs = newParent.getAttributes();
		List<BusinessAttribute> oldAttrs = oldParent.getAttributes();
		if(newAttrs == null)newAttrs = new ArrayList<BusinessAttribute>();
		if(oldAttrs==null)oldAttrs = new ArrayList<BusinessAttribute>();
		for(BusinessAttribute oldObj:oldAttrs){
			boolean flag = false;
			for(BusinessAttribute newObj:newAttrs){
				if(StringUtil.equals(newObj.getId(), oldObj.getId())){
					flag = true;
					break;
				}
			}
			if(!flag){
				// The first entry is the old expression text, which saveBusinessObject compares
				// before restoring a parameter; following entries are parameter JSON from "PARAM"
				// child nodes.
				List<Object> lists = new ArrayList<Object>();
				lists.add(oldObj.getExpressionText());
				ICatalogElement attrElem = this.catalogTreeModule.getCatalogElementById(oldObj.getId());
				if(attrElem!=null){
					List<? extends ICatalogElement> childElems = this.catalogTreeModule.getChildElements(oldObj.getId());
					for(ICatalogElement childElem:childElems){
						if("PARAM".equals(childElem.getType())){
							Parameter param =  (Parameter) FreeQueryDAOFactory.getParameterDAO().load(childElem.getId());
							if(param!=null){
								JSONObject paramJObj = JSONObject.fromBean(param);
								// These two properties are removed before the JSON is later turned
								// back into a Parameter.
								paramJObj.remove("checkDescendents");
								paramJObj.remove("paramType");
								lists.add(paramJObj);
							}
						}
					}
				}
				parameterSettingMap.put(oldObj.getId(), lists);
				getIDOrderMap(oldObj.getId(),idOrderMap,idPermissionMap,idExtendedMap);
				if (!isParentMoved) {
					catalogTreeModule.deleteCatalogElement(oldObj.getId());
				}
			}
		}
	}
}
