package quararix.freequery.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import quararix.freequery.expression.ParamValue;
import quararix.freequery.metadata.OutputParameter;
import quararix.oltp.FreeQueryModule;
import quararix.user.IUser;
import quararix.util.CatalogElementType;
import quararix.util.DBType;

/**
 * What a query of a business view is asked for (the report state): the data source and its type,
 * the columns (report fields), the parameter values (by output parameter id), the orders, the
 * subtotals, the rows of a page, the user's filter, and what the data are for (export type,
 * resource type). Two states that ask for the same data are equal (see getCacheIdentity), so their
 * results can be shared.
 */
public class BusinessViewState {

	private String dsId;

	private DBType dbType;

	private String charset;

	private final List<ReportField> outputFields = new ArrayList<ReportField>();

	/**
	 * Insertion order is kept, so the identity lists the parameters in the order they were put in.
	 * The same values put in another order give another identity.
	 */
	private final Map<String, ParamValue> paramValues = new LinkedHashMap<String, ParamValue>();

	private final List<OutputParameter> outputParameters = new ArrayList<OutputParameter>();

	private final List<OrderBy> orderBys = new ArrayList<OrderBy>();

	private SubtotalSetting subtotal;

	/**
	 * A page holds 20 rows unless set otherwise.
	 */
	private int rowsPerPage = 20;

	private final SimpleFilter simpleFilter = new SimpleFilter();

	private ReportField distinctField;

	private String exportType;

	private CatalogElementType resType;

	private boolean rawSQL;

	private BasicState basicState;

	public String getDsId() {
		return dsId;
	}

	public void setDsId(String dsId) {
		this.dsId = dsId;
	}

	public DBType getDbType() {
		return dbType;
	}

	public void setDbType(DBType dbType) {
		this.dbType = dbType;
	}

	/**
	 * The charset the data source's texts are read in.
	 */
	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public List<ReportField> getOutputFields() {
		return outputFields;
	}

	public Map<String, ParamValue> getParamValues() {
		return paramValues;
	}

	public List<OutputParameter> getOutputParameters() {
		return outputParameters;
	}

	public List<OrderBy> getOrderBys() {
		return orderBys;
	}

	/**
	 * The subtotals, or null when the report has none.
	 */
	public SubtotalSetting getSubtotal() {
		return subtotal;
	}

	public void setSubtotal(SubtotalSetting subtotal) {
		this.subtotal = subtotal;
	}

	public int getRowsPerPage() {
		return rowsPerPage;
	}

	public void setRowsPerPage(int rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
	}

	/**
	 * The user's filter; never null (getExpression is null while it holds no condition).
	 */
	public SimpleFilter getSimpleFilter() {
		return simpleFilter;
	}

	/**
	 * The field whose different values are being listed, or null.
	 */
	public ReportField getDistinctField() {
		return distinctField;
	}

	public void setDistinctField(ReportField distinctField) {
		this.distinctField = distinctField;
	}

	/**
	 * Null or "refresh" when the data are looked at, else the type they are exported to.
	 */
	public String getExportType() {
		return exportType;
	}

	public void setExportType(String exportType) {
		this.exportType = exportType;
	}

	/**
	 * The type of the resource the data are shown in (e.g. a spreadsheet report), or null.
	 */
	public CatalogElementType getResType() {
		return resType;
	}

	public void setResType(CatalogElementType resType) {
		this.resType = resType;
	}

	/**
	 * Whether the view is a raw SQL view.
	 */
	public boolean isRawSQL() {
		return rawSQL;
	}

	public void setRawSQL(boolean rawSQL) {
		this.rawSQL = rawSQL;
	}

	/**
	 * Whether raw SQL is read a page at a time with the data source's paging SQL; it is read as
	 * written, the rows before the page skipped.
	 */
	public boolean isRawSQLNeedLimit() {
		return false;
	}

	/**
	 * Whether the data are a preview of the view, read from its data source even when it was
	 * extracted elsewhere; they are not.
	 */
	public boolean isPreview() {
		return false;
	}

	public BasicState getBasicState() {
		return basicState;
	}

	public void setBasicState(BasicState basicState) {
		this.basicState = basicState;
	}

	/**
	 * What decides the data: the data source, the columns, the parameter values (by output
	 * parameter id), the orders, the subtotals, the page size, the filter, and the user and the
	 * export type (which decide the masking).
	 */
	public String getCacheIdentity() {
		return identity(false);
	}

	/**
	 * The same, with the parameter values keyed by the parameters' names, so that views using the
	 * same parameters share it.
	 */
	public String getCacheIdentityUseParamName() {
		return identity(true);
	}

	private String identity(boolean byName) {
		StringBuilder s = new StringBuilder();
		// The identity relies on the toString of the fields, values, orders, subtotals and filter.
		// Two states are equal only if these print the same.
		s.append(dsId).append('|').append(outputFields).append('|');
		for (Map.Entry<String, ParamValue> e : paramValues.entrySet()) {
			// The key is cut after its last '.', so "v1.region" becomes "region". A key without a
			// '.' stays whole.
			String key = byName ? e.getKey().substring(e.getKey().lastIndexOf('.') + 1) : e.getKey();
			s.append(key).append('=').append(e.getValue()).append(',');
		}
		// The charset, database type, output parameters, distinct field, resource type, raw-SQL
		// flag and basic state are not part of the identity.
		s.append('|').append(orderBys).append('|').append(subtotal).append('|').append(rowsPerPage).append('|')
				.append(simpleFilter).append('|').append(exportType).append('|');
		// The user is read when the identity is built, so the same state gives a different
		// identity, and a different hashCode, for each current user. With no user, "null" is
		// appended.
		IUser user = FreeQueryModule.getInstance().getStateModule().getCurrentUser();
		s.append(user == null ? null : user.getId());
		return s.toString();
	}

	@Override
	public boolean equals(Object o) {
		// Both identities are built again on every comparison.
		return o instanceof BusinessViewState && ((BusinessViewState) o).getCacheIdentity().equals(getCacheIdentity());
	}

	@Override
	public int hashCode() {
		// This hash is consistent with equals because both come from the same identity string.
		return getCacheIdentity().hashCode();
	}
}
