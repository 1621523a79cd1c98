package quararix.freequery.expression;

import java.util.ArrayList;
import java.util.List;

import quararix.freequery.metadata.AbstractFieldBO;
import quararix.freequery.metadata.SQLSplitRegex;
import quararix.freequery.statemanager.MetaDataRuntimeContext;

/**
 * Tells the columns a query text gives, without running it.
 */
public class TextQueryColumnParser {

	/**
	 * The columns of the text's last query, each {name, expression}: the name is the alias (the
	 * last word after a top-level "as" or blank), or the field's name for a ^C_id^ field marker,
	 * or the last part of a qualified column. A text that is no query (e.g. " ^C_a^ ^C_b^ ", the
	 * fields of an OBJECT parameter) gives its field markers.
	 */
	public static List<String[]> parseExpression(String text) {
		List<String[]> columns = new ArrayList<String[]>();
		if (text == null)
			return columns;
		String[] statements = text.split(SQLSplitRegex.SPLIT_REGEX_STRING);
		String query = null;
		// Only statements starting with select count, the last of them; a query starting with
		// "with" is taken as no query.
		for (String s : statements)
			if (s.trim().toLowerCase().startsWith("select"))
				query = s.trim();
		if (query == null) {
			// Each search restarts after the marker's closing ^; an unclosed marker ends the loop.
			for (int i = text.indexOf("^C_"); i >= 0 && text.indexOf('^', i + 3) > 0; i = text.indexOf("^C_", text.indexOf('^', i + 3))) {
				String marker = text.substring(i, text.indexOf('^', i + 3) + 1);
				columns.add(new String[] { name(marker), marker });
			}
			return columns;
		}
		String list = query.substring("select".length());
		if (list.trim().toLowerCase().startsWith("distinct "))
			list = list.trim().substring("distinct ".length());
		for (String column : topLevel(list)) {
			String c = column.trim();
			String lower = c.toLowerCase();
			int as = lower.lastIndexOf(" as ");
			String name;
			// The alias must have no ) after it, so the "as" in cast(x as int) is no alias; sum(a)
			// as total gives total.
			if (as > 0 && c.indexOf(')', as) < 0)
				name = c.substring(as + 4).trim();
			else if (c.startsWith("^C_") && c.endsWith("^"))
				name = name(c);
			else
				name = c.substring(Math.max(c.lastIndexOf(' '), c.lastIndexOf('.')) + 1);
			// Double quotes are dropped, so "Total" names the column Total.
			columns.add(new String[] { name.replace("\"", ""), c });
		}
		return columns;
	}

	private static String name(String marker) {
		String id = marker.substring(3, marker.length() - 1);
		AbstractFieldBO field = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(id);
		// An unknown id gives the part after its last dot.
		return field != null ? field.getName() : id.substring(id.lastIndexOf('.') + 1);
	}

	/**
	 * The select list's items, up to the top-level "from".
	 */
	private static List<String> topLevel(String list) {
		List<String> items = new ArrayList<String>();
		int depth = 0, start = 0;
		boolean quoted = false;
		for (int i = 0; i < list.length(); i++) {
			char ch = list.charAt(i);
			// Each quote toggles, so a doubled '' inside a literal leaves it quoted.
			if (ch == '\'')
				quoted = !quoted;
			else if (!quoted && ch == '(')
				depth++;
			else if (!quoted && ch == ')')
				depth--;
			else if (!quoted && depth == 0 && ch == ',') {
				items.add(list.substring(start, i));
				start = i + 1;
			} else if (!quoted && depth == 0 && Character.isWhitespace(ch) && list.regionMatches(true, i + 1, "from", 0, 4)
					&& i + 5 < list.length() && Character.isWhitespace(list.charAt(i + 5))) {
				items.add(list.substring(start, i));
				return items;
			}
		}
		items.add(list.substring(start));
		return items;
	}
}
