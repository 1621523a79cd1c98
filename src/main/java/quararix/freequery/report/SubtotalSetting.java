package quararix.freequery.report;

import java.util.ArrayList;
import java.util.List;

import quararix.util.StringUtil;

/**
 * The subtotals of a report: the fields grouped by (x axis, ids of report fields), how the other
 * fields are aggregated (y axis), and whether totals and the grand-total row are shown (both are,
 * unless turned off), labelled Total.
 */
public class SubtotalSetting {

	private final List<String> xAxis = new ArrayList<String>();

	private final List<SubtotalFieldDefine> yAxis = new ArrayList<SubtotalFieldDefine>();

	/**
	 * The grand-total row is shown unless setAllTotal turns it off.
	 */
	private boolean allTotal = true;

	public List<String> getXAxis() {
		return xAxis;
	}

	public List<SubtotalFieldDefine> getYAxis() {
		return yAxis;
	}

	public boolean isTotal() {
		// Always true: subtotals cannot be turned off here, only the grand total through allTotal.
		return true;
	}

	public boolean isAllTotal() {
		return allTotal;
	}

	public void setAllTotal(boolean allTotal) {
		this.allTotal = allTotal;
	}

	/**
	 * Whether the grand-total row comes before the rows; it comes after them.
	 */
	public boolean isTotalFirst() {
		return false;
	}

	public String getTotalDesc() {
		// Looked up on each call rather than stored.
		return StringUtil.getLanguageValue("Total");
	}

	@Override
	public String toString() {
		return xAxis + "/" + yAxis + "/" + allTotal;
	}
}
