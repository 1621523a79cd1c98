package quararix.scheduletask.repository;

import quararix.repository.BaseDAO;

/**
 * Hands out the DAOs of tasks and schedules, one instance of each.
 */
public class ScheduleTaskDAOFactory {

	/**
	 * The DAOs keep no state but the entity class and work in the calling thread's session, so one
	 * of each serves all threads.
	 */
	private static final BaseDAO<Task> taskDAO = new BaseDAO<Task>(Task.class);

	private static final ScheduleDAO scheduleDAO = new ScheduleDAO();

	public static BaseDAO<Task> getTaskDAO() {
		return taskDAO;
	}

	public static ScheduleDAO getScheduleDAO() {
		return scheduleDAO;
	}
}
