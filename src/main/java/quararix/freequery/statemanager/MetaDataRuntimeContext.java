package quararix.freequery.statemanager;

import quararix.freequery.metadata.AbstractFieldBO;
import quararix.freequery.metadata.AbstractTable;
import quararix.freequery.metadata.BasicFieldBO;
import quararix.freequery.metadata.BusinessAttributeBO;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.CalcFieldBO;
import quararix.freequery.metadata.JavaQueryFieldBO;
import quararix.freequery.metadata.ProcedureFieldBO;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicProcedureField;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.CalcField;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.JavaQueryDefineField;
import quararix.freequery.repository.Parameter;
import quararix.oltp.FreeQueryModule;
import quararix.pool.BusinessViewBOPool;

/**
 * Finds the metadata objects of the running queries by id: business views (in the session, else in
 * the pool of views), their output fields, and the stored fields, tables and parameters.
 */
public class MetaDataRuntimeContext {

	/**
	 * A single instance is made eagerly; the class keeps no other state.
	 */
	private static final MetaDataRuntimeContext instance = new MetaDataRuntimeContext();

	public static MetaDataRuntimeContext getInstance() {
		return instance;
	}

	/**
	 * The view, or null.
	 */
	public BusinessViewBO searchBusinessView(String id) {
		// The session is asked first, so a view held in the current session wins over a pooled
		// view with the same id. A null id skips the session.
		Object view = id == null ? null : FreeQueryModule.getInstance().getStateModule().getSessionAttribute(id);
		// A session value under the id that is not a view is ignored, and the pool is asked
		// instead.
		return view instanceof BusinessViewBO ? (BusinessViewBO) view : BusinessViewBOPool.getInstance().get(id);
	}

	/**
	 * The field of the id, or null: an output field of a view in use, a stored field, calculated
	 * field, business attribute, field of a Java query or result field of a procedure.
	 */
	public AbstractFieldBO searchAbstractFieldBO(String id) {
		// A null id returns null before any lookup.
		if (id == null)
			return null;
		// Pooled views are scanned before the stored objects, so an output field wins over a
		// stored field with the same id. Among views, pool order decides.
		for (BusinessViewBO view : BusinessViewBOPool.getInstance().getViews())
			for (BusinessViewOutputFieldBO f : view.getOutputFieldList())
				if (id.equals(f.getId()))
					return f;
		// The stored kinds are tried in this order and the first hit returns. Reordering them
		// changes what an id found in several kinds resolves to.
		BasicField field = FreeQueryDAOFactory.getBasicFieldDAO().load(id);
		if (field != null)
			return new BasicFieldBO(field);
		CalcField calc = FreeQueryDAOFactory.getCalcFieldDAO().load(id);
		if (calc != null)
			return new CalcFieldBO(calc);
		BusinessAttribute attr = FreeQueryDAOFactory.getBusinessAttributeDAO().load(id);
		if (attr != null)
			return new BusinessAttributeBO(attr);
		JavaQueryDefineField javaField = FreeQueryDAOFactory.getJavaQueryDefineFieldDAO().load(id);
		if (javaField != null)
			return new JavaQueryFieldBO(javaField);
		BasicProcedureField procField = FreeQueryDAOFactory.getBasicProcedureFieldDAO().load(id);
		// null when no kind knows the id.
		return procField == null ? null : new ProcedureFieldBO(procField);
	}

	/**
	 * The field as an expression of the view names it: an output field of the view, else as
	 * searchAbstractFieldBO finds it.
	 */
	public AbstractFieldBO searchField(String id, String bizViewId) {
		// Unlike searchAbstractFieldBO, this looks in the named view first, including a view held
		// only in the session.
		BusinessViewBO view = searchBusinessView(bizViewId);
		if (view != null)
			for (BusinessViewOutputFieldBO f : view.getOutputFieldList())
				if (f.getId().equals(id))
					return f;
		return searchAbstractFieldBO(id);
	}

	public Parameter searchParameter(String id) {
		return FreeQueryDAOFactory.getParameterDAO().load(id);
	}

	/**
	 * The stored table, or null.
	 */
	public AbstractTable searchInnerTable(String id) {
		// Each call wraps a new AbstractTable, so callers never share one.
		BasicTable table = FreeQueryDAOFactory.getBasicTableDAO().load(id);
		return table == null ? null : new AbstractTable(table);
	}
}
