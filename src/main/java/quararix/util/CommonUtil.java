package quararix.util;

import java.util.Timer;

/**
 * Shared helpers of the server: the timer on which watchdogs of things that may get stuck (borrowed
 * pool objects, long SQL) are scheduled.
 */
public class CommonUtil {

	private static final CommonUtil instance = new CommonUtil();

	/**
	 * A daemon timer, so that it never keeps the server from stopping.
	 */
	public final Timer stuckTimer = new Timer("quararix_stuck_timer", true);

	public static CommonUtil getInstance() {
		return instance;
	}
}
