package quararix.freequery.querydata;

import java.util.ArrayList;
import java.util.List;

import quararix.util.ValueType;

/**
 * The values of a constant list as a grid of two text columns, value and alias. The list is
 * written one item a line (or separated by semicolons), each "value" or "value,alias"; empty
 * items are left out.
 */
public class ConstParamValue extends GridData {

	public ConstParamValue(String list) {
		getColumnNames().add("value");
		getColumnNames().add("alias");
		getColumnLabels().addAll(getColumnNames());
		getStringHeaders().addAll(getColumnNames());
		if (list == null)
			return;
		// A run of semicolons and line breaks counts as one separator, so "a;;b\r\n" gives two
		// items, "a" and "b".
		for (String item : list.split("[;\\r\\n]+")) {
			if (item.trim().length() == 0)
				continue;
			// Only the first comma splits. "1,One,x" has the value "1" and the alias "One,x"; an
			// item with no comma has its value as alias.
			int comma = item.indexOf(',');
			String value = (comma < 0 ? item : item.substring(0, comma)).trim();
			String alias = comma < 0 ? value : item.substring(comma + 1).trim();
			List<CellData> row = new ArrayList<CellData>();
			row.add(new CellData(ValueType.STRING, value, value));
			row.add(new CellData(ValueType.STRING, alias, alias));
			getData().add(row);
		}
	}
}
