package quararix.scheduletask.runneragent;

import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostDeleteEventListener;

import quararix.catalogtree.ResourceTreeNode;
import quararix.scheduletask.ScheduleTaskModule;

/**
 * Once the deletion of the catalog node of a schedule is committed, takes the schedule's trigger
 * out of the scheduler; for the node of a task, the triggers of the task's schedules. Registered
 * in hibernate.cfg.xml for post-commit-delete.
 */
public class ScheduleNodeDeleteListener implements PostDeleteEventListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Running after commit, a deletion that is rolled back keeps its trigger.
	 */
	public void onPostDelete(PostDeleteEvent event) {
		// Every deleted entity reaches the listener; only catalog nodes concern it.
		if (!(event.getEntity() instanceof ResourceTreeNode))
			return;
		ResourceTreeNode node = (ResourceTreeNode) event.getEntity();
		// Nodes of other types, such as the folders, leave the scheduler as it is.
		if (ScheduleTaskModule.SCHEDULE.equals(node.getType()))
			ScheduleSDK.getInstance().remove(node.getId());
		else if (ScheduleTaskModule.TASK.equals(node.getType()))
			ScheduleSDK.getInstance().removeTask(node.getId());
	}
}
