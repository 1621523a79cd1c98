package quararix.freequery.querydata.store;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import quararix.util.CommonUtil;

/**
 * A watchdog of one SQL statement: made as the statement starts and cancelled as it ends; if it
 * is still running after the limit (5 minutes), a warning with the SQL, the time and the thread
 * is logged.
 */
public class StuckSQLTask extends TimerTask {

	/**
	 * The limit is 300000 ms, which is 5 minutes.
	 */
	static final long LIMIT = 300000;

	private static final Logger log = Logger.getLogger(StuckSQLTask.class);

	private static final AtomicInteger cancels = new AtomicInteger();

	private final String sql;

	/**
	 * The start time and the thread are taken in the constructor, so the task must be made on the
	 * thread that runs the statement, just before it starts.
	 */
	private final long start = System.currentTimeMillis();

	private final Thread thread = Thread.currentThread();

	public StuckSQLTask(String sql) {
		this.sql = sql;
		// Without a timer the task is never scheduled; cancel still works and returns false.
		Timer timer = CommonUtil.getInstance().stuckTimer;
		if (timer != null)
			timer.schedule(this, LIMIT);
	}

	@Override
	public void run() {
		// The warning is logged once, not repeated.
		log.warn("SQL running " + (System.currentTimeMillis() - start) + "ms in thread " + thread.getName() + ":\r\n"
				+ sql);
	}

	@Override
	public boolean cancel() {
		// Every call counts towards the purge, whether or not the task was scheduled or had
		// already run.
		boolean cancelled = super.cancel();
		// cancelled tasks stay in the timer's queue until purged: purged once every 100
		if (cancels.incrementAndGet() % 100 == 0) {
			Timer timer = CommonUtil.getInstance().stuckTimer;
			if (timer != null)
				timer.purge();
		}
		return cancelled;
	}
}
