package quararix.scheduletask.runneragent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

import quararix.TestServer;
import quararix.catalogtree.CatalogTreeModule;
import quararix.repository.HibernateUtil;
import quararix.scheduletask.ScheduleTaskModule;
import quararix.scheduletask.TaskType;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;
import quararix.scheduletask.repository.ScheduleTaskStorageService;
import quararix.scheduletask.repository.Task;
import quararix.scheduletask.schedule.TimeType;
import quararix.state.StateModule;
import quararix.usermanager.UserManagerModule;

public class ScheduleSDKTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		StateModule.getInstance().setCurrentUser(UserManagerModule.getInstance().getUserById("ADMIN"));
	}

	/**
	 * A task and a daily schedule made as BusinessViewScheduleService makes them.
	 */
	@Test
	public void anActiveScheduleHasItsCronTriggerUntilItsNodeOrItsTasksNodeIsDeleted() throws Exception {
		Task task = new Task();
		task.setId("DS1_TASK");
		task.setName("DS1");
		task.setType(TaskType.CUSTOM);
		task.setDefineXml("<task version=\"2.0\" dataSetId=\"DS1\"/>");
		ScheduleTaskDAOFactory.getTaskDAO().save(task);
		ScheduleTaskModule.getInstance().getCatalogTreeModule().createResourceNode("TASKS", task, "TASK");
		String id = ScheduleTaskStorageService.getInstance().createTimeScheduleInternal("DS1_SCHEDULE", "DS1", "DS1",
				"", "DS1_TASK", true, "0", "0", new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "1", "0",
				TimeType.DAY.name(), "0 0 1 /1 * ? *", true, "admin", "", "", "SCHEDULES", false, "", "");
		ScheduleSDK.getInstance().active(id);
		HibernateUtil.commitSession();

		Scheduler scheduler = new StdSchedulerFactory().getScheduler(ScheduleSDK.NAME);
		TriggerKey key = TriggerKey.triggerKey("DS1_SCHEDULE", ScheduleSDK.GROUP);
		CronTrigger trigger = (CronTrigger) scheduler.getTrigger(key);
		assertEquals("0 0 1 /1 * ? *", trigger.getCronExpression());
		Calendar next = Calendar.getInstance();
		next.setTime(trigger.getNextFireTime());
		assertEquals(1, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, next.get(Calendar.MINUTE));

		CatalogTreeModule.getInstance().deleteCatalogElement("DS1_TASK");
		HibernateUtil.commitSession();
		assertNull(scheduler.getTrigger(key));

		ScheduleSDK.getInstance().active(id);
		HibernateUtil.commitSession();
		assertEquals("0 0 1 /1 * ? *", ((CronTrigger) scheduler.getTrigger(key)).getCronExpression());
		CatalogTreeModule.getInstance().deleteCatalogElement("DS1_SCHEDULE");
		HibernateUtil.commitSession();
		assertNull(scheduler.getTrigger(key));
	}
}
