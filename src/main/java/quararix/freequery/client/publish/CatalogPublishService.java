/*
 * Manages publish themes: each theme is a set of catalog references plus comma-separated group,
 * role and user id lists that decide who may see it. Themes are built from JSON strings carrying
 * catId and relatePage, saved through the DAO factory and registered in the catalog tree module,
 * which must be injected with setCatalogTreeModule before use. Reads go through
 * getPublishCatalogs, which walks a device root folder, filters themes with isThemeAccessible,
 * converts them with convertToData and merges catalogs shared by several themes. Per-user,
 * per-device ordering lives in order records that updateCatalogOrder rewrites whole and
 * getPublishCatalogs reads back.
 */
package quararix.freequery.client.publish;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import quararix.QuararixException;
import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.catalogtree.ResourceTreeNode;
import quararix.catalogtree.ResourceTreeNodeDAO;
import quararix.config.ISystemConfig;
import quararix.framework.IModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.config.ConfigService;
import quararix.freequery.publish.PublishCatalog;
import quararix.freequery.publish.PublishCatalogData;
import quararix.freequery.publish.PublishCatalogOrder;
import quararix.freequery.publish.PublishCatalogOrderDAO;
import quararix.freequery.publish.PublishCatalogOrderKey;
import quararix.freequery.publish.PublishTheme;
import quararix.freequery.publish.PublishThemeData;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.util.PublishThemeDeviceType;
import net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.state.IStateModule;
import quararix.user.IDepartment;
import quararix.user.IGroup;
import quararix.user.IRole;
import quararix.user.IUser;
import quararix.usermanager.IUserManagerModule;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

/**
 * 目录发布引擎。
 */
public class CatalogPublishService implements IModule {
	/**
	 * Eagerly created shared instance handed out by getInstance, so every caller shares the same
	 * catalogTreeModule field.
	 */
	private static CatalogPublishService instance = new CatalogPublishService();

	// ~ Constructors
	// ===========================================================

	/**
	 * Constructor for CatalogPublishService.
	 */
	protected CatalogPublishService() {
	}

	// ~ Methods
	// ================================================================

	public static CatalogPublishService getInstance() {
		return instance;
	}

	/**
	 * Nothing is looked up here, so the tree module stays null until setCatalogTreeModule supplies
	 * it.
	 */
	public void activate() {
	}

	/**
	 * Must be set before any theme or catalog method runs, since they dereference it without a
	 * null check.
	 */
	private ICatalogTreeModule catalogTreeModule = null;

	/**
	 * @return the catalogTreeModule
	 */
	public ICatalogTreeModule getCatalogTreeModule() {
		return catalogTreeModule;
	}

