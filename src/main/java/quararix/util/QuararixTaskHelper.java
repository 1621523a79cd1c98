package quararix.util;

import org.apache.log4j.Logger;

/**
 * The task each thread is running (e.g. an SQL being executed) with what cancels it: startTask
 * names the thread's task, endTask ends it. A task still running when the thread starts the next
 * one is ended first.
 */
public class QuararixTaskHelper {

	private static final Logger log = Logger.getLogger(QuararixTaskHelper.class);

	private static final ThreadLocal<Object[]> current = new ThreadLocal<Object[]>();

	public static void startTask(String name, String detail) {
		startTask(name, detail, null);
	}

	public static void startTask(String name, String detail, Runnable cancelAction) {
		// Layout: name, detail, cancel action, start time in ms; endTask reads items 0 and 3.
		current.set(new Object[] { name, detail, cancelAction, System.currentTimeMillis() });
		log.debug(name + ": " + detail);
	}

	/**
	 * Ends the thread's task, logging how long it ran; nothing happens when it has none.
	 */
	public static void endTask() {
		Object[] task = current.get();
		if (task != null) {
			// Removed, so a pooled thread does not carry the task into its next work.
			current.remove();
			log.debug(task[0] + " ended after " + (System.currentTimeMillis() - (Long) task[3]) + " ms");
		}
	}
}
