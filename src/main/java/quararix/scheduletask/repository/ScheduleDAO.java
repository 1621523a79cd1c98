/*
 * Loads schedules through the generic DAO and adds a query for those whose active flag is true.
 */
package quararix.scheduletask.repository;

import java.util.List;

import quararix.repository.BaseDAO;

/**
 * The DAO of the schedules.
 */
public class ScheduleDAO extends BaseDAO<Schedule> {

	public ScheduleDAO() {
		super(Schedule.class);
	}

	public List<Schedule> getActiveSchedules() {
		return find("from Schedule where active = ?", Boolean.TRUE);
	}
}
