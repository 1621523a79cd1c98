/*
 * Keeps catalog nodes, schedule records and the cache database in step for a dataset marked for
 * extraction. For a dataset, it copies the dataset's catalog path as folders under a shared
 * "Quararix" folder in both the task tree and the schedule tree. It then creates one custom task
 * and one schedule, keyed on the dataset id plus "_TASK" or "_SCHEDULE". It also registers a table
 * node for the dataset, with one field node per view field, in a per-user folder under the cache
 * data source's schema node, after checking reference and delete permissions. Schema names and ids
 * are derived from the cache data source's driver type, which is loaded again on each call.
 */
package quararix.freequery.client.businessview;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import quararix.QuararixException;
import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeErrorCode;
import quararix.catalogtree.CatalogTreeHelper;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.IAssignee;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.PurviewType;
import quararix.catalogtree.ResourceTreeNode;
import quararix.catalogtree.ResourceTreeNodeDAO;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.client.datasource.DataSourceService;
import quararix.freequery.client.simplereport.JobService;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.DatasetExtractMark;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.IField;
import quararix.freequery.util.DBSQLUtil;
import quararix.freequery.util.sftp.CopyCSVToDBUtil;
import quararix.log.PreparedStatementWarp;
import quararix.metadata.assist.CategoryResource;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.repository.HibernateUtil;
import quararix.repository.IResource;
import quararix.scheduletask.ScheduleTaskModule;
import quararix.scheduletask.TaskType;
import quararix.scheduletask.repository.Schedule;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;
import quararix.scheduletask.repository.ScheduleTaskStorageService;
import quararix.scheduletask.repository.Task;
import quararix.scheduletask.runneragent.ScheduleSDK;
import quararix.scheduletask.schedule.TimeType;
import quararix.user.IUser;
import quararix.util.CatalogElementType;
import quararix.util.CommonErrorCode;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

public class BusinessViewScheduleService {
	/**
	 * Name of the cache data source; with the "DS." prefix it forms the catalog id that every
	 * lookup in this class uses.
	 */
	public static final String QUARARIX_MPP = "QuararixCache";
	public static final String DS_QUARARIX_MPP = "DS."+QUARARIX_MPP;
	/**
	 * Created eagerly; the constructor is private, so getInstance is the only way to get an
	 * instance.
	 */
	private static BusinessViewScheduleService instance = new BusinessViewScheduleService();
	
	public static BusinessViewScheduleService getInstance()
	{
		return instance;
	}
	
	private BusinessViewScheduleService()
	{
		
	}
	
	/**
	 * Walks the catalog path of the dataset and mirrors it under the "Quararix" folder of the task
	 * tree. Only the element whose id equals id gets a task; the others become folders. The order
	 * of pnodes matters, because pid is carried from one node to the next.
	 */
	public void createTask(List<CatalogElement> pnodes, String id)
	{
		CatalogTreeModule catalogModule = CatalogTreeModule.getInstance();
		// Starts at the task tree root; each loop step below moves pid one level down, so later
		// nodes are placed under earlier ones.
		String pid = "TASKS";
		// The top folder is looked up by name and type, not by id, so a node renamed away from
		// "Quararix" causes a second folder to be created.
		ICatalogElement quararixTasks = getChildElementByNameAndType(pid, "Quararix", "TASKS");
		// A newly created top folder has the fixed id QUARARIX_TASKS and write permission for
		// everyone.
		if(quararixTasks == null)
		{
			CatalogElement element = catalogModule.createResourceNode(pid, new IResource(){
				public String getName()
				{
					return "Quararix";
				}

				@Override
				public String getId()
				{
					return "QUARARIX_TASKS";
				}

				@Override
				public String getDesc()
				{
					return "Quararix";
				}

				@Override
				public String getAlias()
				{
					return "Quararix";
				}
				
			}, "TASKS");
			CatalogTreeHelper.updateEveryonePermission(element, PurviewType.WRITE);
			pid = element.getId();
			
			// The extended "hasChild" flag is written as false both after creating the folder and
			// when an existing folder reports children, so it ends up false on either branch.
			JSONObject obj = new JSONObject();
			JSONObject extObj = new JSONObject();
			extObj.put("hasChild", false);
			obj.put("extended", extObj.toString());
			catalogModule.updateCatalogNode(pid, obj.toString(), null);
		}
		else
		{
			pid = quararixTasks.getId();
			if(quararixTasks.isHasChild())
			{
				JSONObject obj = new JSONObject();
				JSONObject extObj = new JSONObject();
				extObj.put("hasChild", false);
				obj.put("extended", extObj.toString());
				catalogModule.updateCatalogNode(pid, obj.toString(), null);
			}
		}
		
		for(ICatalogElement node : pnodes)
		{
			CatalogElement element;
			// The dataset's own node maps to "<id>_TASK" and each ancestor maps to "<id>_TASKS".
			// When that element already exists, it becomes the parent for the next node.
			if(node.getId().equals(id))
			{
				element = catalogModule.getCatalogElementById(node.getId()+"_TASK");
			}
			else
			{
				element = catalogModule.getCatalogElementById(node.getId()+"_TASKS");
			}
			
			if(element == null)
			{
				if(node.getId().equals(id))
				{
					// When the task record already exists but its tree node does not, neither is
					// created again.
					Task task = ScheduleTaskDAOFactory.getTaskDAO().load(node.getId()+"_TASK");
					if(task == null)
					{
						task = new Task();
						task.setId(node.getId()+"_TASK");
						task.setName(node.getName());
						task.setAlias(node.getAlias());
						task.setDesc(node.getDesc());
						task.setType(TaskType.CUSTOM);
						// The task definition is a single "task" element whose dataSetId attribute
						// carries the dataset id.
						org.w3c.dom.Document doc = XmlUtility.newDocument();
						org.w3c.dom.Element taskElement = doc.createElement("task");
						taskElement.setAttribute("version", "2.0");
						taskElement.setAttribute("classname", "smartbix.quararix.QuararixDataExtractTaskBO");
						taskElement.setAttribute("dataSetId", node.getId());
						doc.appendChild(taskElement);
						task.setDefineXml(XmlUtility.save(doc));
						ScheduleTaskDAOFactory.getTaskDAO().save(task);
						
						// The task node goes under the folder reached so far. Example: path [A, B,
						// X] with id X gives A_TASKS, then B_TASKS, then X_TASK inside B_TASKS.
						ScheduleTaskModule.getInstance().getCatalogTreeModule().createResourceNode(pid, task, "TASK");
					}
				}
				else
				{
					// When no "_TASKS" node exists, a child with the same name under the current
					// parent is reused before a new folder is created.
					CatalogElement parent = catalogModule.getChildElementByName(pid, node.getName());
					if(parent == null)
					{
						pid = catalogModule.createResourceNode(pid, new CategoryResource(node.getId()+"_TASKS", node.getName(), node.getAlias(), node.getDesc(), "TASK"), "TASKS").getId();
					}
					else
					{
						pid = parent.getId();
					}
				}
			}
			else
			{
				pid = element.getId();
			}
		}
	}
	
