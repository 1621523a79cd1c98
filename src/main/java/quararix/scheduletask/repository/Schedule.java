package quararix.scheduletask.repository;

import java.util.Date;

import quararix.repository.IResource;
import quararix.scheduletask.schedule.TimeType;

/**
 * A schedule (table t_schedule): when its task runs (a Quartz cron expression, from the start day
 * on), whether it is active, its owner, and the account it runs as.
 */
public class Schedule implements IResource {

	private String id;

	private String name;

	private String alias;

	private String desc;

	private String taskId;

	private boolean active;

	private Date startDate;

	private TimeType timeType;

	/**
	 * A Quartz cron expression, for example "0 0 2 * * ?" fires every day at 2:00.
	 */
	private String cron;

	private String owner;

	/**
	 * The account fields; ScheduleTaskStorageService clears all three whenever it stores a
	 * schedule.
	 */
	private String creatuserauth;

	private String username;

	private String userpwd;

	public String getId() {
		return id;
	}

	/**
	 * Setters of package scope: outside this package only active and the account fields can be
	 * changed.
	 */
	void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	void setDesc(String desc) {
		this.desc = desc;
	}

	public String getTaskId() {
		return taskId;
	}

	void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * The day the schedule starts on (its first moment).
	 */
	public Date getStartDate() {
		return startDate;
	}

	void setStartDate(Date startDate) {
		// The storage service sets midnight of the day, in the default time zone.
		this.startDate = startDate;
	}

	void setTimeType(TimeType timeType) {
		this.timeType = timeType;
	}

	public String getCron() {
		return cron;
	}

	void setCron(String cron) {
		this.cron = cron;
	}

	/**
	 * The name of the user the schedule runs for.
	 */
	public String getOwner() {
		return owner;
	}

	void setOwner(String owner) {
		this.owner = owner;
	}

	public void setCreatuserauth(String creatuserauth) {
		this.creatuserauth = creatuserauth;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setUserpwd(String userpwd) {
		this.userpwd = userpwd;
	}
}
