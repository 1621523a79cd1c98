package quararix.freequery.metadata;

import java.util.ArrayList;
import java.util.List;

import quararix.freequery.expression.Expression;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicProcedureParam;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.util.QueryType;
import quararix.util.CatalogElementType;

/**
 * A query that calls a stored procedure. A parameter of the view gives its value to the
 * procedure's parameters of the same name (the parameter id's last part).
 */
public class ProcedureQuery extends AbstractQuery {

	private final String procedureId;

	private final Expression expression;

	ProcedureQuery(BusinessViewBO view, String procedureId) {
		super(view);
		this.procedureId = procedureId;
		this.expression = new Expression("", view.getId());
	}

	public String getProcedureId() {
		return procedureId;
	}

	public QueryType getQueryType() {
		return QueryType.PROC;
	}

	CatalogElementType getViewType() {
		return CatalogElementType.PROC_BUSINESS_VIEW;
	}

	/**
	 * No SQL: the store calls the procedure.
	 */
	Expression getTableExpression() {
		return expression;
	}

	public List<String> getBasicProcParamIdByParamId(String paramId) {
		List<String> ids = new ArrayList<String>();
		// Loaded on every call, so the procedure's current stored parameters are used.
		BasicProcedure proc = FreeQueryDAOFactory.getBasicProcedureDAO().load(procedureId);
		// The text after the last dot, e.g. "v1.p1" gives "p1"; an id without a dot is used whole.
		// Matched ignoring case. The list is empty when the procedure no longer loads or has no
		// parameters.
		String name = paramId.substring(paramId.lastIndexOf('.') + 1);
		if (proc != null && proc.getParams() != null)
			for (BasicProcedureParam p : proc.getParams())
				if (name.equalsIgnoreCase(p.getName()))
					ids.add(p.getId());
		return ids;
	}
}
