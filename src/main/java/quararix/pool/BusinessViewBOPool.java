package quararix.pool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.repository.Parameter;

/**
 * The business views in use, by id, so that the query engine finds a view wherever it runs. The
 * pool does not keep a view alive: a view leaves it when it is closed or when nothing else (e.g.
 * the session) holds it any more.
 */
public class BusinessViewBOPool {

	private static final BusinessViewBOPool instance = new BusinessViewBOPool();

	/**
	 * Weak references, so the pool alone does not keep a view alive. A concurrent map, because get
	 * removes cleared entries while getViews walks the keys and other threads use the pool.
	 */
	private final Map<String, WeakReference<BusinessViewBO>> views = new ConcurrentHashMap<String, WeakReference<BusinessViewBO>>();

	public static BusinessViewBOPool getInstance() {
		return instance;
	}

	public void put(BusinessViewBO view) {
		// A view of an id already present replaces the earlier one.
		views.put(view.getId(), new WeakReference<BusinessViewBO>(view));
	}

	public BusinessViewBO get(String id) {
		// A null id gives null instead of reaching ConcurrentHashMap.get, which rejects null.
		WeakReference<BusinessViewBO> ref = id == null ? null : views.get(id);
		BusinessViewBO view = ref == null ? null : ref.get();
		if (ref != null && view == null)
			views.remove(id);
		return view;
	}

	public void remove(String id) {
		views.remove(id);
	}

	/**
	 * The views in the pool.
	 */
	public List<BusinessViewBO> getViews() {
		// The list holds the views strongly, so none of them is collected while a caller uses it.
		List<BusinessViewBO> list = new ArrayList<BusinessViewBO>();
		for (String id : views.keySet()) {
			BusinessViewBO view = get(id);
			if (view != null)
				list.add(view);
		}
		return list;
	}

	/**
	 * The parameter changed: the views that use it (all but the one given, which may be null)
	 * leave the pool, and the results pooled for them are let go.
	 */
	public void cleanInvalidateObjects(Parameter param, BusinessViewBO except) {
		for (BusinessViewBO view : getViews()) {
			// The view given and views with no main query are kept.
			if (view == except || view.getMainQuery() == null)
				continue;
			boolean uses;
			try {
				uses = false;
				for (OutputParameter p : view.getOutputParameters())
					uses |= p.getId().equals(param.getId());
			} catch (RuntimeException e) {
				// a view whose query cannot be made any more is let go as well
				uses = true;
			}
			if (uses) {
				remove(view.getId());
				// The view's pooled result stores are dropped along with it.
				DBSQLResultStorePool.getInstance().clearInvalidateByBizViewId(view.getId());
			}
		}
	}
}
