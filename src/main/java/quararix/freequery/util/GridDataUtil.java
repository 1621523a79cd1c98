package quararix.freequery.util;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.report.ReportField;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * Results as grids.
 */
public class GridDataUtil {

	/**
	 * The first maxRows rows of the result set, a column for each report field (by position): each
	 * cell read as the field's type (a long as a double, other types than numbers and dates as text) and shown in its format; texts are read in the charset. Columns
	 * beyond the fields are read as their JDBC type tells and named by their labels.
	 */
	public static GridData resultSetToGridData(ResultSet rs, List<ReportField> fields, String charset, int maxRows)
			throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		int n = meta.getColumnCount();
		GridData data = new GridData();
		ValueType[] types = new ValueType[n];
		String[] formats = new String[n];
		for (int i = 0; i < n; i++) {
			// Fields match columns by position; a null or short list leaves the remaining columns
			// to the JDBC type.
			ReportField f = fields != null && i < fields.size() ? fields.get(i) : null;
			// A field without a data type also falls back to the column's JDBC type.
			types[i] = f != null && f.getDataType() != null ? f.getDataType() : DbUtil.getValueType(meta.getColumnType(i + 1), rs);
			formats[i] = f == null ? null : f.getDataFormat();
			// A column without a field uses its label as both name and shown label.
			data.getColumnNames().add(f == null ? meta.getColumnLabel(i + 1) : f.getName());
			data.getColumnLabels().add(f == null ? meta.getColumnLabel(i + 1) : f.getAlias());
		}
		// Headers copy the labels once, before any row is read.
		data.getStringHeaders().addAll(data.getColumnLabels());
		DataFormatBO format = new DataFormatBO();
		// maxRows is checked before rs.next(), so no row past the limit is fetched. A maxRows of 0
		// or less gives headers only.
		while (data.getRowsCount() < maxRows && rs.next()) {
			List<CellData> row = new ArrayList<CellData>(n);
			for (int i = 0; i < n; i++) {
				Object value;
				String text;
				ValueType type = types[i];
				switch (type) {
				case INTEGER:
					// getInt reads SQL NULL as 0; the wasNull check below turns it back into null.
					int v = rs.getInt(i + 1);
					value = v;
					text = format.formatInteger(v, formats[i]);
					break;
				case LONG:
				case DOUBLE:
					// A long is kept as a double, so values above 2^53 round: 9007199254740993
					// becomes 9007199254740992.
					type = ValueType.DOUBLE;
					BigDecimal d = rs.getBigDecimal(i + 1);
					value = d == null ? null : d.doubleValue();
					text = d == null ? null : format.formatDouble(d.doubleValue(), formats[i]);
					break;
				case DATE:
					Date date = rs.getDate(i + 1);
					value = date;
					text = format.formatDate(date, formats[i]);
					break;
				case TIME:
					Date time = rs.getTime(i + 1);
					value = time;
					text = format.formatTime(time, formats[i]);
					break;
				case DATETIME:
					Date ts = rs.getTimestamp(i + 1);
					value = ts;
					text = format.formatTimestamp(ts, formats[i]);
					break;
				default:
					type = ValueType.STRING;
					// Every other type is read as text and converted from the given charset.
					String s = StringUtil.changeCharsetFrom(rs.getString(i + 1), charset);
					value = s;
					text = format.formatString(s, formats[i]);
				}
				// wasNull refers to the last getter called in the switch, so it must stay right
				// after it.
				if (rs.wasNull()) {
					value = null;
					text = null;
				}
				// type is the type used to read the cell (LONG becomes DOUBLE, others STRING), not
				// the column's declared type.
				row.add(new CellData(type, value, text));
			}
			data.getData().add(row);
		}
		return data;
	}
}
