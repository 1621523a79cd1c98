package quararix.freequery.querydata.store;

import java.util.List;

import quararix.freequery.report.ReportField;

/**
 * The pages [startPage, endPage) of a result that a result table holds, with the rows of the whole
 * result (Integer.MAX_VALUE when not counted), whether it has more rows than were loaded, and the
 * fields of the table's columns.
 */
public class PageRangeData {

	private final int startPage;

	private final int endPage;

	private boolean tooMuchRows;

	/**
	 * Integer.MAX_VALUE stands for "not counted" until setRowsCount is called.
	 */
	private int rowsCount = Integer.MAX_VALUE;

	/**
	 * This is null until setOutputFields is called.
	 */
	private List<ReportField> outputFields;

	public PageRangeData(int startPage, int endPage, boolean tooMuchRows) {
		this.startPage = startPage;
		this.endPage = endPage;
		this.tooMuchRows = tooMuchRows;
	}

	public int getStartPage() {
		return startPage;
	}

	public int getEndPage() {
		return endPage;
	}

	/**
	 * Whether the page is one of the range.
	 */
	public boolean contains(int page) {
		// The end is excluded: [2,5) holds pages 2, 3 and 4. A range whose start is not below its
		// end holds no page.
		return page >= startPage && page < endPage;
	}

	public boolean isTooMuchRows() {
		return tooMuchRows;
	}

	public void setTooMuchRows(boolean tooMuchRows) {
		this.tooMuchRows = tooMuchRows;
	}

	public int getRowsCount() {
		return rowsCount;
	}

	public void setRowsCount(int rowsCount) {
		this.rowsCount = rowsCount;
	}

	public List<ReportField> getOutputFields() {
		return outputFields;
	}

	public void setOutputFields(List<ReportField> outputFields) {
		this.outputFields = outputFields;
	}

	@Override
	public String toString() {
		// For example: "[0,3) rows=60 more".
		return "[" + startPage + "," + endPage + ") rows=" + rowsCount + (tooMuchRows ? " more" : "");
	}
}
