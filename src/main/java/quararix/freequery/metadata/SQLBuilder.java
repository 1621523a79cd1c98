package quararix.freequery.metadata;

import java.util.ArrayList;
import java.util.List;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.expression.InnerParamProxy;
import quararix.freequery.expression.ParamIgnoreAreaItem;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.OrderBy;
import quararix.freequery.report.OrderByType;
import quararix.freequery.report.ReportField;
import quararix.freequery.report.SubtotalFieldDefine;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.AggregateMethod;

/**
 * The SQL of business views for a query state. For a view whose main query is built from fields
 * (SQLQuery), from the view's table expression (the FROM part, see BusinessViewBO):
 *
 * <pre>
 * select [distinct] &lt;column&gt; as &lt;temp id&gt;, ... from &lt;tables and joins&gt;
 * </pre>
 *
 * one column for each report field of the state (the view's output fields when the state has
 * none), in their order, each named by its temp id; a calculated field that is not built into SQL
 * is NULL (the store calculates it). Then order by the temp ids of the state's orders. Parameters render their values as SQL literals (see ParamValue).
 */
public class SQLBuilder {

	/**
	 * Gives each parameter of the item (also inside areas and statements) the value the state keeps
	 * under its output parameter id; a parameter the state has no value for has none.
	 */
	public static void setParametersValue(IExpressionItem item, BusinessViewState state) {
		// Values are written into the items themselves and stay until the next call, so a shared
		// expression must be set again for each state. Items of other types are left alone.
		if (item instanceof InnerParamProxy) {
			InnerParamProxy p = (InnerParamProxy) item;
			p.setValue(state.getParamValues().get(p.getOutputParamID()));
		} else if (item instanceof ParamIgnoreAreaItem) {
			setParametersValue(((ParamIgnoreAreaItem) item).getExpression(), state);
		} else if (item instanceof Expression) {
			for (IExpressionItem i : ((Expression) item).getExpressionItems())
				setParametersValue(i, state);
		}
	}

	/**
	 * The SQL of a raw SQL expression, with the state's parameter values (of a script: its query).
	 */
	public static String getRawSQL(Expression expr, BusinessViewState state) {
		// Values must be set before getSQLPart renders them as literals.
		setParametersValue(expr, state);
		return expr.getSQLPart().getSqlStr();
	}

	/**
	 * The expression as written, with its markers; the parameter values are in the state.
	 */
	public static String getFullRawSQL(Expression expr, BusinessViewState state) {
		return expr.getPreviewText();
	}

	/**
	 * The view's query for the state (see the class comment); for a view not built from fields,
	 * its raw SQL. While the state lists the values of one field (its distinct field), the query
	 * gives that field's different values, in order.
	 */
	public static String getSQL(Expression expr, BusinessViewState state) {
		BusinessViewBO view = view(expr);
		// Also null when the main query is not an SQLQuery, so raw SQL, procedure and Java views
		// take the raw path.
		if (view == null)
			return getRawSQL(expr, state);
		List<ReportField> fields = fields(view, state);
		ReportField distinct = state.getDistinctField();
		StringBuilder sql = new StringBuilder(select(view, expr, state, fields));
		// The orders of the state are ignored here; "order by 1" sorts by the only column. E.g.
		// temp id F1 gives: select distinct Q.F1 from (...) Q order by 1.
		if (distinct != null)
			return "select distinct Q." + distinct.getTempId() + " from (" + sql + ") Q order by 1";
		List<String> orders = new ArrayList<String>();
		// Orders keep the state's order. An order whose field is not among the report fields is
		// dropped. The type is upper-cased and must name an OrderByType constant, else valueOf
		// throws IllegalArgumentException.
		for (OrderBy o : state.getOrderBys())
			for (ReportField f : fields)
				if (f.getId().equals(o.getFieldId()))
					orders.add(f.getTempId() + " " + OrderByType.valueOf(o.getOrderByType().toUpperCase()).name());
		if (!orders.isEmpty())
			sql.append(" order by ").append(String.join(", ", orders));
		return sql.toString();
	}

	/**
	 * The query of all the view's output fields, wrapped: select * from (...) Q, so that the inner
	 * query can be taken out between the first and the last parenthesis. A view built here has no
	 * conditions: with or without them, the query is the same.
	 */
	public static String getSQLFromAllFields(Expression expr, BusinessViewState state, boolean withConditions) {
		BusinessViewBO view = view(expr);
		if (view == null)
			return "select * from (" + getRawSQL(expr, state) + ") Q";
		// fields(view, null) ignores the state's report fields, so every output field is selected.
		// The state still gives the parameter values.
		return "select * from (" + select(view, expr, state, fields(view, null)) + ") Q";
	}

