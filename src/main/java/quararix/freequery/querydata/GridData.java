package quararix.freequery.querydata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.freequery.report.OrderBy;
import quararix.freequery.report.ReportField;

/**
 * A result in memory: its rows of cells and the names of its columns.
 */
public class GridData {

	private List<String> columnNames = new ArrayList<String>();

	private List<String> columnLabels = new ArrayList<String>();

	private List<String> stringHeaders = new ArrayList<String>();

	private List<List<CellData>> data = new ArrayList<List<CellData>>();

	private List<ReportField> headers;

	private List<OrderBy> orderBys;

	/**
	 * -1 means no total was set, and getTotalRowsCount then reports the rows held.
	 */
	private int totalRowsCount = -1;

	private Map<Integer, String> warnings = new HashMap<Integer, String>();

	public List<List<CellData>> getData() {
		return data;
	}

	public void setData(List<List<CellData>> data) {
		this.data = data;
	}

	public CellData get(int row, int col) {
		return data.get(row).get(col);
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(List<String> columnNames) {
		this.columnNames = columnNames;
	}

	public List<String> getColumnLabels() {
		return columnLabels;
	}

	public void setColumnLabels(List<String> columnLabels) {
		this.columnLabels = columnLabels;
	}

	/**
	 * The texts of the column headers as the client shows them.
	 */
	public List<String> getStringHeaders() {
		return stringHeaders;
	}

	public void setStringHeaders(List<String> stringHeaders) {
		this.stringHeaders = stringHeaders;
	}

	/**
	 * The report fields of the columns, in column order, or null when only string headers are
	 * known.
	 */
	public List<ReportField> getHeaders() {
		return headers;
	}

	public void setHeaders(List<ReportField> headers) {
		this.headers = headers;
	}

	public List<OrderBy> getOrderBys() {
		return orderBys;
	}

	public void setOrderBys(List<OrderBy> orderBys) {
		this.orderBys = orderBys;
	}

	/**
	 * The rows of the whole result this data is a page of: Integer.MAX_VALUE when they were not
	 * counted, the rows held when no total was set.
	 */
	public int getTotalRowsCount() {
		return totalRowsCount < 0 ? getRowsCount() : totalRowsCount;
	}

	public void setTotalRowsCount(int totalRowsCount) {
		this.totalRowsCount = totalRowsCount;
	}

	/**
	 * The rows (0-based) that a warning matched, with the id of the warning.
	 */
	public Map<Integer, String> getWarnings() {
		return warnings;
	}

	public void setWarning(int row, String warningId) {
		warnings.put(row, warningId);
	}

	public int getRowsCount() {
		return data.size();
	}

	/**
	 * The columns by their names; where only string headers or report fields name them, by those.
	 */
	public int getColumnsCount() {
		if (!columnNames.isEmpty())
			return columnNames.size();
		if (stringHeaders != null && !stringHeaders.isEmpty())
			return stringHeaders.size();
		return headers == null ? 0 : headers.size();
	}

	/**
	 * Rows fromRow (inclusive) to toRow (exclusive) with every column; ends past the data are cut.
	 */
	public GridData getSubGridData(int fromRow, int toRow) {
		// With no columns, getColumnsCount() - 1 is -1, so colEnd becomes 0 and every row comes
		// back empty.
		return getSubGridData(fromRow, toRow, 0, getColumnsCount() - 1);
	}

	/**
	 * Rows fromRow (inclusive) to toRow (exclusive) and columns fromCol to toCol, both inclusive;
	 * ends past the data are cut. Paging drops a row-number column this way: columns 1 to
	 * getColumnsCount() - 1 leave out the first.
	 */
	public GridData getSubGridData(int fromRow, int toRow, int fromCol, int toCol) {
		// Ends past the data are cut. With 10 rows, getSubGridData(8, 20) gives rows 8 and 9; a
		// negative fromRow starts at 0.
		int rowEnd = Math.min(toRow, getRowsCount());
		int colEnd = Math.min(toCol + 1, getColumnsCount());
		fromRow = Math.max(fromRow, 0);
		fromCol = Math.max(fromCol, 0);
		// Headers, order-bys, warnings and the total row count are not carried over, so the sub
		// grid's total is its own row count.
		GridData sub = new GridData();
		// The slices are copied because subList is a view; without the copy, changing the sub
		// grid's lists would change this grid's. The CellData objects themselves stay shared.
		sub.columnNames = new ArrayList<String>(slice(columnNames, fromCol, colEnd));
		sub.columnLabels = new ArrayList<String>(slice(columnLabels, fromCol, colEnd));
		sub.stringHeaders = new ArrayList<String>(slice(stringHeaders, fromCol, colEnd));
		for (int r = fromRow; r < rowEnd; r++)
			sub.data.add(new ArrayList<CellData>(slice(data.get(r), fromCol, colEnd)));
		return sub;
	}

	private static <T> List<T> slice(List<T> list, int from, int to) {
		// subList throws when from passes to or the size, so an empty range gives a new list. A
		// row shorter than fromCol yields an empty row this way.
		return from >= Math.min(to, list.size()) ? new ArrayList<T>() : list.subList(from, Math.min(to, list.size()));
	}
}
