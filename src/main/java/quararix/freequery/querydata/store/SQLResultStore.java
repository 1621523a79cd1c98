package quararix.freequery.querydata.store;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.util.DbUtil;
import quararix.util.ValueType;

/**
 * The result of a business view queried in a view state (its parameters, fields, order, filter
 * and page size), read page by page. The subclass runs the query; this class keeps the view and
 * the state, finds the view, and closes JDBC objects.
 */
public abstract class SQLResultStore {

	protected BusinessViewState viewState;

	protected String bizViewId;

	/**
	 * The rows of the whole result, -1 while they are not counted.
	 */
	protected int dataRows = -1;

	/**
	 * The rows the last load or count read.
	 */
	protected int rowsCount;

	/**
	 * The statement now running for the result, so that it can be cancelled.
	 */
	protected Statement runningStat;

	/**
	 * The statement now counting the rows.
	 */
	protected Statement runningCountStat;

	/**
	 * The update counts of the last prepare statements, as JSON: [{index, sql, count}, ...].
	 */
	protected String updateRowCountInfo;

	/**
	 * Only the id of the view is kept; getView looks the view up again on every call.
	 */
	public SQLResultStore(String bizViewId, BusinessViewState state) {
		this.bizViewId = bizViewId;
		this.viewState = state;
	}

	/**
	 * The business view: the one of the session, else of the pool of views. Refuses when there is
	 * none.
	 */
	public BusinessViewBO getView() {
		// The lookup runs on each call, so changes to the view made after this store was built are
		// seen.
		BusinessViewBO view = MetaDataRuntimeContext.getInstance().searchBusinessView(bizViewId);
		if (view == null)
			throw new QuararixException(FreeQueryErrorCode.NOT_EXIST_QUERY_OBJECT).setDetail(bizViewId);
		return view;
	}

	public String getBizViewId() {
		return bizViewId;
	}

	public BusinessViewState getBusinessViewState() {
		return viewState;
	}

	public int getRowsPerPage() {
		return viewState.getRowsPerPage();
	}

	/**
	 * Whether the rows are counted: below 0 as the system setting says, 0 not, above 0 always. The
	 * store follows the setting.
	 */
	public int getRetrieveCountSettingValue() {
		return -1;
	}

	public String getUpdateRowCountInfo() {
		return updateRowCountInfo;
	}

	/**
	 * The rows of the page (from 0), formatted.
	 */
	public GridData getGridData(int pageNum) {
		return getGridDataInternal(pageNum);
	}

	/**
	 * The rows of the page (from 0), their display text formatted or not.
	 */
	public GridData getGridData(int pageNum, boolean useFormat) {
		return getGridDataInternal(pageNum, useFormat);
	}

	protected abstract GridData getGridDataInternal(int pageNum);

	protected abstract GridData getGridDataInternal(int pageNum, boolean useFormat);

	/**
	 * The whole result as rows read from the source as they are iterated.
	 */
	public abstract GridData getGridDataFromDatabase();

	/**
	 * The names of the columns the view's SQL gives.
	 */
	public abstract Set<String> getFieldNamesBySql();

	public abstract List<ValueType> getFieldTypesBySql();

	/**
	 * The columns the view's SQL gives, by name, with their value types.
	 */
	public abstract Map<String, ValueType> getFieldsBySql();

	/**
	 * The distinct values of the field, at most maxLength of them (no limit below 1).
	 */
	public abstract List<CellData> getDistinctValue(String reportFieldId, int maxLength);

	/**
	 * The rows of the whole result, -1 when unknown.
	 */
	public abstract int getAllDataRowCount();

	/**
	 * Whether the result has more rows than were loaded.
	 */
	public abstract boolean isTooMuchRows();

	/**
	 * The SQL the view runs in the state.
	 */
	public abstract String getExecuteSql();

	/**
	 * The grand-total row, computed again or as it was.
	 */
	public abstract List<CellData> getTotalAllCellData(boolean recalculate);

	/**
	 * Frees what the store holds; it is then of no further use.
	 */
	public abstract void close();

	/**
	 * Closes what is given (null is skipped) without reporting failures. A connection left in
	 * manual-commit mode is committed and put back to auto-commit first.
	 */
	public void closeDBObject(ResultSet rs, Statement stat, Connection conn) {
		// The result set and the statement are closed before the connection is touched.
		DbUtil.closeDBObject(rs, stat, null);
		if (conn != null) {
			try {
				// What happens to uncommitted work when a connection is closed depends on the JDBC
				// driver. Committing first makes it definite, and the connection is left in
				// auto-commit mode.
				if (DbUtil.supportsTransactions(conn) && !conn.getAutoCommit()) {
					conn.commit();
					conn.setAutoCommit(true);
				}
			} catch (SQLException e) {
				// closed below all the same
			}
			// The connection is closed even when the commit or the mode change failed.
			DbUtil.closeDBObject(null, null, conn);
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public void finalize() {
	}
}