	/**
	 * Linear scan of every child of pid. It returns the first child matching both name and type,
	 * or null.
	 */
	private ICatalogElement getChildElementByNameAndType(String pid, String name, String type)
	{
		List<CatalogElement> elements = CatalogTreeModule.getInstance().getAllChildElements(pid);
		for(CatalogElement element:elements)
		{
			if(name.equals(element.getName()) && type.equals(element.getType()))
			{
				return element;
			}
		}
		return null;
	}
	
	/**
	 * Same walk as createTask, but over the schedule tree. Schedule folders keep the node's own
	 * type, while task folders use "TASK".
	 */
	public void createSchedule(List<CatalogElement> path, String id)
	{
		CatalogTreeModule catalogModule = CatalogTreeModule.getInstance();
		String pid = "SCHEDULES";
		ICatalogElement quararixSchedules = getChildElementByNameAndType(pid, "Quararix", "SCHEDULES");
		if(quararixSchedules == null)
		{
			CatalogElement element = catalogModule.createResourceNode(pid, new IResource(){
				public String getName()
				{
					return "Quararix";
				}

				@Override
				public String getId()
				{
					return "QUARARIX_SCHEDULES";
				}

				@Override
				public String getDesc()
				{
					return "Quararix";
				}

				@Override
				public String getAlias()
				{
					return "Quararix";
				}
				
			}, "SCHEDULES");
			CatalogTreeHelper.updateEveryonePermission(element, PurviewType.WRITE);
			pid = element.getId();
			
			JSONObject obj = new JSONObject();
			JSONObject extObj = new JSONObject();
			extObj.put("hasChild", false);
			obj.put("extended", extObj.toString());
			catalogModule.updateCatalogNode(pid, obj.toString(), null);
		}
		else
		{
			pid = quararixSchedules.getId();
			if(quararixSchedules.isHasChild())
			{
				JSONObject obj = new JSONObject();
				JSONObject extObj = new JSONObject();
				extObj.put("hasChild", false);
				obj.put("extended", extObj.toString());
				catalogModule.updateCatalogNode(pid, obj.toString(), null);
			}
		}
		
		for(ICatalogElement node : path)
		{
			CatalogElement element;
			if(node.getId().equals(id))
			{
				element = catalogModule.getCatalogElementById(node.getId()+"_SCHEDULE");
			}
			else
			{
				element = catalogModule.getCatalogElementById(node.getId()+"_SCHEDULES");
			}
			if(element == null)
			{
				
				if(node.getId().equals(id))
				{
					// The schedule's start date is today, formatted as year-month-day.
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					// The owner is the owner of the dataset's catalog node. When there is none,
					// the current user's name is used.
					String owner = getOwnerUser(id);
					if(StringUtil.isNullOrEmpty(owner))
						owner = FreeQueryModule.getInstance().getStateModule().getCurrentUser().getName();
					// The schedule refers to task id "<id>_TASK" and is placed under the folder
					// reached by the walk. It is a DAY-type schedule.
					String scheduleId = ScheduleTaskStorageService.getInstance().createTimeScheduleInternal(
							node.getId()+"_SCHEDULE", node.getName(), node.getAlias(), node.getDesc(),node.getId()+"_TASK", 
							true, "0", "0", format.format(new Date()), "1", "0", 
							TimeType.DAY.name(), "0 0 1 /1 * ? *", true, owner,"", "", 
							pid, false, "","");
					
					// Activated immediately, so the schedule is live as soon as it is created.
					ScheduleSDK.getInstance().active(scheduleId);
				}
				else
				{
					CatalogElement parent = catalogModule.getChildElementByName(pid, node.getName());
					if(parent == null)
					{
						pid = catalogModule.createResourceNode(pid, new CategoryResource(node.getId()+"_SCHEDULES", node.getName(), node.getAlias(), node.getDesc(), node.getType()), "SCHEDULES").getId();
					}
					else
					{
						pid = parent.getId();
					}
				}
			}
			else
			{
				pid = element.getId();
			}
		}
	}
	

