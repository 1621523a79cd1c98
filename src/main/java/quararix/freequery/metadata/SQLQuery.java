package quararix.freequery.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.expression.ParamIgnoreAreaItem;
import quararix.freequery.graph.Graph;
import quararix.freequery.graph.GraphNode;
import quararix.freequery.graph.Link;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.TableLinkView;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.QueryRelationType;
import quararix.freequery.util.QueryType;
import quararix.util.CatalogElementType;

/**
 * A query built from fields: it reads the tables of its fields, joined along the table links of
 * the data source, and, if distinct, keeps only different rows. SQLBuilder makes its SQL.
 */
public class SQLQuery extends AbstractQuery {

	private QueryRelationType queryRelation = QueryRelationType.MAIN;

	private boolean distinct;

	SQLQuery(BusinessViewBO view) {
		super(view);
	}

	public QueryType getQueryType() {
		return QueryType.SQL;
	}

	CatalogElementType getViewType() {
		return CatalogElementType.BUSINESS_VIEW;
	}

	/**
	 * The role of the query in its view; a view built here has its main query only.
	 */
	public void setQueryRelation(QueryRelationType queryRelation) {
		this.queryRelation = queryRelation;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	/**
	 * Adds the field (by id: a stored field, calculated field, business attribute ...) as an output
	 * field of the view.
	 */
	public BusinessViewOutputFieldBO createSelectField(String fieldId) {
		// Checked first, so an unknown id never becomes an output field.
		if (MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(fieldId) == null)
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_SELECT_FIELD_NULL).setDetail(fieldId);
		// The output field id is the view id and the field id joined by a dot, e.g. "v1.f7".
		BusinessViewOutputFieldBO field = new BusinessViewOutputFieldBO(view.getId() + "." + fieldId, view.getId());
		field.setRefBasicFieldId(fieldId);
		view.getOutputFieldList().add(field);
		return field;
	}

	/**
	 * The tables of the output fields, the first joined to each other along
	 * the shortest path of table links; refuses (GRAPH_NOT_CONNECTED) when no path leads to one.
	 */
	Expression getTableExpression() {
		// A LinkedHashSet drops repeats and keeps first-found order, so the first table of the
		// first output field is the root of the joins.
		Set<String> tables = new LinkedHashSet<String>();
		for (BusinessViewOutputFieldBO f : view.getOutputFieldList())
			collectTables(f, tables);
		if (tables.isEmpty())
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_SELECT_FIELD_NULL).setDetail(view.getId());
		List<String> ids = new ArrayList<String>(tables);
		// A table marker for Expression to parse, e.g. "^T_t1^".
		StringBuilder from = new StringBuilder("^T_").append(ids.get(0)).append('^');
		if (ids.size() > 1)
			appendJoins(from, ids);
		return new Expression(from.toString(), view.getId());
	}

	/**
	 * Follows referenced fields, calculated expressions and parameter areas down to tables; items
	 * of other types add nothing.
	 */
	private static void collectTables(IExpressionItem item, Set<String> tables) {
		if (item instanceof BasicFieldBO)
			tables.add(((BasicFieldBO) item).getTable().getId());
		else if (item instanceof AbstractTable)
			tables.add(((AbstractTable) item).getId());
		else if (item instanceof BusinessViewOutputFieldBO)
			collectTables(((BusinessViewOutputFieldBO) item).getReferencedField(), tables);
		else if (item instanceof CalcFieldBO)
			collectTables(((CalcFieldBO) item).getExpression(), tables);
		else if (item instanceof BusinessAttributeBO)
			collectTables(((BusinessAttributeBO) item).getExpression(), tables);
		else if (item instanceof BusinessViewCalcFieldBO)
			collectTables(((BusinessViewCalcFieldBO) item).getExpression(), tables);
		else if (item instanceof ParamIgnoreAreaItem)
			collectTables(((ParamIgnoreAreaItem) item).getExpression(), tables);
		else if (item instanceof Expression)
			for (IExpressionItem i : ((Expression) item).getExpressionItems())
				collectTables(i, tables);
	}

	/**
	 * The table links of the data source are kept in the layouts of its table link views, as JSON:
	 * {"links":[{"srcField":"&lt;field id&gt;","destField":"&lt;field id&gt;"}, ...]}, each an
	 * equality of two fields of two tables.
	 */
	private void appendJoins(StringBuilder from, List<String> ids) {
		// Every table id has a single GraphNode shared by all links and lookups.
		Map<String, GraphNode> nodes = new HashMap<String, GraphNode>();
		Map<String, String> on = new HashMap<String, String>();
		List<Link> links = new ArrayList<Link>();
		for (TableLinkView lv : FreeQueryDAOFactory.getTableLinkViewDAO().find("from TableLinkView where dataSource.id = ?",
				view.getDataSourceID())) {
			JSONArray array = lv.getLayout() == null ? null : JSONObject.fromString(lv.getLayout()).optJSONArray("links");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject link = array.getJSONObject(i);
				BasicField src = FreeQueryDAOFactory.getBasicFieldDAO().load(link.optString("srcField"));
				BasicField dest = FreeQueryDAOFactory.getBasicFieldDAO().load(link.optString("destField"));
				// A link whose fields no longer load is skipped.
				if (src == null || dest == null)
					continue;
				String a = src.getTable().getId(), b = dest.getTable().getId();
				String condition = "^C_" + src.getId() + "^ = ^C_" + dest.getId() + "^";
				// Added in both directions so a path can cross the link either way. The condition
				// is kept under both keys; a later link between the same two tables overwrites it.
				links.add(new Link(node(nodes, a), node(nodes, b)));
				links.add(new Link(node(nodes, b), node(nodes, a)));
				on.put(a + "|" + b, condition);
				on.put(b + "|" + a, condition);
			}
		}
		Graph graph = new Graph(links);
		// The root gets a node even when it has no links.
		GraphNode start = node(nodes, ids.get(0));
		// Routes are computed from the root only; each later table is reached from there.
		graph.execute(start);
		Set<String> joined = new LinkedHashSet<String>();
		joined.add(ids.get(0));
		for (String id : ids.subList(1, ids.size())) {
			List<GraphNode> route = graph.getRoute(node(nodes, id));
			// The route must start at the root and have at least two nodes. Otherwise there is no
			// path, and the detail is e.g. "t1 - t3".
			if (route.size() < 2 || !route.get(0).equals(start))
				throw new QuararixException(FreeQueryErrorCode.GRAPH_NOT_CONNECTED).setDetail(ids.get(0) + " - " + id);
			for (int i = 1; i < route.size(); i++) {
				String key = route.get(i).getKey();
				// A table already joined (the root or one on an earlier route) is not joined
				// again. Tables between two selected ones are joined too, each on the link to the
				// one before it on the route.
				if (joined.add(key))
					from.append(" inner join ^T_").append(key).append("^ on ")
							.append(on.get(route.get(i - 1).getKey() + "|" + key));
			}
		}
	}

	private static GraphNode node(Map<String, GraphNode> nodes, String key) {
		GraphNode node = nodes.get(key);
		// Made on first use.
		if (node == null)
			nodes.put(key, node = new GraphNode(key));
		return node;
	}
}
