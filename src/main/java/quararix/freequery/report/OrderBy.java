package quararix.freequery.report;

/**
 * An order of a report: the field (by the id of its report field) and the direction.
 */
public class OrderBy {

	private final String fieldId;

	private final OrderByType orderByType;

	public OrderBy(String fieldId, OrderByType orderByType) {
		this.fieldId = fieldId;
		this.orderByType = orderByType;
	}

	public String getFieldId() {
		return fieldId;
	}

	/**
	 * ASC or DESC.
	 */
	public String getOrderByType() {
		// Returns the constant's name, so the value is ASC or DESC; a null direction throws here.
		return orderByType.name();
	}

	@Override
	public String toString() {
		// Prints the field id and the direction, separated by a space.
		return fieldId + " " + orderByType;
	}
}
