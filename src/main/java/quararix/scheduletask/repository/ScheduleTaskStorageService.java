package quararix.scheduletask.repository;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import quararix.QuararixException;
import quararix.catalogtree.CatalogTreeModule;
import quararix.scheduletask.ScheduleTaskModule;
import quararix.scheduletask.schedule.TimeType;
import quararix.util.CommonErrorCode;

/**
 * Keeps schedules in the repository, each with its node in the catalog tree.
 */
public class ScheduleTaskStorageService {

	private static final ScheduleTaskStorageService instance = new ScheduleTaskStorageService();

	public static ScheduleTaskStorageService getInstance() {
		return instance;
	}

	/**
	 * Stores a timed schedule of the task and, when it has none yet, makes its catalog node under
	 * the parent; a stored schedule of that id is overwritten (its account cleared). Answers the
	 * schedule's id. The schedule fires by the Quartz cron expression, from the start day
	 * (yyyy-MM-dd) on, once ScheduleSDK.active() is called. The arguments named unusedN are the
	 * settings the callers pass as fixed values ("0", "0", "1", "0", true, "", "", false, "", "");
	 * nothing here reads them and they are not stored.
	 */
	public String createTimeScheduleInternal(String id, String name, String alias, String desc, String taskId,
			boolean active, String unused7, String unused8, String startDate, String unused10, String unused11,
			String timeType, String cron, boolean unused14, String owner, String unused16, String unused17,
			String parentId, boolean unused19, String unused20, String unused21) {
		ScheduleDAO dao = ScheduleTaskDAOFactory.getScheduleDAO();
		Schedule schedule = dao.load(id);
		// A schedule loaded here belongs to the thread's session, so its changes are written on
		// commit without save().
		boolean isNew = schedule == null;
		if (isNew) {
			schedule = new Schedule();
			schedule.setId(id);
		}
		schedule.setName(name);
		schedule.setAlias(alias);
		schedule.setDesc(desc);
		schedule.setTaskId(taskId);
		schedule.setActive(active);
		try {
			// SimpleDateFormat is not thread-safe, so one is made per call; it parses leniently,
			// so an out-of-range month rolls into the next year instead of failing.
			schedule.setStartDate(new SimpleDateFormat("yyyy-MM-dd").parse(startDate));
		} catch (ParseException e) {
			// An unparseable start day fails the call before anything is saved, with the text as
			// detail.
			throw new QuararixException(CommonErrorCode.INVOKE_ERROR, e).setDetail(startDate);
		}
		// TimeType.valueOf throws IllegalArgumentException for a name that is no constant.
		schedule.setTimeType(TimeType.valueOf(timeType));
		schedule.setCron(cron);
		schedule.setOwner(owner);
		schedule.setCreatuserauth(null);
		schedule.setUsername(null);
		schedule.setUserpwd(null);
		if (isNew)
			dao.save(schedule);
		CatalogTreeModule catalogTree = ScheduleTaskModule.getInstance().getCatalogTreeModule();
		// The node is made only when none has this id, so storing a schedule again keeps its place
		// in the tree and ignores parentId.
		if (catalogTree.getResourceNodeById(id) == null)
			catalogTree.createResourceNode(parentId, schedule, ScheduleTaskModule.SCHEDULE);
		return id;
	}
}
