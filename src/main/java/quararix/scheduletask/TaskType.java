package quararix.scheduletask;

/**
 * The kinds of scheduled task.
 */
public enum TaskType {
	/**
	 * The only kind; the work is done by the class the task's XML names.
	 */
	CUSTOM
}