	public void create(IResource view)
	{
		// The path is fetched once and shared. createTask runs before createSchedule, so the task
		// the schedule refers to exists by then.
		List<CatalogElement> paths = CatalogTreeModule.getInstance().getCatalogElementPath(view.getId());
		createTask(paths, view.getId());
		createSchedule(paths, view.getId());
	}
	
	/**
	 * If no table node exists, one is added under the current user's folder. If the node sits
	 * under a folder named after the current user, it is rebuilt in place. Otherwise it is deleted
	 * and re-added under the current user's folder. If the node has no parent, nothing changes.
	 */
	public void createTable(IResource view, List<? extends IField> viewFields)
	{
		try
		{
			IUser user = FreeQueryModule.getInstance().getStateModule().getCurrentUser();
			// The permission checks in assertAccessible can throw here, before anything is created
			// or changed.
			CatalogElement element = assertAccessible(view.getId());
			// The user folder is created before the branch, so it exists even when the table is
			// only updated.
			ICatalogElement userCatalog = createUserCatalog(user);
	
			CatalogTreeModule catalogTreeModule = CatalogTreeModule.getInstance();
			if(element == null)
			{
				addTable(userCatalog, view, viewFields);
			}
			else
			{
				ResourceTreeNode parentNode = element.getNode().getParentNode();
				if(parentNode != null && parentNode.getName().equals(user.getName()))
				{
					updateTable(element, view, viewFields);
				}
				else if(parentNode != null)
				{
					catalogTreeModule.deleteCatalogElementWithTable(element.getId(), false);
					Map<String,CatalogElement> catalogElementParentMap = (Map<String, CatalogElement>) FreeQueryModule.getInstance().getStateModule().getRequestAttribute("CATALOGELEMENT_PARENT_MAP");
					if(catalogElementParentMap != null){
						// Drops the dataset's entry from the request-scoped parent map, since the
						// node it referred to was just deleted.
						catalogElementParentMap.remove(view.getId());
					}
					addTable(userCatalog, view, viewFields);
				}
			}
		}
		catch(RuntimeException e)
		{
			// Any runtime failure rolls back the Hibernate session and is rethrown unchanged.
			HibernateUtil.rollbackSession();
			throw e; 
		}
		
	}
	
	/**
	 * Example: with schema "smartbimpp" and id "X", the result is "TAB.QuararixCache.smartbimpp.X".
	 * For INFOBRIGHT the schema part becomes the literal text "null".
	 */
	public String getMppTableId(String id){
		try{
			DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(DS_QUARARIX_MPP);
			String schemaName = null;
			if(ds != null && ds.getDriverType() == DBType.INFOBRIGHT){
				schemaName = null;
			}else{
				schemaName = QuararixSchema.getSchemaName();
			}
			return "TAB."+ QUARARIX_MPP+"."+schemaName+"."+id;
		}catch(RuntimeException e){
			// Failures roll back the current Hibernate session before propagating.
			HibernateUtil.rollbackSession();
			throw e;
		}
	}
	
