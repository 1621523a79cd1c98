package quararix.freequery.report;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.store.DBSQLResultStore;
import quararix.freequery.repository.DataSource;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.pool.DBSQLResultStoreKey;
import quararix.pool.DBSQLResultStorePool;

/**
 * A simple (list) report of a business view, kept in the session under its client id: the view's
 * output fields as columns, with the report's page size, orders, subtotals and client settings.
 * Its data are read through the pooled result store of the view and the report's state.
 */
public class SimpleReportBO {

	private final String clientId;

	private String businessViewId;

	private final List<ReportField> allFields = new ArrayList<ReportField>();

	/**
	 * A page size of zero or less makes getGridData return no rows.
	 */
	private int rowsPerPage = 20;

	private String clientConfig;

	private String exportType;

	private SubtotalSetting subtotalSetting;

	private BusinessViewState viewState;

	public SimpleReportBO(String clientId) {
		this.clientId = clientId;
	}

	public String getClientId() {
		return clientId;
	}

	/**
	 * Shows the view: one column for each of its output fields.
	 */
	public void initFromBizView(BusinessViewBO view) {
		businessViewId = view.getId();
		// Clears first, so calling this again replaces the columns instead of adding to them.
		allFields.clear();
		for (BusinessViewOutputFieldBO field : view.getOutputFieldList())
			allFields.add(new ReportField(field));
		// Runs after the columns are in place, because buildViewState copies allFields. It looks
		// the view up again by id, so the view must be found in the runtime context.
		viewState = buildViewState();
	}

	public String getBusinessViewId() {
		return businessViewId;
	}

	public BusinessViewBO getBusinessView() {
		BusinessViewBO view = MetaDataRuntimeContext.getInstance().searchBusinessView(businessViewId);
		// A view that is no longer found raises BUSINESSVIEW_VIEW_DELETED with its id as detail,
		// not null.
		if (view == null)
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_VIEW_DELETED).setDetail(businessViewId);
		return view;
	}

	public List<ReportField> getAllFields() {
		return allFields;
	}

	public int getRowsPerPage() {
		return rowsPerPage;
	}

	public void setRowsPerPage(int rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
	}

	/**
	 * Sets the page size of the state the report was last read with, too.
	 */
	public void setRowsPerPageToViewState(int rowsPerPage) {
		// Does nothing until a state has been built. The report's own rowsPerPage is not changed
		// here.
		if (viewState != null)
			viewState.setRowsPerPage(rowsPerPage);
	}

	public String getClientConfig() {
		return clientConfig;
	}

	public void setClientConfig(String clientConfig) {
		this.clientConfig = clientConfig;
	}

	public String getExportType() {
		return exportType;
	}

	/**
	 * The file type of the export under way (e.g. csv), which picks the export masking rules;
	 * null or refresh for none.
	 */
	public void setExportType(String exportType) {
		this.exportType = exportType;
	}

	public SubtotalSetting getSubtotalSetting() {
		return subtotalSetting;
	}

	/**
	 * The subtotals and the grand total of the report; null for none.
	 */
	public void setSubtotalSetting(SubtotalSetting subtotalSetting) {
		this.subtotalSetting = subtotalSetting;
	}

	/**
	 * A new state of the report's query: the view's data source, parameters and kind, and the
	 * report's columns, page size, subtotals and export type.
	 */
	public BusinessViewState buildViewState() {
		BusinessViewBO view = getBusinessView();
		BusinessViewState state = new BusinessViewState();
		DataSource ds = view.getDataSource();
		// The id is set even when the data source is null; the type and charset then stay unset.
		state.setDsId(view.getDataSourceID());
		if (ds != null) {
			state.setDbType(ds.getDriverType());
			state.setCharset(ds.getDbCharset());
		}
		// The ReportField objects are shared with the report, so a name or alias set on one later
		// shows in this state too.
		state.getOutputFields().addAll(allFields);
		state.getOutputParameters().addAll(view.getOutputParameters());
		state.setRowsPerPage(rowsPerPage);
		state.setSubtotal(subtotalSetting);
		state.setExportType(exportType);
		state.setRawSQL(view.isRawSqlView());
		// Each call replaces the state that setRowsPerPageToViewState changes.
		viewState = state;
		return state;
	}

	/**
	 * The rows of the page (from 0) of the report's data, read from the pooled result store of
	 * the view and the report's state; the columns are named after the report fields.
	 */
	public GridData getGridData(int page) {
		// Built again on every read, so the store is looked up with the report's current settings.
		BusinessViewState state = buildViewState();
		DBSQLResultStore store = DBSQLResultStorePool.getInstance()
				.borrowRequestObject(new DBSQLResultStoreKey(businessViewId, state));
		// Paging is done below by walking this list, not in the query.
		List<List<CellData>> rows = store.getGridDataFromDatabase().getData();
		GridData data = new GridData();
		// Column names and labels follow the state's fields in the report's column order.
		for (ReportField f : state.getOutputFields()) {
			data.getColumnNames().add(f.getName());
			data.getColumnLabels().add(f.getAlias());
			data.getStringHeaders().add(f.getAlias());
		}
		try {
			// Example: page 2 with 20 rows per page skips 40 rows and keeps rows 40 to 59. A
			// negative page acts as page 0.
			int skip = page * rowsPerPage;
			// Stops once the page is full, so rows after the page are not read.
			for (Iterator<List<CellData>> it = rows.iterator(); data.getRowsCount() < rowsPerPage && it.hasNext();) {
				List<CellData> row = it.next();
				// Uses a post-decrement. With skip 2, rows 0 and 1 are dropped and row 2 is kept.
				if (skip-- <= 0)
					data.getData().add(row);
			}
		} finally {
			// Runs even when reading a row fails. A list that is not Closeable is left as it is.
			if (rows instanceof Closeable) {
				try {
					((Closeable) rows).close();
				} catch (IOException e) {
					// the rows are read; the store closes its query as it can
				}
			}
		}
		return data;
	}
}
