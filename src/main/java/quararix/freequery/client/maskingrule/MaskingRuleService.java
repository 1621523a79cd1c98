/*
 * Manages data-masking rules: it lists them, saves and deletes them with an operation-log entry,
 * and browses the catalog tree for the string fields and attributes a rule can target. Rules come
 * from the masking-rule DAO and are wrapped one by one in MaskingRuleBO. The permission-aware
 * lists pick a view or export rule set and keep only the rules whose apply range fits the current
 * user. That check goes through innerScope and isUserOfGroupRecursively. setStateModule must be
 * called before those lists, because the current user comes from stateModule. After each save, an
 * async job clears cached query results for views that reference the rule.
 */
package quararix.freequery.client.maskingrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeModule;
import quararix.framework.IModule;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.client.permission.GroupElement;
import quararix.freequery.client.permission.RoleElement;
import quararix.freequery.client.permission.RowPermissionApplyRange;
import quararix.freequery.client.permission.UserElement;
import quararix.freequery.client.simplereport.JobService;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.mask.MaskingRule;
import quararix.freequery.repository.mask.MaskingRuleBO;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.OperationType;
import quararix.index.IDocument;
import quararix.metadata.assist.CategoryResource;
import quararix.oltp.FreeQueryModule;
import quararix.pool.DBSQLResultStorePool;
import quararix.state.IStateModule;
import quararix.user.IDepartment;
import quararix.user.IUser;
import quararix.usermanager.IUserManagerModule;
import quararix.util.CatalogElementType;
import quararix.util.MaskingType;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class MaskingRuleService implements IModule {

	/**
	 * Created by the first getInstance call and reused by every later call.
	 */
	private static MaskingRuleService _instance = null;
	/**
	 * Source of the current user for both maskListWithNoDisabledAndPre overloads; it stays null
	 * until setStateModule is called.
	 */
	private IStateModule stateModule;
	// 预览
	public static final int APPLYLOOK = 1;; // 0001 (1)
	// 导出
	public static final int APPLYEXPORT = 2;// 0010 (2)
	// 取抽样数据查看权限
	public static final int APPLYEXTRACTLOOK = 3;// 0011 (3)
	// 取抽样数据下载权限
	public static final int APPLYEXTRACTEXPORT = 4;// 0100 (4)
	// 查看或下载权限
	public static final int APPLYENTIRE = 5;// 0101 (5)

	/**
	 * Protected, so callers outside the package and its subclasses get the object through
	 * getInstance.
	 */
	protected MaskingRuleService() {

	}

	public IStateModule getStateModule() {
		return stateModule;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	public static MaskingRuleService getInstance() {
		if (null == _instance) {
			_instance = new MaskingRuleService();
		}

		return _instance;
	}

	/**
	 * Needs no start-up work, so activation does nothing.
	 */
	public void activate() {
	}

	/**
	 * 获取所有非禁用的脱敏规则
	 * 
	 * @return
	 */
	public List<MaskingRuleBO> maskListWithNoDisabled() {
		// Disabled rules are filtered out by the DAO query, not here; an empty DAO result gives an
		// empty list.
		List<MaskingRule> rules = FreeQueryDAOFactory.getMaskingRuleDAO().maskListNoDisabled();
		List<MaskingRuleBO> list = new ArrayList<MaskingRuleBO>();
		for (MaskingRule maskingRule : rules) {
			list.add(new MaskingRuleBO(maskingRule));
		}
		return list;
	}
	
	/**
	 * 过滤查看数据或导出数据权限
	 * @param list
	 * @param currentUser
	 * @param rules
	 */
	private void filterMaskList(List<MaskingRuleBO> list, IUser currentUser, List<MaskingRule> rules) {
		// Builds a BO for each rule and appends the ones that apply to currentUser onto the
		// caller's list.
		IUserManagerModule userManagerModule = FreeQueryModule.getInstance().getUserManagerModule();
		for (MaskingRule maskingRule : rules) {
			MaskingRuleBO maskingRuleBO = new MaskingRuleBO(maskingRule);
			RowPermissionApplyRange applyRange = maskingRuleBO.getApplyRange();
			// A rule without an apply range is never added, whatever its applicable flag.
			if (applyRange != null) {
				int applicable = applyRange.getApplicable();
				boolean innerScope = innerScope(currentUser, userManagerModule, applyRange);
				// applicable 0 means the rule masks everyone outside the range; any other value
				// means it masks only those inside. For example, a user inside the range gets a
				// rule with applicable 1 and skips one with applicable 0.
				if ((!innerScope && applicable == 0) || (innerScope && applicable != 0)) {
					list.add(maskingRuleBO);
				}
			}
		}
	}

	/**
	 * 获取所有非禁用的且有权限的脱敏规则
	 * 
	 * @param exportType
	 * @return
	 */
	public List<MaskingRuleBO> maskListWithNoDisabledAndPre(String exportType) {
		List<MaskingRuleBO> list = new ArrayList<MaskingRuleBO>();
		IUser currentUser = stateModule.getCurrentUser();

		List<MaskingRule> rules = null;
		// A null or empty type, or "refresh", means viewing and loads the look rule set; any other
		// string, such as an export format, loads the export set.
		if (StringUtil.isNullOrEmpty(exportType) || exportType.equals("refresh")) {
			rules = FreeQueryDAOFactory.getMaskingRuleDAO().maskListNoDisabledAndLook();
		} else {
			rules = FreeQueryDAOFactory.getMaskingRuleDAO().maskListNoDisabledAndExport();
		}

		filterMaskList(list, currentUser, rules);
		return list;
	}

	/**
	 * 获取所有非禁用的且有权限的脱敏规则
	 * 
	 * @return
	 */
	public List<MaskingRuleBO> maskListWithNoDisabledAndPre(BusinessViewState state, BusinessViewBO view) {
		List<MaskingRuleBO> list = new ArrayList<MaskingRuleBO>();

		// && binds tighter than ||, so a plain business view always gets rules. A raw-SQL view
		// gets them only when the resource is a spreadsheet report or an insight; every other case
		// returns an empty list.
		if (view.getQueryType() == CatalogElementType.BUSINESS_VIEW
				|| (state.getResType() == CatalogElementType.SPREADSHEET_REPORT || state.getResType() == CatalogElementType.INSIGHT)
						&& view.getQueryType() == CatalogElementType.RAWSQL_BUSINESS_VIEW) {

			IUser currentUser = stateModule.getCurrentUser();
			List<MaskingRule> rules = null;
			String exportType = state.getExportType();
			if (StringUtil.isNullOrEmpty(exportType) || exportType.equals("refresh")) {
				rules = FreeQueryDAOFactory.getMaskingRuleDAO().maskListNoDisabledAndLook();
			} else {
				rules = FreeQueryDAOFactory.getMaskingRuleDAO().maskListNoDisabledAndExport();
			}

			filterMaskList(list, currentUser, rules);
		}

		return list;
	}

	/**
	 * 用户是否在个性化权限范围内
	 * 
	 * @param currentUser
	 * @param userManagerModule
	 * @param applyRange
	 * @return
	 */
	private boolean innerScope(IUser currentUser, IUserManagerModule userManagerModule,
			RowPermissionApplyRange applyRange) {
		// Checks explicit users first, then roles, then departments, and stops at the first match;
		// a null list is skipped, so a range with all three null matches nobody.
		List<GroupElement> groups = applyRange.getGroups();
		List<RoleElement> roles = applyRange.getRoles();
		List<UserElement> users = applyRange.getUsers();
		boolean flag = false;
		if (users != null) {
			for (UserElement userElement : users) {
				// Compared by id with equals, so the current user's id must not be null.
				if (currentUser.getId().equals(userElement.getId())) {
					flag = true;
					break;
				}
			}
		}
		if (!flag && roles != null) {
			for (RoleElement roleElement : roles) {
				if (userManagerModule.hasRoleByUserId(currentUser.getId(), roleElement.getId())) {
					flag = true;
					break;
				}
			}
		}
		if (!flag && groups != null) {
			// 用户的部门树所属当前部门
			for (GroupElement gel : groups) {
				if (isUserOfGroupRecursively(currentUser.getId(), gel)) {
					flag = true;
					break;
				}
			}
		}

		return flag;
	}

	/**
	 * A user matches either when one of the user's departments has the range department's id, or,
	 * when the range includes subordinates, when that department is a descendant of it.
	 */
	private boolean isUserOfGroupRecursively(String userId, GroupElement gel) {
		// 用户的部门树所属当前部门
		List<? extends IDepartment> groups = FreeQueryModule.getInstance().getUserManagerModule().getAllDepartmentsOfUser(userId);
		if (groups != null) {
			for (IDepartment group : groups) {
				if (group.getId().equals(gel.getId())) {
					return true;
				} else {
					if (gel.isDescend()) {// 包含下级
						// The descendant list is fetched again for each of the user's departments
						// that does not match directly.
						List<? extends IDepartment> dGroup = FreeQueryModule.getInstance().getUserManagerModule().getDescendDepartment(gel.getId());
						if (dGroup != null) {
							for (IDepartment dep : dGroup) {
								if (dep.getId().equals(group.getId())) {
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * 获取所有脱敏规则
	 * 
	 * @return
	 */
	public List<MaskingRuleBO> maskList() {
		// Unlike maskListWithNoDisabled, this list includes disabled rules.
		List<MaskingRule> rules = FreeQueryDAOFactory.getMaskingRuleDAO().findAll();
		List<MaskingRuleBO> list = new ArrayList<MaskingRuleBO>();
		for (MaskingRule maskingRule : rules) {
			list.add(new MaskingRuleBO(maskingRule));
		}
		return list;
	}

	/**
	 * 获取所有脱敏算法
	 * 
	 * @return
	 */
	public List<String[]> getMaskingArithmetic() {
		// Each entry becomes a pair of algorithm key and localized label, in the order the map
		// iterates.
		Map<String, String> all = MaskingType.getAll();
		List<String[]> list = new ArrayList<String[]>();
		for (Map.Entry<String, String> entry : all.entrySet()) {
			// 去掉保序加密
			if (entry.getKey().equals(MaskingType.PRESERVING.name())) {
				continue;
			}
			list.add(new String[] { entry.getKey(), StringUtil.getLanguageValue(entry.getKey()) });
		}
		return list;
	}

	/**
	 * 新建和修改保存
	 * 
	 * @param maskingRule
	 * @param applyRange
	 * @param parentNodeId
	 * @return
	 */
	public MaskingRuleBO save(MaskingRule maskingRule, RowPermissionApplyRange applyRange, String parentNodeId) {
		MaskingRuleBO maskingRuleBO = null;
		if (maskingRule != null) {
			// 个性化权限范围
			maskingRule.setScope(applyRange != null ? applyRange.toXmlString() : null);
			// An empty id means a new rule, created under parentNodeId; otherwise the existing
			// rule is updated in place.
			if (StringUtil.isNullOrEmpty(maskingRule.getId())) {
				maskingRuleBO = MetaDataServiceImpl.getInstance().createMaskingRule(parentNodeId, maskingRule);
				OperationLog.getInstance().addOperationLog(CatalogElementType.MASKINGRULE, maskingRule.getId(),
						maskingRule.getAlias(), "", OperationType.ADVANCED_SECURITY_MASKINGRULE_CREATE);
			} else {
				maskingRuleBO = MetaDataServiceImpl.getInstance().updateMaskingRule(maskingRule);
				OperationLog.getInstance().addOperationLog(CatalogElementType.MASKINGRULE, maskingRule.getId(),
						maskingRule.getAlias(), "", OperationType.ADVANCED_SECURITY_MASKINGRULE_UPDATE);
			}
			// Runs after both create and update; a null rule skips saving and cache clearing and
			// returns null.
			clearCache(maskingRuleBO);
		}
		return maskingRuleBO;
	}

	/**
	 * 修改规则，清除数缓存中有关表
	 * 
	 * @param maskingRuleBO
	 */
	private void clearCache(MaskingRuleBO maskingRuleBO) {
		// 提交异步任务
		JobService.getInstance().submit(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				// Runs later on the job thread, so save returns before the cached results are
				// cleared.
				MaskingRule maskingRule = maskingRuleBO.getMaskingRule();
				String ruleId = maskingRule.getId();
				// 查找引用该规则的资源
				CategoryResource categoryResource = new CategoryResource(ruleId, maskingRule.getName(), "", "",
						CatalogElementType.MASKINGRULE.name());
				// Limits the reference search to the business-view kinds plus insights and
				// combined queries, the resources whose cached results can hold masked values.
				List<String> filters = new ArrayList<String>();
				filters.add(CatalogElementType.BUSINESS_VIEW.name());
				filters.add(CatalogElementType.TEXT_BUSINESS_VIEW.name());
				filters.add(CatalogElementType.PROC_BUSINESS_VIEW.name());
				filters.add(CatalogElementType.RAWSQL_BUSINESS_VIEW.name());
				filters.add(CatalogElementType.JAVA_BUSINESS_VIEW.name());

				// 洞察
				filters.add("INSIGHT");
				// 交叉报表
				filters.add("COMBINED_QUERY");

				// Each referencing document's id is used as a business-view id to invalidate its
				// cached results; a null result clears nothing.
				List<IDocument> docs = FreeQueryModule.getInstance().getMetadataModule().searchByReferenced(categoryResource, filters);
				if (docs != null) {
					for (IDocument doc : docs) {
						DBSQLResultStorePool.getInstance().clearInvalidateByBizViewId(doc.getId());
					}
				}
				// The result is constant, so the return value only marks that the job finished.
				return Boolean.TRUE;
			}

		});

	}

	/**
	 * 删除脱敏规则
	 * 
	 * @param id
	 */
	public void deleteMaskingRule(String id) {
		// A null or empty id does nothing.
		if (!StringUtil.isNullOrEmpty(id)) {
			// The rule is loaded before it is deleted so its alias can still be logged; an id that
			// does not exist deletes and logs nothing.
			MaskingRule maskingRule = FreeQueryDAOFactory.getMaskingRuleDAO().load(id);
			// The delete runs even when load found nothing; only the log entry depends on the
			// loaded rule.
			FreeQueryDAOFactory.getMaskingRuleDAO().deleteById(id);
			if (maskingRule != null) {
				OperationLog.getInstance().addOperationLog(CatalogElementType.MASKINGRULE, maskingRule.getId(),
						maskingRule.getAlias(), "", OperationType.ADVANCED_SECURITY_MASKINGRULE_DELETE);
			}
		}
	}

	/**
	 * 获取所有字段
	 * 
	 * @return
	 */
	public List<CatalogElement> getTableFields() {
		// Returns every descendant under the data-sources root node.
		return CatalogTreeModule.getInstance().getAllChildElements("DATASOURCES");
	}

	/**
	 * 获取字段
	 * 
	 * @param parentNodeId
	 *            目录节点ID
	 * @param type
	 *            限制类型，预留
	 * @param activityType
	 *            选择的活动，限制类型
	 * @return
	 */
	public List<CatalogElement> getChildElements(String parentNodeId, String type, String activityType) {
		// activityType picks the branch, and any value other than DATASOURCE or BUSINESS_THEME
		// returns an empty list; type is not read.
		String[] types = null;
		List<CatalogElement> childElements = new ArrayList<>();
		List<CatalogElement> list = new ArrayList<CatalogElement>();
		CatalogElement parent = CatalogTreeModule.getInstance().getCatalogElementById(parentNodeId);
		// 表视图
		if (CatalogElementType.DATASOURCE.name().equals(activityType)) {
			types = new String[] { CatalogElementType.DATASOURCES.name(), CatalogElementType.DATASOURCE.name(), CatalogElementType.SCHEMA.name(),
					CatalogElementType.FIELD.name(), CatalogElementType.DEFAULT_TREENODE.name(), CatalogElementType.BASEVIEW.name(),
					CatalogElementType.BASETABLE.name() };
			childElements = CatalogTreeModule.getInstance().getChildElementsByTypes(parentNodeId, types);
			// Only the children of a base table or view are filtered. Higher levels, such as
			// schemas, come back as they are so the tree can still be expanded.
			if (!CatalogElementType.BASETABLE.name().equals(parent.getType()) && !CatalogElementType.BASEVIEW.name().equals(parent.getType())) {
				return childElements;
			}
			for (CatalogElement catalogElement : childElements) {
				if (CatalogElementType.FIELD.name().equals(catalogElement.getType())) {
					// 字段为字符串
					BasicField basicField = FreeQueryDAOFactory.getBasicFieldDAO().load(catalogElement.getId());
					if (basicField != null && basicField.getDataType() == ValueType.STRING) {
						list.add(catalogElement);
					}
				} else {
					list.add(catalogElement);
				}
			}
			return list;
		} else if (CatalogElementType.BUSINESS_THEME.name().equals(activityType)) {
			// 业务主题
			types = new String[] { CatalogElementType.BUSINESS_THEMES.name(), CatalogElementType.BUSINESS_THEME.name(),
					CatalogElementType.BUSINESS_OBJECT.name(), CatalogElementType.BUSINESS_ATTRIBUTE.name(),
					CatalogElementType.DEFAULT_TREENODE.name() };
			// 获取所有的子节点
			childElements = CatalogTreeModule.getInstance().getChildElementsByTypes(parentNodeId, types);
			// Here the filter runs at every level: any business-attribute child is kept only if
			// its stored type is string.
			for (CatalogElement catalogElement : childElements) {
				if (CatalogElementType.BUSINESS_ATTRIBUTE.name().equals(catalogElement.getType())) {
					// 属性为字符串
					BusinessAttribute attr = FreeQueryDAOFactory.getBusinessAttributeDAO().load(catalogElement.getId());
					if (attr != null && attr.getDataType() == ValueType.STRING) {
						list.add(catalogElement);
					}
				} else {
					list.add(catalogElement);
				}
			}
			return list;
		}
		return list;

	}

	/**
	 * 获取字段路径
	 * 
	 * @param purview
	 *            权限过滤
	 */
	public List<List<CatalogElement>> getNodesAndParentByTypes(String condition, String purview, int limit, String type, String activityType) {
		// In DATASOURCE mode, each path loses elements of other types, and a whole path is dropped
		// when it holds no FIELD element. For example, a path of datasource, schema, table, field
		// stays, but one ending at a table is removed. Other modes return the paths unchanged.
		List<List<CatalogElement>> childElements = CatalogTreeModule.getInstance().getNodesAndParent(condition, purview, limit);
		if (CatalogElementType.DATASOURCE.name().equals(activityType)) {
			String[] types = new String[] { CatalogElementType.DATA_MANAGEMENT.name(), CatalogElementType.DATASOURCES.name(), CatalogElementType.DATASOURCE.name(),
					CatalogElementType.SCHEMA.name(), CatalogElementType.FIELD.name(), CatalogElementType.DEFAULT_TREENODE.name(),
					CatalogElementType.BASEVIEW.name(), CatalogElementType.BASETABLE.name() };
			List<String> asList = Arrays.asList(types);
			Iterator<List<CatalogElement>> iterator = childElements.iterator();
			while (iterator.hasNext()) {
				List<CatalogElement> list = iterator.next();
				boolean hasField = false;
				if (list != null) {
					Iterator<CatalogElement> ci = list.iterator();
					while (ci.hasNext()) {
						CatalogElement c = ci.next();
						if (c != null) {
							if (!asList.contains(c.getType())) {
								ci.remove();
							}
							// FIELD is in the kept types, so a field counted here is never one
							// that was just removed.
							if (!hasField && CatalogElementType.FIELD.name().equals(c.getType())) {
								hasField = true;
							}
						}
					}
				}
				// A null path list also leaves hasField false and is removed.
				if (!hasField) {
					iterator.remove();
				}
			}
		}
		return childElements;
	}

	/**
	 * 获取所有字段
	 * 
	 * @return
	 */
	public List<CatalogElement> getThemeFields() {
		// Returns every descendant under the business-themes root node.
		return CatalogTreeModule.getInstance().getAllChildElements("BUSINESS_THEMES");
	}
	
	
	/**
	 * 根据脱敏规则查询信息
	 * @param id
	 * @return
	 */
	public MaskingRuleBO getMaskingRule(String id)
	{
		// Returns null when no rule has this id.
		MaskingRule rule = FreeQueryDAOFactory.getMaskingRuleDAO().load(id);
		if(rule != null)
		{
			return new MaskingRuleBO(rule);
		}
		return null;
	}

}