	/**
	 * 判断数据集是否有抽取标记且配置了 extractSettings
	 */
	public boolean isQuararixMpp(String id, String clientConfigStr){
		DatasetExtractMark datasetExtractMark = FreeQueryDAOFactory.getDatasetExtractMarkDAO().getByDatasetId(id);
		if(datasetExtractMark != null){
			// The config is parsed only when a mark exists; true needs both the mark row and an
			// "extractSettings" key.
			JSONObject clientConfig = JSONObject.fromString(clientConfigStr);
			clientConfig.optJSONObject("extractSettings");
			if(clientConfig.has("extractSettings")){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Two phases. First, REF permission is checked on the cache data source and schema nodes, plus
	 * the union nodes when they apply. Then, only when the table node exists, DELETE permission is
	 * checked on it. Returns the table node, or null.
	 */
	public CatalogElement assertAccessible(String id){
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(DS_QUARARIX_MPP);
		String schemaName = getDbMppSchema();
		String tableId = getMppTableId(id);
		CatalogTreeModule catalogTreeModule = CatalogTreeModule.getInstance(); 
		// Removing the cache entry first makes the lookup read current state. The lookup ignores
		// purview, so a node the user cannot see is still found and checked.
		catalogTreeModule.removeCache(tableId);
		CatalogElement rtnElement = catalogTreeModule.getCatalogElementByIdIgnorePurview(tableId);
		
		CatalogElement prestoElement = null;
		DataSource prestoDs = null;
		boolean isPresto = false;
		CatalogElement checkRefElement = null;
		// Collects the aliases of the nodes being checked, joined with backslashes, for use in the
		// permission error detail.
		StringBuilder stringBuilder = new StringBuilder();
		Map<String, Integer> licenseKeyMap = FreeQueryModule.getInstance().getFramework().getFrameworkConfiguraion().getLicenseKeyMap();
		try{
			checkRefElement = catalogTreeModule.getCatalogElementByIdIgnorePurview(DS_QUARARIX_MPP);
			
			if(checkRefElement != null){
				stringBuilder.append(checkRefElement.getAlias());
				catalogTreeModule.assertAccessible(checkRefElement.getId(), PurviewType.REF);
				checkRefElement = catalogTreeModule.getCatalogElementByIdIgnorePurview(new QuararixSchema().getId());
				if(checkRefElement != null){
					stringBuilder.append("\\").append(checkRefElement.getAlias());
					catalogTreeModule.assertAccessible(checkRefElement.getId(), PurviewType.REF);
				}
			}
			
			// Applies only with the QuararixUnionDB license key and a dataset routed to Presto.
			// The builder is reset, so the error then names only the union path: data source, its
			// cache child, then the schema under it.
			if(licenseKeyMap.get("QuararixUnionDB") != null  && DataSourceService.getInstance().isMppToPresto(id)){
				checkRefElement = catalogTreeModule.getCatalogElementByIdIgnorePurview("DS.QuararixUnionDB");
				stringBuilder = new StringBuilder();
				if(checkRefElement != null){
					stringBuilder.append(checkRefElement.getAlias());
					catalogTreeModule.assertAccessible(checkRefElement.getId(), PurviewType.REF);
					checkRefElement = catalogTreeModule.getCatalogElementByIdIgnorePurview("DS.QuararixUnionDB.QuararixCache");
					if(checkRefElement != null){
						stringBuilder.append("\\").append(checkRefElement.getAlias());
						catalogTreeModule.assertAccessible(checkRefElement.getId(), PurviewType.REF);
						
						prestoDs = FreeQueryDAOFactory.getDataSourceDAO().load("DS.QuararixUnionDB.QuararixCache");
						// The schema id is built from the union cache source's name and the schema
						// name, for example "SCHEMA.N.smartbimpp" for a source named N.
						String unionCacheSchemaid = "SCHEMA." + prestoDs.getName() +"."+ new QuararixSchema().getName();
						checkRefElement = catalogTreeModule.getCatalogElementByIdIgnorePurview(unionCacheSchemaid);
						if(checkRefElement != null){
							stringBuilder.append("\\").append(checkRefElement.getAlias());
							catalogTreeModule.assertAccessible(checkRefElement.getId(), PurviewType.REF);
						}
					}
				}
			}
		}catch(QuararixException e){
			// A NO_PERMISSION failure is rethrown as a FreeQuery error with the collected path as
			// detail, keeping the original stack trace. Other codes pass through.
			if(e.getErrorCode().equals(CatalogTreeErrorCode.NO_PERMISSION)){
				QuararixException exception = new QuararixException(FreeQueryErrorCode.NO_PERMISSION).setDetail(stringBuilder.toString() + "  无引用权限");
				exception.setStackTrace(e.getStackTrace());
				throw exception;
			}else{
				throw e;
			}
		}
		
		if(rtnElement != null){
			try{
				// The table is checked before the union table. isPresto becomes true only after
				// the union node is found, so a failure on that node's check is reported with the
				// union node's details.
				catalogTreeModule.assertAccessible(rtnElement.getId(), PurviewType.DELETE);
			
				if(licenseKeyMap.get("QuararixUnionDB") != null && DataSourceService.getInstance().isMppToPresto(id)){
					String schema =  getUnionMppTableId(id);
					catalogTreeModule.removeCache(schema);
					prestoElement = catalogTreeModule.getCatalogElementByIdIgnorePurview(schema);
					if(prestoElement != null){
						prestoDs = FreeQueryDAOFactory.getDataSourceDAO().load("DS.QuararixUnionDB");
						isPresto = true;
						catalogTreeModule.assertAccessible(prestoElement.getId(), PurviewType.DELETE);
					}
				}
			}catch(QuararixException e){
				
				// Detail format is source alias\schema\owner alias\node alias\node id. Example:
				// source "C", empty schema, owner "O", node "T" with id "TAB.x" gives
				// C\DEFAULT\O\T\TAB.x.
				if(e.getErrorCode().equals(CatalogTreeErrorCode.NO_PERMISSION)){
					String noPermissionId = rtnElement.getId();
					String noPermissionAlias = rtnElement.getAlias();
					IAssignee owner = rtnElement.getAssignedPermission().getOwner();
					String alias = ds.getAlias();
					
					if(isPresto){
						owner = prestoElement.getAssignedPermission().getOwner();
						noPermissionAlias = prestoElement.getAlias();
						noPermissionId = prestoElement.getId();
						alias = prestoDs.getAlias() + "\\" + ds.getAlias();
					}
					if (StringUtil.isNullOrEmpty(schemaName))
					{
						schemaName = "DEFAULT";
					}
	
					QuararixException exception = new QuararixException(FreeQueryErrorCode.NO_EDIT_AND_DELETE_PERMISSION)
							.setDetail(alias + "\\" + schemaName + "\\" + owner.getAlias() + "\\" + noPermissionAlias + "\\" + noPermissionId);
					exception.setStackTrace(e.getStackTrace());
					throw exception;
				}else{
					throw e;
				}
			}
		}
		return rtnElement;
	}
	
	/**
	 * Builds and saves a BasicTable for the view under the cache data source, creates or updates
	 * its catalog node in userCatalog, then saves one field per distinct field name.
	 */
	private BasicTable addTable(ICatalogElement userCatalog, IResource view, List<? extends IField> viewFields)
	{
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(DS_QUARARIX_MPP);
		String schemaName = getDbMppSchema();

		BasicTable newTable = new BasicTable();

		newTable.setId(getMppTableId(view.getId()));
		newTable.setName(view.getId());
		
		String alias = view.getAlias();
		
		if(alias != null)
		{
			// Keeps only word characters, CJK ideographs, underscores and spaces in the alias.
			alias = alias.replaceAll("[^\\w\\u4e00-\\u9fa5\\_\\ ]","");
		}
		
		String uniqueAlias = alias;
		
		// Drops the cached "not found" entry for the folder before its children are listed.
		ResourceTreeNodeDAO.getInstance().removeFromNullCache(userCatalog.getId());
		List<CatalogElement> children = CatalogTreeModule.getInstance().getAllChildren(userCatalog.getId());
		int suffix = 1;
		// Each child is compared by alias, or by name when its alias is empty. Example: with
		// "Sales" and "Sales(1)" taken, the result is "Sales(2)". A null alias never matches and
		// stays null.
		while(true)
		{
			boolean noDuplicate = true;
			for(CatalogElement child : children)
			{
				String childAlias = child.getAlias();
				if(StringUtil.isNullOrEmpty(childAlias))
				{
					childAlias = child.getName();
				}
				if(childAlias.equals(uniqueAlias))
				{
					noDuplicate = false;
					break;
				}
			}
			if(noDuplicate)
			{
				break;
			}
			else
			{
				uniqueAlias = alias+"(" + (suffix++) + ")";
			}
		}
		
		newTable.setAlias(uniqueAlias);
		newTable.setDesc(view.getDesc());
		newTable.setSchema(schemaName);
		newTable.setDataSource(ds);
		ArrayList<BasicField> fields = new ArrayList<BasicField>();
		newTable.setFields(fields);
		
		// The table is saved first. An existing node only gets its alias and description updated;
		// otherwise a BASEVIEW node is created under the user folder.
		CatalogTreeModule.getInstance().removeCache(newTable.getId());
		CatalogElement tableElement = CatalogTreeModule.getInstance().getCatalogElementById(newTable.getId());
		FreeQueryDAOFactory.getBasicTableDAO().save(newTable);
		if(tableElement != null)
		{
			JSONObject obj = new JSONObject();
			obj.put("alias", newTable.getAlias());
			obj.put("desc", newTable.getDesc());
			CatalogTreeModule.getInstance().updateCatalogNode(newTable.getId(), obj.toString(), null);
		}
		else
		{
			tableElement = CatalogTreeModule.getInstance().createResourceNode(userCatalog.getId(), newTable, CatalogElementType.BASEVIEW.name());
		}
		Set<String> aliasSet = new HashSet<String>();
		Set<String> nameSet = new HashSet<String>();
		// Dots in field names become underscores. A name that is already taken after that
		// replacement skips the whole field, so the first one wins. Duplicate aliases get
		// suffixes: "Amount", "Amount" becomes "Amount", "Amount(1)".
		for(IField viewField : viewFields)
		{
			BasicField field = new BasicField();
			field.setTable(newTable);
			String fieldName = viewField.getName().replace('.', '_');
			if(!nameSet.add(fieldName))
				continue;
			field.setName(fieldName);
			String fieldAlias = viewField.getAlias();
			String fieldAliasValue = fieldAlias;
			int index = 1;
			while(!aliasSet.add(fieldAliasValue))
			{
				fieldAliasValue = fieldAlias+"("+ (index++) +")";
			}
			field.setAlias(fieldAliasValue);
			// Field id is "FIELD.<source name>.<schema>.<view id>.<field name>". A null schema
			// appears as "null".
			field.setId("FIELD."+newTable.getDataSource().getName()+"."+schemaName+"."+newTable.getName()+"."+ field.getName());
			
			field.setDataType(viewField.getDataType());
			
			fields.add(field);
		}
		
		int len = newTable.getFields().size();
		// The order argument len-i counts down, so the first field gets len and the last gets 1.
		for(int i = 0; i < len; i++)
		{
			BasicField field = newTable.getFields().get(i);
			FreeQueryDAOFactory.getBasicFieldDAO().save(field);
			CatalogTreeModule.getInstance().removeCache(field.getId());
			
			CatalogElement fieldElement = CatalogTreeModule.getInstance().getCatalogElementById(field.getId());
			if(fieldElement != null)
			{
				JSONObject obj = new JSONObject();
				obj.put("alias", field.getAlias());
				obj.put("desc", field.getDesc());
				CatalogTreeModule.getInstance().updateCatalogNode(field.getId(), obj.toString(), null);
			}
			else
			{
				fieldElement = CatalogTreeModule.getInstance().createResourceNode(tableElement.getId(), field, "FIELD", len-i);
			}
		}
		// Called only after all nodes exist.
		DataSourceService.getInstance().addQuararixMppToPresto(newTable.getId());
		return newTable;
	}
	
	/**
	 * Old fields are keyed by id and the old node is deleted, then addTable rebuilds the table
	 * under the old node's parent. Fields whose id is unchanged, meaning the same name after dot
	 * replacement, get their old data format back.
	 */
	public void updateTable(CatalogElement element, IResource view, List<? extends IField> viewFields)
	{
		CatalogTreeModule catalogTreeModule = CatalogTreeModule.getInstance();
		BasicTable basicTable = FreeQueryDAOFactory.getBasicTableDAO().load(element.getId());
		Map<String, BasicField> map = new HashMap<String, BasicField>();
		// The parent is read before the node is deleted, because addTable needs it afterwards.
		CatalogElement parent = catalogTreeModule.getParentCatalogElement(element.getId());
		if(basicTable != null && basicTable.getFields() != null)
		{
			for(BasicField field : basicTable.getFields())
			{
				map.put(field.getId(), field);
			}
			basicTable.setFields(new ArrayList<BasicField>());
			catalogTreeModule.deleteCatalogElementWithTable(element.getId(), false);
		}
		BasicTable newBasicTable = addTable(parent, view, viewFields);
		for(BasicField field : newBasicTable.getFields())
		{
			BasicField oldField = map.get(field.getId());
			if(oldField != null)
			{
				field.setDataFormat(oldField.getDataFormat());
				FreeQueryDAOFactory.getBasicFieldDAO().update(field);
			}
		}
	}
	
	public ICatalogElement createUserCatalog(IUser u)
	{
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(DS_QUARARIX_MPP);
		String schemaName = null;
		// For INFOBRIGHT the schema stays null and no schema is created. The job then handles that
		// case through the old "null" schema node.
		if(ds != null && ds.getDriverType() == DBType.INFOBRIGHT){
			schemaName = null;
		}else{
			schemaName = QuararixSchema.getSchemaName();
			QuararixSchema.createSchemaIfNotExists(schemaName);
		}
		QuararixSchema schemaObj = new QuararixSchema();
		CatalogTreeModule catalogTreeModule = CatalogTreeModule.getInstance();
		
		CatalogElement userElement = null;
		
		// Locking on the class lets only one creation job run at a time.
		synchronized(UserElementCreateThread.class){
			UserElementCreateThread userElementCreateThread = new UserElementCreateThread(catalogTreeModule,u,schemaName,schemaObj);
			Future<CatalogElement> userElementFuture = JobService.getInstance().submit(userElementCreateThread);
			try {
				// Blocks until the job finishes. A QuararixException cause is rethrown as is; any
				// other cause is wrapped as CATALOG_ELEMENT_NOT_FOUND.
				userElement = userElementFuture.get();
			} catch (InterruptedException e) {
				if(e.getCause() instanceof QuararixException){
					throw (QuararixException)e.getCause();
				}else{
					throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND,e.getCause());
				}
			} catch (ExecutionException e) {
				if(e.getCause() instanceof QuararixException){
					throw (QuararixException)e.getCause();
				}else{
					throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND,e.getCause());
				}
			}	
			if (userElement == null) {
				throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND);
			}
		}
		
		// Both cache entries are dropped so the read below sees the nodes the job created.
		catalogTreeModule.removeCache(schemaObj.getId());
		
		catalogTreeModule.removeCache(userElement.getId());
		// The job made the element in a session of its own, closed now: read it in this one.
		return catalogTreeModule.getCatalogElementByIdIgnorePurview(userElement.getId());
	}
	
