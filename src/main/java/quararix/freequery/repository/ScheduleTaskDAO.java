package quararix.freequery.repository;

import quararix.repository.BaseDAO;

/**
 * The DAO of the schedule tasks.
 */
public class ScheduleTaskDAO extends BaseDAO<ScheduleTask> {

	/**
	 * Passing the class lets the inherited finders and loads work on ScheduleTask.
	 */
	public ScheduleTaskDAO() {
		super(ScheduleTask.class);
	}
}
