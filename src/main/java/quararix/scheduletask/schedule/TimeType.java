package quararix.scheduletask.schedule;

/**
 * How often a schedule fires.
 */
public enum TimeType {
	/**
	 * The one frequency; a switch on it has no other case.
	 */
	DAY
}