	/**
	 * Removes only the schedule and task nodes, when present. The folders created by the walks
	 * stay in place.
	 */
	public void delete(IResource view)
	{
		CatalogTreeModule treeModule = CatalogTreeModule.getInstance();
		
		if(treeModule.getCatalogElementById(view.getId()+"_SCHEDULE") != null)
		{
			treeModule.deleteCatalogElement(view.getId()+"_SCHEDULE");
		}
		
		if(treeModule.getCatalogElementById(view.getId()+"_TASK") != null)
		{
			treeModule.deleteCatalogElement(view.getId()+"_TASK");
		}
	}
	
	/**
	 * Deletes the table's catalog node only when it exists; otherwise nothing happens.
	 */
	public void deleteTable(IResource view)
	{
		String tableId = getMppTableId(view.getId());
		CatalogTreeModule catalogTreeModule = CatalogTreeModule.getInstance();
		CatalogElement element = catalogTreeModule.getCatalogElementById(tableId);
		if(element != null)
		{
			catalogTreeModule.deleteCatalogElement(tableId);
		}
	}
	
	public void updateSchedule(String json)
	{
		// Only JSON object text is handled. A missing id, schedule node or schedule record leaves
		// everything unchanged.
		if(!StringUtil.isNullOrEmpty(json) && json.startsWith("{"))
		{
			JSONObject object = new JSONObject(json);
			String id = getJSONValue(object, "id");
			if(id != null)
			{
				ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(id+"_SCHEDULE");
				if(node != null)
				{
					Schedule schedule = ScheduleTaskDAOFactory.getScheduleDAO().load(id+"_SCHEDULE");
					if(schedule != null)
					{
						// Keys that are absent or JSON null set the matching schedule field to
						// null.
						String creatuserauth = getJSONValue(object, "creatuserauth");
						String username = getJSONValue(object, "username");
						String userpwd = getJSONValue(object, "userpwd");
						
						schedule.setCreatuserauth(creatuserauth);
						schedule.setUsername(username);
						schedule.setUserpwd(userpwd);
						
						ScheduleTaskDAOFactory.getScheduleDAO().update(schedule);
					}
				}
			}
		}
	}
	