	/**
	 * @param catalogTreeModule
	 *            the catalogTreeModule to set
	 */
	public void setCatalogTreeModule(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	public IUserManagerModule getUserModule() {
		// Fetched from the FreeQueryModule singleton on every call rather than cached.
		return FreeQueryModule.getInstance().getUserManagerModule();
	}

	/**
	 * 根据ID获取发布专题。
	 * 
	 * @param id
	 * @return
	 */
	public PublishThemeData getPublishThemeById(String id) {
		PublishTheme theme = FreeQueryDAOFactory.getPublishThemeDAO().load(id);
		// An unknown id is reported as CATALOG_ELEMENT_NOT_FOUND with the id as detail instead of
		// returning null.
		if (theme == null) {
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(id);
		}
		// A null userId makes convertToData skip the user swap, so accessibility flags are
		// computed for the session user.
		return convertToData(theme, null);
	}

	/**
	 * 创建专题。
	 * 
	 * @param parentId
	 * @param name
	 * @param alias
	 * @param desc
	 * @param groupIds
	 * @param roleIds
	 * @return
	 */
	public String createPublishTheme(String parentId, String name, String alias, String desc, String groupIds,
			String roleIds, String userIds, String folderId, List<String> datas) {
		PublishTheme theme = new PublishTheme();
		theme.setId(UUIDGenerator.generate());
		theme.setName(name);
		// Only the alias has angle brackets escaped; name and desc are stored as given.
		theme.setAlias(StringUtil.replaceLTGTHTML(alias));
		theme.setDesc(desc);
		theme.setGroupIds(groupIds);
		theme.setRoleIds(roleIds);
		theme.setUserIds(userIds);
		List<PublishCatalog> catalogs = new ArrayList<PublishCatalog>();
		// A null datas leaves the theme without catalogs and leaves existing order records
		// untouched; an empty list still clears this user's order for the device.
		if (datas != null) {
			// Folder id picks the device ignoring case: "PHONE_PUBLISH_THEMES" gives PHONE,
			// "PAD_PUBLISH_THEMES" gives PAD, anything else, null included, gives PC.
			PublishThemeDeviceType deviceType = PublishThemeDeviceType.PC;
			if ("PHONE_PUBLISH_THEMES".equalsIgnoreCase(folderId)) {
				deviceType = PublishThemeDeviceType.PHONE;
			} else if ("PAD_PUBLISH_THEMES".equalsIgnoreCase(folderId)) {
				deviceType = PublishThemeDeviceType.PAD;
			}
			// Requires a logged-in user, as getCurrentUser is dereferenced directly.
			String userId = getUserModule().getCurrentUser().getId();
			List<String> catalogIds = new ArrayList<String>();
			for (String data : datas) {
				// Each entry must be a JSON object string with catId and relatePage keys.
				JSONObject jsonObject = JSONObject.fromString(data);
				PublishCatalog catalog = new PublishCatalog();
				catalog.setId(UUIDGenerator.generate());
				catalog.setTheme(theme);
				catalog.setCatId(jsonObject.getString("catId"));
				catalog.setRelatePage(jsonObject.getString("relatePage"));
				catalogs.add(catalog);
				catalogIds.add(jsonObject.getString("catId"));

			}
			// Rewrites this user's whole order for the device in input order, e.g. datas [A, B]
			// store A=0, B=1 and drop earlier order rows for catalogs outside this theme too.
			updateCatalogOrder(catalogIds, userId, deviceType);
		}
		theme.setCatalogs(catalogs);
		// The theme is saved with its catalogs before its tree node is created under parentId with
		// type PUBLISH_THEME.
		FreeQueryDAOFactory.getPublishThemeDAO().save(theme);
		getCatalogTreeModule().createResourceNode(parentId, theme, CatalogElementType.PUBLISH_THEME.name(), 0);
		return theme.getId();
	}

	/**
	 * 更新专题。
	 * 
	 * @param id
	 * @param alias
	 * @param desc
	 * @param groupIds
	 * @param roleIds
	 */
	public void updatePublishTheme(String id, String alias, String desc, String groupIds, String roleIds,
			String userIds, String folderId, List<String> datas) {
		PublishTheme theme = FreeQueryDAOFactory.getPublishThemeDAO().load(id);
		if (theme == null) {
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(id);
		}
		// The escaped alias is reused for both the theme record and the tree node.
		alias = StringUtil.replaceLTGTHTML(alias);
		theme.setAlias(alias);
		theme.setDesc(desc);
		theme.setGroupIds(groupIds);
		theme.setRoleIds(roleIds);
		theme.setUserIds(userIds);
		List<PublishCatalog> catalogs = new ArrayList<PublishCatalog>();
		// With null datas the theme is still given an empty catalog list below, while order
		// records are left as they were.
		if (datas != null) {
			PublishThemeDeviceType deviceType = PublishThemeDeviceType.PC;
			if ("PHONE_PUBLISH_THEMES".equalsIgnoreCase(folderId)) {
				deviceType = PublishThemeDeviceType.PHONE;
			} else if ("PAD_PUBLISH_THEMES".equalsIgnoreCase(folderId)) {
				deviceType = PublishThemeDeviceType.PAD;
			}
			String userId = getUserModule().getCurrentUser().getId();
			List<String> catalogIds = new ArrayList<String>();
			for (String data : datas) {
				JSONObject jsonObject = JSONObject.fromString(data);
				PublishCatalog catalog = new PublishCatalog();
				catalog.setId(UUIDGenerator.generate());
				catalog.setTheme(theme);
				catalog.setCatId(jsonObject.getString("catId"));
				catalog.setRelatePage(jsonObject.getString("relatePage"));
				catalogs.add(catalog);
				catalogIds.add(jsonObject.getString("catId"));
			}
			updateCatalogOrder(catalogIds, userId, deviceType);
		}
		// Existing catalog rows for this theme id are removed first; the new catalogs carry fresh
		// UUIDs, so the update replaces the set.
		FreeQueryDAOFactory.getPublishCatalogDAO().deleteByResourceId(id);
		// 更新
		theme.setCatalogs(catalogs);
		FreeQueryDAOFactory.getPublishThemeDAO().update(theme);
		// The tree node gets the same alias and desc; the name is unchanged in both places.
		getCatalogTreeModule().updateCatalogElement(id, alias, desc);
	}

	/**
	 * 获取当前用户的发布根目录下的所有已发布目录。
	 * 
	 * @return
	 */
	public List<ICatalogElement> getPublishElementsOfCurrentUser() {
		List<ICatalogElement> result = new ArrayList<ICatalogElement>();
		List<PublishCatalogData> dataList = getPublishCatalogsOfCurrentUser();
		ICatalogTreeModule treeModule = getCatalogTreeModule();

		// Only "ipad" or "iphone" (any case) count as mobile; other values or null count as
		// desktop.
		String clientType = (String) FreeQueryModule.getInstance().getStateModule()
				.getSessionAttribute("mobileClientType");
		boolean isMobile = false;
		if ("ipad".equalsIgnoreCase(clientType) || "iphone".equalsIgnoreCase(clientType)) {
			isMobile = true;
		}
		for (PublishCatalogData data : dataList) {
			// Deleted catalogs and ones the user cannot reference are dropped; hidden-in-browse
			// ones are dropped only for desktop clients.
			if (!data.isDeleted() && data.isAccessible()) {
				if (isMobile || !data.isHiddenInBrowse()) {
					ICatalogElement elem = treeModule.getCatalogElementById(data.getCatId());
					if (elem != null) {
						result.add(elem);
					}
				}
			}
		}

		// 加入自己
		ISystemConfig config = ConfigService.getInstance().getSystemConfig("HIDEPERSONALFOLDER");
		if (config == null || !"true".equals(config.getValue())) {
			IStateModule stateModule = FreeQueryModule.getInstance().getStateModule();
			String userId = stateModule.getCurrentUser().getId();
			// Without a self node for the user nothing is added.
			ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().getSelfNode(userId);
			if (node != null) {
				CatalogElement self = new CatalogElement(node);
				result.add(self);
			}
		}
		return result;
	}

	/**
	 * 获取当前用户的所有可用的专题目录
	 * 
	 * @return
	 */
	public List<PublishCatalogData> getPublishCatalogsOfCurrentUser() {
		IUser user = getUserModule().getCurrentUser();
		// No logged-in user yields an empty list, not null.
		if (user == null) {
			return new ArrayList<PublishCatalogData>();
		}
		// getPublishCatalogs maps any value other than iphone or ipad, null included, to pc.
		String clientType = (String) FreeQueryModule.getInstance().getStateModule()
				.getSessionAttribute("mobileClientType");
		return getPublishCatalogs(clientType, user.getId());
	}

	/**
	 * 获取当前用户在各终端（PC、iPad、iPhone）下所有可用的专题目录
	 * 
	 * @return
	 */
	public List<List<PublishCatalogData>> getAllPublishCatalogsOfCurrentUser() {
		IUser user = getUserModule().getCurrentUser();
		// Returns null here, unlike the empty list of getPublishCatalogsOfCurrentUser, so callers
		// must check.
		if (user == null) {
			return null;
		}
		return getPublishCatalogsByUser(user.getId());
	}

	/**
	 * 根据用户ID获取所有可用的专题目录
	 * 
	 * @param userId
	 * @return
	 */
	public List<List<PublishCatalogData>> getPublishCatalogsByUser(String userId) {
		// Fixed positions: 0 pc, 1 ipad, 2 iphone; each list is built independently, so a catalog
		// may appear in several.
		List<List<PublishCatalogData>> result = new ArrayList<List<PublishCatalogData>>();
		result.add(getPublishCatalogs("pc", userId));
		result.add(getPublishCatalogs("ipad", userId));
		result.add(getPublishCatalogs("iphone", userId));
		return result;
	}

	/**
	 * 获取所有可用的专题目录
	 * 
	 * @param clientType
	 * @param userId
	 * @return
	 */
	public List<PublishCatalogData> getPublishCatalogs(String clientType, String userId) {
		List<PublishCatalogData> result = new ArrayList<PublishCatalogData>();

		String parentId = null;
		if ("iphone".equalsIgnoreCase(clientType)) {
			parentId = "PHONE_PUBLISH_THEMES";
		} else if ("ipad".equalsIgnoreCase(clientType)) {
			parentId = "PAD_PUBLISH_THEMES";
		} else {
			// clientType is normalised to "pc" so the later showOnPC check and PC order type
			// apply, e.g. null or "android" read PC_PUBLISH_THEMES.
			parentId = "PC_PUBLISH_THEMES";
			clientType = "pc";
		}

		ICatalogTreeModule treeModule = getCatalogTreeModule();
		List<? extends ICatalogElement> elems = getAllChildrenPublishTheme(parentId);
		if (elems != null && elems.size() != 0) {

			PublishThemeDeviceType type = "iphone".equalsIgnoreCase(clientType) ? PublishThemeDeviceType.PHONE
					: ("ipad".equalsIgnoreCase(clientType) ? PublishThemeDeviceType.PAD : PublishThemeDeviceType.PC);
			// Keyed by catId across all themes of this call, in insertion order: the first theme
			// listing a catalog owns its data, later themes only append their id and name.
			Map<String, PublishCatalogData> catalogData = new LinkedHashMap<String, PublishCatalogData>();
			for (ICatalogElement elem : elems) {
				String themeId = elem.getId();
				PublishTheme theme = FreeQueryDAOFactory.getPublishThemeDAO().load(themeId);
				// A theme id with no stored theme loads null and is skipped by isThemeAccessible.
				if (!isThemeAccessible(theme, userId)) {
					continue;
				}

				// Access flags are evaluated as userId, not necessarily the session user.
				PublishThemeData themeData = convertToData(theme, userId);
				List<PublishCatalogData> list = new ArrayList<PublishCatalogData>();
				for (PublishCatalogData data : themeData.getCatalogs()) {
					String catId = data.getCatId();
					if (!catalogData.containsKey(catId)) {
						catalogData.put(catId, data);

						data.setThemeIds(data.getThemeId());
						data.setThemeNames(data.getThemeName());

						// The catalog enters the map before the device check, so one hidden on
						// this device still absorbs later themes' names and is never added by a
						// later theme.
						ICatalogElement cat = treeModule.getResourceNodeById(catId);
						if (cat != null) {
							if (("iphone".equalsIgnoreCase(clientType) && cat.isShowOnPhone())
									|| ("ipad".equalsIgnoreCase(clientType) && cat.isShowOnPad())
									|| ("pc".equalsIgnoreCase(clientType) && cat.isShowOnPC())) {
								PublishCatalogOrderKey key = new PublishCatalogOrderKey(catId, userId, type);

								PublishCatalogOrder pco = FreeQueryDAOFactory
										.getPublishCatalogOrderDAO().load(key);
								// No saved order gives Integer.MAX_VALUE so unordered catalogs
								// sort after ordered ones.
								if (pco == null) {
									data.setOrder(Integer.MAX_VALUE);
								} else {
									data.setOrder(pco.getOrder());
								}
								list.add(data);
							}
						}
					} else {
						PublishCatalogData prevData = catalogData.get(catId);
						String ids = prevData.getThemeIds();
						String names = prevData.getThemeNames();

						// Example: catalog X in theme T1 (alias "Sales") then T2 ("Ops") ends with
						// themeIds "T1;T2" and themeNames "Sales;Ops" on the data already placed
						// in T1's group.
						ids = ids + ";" + data.getThemeId();
						names = names + ";" + data.getThemeName();

						prevData.setThemeIds(ids);
						prevData.setThemeNames(names);
					}
				}

				// Sorting is per theme, so results are grouped by theme in tree order; for orders
				// written by updateCatalogOrder (0 upward) and the MAX_VALUE default the
				// subtraction stays within int range.
				Collections.sort(list, new Comparator<PublishCatalogData>() {
					@Override
					public int compare(PublishCatalogData o1, PublishCatalogData o2) {
						int order1 = o1.getOrder();
						int order2 = o2.getOrder();
						return (order1 - order2);
					}
				});
				result.addAll(list);
			}
			return result;
		}
		return result;
	}

	/**
	 * 获取子节点下所有的发布专题。
	 * 
	 * @param parentId
	 * @return
	 */
	private List<? extends ICatalogElement> getAllChildrenPublishTheme(String parentId) {
		// Depth-first: PUBLISH_THEME children are collected, any other child is treated as a
		// folder and descended into, and theme nodes are not searched further.
		List<ICatalogElement> elems = new ArrayList<ICatalogElement>();
		ICatalogTreeModule treeModule = getCatalogTreeModule();
		List<? extends ICatalogElement> children = treeModule.getAllChildren(parentId);
		for (ICatalogElement child : children) {
			if ("PUBLISH_THEME".equals(child.getType())) {
				elems.add(child);
			} else {
				elems.addAll(getAllChildrenPublishTheme(child.getId()));
			}
		}
		return elems;
	}

	/**
	 * Grants access on a matching department, role EVERYONE or a matching role, or an explicit
	 * user id; ids are split on commas without trimming, so they must match exactly, and all lists
	 * empty gives false.
	 */
	private boolean isThemeAccessible(PublishTheme theme, String userId) {
		if (theme == null) {
			return false;
		}
		IUserManagerModule userModule = getUserModule();

		String groupIds = theme.getGroupIds();
		if (!StringUtil.isNullOrEmpty(groupIds)) {
			List<String> ids = Arrays.asList(groupIds.split(","));
			// Group ids are compared against the user's departments.
			List<? extends IDepartment> groups = userModule.getAllDepartmentsOfUser(userId);
			for (IDepartment group : groups) {
				if (ids.contains(group.getId())) {
					return true;
				}
			}
		}

		String roleIds = theme.getRoleIds();
		if (!StringUtil.isNullOrEmpty(roleIds)) {
			List<String> ids = Arrays.asList(roleIds.split(","));
			if (ids.contains("EVERYONE")) {
				return true;
			}
			List<? extends IRole> roles = userModule.getAllRolesOfUser(userId);
			for (IRole role : roles) {
				if (ids.contains(role.getId())) {
					return true;
				}
			}
		}

		String userIds = theme.getUserIds();
		if (!StringUtil.isNullOrEmpty(userIds)) {
			List<String> ids = Arrays.asList(userIds.split(","));
			if (ids.contains(userId)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 将专题转换为数据对象。
	 * 
	 * @param theme
	 * @return
	 */
	private synchronized PublishThemeData convertToData(PublishTheme theme, String userId) {
		IUserManagerModule userModule = getUserModule();
		IUser currUser = userModule.getCurrentUser();
		IUser user = null;
		// Swaps only when userId is given, a current user exists and the two differ; e.g. the
		// logged-in user's own id causes no swap.
		if (userId != null && currUser != null && !userId.equals(currUser.getId())) {
			user = userModule.getUserById(userId);
		}
		PublishThemeData themeData = new PublishThemeData();
		themeData.setId(theme.getId());
		themeData.setName(theme.getName());
		themeData.setAlias(theme.getAlias());
		themeData.setDesc(theme.getDesc());
		themeData.setGroupIds(theme.getGroupIds());
		themeData.setRoleIds(theme.getRoleIds());
		themeData.setUserIds(theme.getUserIds());

		IStateModule stateModule = FreeQueryModule.getInstance().getStateModule();

		for (PublishCatalog cat : theme.getCatalogs()) {
			PublishCatalogData catData = new PublishCatalogData();
			String catId = cat.getCatId();
			catData.setCatId(catId);
			catData.setThemeId(theme.getId());
			// The catalog's theme name is the theme alias, not its name.
			catData.setThemeName(theme.getAlias());

			ICatalogElement el = catalogTreeModule.getResourceNodeById(catId);
			if (el != null) {
				try {
					if (user != null) {
						stateModule.setCurrentUser(user);
					}
					boolean isAccessible = catalogTreeModule.isAccessible(catId, PurviewType.REF);
					catData.setAccessible(isAccessible);
				} finally {
					if (user != null) {
						stateModule.setCurrentUser(currUser);
					}
				}

				catData.setCatName(StringUtil.isNullOrEmpty(el.getAlias()) ? el.getName() : el.getAlias());
				catData.setFullPath(catalogTreeModule.getCatalogElementFullPath(catId));
				catData.setRelatePage(cat.getRelatePage());
				catData.setExtended(el.getExtended());
				catData.setType(el.getType());
			} else {
				catData.setCatName(StringUtil.getLanguageValue("Hasbeendeleted"));
				catData.setFullPath(StringUtil.getLanguageValue("Hasbeendeleted"));
				catData.setAccessible(true);
				catData.setDeleted(true);
			}
			themeData.getCatalogs().add(catData);
		}
		// Group, role and user ids share one map, so an id in several lists keeps the last
		// resolved name (user over role over group); unresolvable ids are omitted and EVERYONE
		// maps to the literal "EveryOne".
		Map<String, String> id2name = new HashMap<String, String>();
		String groupIds = theme.getGroupIds();
		if (!StringUtil.isNullOrEmpty(groupIds)) {
			String[] ids = groupIds.split(",");
			for (String id : ids) {
				// Names are resolved through getGroupById here, while access checks use the user's
				// departments.
				IGroup group = userModule.getGroupById(id);
				if (group != null) {
					String name = StringUtil.isNullOrEmpty(group.getAlias()) ? group.getName() : group.getAlias();
					id2name.put(id, name);
				}
			}
		}
		String roleIds = theme.getRoleIds();
		if (!StringUtil.isNullOrEmpty(roleIds)) {
			String[] ids = roleIds.split(",");
			for (String id : ids) {
				if ("EVERYONE".equals(id)) {
					id2name.put("EVERYONE", "EveryOne");
				} else {
					IRole role = userModule.getRoleById(id);
					if (role != null) {
						String name = StringUtil.isNullOrEmpty(role.getAlias()) ? role.getName() : role.getAlias();
						id2name.put(id, name);
					}
				}
			}
		}
		String userIds = theme.getUserIds();
		if (!StringUtil.isNullOrEmpty(userIds)) {
			String[] ids = userIds.split(",");
			for (String id : ids) {
				IUser u = userModule.getUserById(id);
				if (u != null) {
					String name = StringUtil.isNullOrEmpty(u.getAlias()) ? u.getName() : u.getAlias();
					id2name.put(id, name);
				}
			}
		}
		themeData.setId2name(id2name);

		return themeData;
	}

	/**
	 * Three independent rewrites: a null list leaves that device's order untouched, an empty list
	 * clears it.
	 */
	public void updatePublishCatalogOrder(List<String> pcCatalogIds, List<String> padCatalogIds,
			List<String> phoneCatalogIds) {
		String userId = getUserModule().getCurrentUser().getId();
		updateCatalogOrder(pcCatalogIds, userId, PublishThemeDeviceType.PC);
		updateCatalogOrder(padCatalogIds, userId, PublishThemeDeviceType.PAD);
		updateCatalogOrder(phoneCatalogIds, userId, PublishThemeDeviceType.PHONE);
	}

	public void resetPublishCatalogOrder() {
		String userId = getUserModule().getCurrentUser().getId();
		// Drops every order row of the user on all devices, so all catalogs get MAX_VALUE and the
		// stable sort keeps each theme's stored catalog order.
		FreeQueryDAOFactory.getPublishCatalogOrderDAO().deleteByUser(userId);
	}

	/**
	 * @param catalogIds
	 * @param userId
	 * @param type
	 */
	private void updateCatalogOrder(List<String> catalogIds, String userId, PublishThemeDeviceType type) {
		// Null means leave order as is.
		if (catalogIds == null) {
			return;
		}
		PublishCatalogOrderDAO dao = FreeQueryDAOFactory.getPublishCatalogOrderDAO();
		dao.deleteByUserAndType(userId, type.name());
		for (int i = 0; i < catalogIds.size(); i++) {
			PublishCatalogOrder pco = new PublishCatalogOrder();
			pco.setCatId(catalogIds.get(i));
			pco.setUserId(userId);
			pco.setType(type.name());
			// Order equals list position, e.g. [C, A] stores C=0, A=1.
			pco.setOrder(i);
			dao.save(pco);
		}
	}
}
