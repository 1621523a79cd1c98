package quararix.freequery.metadata;

import java.util.ArrayList;
import java.util.List;

import quararix.freequery.expression.Expression;
import quararix.freequery.util.QueryType;
import quararix.util.CatalogElementType;

/**
 * The main query of a business view: what the view's data come from.
 */
public abstract class AbstractQuery {

	protected final BusinessViewBO view;

	/**
	 * The view this query belongs to. Its output fields decide the select list.
	 */
	protected AbstractQuery(BusinessViewBO view) {
		this.view = view;
	}

	public abstract QueryType getQueryType();

	/**
	 * The type of a view whose main query this is.
	 */
	abstract CatalogElementType getViewType();

	/**
	 * The expression of what the query reads (see BusinessViewBO.getTableExpression).
	 */
	abstract Expression getTableExpression();

	/**
	 * The fields the view's output fields refer to, in their order.
	 */
	public List<AbstractFieldBO> getSelectFields() {
		// A referred field that is missing is added as null, so positions stay aligned with the
		// output fields.
		List<AbstractFieldBO> fields = new ArrayList<AbstractFieldBO>();
		for (BusinessViewOutputFieldBO f : view.getOutputFieldList())
			fields.add(f.getReferencedField());
		return fields;
	}
}