	/**
	 * Returns null for a null object, a missing key or JSON null. Any other value is converted
	 * with toString, so the number 5 gives "5".
	 */
	private String getJSONValue(JSONObject json, String key)
	{
		if(json!= null && json.has(key))
		{
			Object obj = json.get(key);
			if(obj instanceof JSONNull)
			{
				return null;
			}
			return obj.toString();
		}
		return null;
	}
	
	public String getOwnerUser(String id)
	{
		// Returns null when the node is missing or has no owner.
		CatalogElement element = CatalogTreeModule.getInstance().getCatalogElementById(id);
		if(element != null)
		{
			IAssignee owner = element.getAssignedPermission().getOwner();
			if(owner != null)
				return owner.getName();
		}
		return null;
	}
	
	private static class QuararixSchema extends FreeQueryCatalogTreeHelper.Schema {
		/**
		 * Each of the two static helpers loads the cache data source, so the constructor loads it
		 * twice.
		 */
		public QuararixSchema() {
			super(getSchemaId(),getSchemaName());
		}

		/**
		 * Example: for CLICK_HOUSE the result is "SCHEMA.QuararixCache.smartbimpp". Other drivers
		 * end in ".null". This needs the cache data source to exist, or the call fails with a
		 * NullPointerException.
		 */
		private static String getSchemaId(){
			DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(DS_QUARARIX_MPP);
			DBType type = ds.getDriverType();
			String id = null;
			switch(type){
				case PRESTO:
					id = "smartbicache.shive";
					break;
				case CLICK_HOUSE:
					id = "smartbimpp";
					break;
				case VERTICA:
					id = "smartbivertica";
					break;
				case XINGHUAN:
					id = "smartbitdh";
					break;
				default:
					break;
			}
			return "SCHEMA."+ QUARARIX_MPP+"."+ id;
		}
		
