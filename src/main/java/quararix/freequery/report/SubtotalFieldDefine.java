package quararix.freequery.report;

import quararix.freequery.util.AggregateMethod;

/**
 * How a field (by the id of its report field) is aggregated in subtotals and the total.
 */
public class SubtotalFieldDefine {

	private final String id;

	private final AggregateMethod type;

	/**
	 * Neither argument is checked. A null id or type is kept and shows as null in toString.
	 */
	public SubtotalFieldDefine(String id, AggregateMethod type) {
		this.id = id;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public AggregateMethod getType() {
		return type;
	}

	@Override
	public String toString() {
		return id + ":" + type;
	}
}
