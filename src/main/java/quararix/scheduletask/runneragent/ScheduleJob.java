package quararix.scheduletask.runneragent;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

import quararix.repository.HibernateUtil;
import quararix.scheduletask.repository.Schedule;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;
import quararix.scheduletask.repository.Task;

/**
 * The job a schedule's trigger fires: runs the schedule's task. The work of a task is done by the
 * executor class its XML names, which is not part of this server, so a run is recorded in the
 * log. A schedule that is gone or inactive, or whose task is gone, loses its trigger instead.
 */
public class ScheduleJob implements Job {

	private static final Logger log = Logger.getLogger(ScheduleJob.class);

	public void execute(JobExecutionContext context) {
		// The job's key name is taken as the schedule's id.
		String scheduleId = context.getJobDetail().getKey().getName();
		try {
			Schedule schedule = ScheduleTaskDAOFactory.getScheduleDAO().load(scheduleId);
			Task task = schedule == null ? null : ScheduleTaskDAOFactory.getTaskDAO().load(schedule.getTaskId());
			// The schedule cannot be null here once a task was found, since the task is loaded
			// only for an existing schedule.
			if (task == null || !schedule.isActive()) {
				ScheduleSDK.getInstance().remove(scheduleId);
				return;
			}
			log.info("Schedule " + scheduleId + " of " + schedule.getOwner() + " runs task " + task.getId() + ": "
					+ task.getDefineXml());
		} finally {
			// The job only reads, and a Quartz thread has no request end that would commit, so its
			// session is rolled back and closed here.
			HibernateUtil.rollbackSession();
		}
	}
}