		private static String getSchemaName(){
			DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(DS_QUARARIX_MPP);
			DBType type = ds.getDriverType();
			switch(type){
				case PRESTO:
					return "smartbicache.shive";
				case CLICK_HOUSE:
					return "smartbimpp";
				case VERTICA:
					return "smartbivertica";
				case XINGHUAN:
					return "smartbitdh";
				// Other drivers get "DEFAULT" here, while getSchemaId gives an id ending in
				// ".null" for them.
				default:
					return "DEFAULT";
			}
		}
		
		/**
		 * Runs a create statement for the listed drivers and returns schemaName unchanged. For
		 * PRESTO the statement names a fixed schema rather than schemaName.
		 */
		private static String createSchemaIfNotExists(String schemaName){
			DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(DS_QUARARIX_MPP);
			DBType type = ds.getDriverType();
			
			String createSchemaSql = null;
			
			switch(type){
				case PRESTO:
					createSchemaSql = "create schema if not exists shive";
					break;
				case CLICK_HOUSE:
					createSchemaSql = "CREATE DATABASE IF NOT EXISTS " + schemaName;
					break;
				case VERTICA:
				case XINGHUAN:
				// HADOOP_HIVE gets a create statement, but getSchemaName maps it to "DEFAULT".
				// Unlisted drivers get none: their default schema is used.
				case HADOOP_HIVE:
					createSchemaSql = "create schema if not exists "+schemaName;
					break;
				default:
					return schemaName;
			}
			
			Connection conn = null;
			Statement st = null;
				
			try {
				// The statement and connection are closed in finally. Any failure is wrapped as
				// SQL_ERROR with the SQL text as detail.
				conn = CopyCSVToDBUtil.getConnection(ds.getId());
				st = conn.createStatement();
				PreparedStatementWarp.executeUpdate(
						st,
						DBSQLUtil.createSQLLog(ds.getAlias(), "system",
								FreeQueryModule.getInstance().getStateModule(),
								createSchemaSql));
				return schemaName;
			} catch (Exception e) {
				throw new QuararixException(CommonErrorCode.SQL_ERROR, e).setDetail(createSchemaSql);
			} finally {
				DbUtil.closeDBObject(null, st, conn);
			}	
			
		}
	}
	
	/**
	 * Returns false when the cache data source is missing. Example: schema "smartbimpp" and table
	 * "X" run "drop table if exists smartbimpp.X"; for INFOBRIGHT the table name is used alone.
	 */
	public boolean dropMppTable(String tableName){
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(DS_QUARARIX_MPP);
		if (dataSource != null) {
			Connection conn = null;
			String sql = null;
			Statement st = null;
			try{
				conn = ConnectionPool.getInstance().getConnection(dataSource.getId());
				st = conn.createStatement();
				String schema = "";
				if(dataSource.getDriverType() != DBType.INFOBRIGHT){
					schema = new QuararixSchema().getName() + ".";
				}	
				sql = "drop table if exists " + schema + tableName;
				PreparedStatementWarp.executeUpdate(st,
						DBSQLUtil.createSQLLogInSystem(FreeQueryModule
								.getInstance().getStateModule(), sql));
			} 	catch (Exception e) {
				throw new QuararixException(CommonErrorCode.SQL_ERROR, e).setDetail(sql);
			} finally {
				try {
					if(st != null){
						st.close();
					}
					if(conn != null){
						conn.close();
					}
				} 	catch (SQLException e) {
					// A failure while closing is also reported as SQL_ERROR with the same SQL.
					throw new QuararixException(CommonErrorCode.SQL_ERROR, e).setDetail(sql);
				}
			}
			return true;
		}
		return false;
	}
	
	public String getSchemaName() {
		return new QuararixSchema().getName();
	}
	
	/**
	 * Gives null for INFOBRIGHT and the schema name otherwise, including when the data source is
	 * missing.
	 */
	public String getDbMppSchema() {
		String schemaName = new QuararixSchema().getName();
		DataSource dataSource = DataSourceService.getInstance().getDataSource(DS_QUARARIX_MPP);
		if(dataSource == null){
			return schemaName;
		}
		if(dataSource.getDriverType() == DBType.INFOBRIGHT){
			schemaName = null;
		}
		return schemaName;
	}
	
	public String getUnionMppTableId(String id){
		try{
			String schemaName = QuararixSchema.getSchemaName();
			// Example: with schema "smartbimpp" and id "X", the result is
			// "TAB.QuararixUnionDB.QuararixCache.QuararixCache.smartbimpp.X".
			return "TAB.QuararixUnionDB.QuararixCache.QuararixCache." + schemaName +"."+id;
		}catch(RuntimeException e){
			HibernateUtil.rollbackSession();
			throw e;
		}
		
	}
	
