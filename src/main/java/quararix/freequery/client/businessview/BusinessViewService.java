package quararix.freequery.client.businessview;

import java.util.List;

import quararix.framework.IModule;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.SQLQuery;
import quararix.freequery.util.QueryRelationType;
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

	/**
	 * Nothing to set up.
	 */
	public void activate() {
	}

	/**
	 * Opens a business view of the data source over the fields (by id: stored fields, calculated
	 * fields ...), one output field each, in their order, and keeps it in the session under its
	 * id, which is returned (for ClientReportService.initFromBizViewInternal).
	 */
	public String openBusinessView(String dsId, List<String> fieldIds) {
		BusinessViewBO view = new BusinessViewBO();
		view.setDataSourceID(dsId);
		SQLQuery query = view.createSQLQuery();
		query.setQueryRelation(QueryRelationType.MAIN);
		// One select field per id, in list order. A repeated id is passed on twice.
		for (String fieldId : fieldIds)
			query.createSelectField(fieldId);
		return keep(view);
	}

	/**
	 * Opens a business view of the data source whose query is the SQL text (a script may have
	 * statements before and after its query); its columns are those of the query's result.
	 */
	public String openRawSqlView(String dsId, String sql) {
		BusinessViewBO view = new BusinessViewBO();
		view.setDataSourceID(dsId);
		view.createRawSqlQuery(sql);
		return keep(view);
	}

	/**
	 * Opens a business view of the data source that calls the registered procedure (by id), with
	 * the procedure's result fields (by id) as output fields.
	 */
	public String openProcedureView(String dsId, String procedureId, List<String> fieldIds) {
		BusinessViewBO view = new BusinessViewBO();
		view.setDataSourceID(dsId);
		view.createProcedureQuery(procedureId);
		for (String fieldId : fieldIds) {
			// The output field id is the view id and the field id joined by a dot: view "V" and
			// field "F" give "V.F".
			BusinessViewOutputFieldBO field = new BusinessViewOutputFieldBO(view.getId() + "." + fieldId, view.getId());
			field.setRefBasicFieldId(fieldId);
			view.getOutputFieldList().add(field);
		}
		return keep(view);
	}

	private static String keep(BusinessViewBO view) {
		// Kept under the view's own id, which the client then uses to refer to it.
		FreeQueryModule.getInstance().getStateModule().setSessionAttribute(view.getId(), view);
		return view.getId();
	}

	/**
	 * Ends the view: it leaves the session and the pool of views, and the results pooled for it
	 * are let go.
	 */
	public void closeBusinessView(String bizViewId) {
		// Removes the view from the session, then from the pool of views, then releases its pooled
		// results.
		FreeQueryModule.getInstance().getStateModule().removeSessionAttribute(bizViewId);
		BusinessViewBOPool.getInstance().remove(bizViewId);
		DBSQLResultStorePool.getInstance().clearInvalidateByBizViewId(bizViewId);
	}
}
