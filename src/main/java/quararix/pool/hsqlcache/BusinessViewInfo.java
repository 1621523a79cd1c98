package quararix.pool.hsqlcache;

/**
 * The business view a cached result belongs to: its id and name.
 */
public class BusinessViewInfo {

	private final String businessViewId;

	private final String name;

	public BusinessViewInfo(String businessViewId, String name) {
		this.businessViewId = businessViewId;
		this.name = name;
	}

	public String getBusinessViewId() {
		return businessViewId;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// E.g. "Sales (BV1)". A null name prints as "null (BV1)".
		return name + " (" + businessViewId + ")";
	}
}
