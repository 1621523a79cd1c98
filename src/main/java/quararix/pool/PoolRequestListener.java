package quararix.pool;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

/**
 * At the end of each request, the objects it borrowed from the pools go back to them.
 */
public class PoolRequestListener implements ServletRequestListener {

	public void requestInitialized(ServletRequestEvent event) {
	}

	public void requestDestroyed(ServletRequestEvent event) {
		// Unless this listener is registered, borrowed objects stay counted as held and are never
		// returned.
		BaseQuararixObjectPool.returnAllRequestObjects(event.getServletRequest());
	}
}
