package quararix.freequery.expression;

import java.util.ArrayList;
import java.util.List;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.SQLSplitRegex;
import quararix.freequery.statemanager.MetaDataRuntimeContext;

/**
 * An SQL text with markers, parsed into items:
 * <ul>
 * <li>^C_id^ a field (of the business view the expression belongs to, or a stored field, calculated
 * field or business attribute), rendered as its column SQL;</li>
 * <li>^T_id^ a stored table, rendered as the table with its alias;</li>
 * <li>^P_id^ a parameter, rendered as its value (see InnerParamProxy);</li>
 * <li>^R_id^ a raw SQL business view, rendered as its SQL;</li>
 * <li>{[ ... ]} an area dropped while a parameter in it has no value (see ParamIgnoreAreaItem).</li>
 * </ul>
 * A script of several statements whose last query (select or with) has statements around it is
 * split into the statements before it (prepare), the query (output) and those after it (clean-up):
 * it is then "mutil SQL", its items are those parts, and its SQL part gives the query with the
 * prepare and clean-up statements.
 */
public class Expression implements IExpressionItem {

	private final String text;

	private final String bizViewId;

	private final List<IExpressionItem> items = new ArrayList<IExpressionItem>();

	private boolean mutilSql;

	private int outputSql;

	public Expression(String text, String bizViewId) {
		// A null text is taken as an empty one.
		this.text = text == null ? "" : text;
		this.bizViewId = bizViewId;
		// split adds no items when it returns false, so parse starts from none.
		if (!split())
			parse(this.text);
	}

	private boolean split() {
		String[] statements = text.split(SQLSplitRegex.SPLIT_REGEX_STRING);
		// The last statement that is a query is the output, e.g. "create ...; select ...; drop
		// ..." gives prepare, query and clean-up with outputSql 1.
		int output = statements.length - 1;
		while (output >= 0 && !isQuery(statements[output]))
			output--;
		int last = statements.length - 1;
		// Blank statements after the query don't count, so a trailing semicolon still leaves a
		// single query.
		while (last > output && statements[last].trim().length() == 0)
			last--;
		// No query, or one query alone: parsed as a whole, not as mutil SQL.
		if (output < 0 || (output == 0 && last == 0))
			return false;
		if (output > 0)
			items.add(new Expression(join(statements, 0, output), bizViewId));
		// 0 when there are no prepare statements, else 1.
		outputSql = items.size();
		items.add(new Expression(statements[output], bizViewId));
		if (last > output)
			items.add(new Expression(join(statements, output + 1, last + 1), bizViewId));
		mutilSql = true;
		return true;
	}

	private static boolean isQuery(String statement) {
		String s = statement.trim().toLowerCase();
		// Checked on the trimmed, lower-cased start, so case and leading blanks don't matter.
		return s.startsWith("select") || s.startsWith("with") || s.startsWith("sel ") || s.startsWith("sel\n");
	}

	private static String join(String[] statements, int from, int to) {
		StringBuilder sql = new StringBuilder();
		for (int i = from; i < to; i++)
			sql.append(statements[i]).append(";\n");
		return sql.toString();
	}

	private void parse(String s) {
		int i = 0;
		StringBuilder plain = new StringBuilder();
		while (i < s.length()) {
			if (s.startsWith("{[", i)) {
				// Nested areas are counted; an unclosed one throws EXPR_PARSE_ERROR.
				int end = areaEnd(s, i);
				// Text before the area is flushed first so the items keep the text's order.
				text(plain);
				items.add(new ParamIgnoreAreaItem(new Expression(s.substring(i + 2, end), bizViewId)));
				i = end + 2;
			} else if (s.charAt(i) == '^' && i + 2 < s.length() && s.charAt(i + 2) == '_'
					&& "CTPR".indexOf(s.charAt(i + 1)) >= 0 && s.indexOf('^', i + 3) > 0) {
				int end = s.indexOf('^', i + 3);
				text(plain);
				items.add(reference(s.charAt(i + 1), s.substring(i + 3, end)));
				i = end + 1;
			} else {
				plain.append(s.charAt(i++));
			}
		}
		text(plain);
	}

	private static int areaEnd(String s, int start) {
		int depth = 0;
		for (int i = start; i < s.length() - 1; i++) {
			if (s.startsWith("{[", i))
				depth++;
			else if (s.startsWith("]}", i) && --depth == 0)
				return i;
		}
		throw new QuararixException(FreeQueryErrorCode.EXPR_PARSE_ERROR).setDetail(s);
	}

	private void text(StringBuilder plain) {
		if (plain.length() > 0) {
			final SQLPart part = new SQLPart(plain.toString());
			items.add(new IExpressionItem() {
				public SQLPart getSQLPart() {
					return part;
				}
			});
			plain.setLength(0);
		}
	}

	private IExpressionItem reference(char kind, String id) {
		MetaDataRuntimeContext context = MetaDataRuntimeContext.getInstance();
		IExpressionItem item;
		switch (kind) {
		case 'C':
			item = context.searchField(id, bizViewId);
			break;
		case 'T':
			item = context.searchInnerTable(id);
			break;
		case 'P':
			// A new proxy for each marker; it has no value until one is set on it.
			return new InnerParamProxy(id);
		default:
			BusinessViewBO view = context.searchBusinessView(id);
			// Only raw SQL views render here; any other id is reported as lost.
			item = view == null || !view.isRawSqlView() ? null : view.getTableExpression();
		}
		if (item == null)
			throw new QuararixException(FreeQueryErrorCode.EXPR_PARSE_ITEM_LOST).setDetail(id);
		return item;
	}

	public String getBizViewId() {
		return bizViewId;
	}

	public List<IExpressionItem> getExpressionItems() {
		return items;
	}

	/**
	 * Adds a statement (or any item) after the items there are; statements are rendered one after
	 * the other, separated by semicolons.
	 */
	public void addExpressionItem(IExpressionItem item) {
		items.add(item);
	}

	public boolean isMutilSql() {
		return mutilSql;
	}

	/**
	 * The index of the output query among the items of a mutil SQL expression.
	 */
	public int getOutputSql() {
		return outputSql;
	}

	public SQLPart getSQLPart() {
		if (mutilSql) {
			String prepare = outputSql > 0 ? items.get(0).getSQLPart().getSqlStr() : "";
			String cleanup = outputSql < items.size() - 1 ? items.get(outputSql + 1).getSQLPart().getSqlStr() : "";
			return new SQLPart(items.get(outputSql).getSQLPart().getSqlStr(), prepare, cleanup);
		}
		StringBuilder sql = new StringBuilder();
		for (IExpressionItem item : items) {
			String part = item.getSQLPart().getSqlStr();
			// Only whole statements (Expression items) get a separator; text, markers and areas
			// join directly.
			if (item instanceof Expression && sql.length() > 0 && !sql.toString().trim().endsWith(";"))
				sql.append(";\n");
			sql.append(part);
		}
		return new SQLPart(sql.toString());
	}

	/**
	 * The text as written, with its markers.
	 */
	public String getPreviewText() {
		return text;
	}

	/**
	 * The SQL the expression renders.
	 */
	@Override
	public String toString() {
		return getSQLPart().getSqlStr();
	}
}
