package quararix.freequery.metadata;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.ConstParamValue;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.TransformRule;
import quararix.oltp.FreeQueryModule;
import quararix.state.IStateModule;

/**
 * Shows values through transform rules (by id): a rule maps values to the texts shown for them. A
 * rule of type SQL runs its value (an SQL whose first column is the value and second the text) on
 * its data source; the grid is kept in the session ("sqlRuleGridDataMap", by rule id) until the
 * rule changes. Any other rule lists the pairs in its define, one "value,text" a line or separated
 * by semicolons. Values are matched as text (dates as yyyy-MM-dd, times as HH:mm:ss, timestamps as
 * yyyy-MM-dd HH:mm:ss). The mappings read are kept for the life of the object.
 */
public class TransformRuleBO {

	/**
	 * A missing rule is kept as null too; containsKey tells it apart, so it is not loaded again.
	 */
	private final Map<String, Map<String, String>> mappings = new HashMap<String, Map<String, String>>();

	public boolean hasTransformRule(String ruleId) {
		return mapping(ruleId) != null;
	}

	private Map<String, String> mapping(String ruleId) {
		// No mapping, and no load, for a null or empty id.
		if (ruleId == null || ruleId.length() == 0)
			return null;
		if (!mappings.containsKey(ruleId)) {
			TransformRule rule = FreeQueryDAOFactory.getTransformRuleDAO().load(ruleId);
			mappings.put(ruleId, rule == null ? null : read(rule));
		}
		return mappings.get(ruleId);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> read(TransformRule rule) {
		GridData grid;
		// The rule type is compared ignoring case.
		if ("SQL".equalsIgnoreCase(rule.getRuleType())) {
			IStateModule state = FreeQueryModule.getInstance().getStateModule();
			// One map per session, shared by every TransformRuleBO in it; a rule's grid is run
			// only once per session.
			Map<String, GridData> cache = (Map<String, GridData>) state.getSessionAttribute("sqlRuleGridDataMap");
			if (cache == null) {
				cache = new HashMap<String, GridData>();
				state.setSessionAttribute("sqlRuleGridDataMap", cache);
			}
			grid = cache.get(rule.getId());
			if (grid == null) {
				// Integer.MAX_VALUE as the row limit reads every row.
				grid = SQLExecutor.execute(rule.getDataSource().getId(), rule.getRuleValue(), Integer.MAX_VALUE);
				cache.put(rule.getId(), grid);
			}
		} else {
			grid = new ConstParamValue(rule.getRuleDefine());
		}
		Map<String, String> map = new HashMap<String, String>();
		// Rows with fewer than two cells, or with a null value, are skipped. The key is the
		// display value, and a repeated value overwrites the earlier text.
		for (List<CellData> row : grid.getData())
			if (row.size() > 1 && !row.get(0).isNull())
				map.put(row.get(0).getDisplayValue(), row.get(1).getStringValue());
		return map;
	}

	private String transform(String value, String ruleId) {
		Map<String, String> map = mapping(ruleId);
		// Null for no rule, a null value, or a value the rule does not map.
		return map == null || value == null ? null : map.get(value);
	}

	public String transformInteger(int value, String ruleId, BusinessViewState state) {
		return transform(Integer.toString(value), ruleId);
	}

	public String transformDouble(double value, String ruleId, BusinessViewState state) {
		// E.g. 5.0 gives "5", 1.50 gives "1.5", and 1E7 gives "10000000", so a define line
		// "5,five" matches the double 5.0.
		return transform(BigDecimal.valueOf(value).stripTrailingZeros().toPlainString(), ruleId);
	}

	public String transformString(String value, String ruleId, BusinessViewState state) {
		return transform(value, ruleId);
	}

	public String transformDate(Date value, String ruleId, BusinessViewState state) {
		// Formatted in the JVM's default time zone; a new formatter each call, since
		// SimpleDateFormat is not thread-safe.
		return value == null ? null : transform(new SimpleDateFormat("yyyy-MM-dd").format(value), ruleId);
	}

	public String transformTime(Date value, String ruleId, BusinessViewState state) {
		return value == null ? null : transform(new SimpleDateFormat("HH:mm:ss").format(value), ruleId);
	}

	public String transformTimestamp(Date value, String ruleId, BusinessViewState state) {
		return value == null ? null : transform(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value), ruleId);
	}
}
