/*
 * Logs a warning with the elapsed time, the key, the value and the borrower's stack trace for a
 * pooled object that is still held five minutes after it was borrowed.
 */
package quararix.pool;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import quararix.util.CommonUtil;

public class StuckBorrowTask extends TimerTask{

	private final long borrowedAt;
	private final StackTraceElement[] trace;
	private final Object key;
	private final Object value;
	private static volatile int cancelCount = 0;

	StuckBorrowTask(Object key, Object value, StackTraceElement[] trace){
		this.key = key;
		this.value = value;
		this.trace = trace;
		this.borrowedAt = System.currentTimeMillis();
		// Schedules itself on the shared stuck timer to run after 300000 ms; with no timer nothing
		// is scheduled and run never fires, and cancelling before the delay stops the report.
		Timer stuckTimer = CommonUtil.getInstance().stuckTimer;
		if (stuckTimer != null)
			stuckTimer.schedule(this, 300000);
	}

	@Override
	public void run(){
		try {
			
			Logger logger = Logger.getLogger(this.getClass());
			StringBuilder buff = new StringBuilder("Borrowed ");
			buff.append(System.currentTimeMillis() - borrowedAt).append("ms\r\n");
			buff.append("Key:").append(key).append("\r\nValue:").append(value).append("\r\n");
			for(int i = 0;i < trace.length;i++)
				buff.append("\tat ").append(trace[i]).append("\r\n");
			
			logger.warn(buff);
		} catch (Throwable t) {
			Logger.getLogger(this.getClass()).error(t.getMessage(), t);
		}
	}

	@Override
	public boolean cancel(){
		boolean cancel = super.cancel();
		// The old value is compared before the increment, so the purge runs on every 101st cancel:
		// the call that sees 100 resets the count to 0 and removes cancelled tasks from the timer
		// queue.
		if((cancelCount++) >= 100){
			cancelCount = 0;
			Timer stuckTimer = CommonUtil.getInstance().stuckTimer;
			if (stuckTimer != null)
				stuckTimer.purge();
		}
		return cancel;
	}

}