	/**
	 * The grand-total row: over the view's query for the state (without orders), one column for each report field, in their order: the field's aggregate in the
	 * state's subtotals (SUM, COUNT, COUNT(DISTINCT ...), AVG, MAX, MIN), NULL for a field that is
	 * not aggregated.
	 */
	public static String getAggregateSQL(Expression expr, BusinessViewState state) {
		BusinessViewBO view = view(expr);
		// Only views built from fields have a grand total. A non-SQL view is reported as deleted,
		// like a missing one.
		if (view == null)
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_VIEW_DELETED).setDetail(expr.getBizViewId());
		List<ReportField> fields = fields(view, state);
		StringBuilder sql = new StringBuilder("select ");
		for (int i = 0; i < fields.size(); i++) {
			ReportField f = fields.get(i);
			AggregateMethod method = null;
			// Defines without a type are skipped; when several match, the last one wins.
			if (state.getSubtotal() != null)
				for (SubtotalFieldDefine d : state.getSubtotal().getYAxis())
					if (d.getType() != null && d.getId().equals(f.getId()))
						method = d.getType();
			String column = "Q." + f.getTempId();
			sql.append(i > 0 ? ", " : "");
			// No aggregate and AggregateMethod.NULL both give NULL. Otherwise, e.g. SUM on F1
			// gives SUM(Q.F1) as F1, and DISTINCT_COUNT gives COUNT(DISTINCT Q.F1) as F1.
			if (method == null || method == AggregateMethod.NULL)
				sql.append("NULL");
			else if (method == AggregateMethod.DISTINCT_COUNT)
				sql.append("COUNT(DISTINCT ").append(column).append(')');
			else
				sql.append(method.name()).append('(').append(column).append(')');
			sql.append(" as ").append(f.getTempId());
		}
		// The inner query has no order by; its alias Q is the one the columns above refer to.
		return sql.append(" from (").append(select(view, expr, state, fields)).append(") Q").toString();
	}

	private static BusinessViewBO view(Expression expr) {
		BusinessViewBO view = MetaDataRuntimeContext.getInstance().searchBusinessView(expr.getBizViewId());
		return view != null && view.getMainQuery() instanceof SQLQuery ? view : null;
	}

	/**
	 * The report fields of the state, or (for a null state or one without fields) the view's output
	 * fields.
	 */
	private static List<ReportField> fields(BusinessViewBO view, BusinessViewState state) {
		// The state's own list is returned, not a copy. A null state is allowed.
		if (state != null && !state.getOutputFields().isEmpty())
			return state.getOutputFields();
		List<ReportField> fields = new ArrayList<ReportField>();
		for (BusinessViewOutputFieldBO f : view.getOutputFieldList())
			fields.add(new ReportField(f));
		return fields;
	}

	private static String select(BusinessViewBO view, Expression from, BusinessViewState state, List<ReportField> fields) {
		SQLQuery query = (SQLQuery) view.getMainQuery();
		// Values must be in place before the FROM part is rendered.
		setParametersValue(from, state);
		StringBuilder sql = new StringBuilder("select ");
		if (query.isDistinct())
			sql.append("distinct ");
		for (int i = 0; i < fields.size(); i++)
			sql.append(i > 0 ? ", " : "").append(column(view, fields.get(i))).append(" as ").append(fields.get(i).getTempId());
		sql.append(" from ").append(from.getSQLPart().getSqlStr());
		return sql.toString();
	}

	private static String column(BusinessViewBO view, ReportField field) {
		BusinessViewOutputFieldBO out = field.getBusinessViewField();
		// A report field bound to no view field is matched by id among the view's output fields;
		// the last match wins, and no match throws.
		if (out == null)
			for (BusinessViewOutputFieldBO f : view.getOutputFieldList())
				if (f.getId().equals(field.getId()))
					out = f;
		if (out == null)
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_RUNTIME_FIELD_NOT_EXSIST).setDetail(field.getId());
		AbstractFieldBO ref = out.getReferencedField();
		// Fields not built into SQL still get a NULL column under their temp id, so the column
		// positions stay the same for the store to fill.
		boolean calculated = ref instanceof CalcFieldBO && !((CalcFieldBO) ref).getIsBuildSql()
				|| ref instanceof BusinessAttributeBO && !((BusinessAttributeBO) ref).getIsBuildSql()
				|| ref instanceof BusinessViewCalcFieldBO && !((BusinessViewCalcFieldBO) ref).isBuildSql();
		return calculated ? "NULL" : out.getSQLPart().getSqlStr();
	}
}
