/*
 * Builds an operation log entry from the caller's arguments plus the current user and remote
 * address taken from the state module. It gives the entry and each of its details a fresh UUID,
 * then saves the entry in the thread's repository session.
 */
package quararix.repository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import quararix.oltp.FreeQueryModule;
import quararix.state.IStateModule;
import quararix.user.IUser;
import quararix.util.UUIDGenerator;

/**
 * One entry of the operation log (table t_operationlog): who did what, when and from where, with
 * its details.
 */
public class OperationLogRecord {

	private String id;

	private Date time;

	private String userName;

	private String remoteAddr;

	private String operation;

	private String resourceType;

	private String resourceId;

	private String resourceAlias;

	private String detail;

	private List<OperationLogDetail> details = new ArrayList<OperationLogDetail>();

	/**
	 * Writes an entry by the current user of the session.
	 */
	public static void write(String operation, String resourceType, String resourceId, String resourceAlias,
			String detail, List<OperationLogDetail> details) {
		IStateModule state = FreeQueryModule.getInstance().getStateModule();
		IUser user = state.getCurrentUser();
		OperationLogRecord record = new OperationLogRecord();
		record.id = UUIDGenerator.generate();
		record.time = new Date();
		// Without a current user the entry keeps a null user name instead of failing.
		record.userName = user == null ? null : user.getName();
		record.remoteAddr = state.getRemoteAddr();
		record.operation = operation;
		record.resourceType = resourceType;
		record.resourceId = resourceId;
		record.resourceAlias = resourceAlias;
		record.detail = detail;
		// The caller's own detail objects receive their ids and are added. A null list leaves the
		// details empty.
		if (details != null) {
			for (OperationLogDetail d : details) {
				d.setId(UUIDGenerator.generate());
				record.details.add(d);
			}
		}
		// The row is written only when the thread's session is committed; a rollback discards it.
		HibernateUtil.currentSession().save(record);
	}
}
