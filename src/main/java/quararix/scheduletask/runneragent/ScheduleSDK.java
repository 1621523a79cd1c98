package quararix.scheduletask.runneragent;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.simpl.RAMJobStore;
import org.quartz.simpl.SimpleThreadPool;

import quararix.QuararixException;
import quararix.catalogtree.CatalogTreeErrorCode;
import quararix.scheduletask.repository.Schedule;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;
import quararix.util.CommonErrorCode;

/**
 * Runs the schedules in this process: the one Quartz scheduler of the process, with its jobs in
 * memory, holds a cron trigger per active schedule (trigger and job named by the schedule's id),
 * whose job (ScheduleJob) runs the schedule's task.
 */
public class ScheduleSDK {

	/**
	 * The scheduler's instance name; StdSchedulerFactory hands back the one scheduler of this name
	 * in the process.
	 */
	static final String NAME = "QuararixScheduler";

	static final String GROUP = "QUARARIX";

	/**
	 * The job data key of the task id; removeTask finds a task's jobs by it.
	 */
	static final String TASK_ID = "taskId";

	private static final ScheduleSDK instance = new ScheduleSDK();

	private Scheduler scheduler;

	public static ScheduleSDK getInstance() {
		return instance;
	}

	/**
	 * Marks the schedule active and puts its trigger into the scheduler, in place of one it had:
	 * the schedule's cron expression, firing from its start day on (or from now, if that is
	 * later); a firing missed meanwhile is skipped.
	 */
	public void active(String scheduleId) {
		Schedule schedule = ScheduleTaskDAOFactory.getScheduleDAO().load(scheduleId);
		if (schedule == null)
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(scheduleId);
		CronExpression cron;
		try {
			cron = new CronExpression(schedule.getCron());
		} catch (ParseException e) {
			throw new QuararixException(CommonErrorCode.INVOKE_ERROR, e).setDetail(schedule.getCron());
		}
		schedule.setActive(true);
		Date now = new Date();
		// A start day in the past, or none, becomes now, so the trigger never fires for times
		// before its activation.
		Date start = schedule.getStartDate() == null || schedule.getStartDate().before(now) ? now : schedule.getStartDate();
		JobDetail job = JobBuilder.newJob(ScheduleJob.class).withIdentity(scheduleId, GROUP)
				.usingJobData(TASK_ID, schedule.getTaskId()).build();
		Trigger trigger = TriggerBuilder.newTrigger().withIdentity(scheduleId, GROUP).startAt(start)
				.withSchedule(CronScheduleBuilder.cronSchedule(cron).withMisfireHandlingInstructionDoNothing()).build();
		try {
			// Replace is true, so activating an active schedule again swaps its job and trigger
			// instead of failing because the key exists.
			scheduler().scheduleJob(job, Collections.singleton(trigger), true);
		} catch (SchedulerException e) {
			throw new QuararixException(CommonErrorCode.INVOKE_ERROR, e).setDetail(scheduleId);
		}
	}

	/**
	 * Takes the trigger of the schedule out of the scheduler.
	 */
	void remove(String scheduleId) {
		try {
			// Deleting the job also takes its trigger; an id with no job just returns false.
			scheduler().deleteJob(JobKey.jobKey(scheduleId, GROUP));
		} catch (SchedulerException e) {
			throw new QuararixException(CommonErrorCode.INVOKE_ERROR, e).setDetail(scheduleId);
		}
	}

	/**
	 * Takes the triggers of the schedules of the task out of the scheduler.
	 */
	void removeTask(String taskId) {
		try {
			for (JobKey key : scheduler().getJobKeys(GroupMatcher.jobGroupEquals(GROUP))) {
				JobDetail job = scheduler().getJobDetail(key);
				// A job deleted by another thread after the keys were read comes back null and is
				// skipped.
				if (job != null && taskId.equals(job.getJobDataMap().getString(TASK_ID)))
					scheduler().deleteJob(key);
			}
		} catch (SchedulerException e) {
			throw new QuararixException(CommonErrorCode.INVOKE_ERROR, e).setDetail(taskId);
		}
	}

	/**
	 * The scheduler, made and started on first use; its threads do not keep the process alive.
	 */
	private synchronized Scheduler scheduler() throws SchedulerException {
		if (scheduler == null) {
			Properties props = new Properties();
			props.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, NAME);
			props.setProperty(StdSchedulerFactory.PROP_SCHED_MAKE_SCHEDULER_THREAD_DAEMON, "true");
			// The jobs live only in memory, so after a restart no schedule fires until active() is
			// called again.
			props.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, RAMJobStore.class.getName());
			props.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, SimpleThreadPool.class.getName());
			// One worker thread: due schedules run one at a time, and one that waits past the
			// misfire threshold is skipped.
			props.setProperty("org.quartz.threadPool.threadCount", "1");
			props.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
			scheduler = new StdSchedulerFactory(props).getScheduler();
			scheduler.start();
		}
		return scheduler;
	}
}
