package quararix.freequery.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import quararix.freequery.expression.Expression;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.expression.InnerParamProxy;
import quararix.freequery.expression.ParamIgnoreAreaItem;
import quararix.freequery.repository.BusinessViewOutputField;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.pool.BusinessViewBOPool;
import quararix.util.CatalogElementType;
import quararix.util.UUIDGenerator;

/**
 * A business view (data set) built in memory: a data source, a main query (of fields, raw SQL, a
 * procedure or a Java query) and the output fields. A new view gets a fresh id and is kept in
 * BusinessViewBOPool, where the query engine finds it by id while it is in use (the caller also
 * keeps it, e.g. in the session under its id).
 */
public class BusinessViewBO {

	/**
	 * Begins with "BV." and is unique per instance. Id, name and alias all return it.
	 */
	private final String id = "BV." + UUIDGenerator.generate();

	private String dataSourceId;

	private DataSource tempDataSource;

	private AbstractQuery mainQuery;

	private final List<BusinessViewOutputFieldBO> outputFields = new ArrayList<BusinessViewOutputFieldBO>();

	private final List<WarningBO> warnings = new ArrayList<WarningBO>();

	/**
	 * Starts true; setReadOnly(false) marks the data as depending on the user.
	 */
	private boolean readOnly = true;

	public BusinessViewBO() {
		// Every new view is put into the pool at construction, before its query and fields are
		// set.
		BusinessViewBOPool.getInstance().put(this);
	}

	public String getBusinessViewId() {
		return id;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return id;
	}

	public String getAlias() {
		return id;
	}

	/**
	 * The id of a short alias of the view; the view has none.
	 */
	public String getTempId() {
		return null;
	}

	/**
	 * The client's settings of the view; none are kept here.
	 */
	public String getClientConfig() {
		return null;
	}

	public void setDataSourceID(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	public String getDataSourceID() {
		// A temporary data source overrides the stored id without changing it.
		return tempDataSource != null ? tempDataSource.getId() : dataSourceId;
	}

	/**
	 * The data source (the one set for the time being, if any).
	 */
	public DataSource getDataSource() {
		// With no temporary source, the data source is loaded from the repository on each call.
		return tempDataSource != null ? tempDataSource
				: dataSourceId == null ? null : FreeQueryDAOFactory.getDataSourceDAO().load(dataSourceId);
	}

	/**
	 * Reads from another data source for the time being (e.g. the one a data set is extracted to);
	 * null goes back to the view's own.
	 */
	public void setTempDataSource(DataSource dataSource) {
		this.tempDataSource = dataSource;
	}

	public SQLQuery createSQLQuery() {
		SQLQuery query = new SQLQuery(this);
		// Each create method replaces the previous main query, so a view has only one at a time.
		mainQuery = query;
		return query;
	}

	public RawSqlQuery createRawSqlQuery(String sql) {
		RawSqlQuery query = new RawSqlQuery(this, sql);
		mainQuery = query;
		return query;
	}

	public ProcedureQuery createProcedureQuery(String procedureId) {
		ProcedureQuery query = new ProcedureQuery(this, procedureId);
		mainQuery = query;
		return query;
	}

	public AbstractQuery getMainQuery() {
		return mainQuery;
	}

	public CatalogElementType getQueryType() {
		// Without a main query the view counts as a plain business view.
		return mainQuery == null ? CatalogElementType.BUSINESS_VIEW : mainQuery.getViewType();
	}

	public boolean isRawSqlView() {
		return mainQuery instanceof RawSqlQuery;
	}

	public boolean isProcedureView() {
		return mainQuery instanceof ProcedureQuery;
	}

	public boolean isJavaQuery() {
		return mainQuery instanceof JavaQuery;
	}

	/**
	 * A view over a text file's table; views built here are not.
	 */
	public boolean isTextView() {
		return false;
	}

	/**
	 * Whether more rows than a page are kept in memory for the next pages.
	 */
	public boolean isEnabledCache() {
		return true;
	}

	/**
	 * Whether pages are read with the data source's paging SQL.
	 */
	public boolean isUseSQLPage() {
		return true;
	}

	/**
	 * Marks the view as one whose data depend on the user (e.g. through row permissions).
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * What the main query reads: for a query of fields the FROM part (its tables and joins, for
	 * SQLBuilder), for raw SQL the SQL; empty for procedures and Java queries.
	 */
	public Expression getTableExpression() {
		// Needs a main query; with none set this throws NullPointerException.
		return mainQuery.getTableExpression();
	}

	public Expression getExpression() {
		return getTableExpression();
	}

	public List<BusinessViewOutputFieldBO> getOutputFieldList() {
		return outputFields;
	}

	/**
	 * The output fields as the repository keeps them.
	 */
	public List<BusinessViewOutputField> getFields() {
		List<BusinessViewOutputField> list = new ArrayList<BusinessViewOutputField>();
		// New repository objects are made on each call, so changes to them do not reach the view.
		for (BusinessViewOutputFieldBO f : outputFields) {
			BusinessViewOutputField field = new BusinessViewOutputField();
			field.setId(f.getId());
			field.setName(f.getName());
			field.setAlias(f.getAlias());
			field.setDataType(f.getDataType());
			list.add(field);
		}
		return list;
	}

	public List<WarningBO> getWarnings() {
		return warnings;
	}

	/**
	 * The parameters the view's query uses, once each, by parameter id.
	 */
	public List<OutputParameter> getOutputParameters() {
		// The LinkedHashMap keeps one entry per id, in the order first met in the expression.
		Map<String, OutputParameter> params = new LinkedHashMap<String, OutputParameter>();
		// Without a main query the list is empty, rather than failing.
		if (mainQuery != null)
			collectParams(getTableExpression(), params);
		return new ArrayList<OutputParameter>(params.values());
	}

	private void collectParams(IExpressionItem item, Map<String, OutputParameter> params) {
		// Each parameter id gets one OutputParameter, bound to the data source current at this
		// call.
		if (item instanceof InnerParamProxy) {
			String paramId = ((InnerParamProxy) item).getParamId();
			if (!params.containsKey(paramId))
				params.put(paramId, new OutputParameter(paramId, getDataSource()));
		} else if (item instanceof ParamIgnoreAreaItem) {
			// Parameters inside an ignore area are still listed.
			collectParams(((ParamIgnoreAreaItem) item).getExpression(), params);
		} else if (item instanceof Expression) {
			// Walks nested expressions depth first, so the order follows the expression's items.
			for (IExpressionItem i : ((Expression) item).getExpressionItems())
				collectParams(i, params);
		}
	}
}
