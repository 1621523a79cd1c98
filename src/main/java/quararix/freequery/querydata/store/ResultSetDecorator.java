/*
 * Wraps a JDBC result set so that the columns covered by masking rules come back masked.
 * resultSetWarp fetches the rules, then maskedColumns pairs each column with a report field of the
 * state, using masks to test a rule against that field and algorithm to build the rule's masker.
 * The resulting column-to-masker map is shared read-only by the Masking handler behind a dynamic
 * proxy. That handler forwards every call to the real result set and rewrites only what the
 * character and object getters return for mapped columns.
 */
package quararix.freequery.querydata.store;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;
import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.client.maskingrule.AbstractMaskingRule;
import quararix.freequery.client.maskingrule.MaskingRuleService;
import quararix.freequery.client.maskingrule.RegexReplaceImpl;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.ReportField;
import quararix.freequery.repository.mask.MaskingRuleBO;
import quararix.freequery.repository.mask.MaskingRuleField;
import quararix.util.MaskingType;
import quararix.util.StringUtil;

/**
 * Masks the values of a view's result as the masking rules say: the rules that apply to the
 * current user for the view and state (those MaskingRuleService.maskListWithNoDisabledAndPre
 * finds) name the fields they mask, and each column of such a field is read through the rule's
 * algorithm (its type in the rule's content, regex replacement by default). Without rules for
 * the result, the result set is returned as it is. The wrapped result set answers its own
 * statement.
 */
public class ResultSetDecorator {

	public static ResultSet resultSetWarp(ResultSet rs, BusinessViewState state, BusinessViewBO view) {
		// Missing input leaves the result set unwrapped without looking up any rule.
		if (rs == null || state == null || view == null)
			return rs;
		List<MaskingRuleBO> rules = findRules(state, view);
		if (rules == null || rules.isEmpty())
			return rs;
		try {
			Map<Integer, AbstractMaskingRule> masked = maskedColumns(rs, state, view, rules);
			if (masked.isEmpty())
				return rs;
			// The proxy implements only ResultSet, so callers never see the driver's own class
			// through it.
			return (ResultSet) Proxy.newProxyInstance(ResultSetDecorator.class.getClassLoader(),
					new Class<?>[] { ResultSet.class }, new Masking(rs, masked));
		} catch (SQLException e) {
			// Only metadata reads throw SQLException here; a failure from algorithm passes through
			// as it was thrown.
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e);
		}
	}

	private static List<MaskingRuleBO> findRules(BusinessViewState state, BusinessViewBO view) {
		return MaskingRuleService.getInstance().maskListWithNoDisabledAndPre(state, view);
	}

	/**
	 * The masked columns (1-based) with their rule: a column goes with the output field of its
	 * label, else with the output field at its position.
	 */
	private static Map<Integer, AbstractMaskingRule> maskedColumns(ResultSet rs, BusinessViewState state,
			BusinessViewBO view, List<MaskingRuleBO> rules) throws SQLException {
		Map<Integer, AbstractMaskingRule> masked = new HashMap<Integer, AbstractMaskingRule>();
		List<ReportField> fields = state.getOutputFields();
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			ReportField field = null;
			// The loop does not break, so when several fields share a label the last one wins.
			for (ReportField f : fields) {
				if (f.getName() != null && f.getName().equalsIgnoreCase(meta.getColumnLabel(i)))
					field = f;
			}
			// Positional fallback: column 3 with no name match takes fields.get(2); columns past
			// the field count stay unmasked.
			if (field == null && i <= fields.size())
				field = fields.get(i - 1);
			if (field == null)
				continue;
			// The first matching rule in list order decides, and each masked column gets its own
			// masker instance.
			for (MaskingRuleBO rule : rules) {
				if (masks(rule, field)) {
					masked.put(i, algorithm(rule, state, view, rs));
					break;
				}
			}
		}
		return masked;
	}

	private static boolean masks(MaskingRuleBO rule, ReportField field) {
		List<MaskingRuleField> ruleFields = rule.getMaskingRule().getMaskingRuleField();
		if (ruleFields == null)
			return false;
		BusinessViewOutputFieldBO viewField = field.getBusinessViewField();
		// The referenced id comes from the view field when there is one, else from the report
		// field itself.
		String refId = viewField == null ? field.getRefId() : viewField.getReferencedFieldId();
		for (MaskingRuleField f : ruleFields) {
			if (StringUtil.equals(f.getFieldId(), field.getId()) || StringUtil.equals(f.getFieldId(), refId))
				return true;
		}
		return false;
	}

	private static AbstractMaskingRule algorithm(MaskingRuleBO rule, BusinessViewState state, BusinessViewBO view,
			ResultSet rs) {
		String type = MaskingType.REGEX_REPLACE.name();
		String content = rule.getMaskingRule().getContent();
		// Content counts as JSON only when it starts with a brace after trimming; any other
		// content keeps the regex default.
		if (!StringUtil.isNullOrEmpty(content) && content.trim().startsWith("{")) {
			String t = new JSONObject(content).optString("type");
			if (!StringUtil.isNullOrEmpty(t))
				type = t;
		}
		if (MaskingType.REGEX_REPLACE.name().equals(type))
			return new RegexReplaceImpl(rule, state, view, rs);
		// Any type other than REGEX_REPLACE aborts the wrap, and the exception escapes
		// resultSetWarp.
		throw new QuararixException(FreeQueryErrorCode.SQL_ERROR).setDetail("no masking algorithm " + type);
	}

	/**
	 * The result set with its masked columns read through their rules.
	 */
	private static class Masking implements InvocationHandler {
		private final ResultSet rs;

		private final Map<Integer, AbstractMaskingRule> masked;

		Masking(ResultSet rs, Map<Integer, AbstractMaskingRule> masked) {
			this.rs = rs;
			this.masked = masked;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Object ret;
			try {
				ret = method.invoke(rs, args);
			} catch (InvocationTargetException e) {
				// Unwrapping lets callers see the driver's own SQLException rather than a
				// reflection wrapper.
				throw e.getCause();
			}
			// Only one-argument calls with a non-null result are masked, so getObject(int, Class)
			// and SQL NULL values pass through untouched.
			if (args == null || args.length != 1 || ret == null)
				return ret;
			// A column label is resolved with findColumn; any other argument type maps to -1,
			// which is never a key in the map.
			int column = args[0] instanceof Integer ? (Integer) args[0]
					: args[0] instanceof String ? rs.findColumn((String) args[0]) : -1;
			AbstractMaskingRule rule = masked.get(column);
			if (rule == null)
				return ret;
			String name = method.getName();
			if (name.equals("getString") || name.equals("getNString"))
				return rule.executeString(column, (String) ret);
			if (name.equals("getObject"))
				return rule.executeObject(column, ret);
			if (name.equals("getClob") || name.equals("getNClob"))
				return rule.executeClob(column, (Clob) ret);
			// The whole stream is read into memory, masked as text, and handed back as a new
			// reader.
			if (name.equals("getCharacterStream") || name.equals("getNCharacterStream"))
				return new StringReader(rule.executeString(column, read((Reader) ret)));
			// Other one-int methods, such as absolute(3), can hit a mapped column number here, yet
			// come back unchanged.
			return ret;
		}

		private static String read(Reader reader) throws IOException {
			StringBuilder text = new StringBuilder();
			char[] buf = new char[4096];
			// Reading stops at end of stream (-1) and also on a zero-length read.
			for (int n; (n = reader.read(buf)) > 0;)
				text.append(buf, 0, n);
			return text.toString();
		}
	}
}
