package quararix.catalogtree;

import quararix.repository.OperationLogRecord;

/**
 * Writes the operations on catalog resources to the operation log.
 */
public class OperationLog {

	private static final OperationLog instance = new OperationLog();

	public static OperationLog getInstance() {
		return instance;
	}

	public void addOperationLog(OperationType type, String detail) {
		// Writes the operation's enum name with the detail; the other arguments are passed as
		// null.
		OperationLogRecord.write(type.name(), null, null, null, detail, null);
	}
}