	/**
	 * Runs on a job thread. It finds or creates the schema node under the cache data source, then
	 * finds or creates the user's folder under it.
	 */
	private class UserElementCreateThread implements Callable<CatalogElement>{
		private CatalogTreeModule catalogTreeModule;
		private IUser u;
		private CatalogElement userElement;
		private String schemaName;
		private QuararixSchema schemaObj;
		
		public UserElementCreateThread(CatalogTreeModule catalogTreeModule,IUser u,String schemaName,QuararixSchema schemaObj){
			this.catalogTreeModule = catalogTreeModule;
			this.u = u;
			this.schemaName = schemaName;
			this.schemaObj = schemaObj;
		}
		@Override
		public CatalogElement call() throws Exception {
			CatalogElement schema = catalogTreeModule.getChildElementByName(DS_QUARARIX_MPP, schemaObj.getName());
			// This path runs only when schemaName is empty, which is the INFOBRIGHT case in
			// createUserCatalog.
			if(schema == null && StringUtil.isNullOrEmpty(schemaName)){
				// 旧版本以 "null" 命名的默认 schema 节点改名为 DEFAULT
				schema = catalogTreeModule.getChildElementByName(DS_QUARARIX_MPP, "null");
				if(schema != null && schema.getId().endsWith(".null")){
					JSONObject jsonNode = new JSONObject();
					jsonNode.put("name", "DEFAULT");
					jsonNode.put("alias", "DEFAULT");
					catalogTreeModule.updateCatalogNode(schema.getId(), jsonNode.toString(), null);
					schema = catalogTreeModule.getChildElementByName(DS_QUARARIX_MPP, "DEFAULT");
				}
			}
			if (schema == null) {
				// Marks WRITE access on the cache data source as granted in the request-scoped
				// ACCESSIBLE_MAP before the node is created. The schema node is created with order
				// 10000.
				Map<PurviewType, Map<String, Boolean>> accessibleMap = (Map<PurviewType, Map<String, Boolean>>) CatalogTreeModule
						.getInstance().getStateModule()
						.getRequestAttribute("ACCESSIBLE_MAP");
				if (accessibleMap == null) {
					accessibleMap = new HashMap<PurviewType, Map<String, Boolean>>();
					CatalogTreeModule.getInstance().getStateModule()
							.setRequestAttribute("ACCESSIBLE_MAP", accessibleMap);
				}
				Map<String, Boolean> map = accessibleMap.get(PurviewType.WRITE);
				if (map == null) {
					map = new HashMap<String, Boolean>();
					accessibleMap.put(PurviewType.WRITE, map);
				}
				map.put(DS_QUARARIX_MPP, Boolean.TRUE);
				
				catalogTreeModule.createResourceNode(DS_QUARARIX_MPP, schemaObj, CatalogElementType.SCHEMA.name(), 10000);
				schema = catalogTreeModule.getChildElementByName(DS_QUARARIX_MPP, schemaObj.getName());
			}
			// The user folder is matched by user name, not by alias.
			userElement = catalogTreeModule.getChildElementByName(schema.getId(), u.getName());
			
			if (userElement == null) {
				String tempalias = u.getAlias();
				
				// 别名重复时追加序号，最多尝试 100 次
				for(int i = 0; catalogTreeModule.hasDuplicateName(schema.getId(), u.getName(), tempalias) && i < 100; i++, tempalias = u.getAlias()+"("+i+")");
				
				// The loop's first retry is "<alias>(1)". Example: with "Ann" and "Ann(1)" taken,
				// the result is "Ann(2)". It stops after 100 tries even if a duplicate remains.
				final String finalAlias = tempalias.intern();
				// Example: schema id "SCHEMA.QuararixCache.smartbimpp" and alias "Ann" give
				// "SCHEMA.QuararixCache.smartbimpp.Ann".
				final String finalId = schemaObj.getId() + "." + finalAlias;
				
				Map<PurviewType, Map<String, Boolean>> accessibleMap = (Map<PurviewType, Map<String, Boolean>>) CatalogTreeModule
						.getInstance().getStateModule()
						.getRequestAttribute("ACCESSIBLE_MAP");
				if (accessibleMap == null) {
					accessibleMap = new HashMap<PurviewType, Map<String, Boolean>>();
					CatalogTreeModule.getInstance().getStateModule()
							.setRequestAttribute("ACCESSIBLE_MAP", accessibleMap);
				}
				Map<String, Boolean> map = accessibleMap.get(PurviewType.WRITE);
				if (map == null) {
					map = new HashMap<String, Boolean>();
					accessibleMap.put(PurviewType.WRITE, map);
				}
				// The same WRITE marker is set for the schema node before the user folder is
				// created in it.
				map.put(schema.getId(), Boolean.TRUE);
				
				userElement = catalogTreeModule.createResourceNode(schema.getId(), new IResource() {

					public String getName() {
						return u.getName();
					}

					@Override
					public String getId() {
						return finalId;
					}

					@Override
					public String getDesc() {
						return u.getDesc();
					}

					@Override
					public String getAlias() {
						return finalAlias;
					}

				}	, "DEFAULT_TREENODE");
				
				// Permissions are applied only to a folder created here; an existing folder is
				// returned as found.
				CatalogTreeHelper.updateQuararixMppPermission(userElement, null);
			}
			return userElement;
		}
	}
}
