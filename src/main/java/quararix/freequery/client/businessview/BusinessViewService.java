package quararix.freequery.client.businessview;

import quararix.framework.IModule;
import quararix.oltp.FreeQueryModule;
import quararix.pool.BusinessViewBOPool;
import quararix.pool.DBSQLResultStorePool;

/**
 * The business views of the session.
 */
public class BusinessViewService implements IModule {

	private static final BusinessViewService instance = new BusinessViewService();

	public static BusinessViewService getInstance() {
		return instance;
	}

	public void activate() {
	}

	/**
	 * Ends the view: it leaves the session and the pool of views, and the results pooled for it
	 * are let go.
	 */
	public void closeBusinessView(String bizViewId) {
		FreeQueryModule.getInstance().getStateModule().removeSessionAttribute(bizViewId);
		BusinessViewBOPool.getInstance().remove(bizViewId);
		DBSQLResultStorePool.getInstance().clearInvalidateByBizViewId(bizViewId);
	}
}
