package quararix.repository;

/**
 * One named value of an operation log record, shown in its order (table t_operationlogdetail).
 */
public class OperationLogDetail {

	private String id;

	private String name;

	private String type;

	private String value;

	private int order;

	/**
	 * For Hibernate; OperationLogRecord.write() gives each detail its id.
	 */
	OperationLogDetail() {
	}

	public OperationLogDetail(String name, OperationLogDetailType type, String value, int order) {
		this.name = name;
		// The type is kept as the constant's name.
		this.type = type.name();
		this.value = value;
		this.order = order;
	}

	void setId(String id) {
		this.id = id;
	}
}
