package quararix.freequery.export;

import java.util.Map;

import net.sf.json.JSONObject;
import quararix.freequery.expression.DateValue;
import quararix.freequery.expression.MultiValue;
import quararix.freequery.expression.NumValue;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.expression.StrValue;
import quararix.freequery.report.SimpleReportBO;
import quararix.util.StringUtil;

/**
 * What exporters share: which parts of a report are exported and the texts above and below it.
 */
public class ExportHelper {

	/**
	 * Which parts of the report are shown: header text, tail text, parameters, grid and chart, in
	 * that order. The header and the tail are shown when the report's client config has their text
	 * ("header", "tail"); the parameters and the grid always; a simple report has no chart.
	 */
	public static boolean[] getShowValues(SimpleReportBO report) {
		String config = report.getClientConfig();
		JSONObject obj = StringUtil.isNullOrEmpty(config) ? new JSONObject() : new JSONObject(config);
		// A null or empty config shows neither header nor tail; only the presence of each key
		// counts.
		return new boolean[] { obj.has("header"), obj.has("tail"), true, true, false };
	}

	/**
	 * The header or tail text with each parameter marker ^P_id^ replaced by the text of the value
	 * the report's query has for it (empty when it has none).
	 */
	public static String replaceAllFunc(SimpleReportBO report, ExportStatus status, String text) {
		// Without a marker the text is returned as it is and the view state is not built.
		if (text == null || text.indexOf("^P_") < 0)
			return text;
		Map<String, ParamValue> values = report.buildViewState().getParamValues();
		StringBuilder sb = new StringBuilder();
		int from = 0;
		for (int i = text.indexOf("^P_"); i >= 0; i = text.indexOf("^P_", from)) {
			int end = text.indexOf('^', i + 3);
			// An unclosed marker ends the scan; it and the rest are kept as written.
			if (end < 0)
				break;
			// An id with no value gives "", e.g. "Region: ^P_r^." with r a StrValue East gives
			// "Region: East.".
			sb.append(text, from, i).append(text(values.get(text.substring(i + 3, end))));
			from = end + 1;
		}
		return sb.append(text.substring(from)).toString();
	}

	/**
	 * Plain text, not the SQL literal: strings and dates unquoted, multi values joined by commas,
	 * numbers as NumValue prints them (2.50 gives 2.5); member values give "".
	 */
	private static String text(ParamValue value) {
		if (value instanceof StrValue)
			return ((StrValue) value).getValue();
		if (value instanceof DateValue)
			return ((DateValue) value).getValue();
		if (value instanceof MultiValue)
			return ((MultiValue) value).getValue();
		if (value instanceof NumValue)
			return value.toString();
		return "";
	}
}
