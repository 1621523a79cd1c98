package quararix.scheduletask;

import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ResourceTreeNode;
import quararix.catalogtree.ResourceTreeNodeDAO;
import quararix.framework.IModule;
import quararix.scheduletask.repository.Schedule;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;
import quararix.scheduletask.runneragent.ScheduleSDK;

/**
 * The module of scheduled tasks. At start it makes the catalog folders of tasks and schedules
 * when they are missing and gives each active schedule that still has its catalog node its
 * trigger again (the scheduler keeps them in memory only).
 */
public class ScheduleTaskModule implements IModule {

	/**
	 * The catalog node types of a task and of a schedule.
	 */
	public static final String TASK = "TASK";

	public static final String SCHEDULE = "SCHEDULE";

	/**
	 * The folders of tasks and schedules: id, type, alias.
	 */
	private static final String[][] FOLDERS = { { "TASKS", "TASKS", "Tasks" },
			{ "SCHEDULES", "SCHEDULES", "Schedules" } };

	private static final ScheduleTaskModule instance = new ScheduleTaskModule();

	public static ScheduleTaskModule getInstance() {
		return instance;
	}

	public void activate() {
		ResourceTreeNodeDAO dao = ResourceTreeNodeDAO.getInstance();
		for (String[] folder : FOLDERS) {
			// A folder is made only when no node of its id exists, so activation can run on every
			// start.
			if (dao.load(folder[0]) == null) {
				ResourceTreeNode node = new ResourceTreeNode();
				node.setId(folder[0]);
				node.setName(folder[0]);
				node.setType(folder[1]);
				node.setAlias(folder[2]);
				node.setInherited(false);
				dao.save(node);
			}
		}
		for (Schedule schedule : ScheduleTaskDAOFactory.getScheduleDAO().getActiveSchedules()) {
			// An active schedule whose catalog node is gone gets no trigger.
			if (dao.load(schedule.getId()) != null)
				ScheduleSDK.getInstance().active(schedule.getId());
		}
	}

	public CatalogTreeModule getCatalogTreeModule() {
		return CatalogTreeModule.getInstance();
	}
}
