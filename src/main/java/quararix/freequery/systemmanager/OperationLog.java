/*
 * A single shared instance writes operations on free-query resources to the operation log. Every
 * overload passes the operation type's enum name on to OperationLogRecord.write. Only the last
 * overload fills in the resource type, id and alias; the other two leave them null.
 */
package quararix.freequery.systemmanager;

import java.util.List;

import quararix.freequery.util.OperationType;
import quararix.repository.OperationLogDetail;
import quararix.repository.OperationLogRecord;
import quararix.util.CatalogElementType;

/**
 * Writes the operations on the free-query resources to the operation log.
 */
public class OperationLog {

	private static final OperationLog instance = new OperationLog();

	public static OperationLog getInstance() {
		return instance;
	}

	public void addOperationLog(OperationType type, String detail) {
		OperationLogRecord.write(type.name(), null, null, null, detail, null);
	}

	/**
	 * The same as the first overload, but it also passes the detail records along.
	 */
	public void addOperationLog(OperationType type, String detail, List<OperationLogDetail> details) {
		OperationLogRecord.write(type.name(), null, null, null, detail, details);
	}

	/**
	 * The operation type comes last here, even though it is written first.
	 */
	public void addOperationLog(CatalogElementType resourceType, String id, String alias, String detail,
			OperationType type) {
		OperationLogRecord.write(type.name(), resourceType.name(), id, alias, detail, null);
	}
}
