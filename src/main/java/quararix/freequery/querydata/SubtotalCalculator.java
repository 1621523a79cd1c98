package quararix.freequery.querydata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.metadata.TransformRuleBO;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.ReportField;
import quararix.freequery.report.SubtotalFieldDefine;
import quararix.freequery.report.SubtotalSetting;
import quararix.freequery.util.AggregateMethod;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * Adds subtotal rows to rows sorted by the grouping fields (the x axis of the setting, outermost
 * first): where a grouping field's value changes, a subtotal row closes each group that ends,
 * innermost first. A subtotal row keeps the values of the grouping fields above its level, shows
 * the total text in its own level's column, and aggregates the y-axis fields (SUM, COUNT,
 * DISTINCT_COUNT, AVG, MAX, MIN) over the group's rows, formatted as their fields; its other cells
 * are empty (the transform rules of the fields do not apply to totals). Streamed rows (createIterator, createPipe) end with the grand-total row when the
 * setting has one; for a page (calculate) the grand-total row comes from outside (insertTotalAll).
 */
public class SubtotalCalculator {

	/**
	 * Rows with their subtotal rows, read one by one.
	 */
	public interface IPipe {
		/**
		 * The aggregate of each column (NULL where there is none).
		 */
		AggregateMethod[] getAggregateMethods();

		/**
		 * The next row, or null after the last.
		 */
		List<CellData> read();
	}

	private final DataFormatBO format;

	private final SubtotalSetting setting;

	private final GridData data;

	private final List<ReportField> fields;

	/**
	 * The columns of the grouping fields, outermost first.
	 */
	private final int[] groupColumns;

	private final AggregateMethod[] methods;

	public SubtotalCalculator(DataFormatBO format, TransformRuleBO ruleBO, SubtotalSetting setting, GridData data,
			BusinessViewState state) {
		this.format = format;
		this.setting = setting;
		this.data = data;
		// Row cells are matched to the output fields by position.
		this.fields = state.getOutputFields();
		List<Integer> groups = new ArrayList<Integer>();
		for (String id : setting.getXAxis()) {
			int c = column(id);
			// Grouping ids that are not among the output fields are dropped, so their level does
			// not exist.
			if (c >= 0)
				groups.add(c);
		}
		groupColumns = new int[groups.size()];
		for (int i = 0; i < groupColumns.length; i++)
			groupColumns[i] = groups.get(i);
		methods = new AggregateMethod[fields.size()];
		for (int i = 0; i < methods.length; i++)
			methods[i] = AggregateMethod.NULL;
		for (SubtotalFieldDefine define : setting.getYAxis()) {
			int c = column(define.getId());
			// When a field is listed twice, the last define wins; a define without a type leaves
			// the column unaggregated.
			if (c >= 0 && define.getType() != null)
				methods[c] = define.getType();
		}
	}

	private int column(String id) {
		for (int i = 0; i < fields.size(); i++) {
			if (StringUtil.equals(fields.get(i).getId(), id))
				return i;
		}
		return -1;
	}

	public AggregateMethod[] getAggregateMethods() {
		// A copy is returned, so callers cannot change the methods the aggregates use.
		return methods.clone();
	}

	/**
	 * The rows with their subtotal rows and, when the setting has one, the grand-total row. The
	 * warning rows (row numbers of the source, from 0) are those a warning matched; they stay where
	 * they are among the rows.
	 */
	public Iterator<List<CellData>> createIterator(final Iterator<List<CellData>> rows, int[] warningRows) {
		return new Iterator<List<CellData>>() {
			private final Totals totals = new Totals();

			private final List<List<CellData>> pending = new ArrayList<List<CellData>>();

			private boolean ended;

			public boolean hasNext() {
				fill();
				return !pending.isEmpty();
			}

			public List<CellData> next() {
				if (!hasNext())
					throw new NoSuchElementException();
				return pending.remove(0);
			}

			private void fill() {
				// Source rows are pulled lazily: the next one is read only after every pending row
				// has been handed out.
				if (!pending.isEmpty() || ended)
					return;
				if (rows.hasNext()) {
					List<CellData> row = rows.next();
					// Subtotals of the groups this row closes belong to the rows before it, so
					// they go ahead of it.
					pending.addAll(totals.add(row));
					pending.add(row);
				} else {
					ended = true;
					// At the end every open group closes, innermost first. With no rows at all
					// there are no subtotals, but the grand total is still added when set.
					pending.addAll(totals.close(0));
					if (setting.isAllTotal())
						pending.add(totals.grandTotal());
				}
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * The rows of the data as a pipe (see createIterator).
	 */
	public IPipe createPipe(int[] warningRows) {
		final Iterator<List<CellData>> it = createIterator(data.getData().iterator(), warningRows);
		return new IPipe() {
			public AggregateMethod[] getAggregateMethods() {
				return SubtotalCalculator.this.getAggregateMethods();
			}

			public List<CellData> read() {
				return it.hasNext() ? it.next() : null;
			}
		};
	}

	/**
	 * Puts the subtotal rows among the rows of the data (no grand total); the warnings of the rows
	 * move with them.
	 */
	public void calculate() {
		List<List<CellData>> rows = data.getData();
		// With no grouping fields the rows stay as they are.
		if (rows == null || rows.isEmpty() || groupColumns.length == 0)
			return;
		// Warnings are re-keyed to each row's new index. A row at 3 with two subtotal rows before
		// it moves to 5.
		Map<Integer, String> warnings = new HashMap<Integer, String>(data.getWarnings());
		data.getWarnings().clear();
		List<List<CellData>> out = new ArrayList<List<CellData>>();
		Totals totals = new Totals();
		for (int r = 0; r < rows.size(); r++) {
			out.addAll(totals.add(rows.get(r)));
			if (warnings.containsKey(r))
				data.setWarning(out.size(), warnings.get(r));
			out.add(rows.get(r));
		}
		out.addAll(totals.close(0));
		data.setData(out);
	}

	/**
	 * Adds the grand-total row (as computed for the whole result) after the rows, when the setting
	 * has one; its first column that is not aggregated shows the total text.
	 */
	public void insertTotalAll(List<CellData> total) {
		if (!setting.isAllTotal() || total == null || total.isEmpty())
			return;
		// The given row is copied, so the caller's list is not changed.
		List<CellData> row = new ArrayList<CellData>(total);
		// Stops at the shorter of the row and the methods; when every column is aggregated, no
		// total text is set.
		for (int i = 0; i < row.size() && i < methods.length; i++) {
			if (methods[i] == AggregateMethod.NULL) {
				row.set(i, text(setting.getTotalDesc()));
				break;
			}
		}
		data.getData().add(row);
	}

	private static CellData text(String s) {
		CellData c = new CellData(ValueType.STRING, s, s);
		return c;
	}

	private static CellData empty() {
		CellData c = new CellData();
		c.setNull(true);
		return c;
	}

	/**
	 * The running aggregates of the open groups (one per grouping level) and of all rows.
	 */
	private class Totals {
		private List<CellData> previous;

		private final Aggregates[] levels = new Aggregates[groupColumns.length];

		private final Aggregates all = new Aggregates();

		/**
		 * Takes the row in; gives the subtotal rows of the groups it closes.
		 */
		List<List<CellData>> add(List<CellData> row) {
			List<List<CellData>> closed = Collections.emptyList();
			if (previous != null) {
				// The outermost level that changes closes itself and every inner level. With
				// groups (region, city), going from (N, A) to (S, A) closes city and then region.
				for (int level = 0; level < groupColumns.length; level++) {
					if (!same(previous, row, groupColumns[level])) {
						closed = close(level);
						break;
					}
				}
			}
			// Levels closed just now are created again, so the new row starts fresh aggregates.
			for (int level = 0; level < levels.length; level++) {
				if (levels[level] == null)
					levels[level] = new Aggregates();
				levels[level].add(row);
			}
			all.add(row);
			previous = row;
			return closed;
		}

		/**
		 * The subtotal rows of the open groups from the innermost up to the level, which end.
		 */
		List<List<CellData>> close(int level) {
			List<List<CellData>> rows = new ArrayList<List<CellData>>();
			if (previous == null)
				return rows;
			for (int l = levels.length - 1; l >= level; l--) {
				if (levels[l] != null) {
					rows.add(subtotal(l, levels[l]));
					levels[l] = null;
				}
			}
			return rows;
		}

		private List<CellData> subtotal(int level, Aggregates values) {
			List<CellData> row = new ArrayList<CellData>(fields.size());
			for (int i = 0; i < fields.size(); i++)
				row.add(empty());
			// Levels above keep the group's values from the previous row; the columns of inner
			// levels stay empty.
			for (int l = 0; l < level; l++)
				row.set(groupColumns[l], previous.get(groupColumns[l]));
			// If a grouping column is also aggregated, fill below overwrites the total text.
			row.set(groupColumns[level], text(setting.getTotalDesc()));
			values.fill(row);
			return row;
		}

		List<CellData> grandTotal() {
			List<CellData> row = new ArrayList<CellData>(fields.size());
			for (int i = 0; i < fields.size(); i++)
				row.add(empty());
			all.fill(row);
			for (int i = 0; i < row.size(); i++) {
				if (methods[i] == AggregateMethod.NULL) {
					row.set(i, text(setting.getTotalDesc()));
					break;
				}
			}
			return row;
		}

		private boolean same(List<CellData> a, List<CellData> b, int column) {
			Object x = a.get(column).isNull() ? null : a.get(column).getValue();
			Object y = b.get(column).isNull() ? null : b.get(column).getValue();
			// Null matches only null. Values are compared with equals, so Integer 1 and Long 1
			// count as different groups.
			return x == null ? y == null : x.equals(y);
		}
	}

	/**
	 * The aggregates of the y-axis columns over some rows.
	 */
	private class Aggregates {
		private final double[] sums = new double[methods.length];

		private final boolean[] allIntegral = new boolean[methods.length];

		private final int[] counts = new int[methods.length];

		private final Object[] extremes = new Object[methods.length];

		@SuppressWarnings("unchecked")
		private final Set<Object>[] distinct = new Set[methods.length];

		Aggregates() {
			java.util.Arrays.fill(allIntegral, true);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		void add(List<CellData> row) {
			for (int i = 0; i < methods.length && i < row.size(); i++) {
				AggregateMethod m = methods[i];
				CellData c = row.get(i);
				// Null cells are left out of every aggregate, COUNT included.
				if (m == AggregateMethod.NULL || c == null || c.isNull())
					continue;
				Object v = c.getValue();
				counts[i]++;
				switch (m) {
				case SUM:
				case AVG:
					// Text values are parsed here, so non-numeric text throws
					// NumberFormatException.
					sums[i] += c.getDoubleValue();
					// One value that is not an Integer or a Long makes the whole sum a double.
					allIntegral[i] &= v instanceof Integer || v instanceof Long;
					break;
				case DISTINCT_COUNT:
					if (distinct[i] == null)
						distinct[i] = new HashSet<Object>();
					distinct[i].add(v);
					break;
				case MAX:
				case MIN:
					// The first value is kept and is replaced only by a value of the same class
					// that is greater (MAX) or not greater (MIN). Values of another class are
					// skipped.
					if (extremes[i] == null || (v instanceof Comparable && v.getClass() == extremes[i].getClass()
							&& (((Comparable) v).compareTo(extremes[i]) > 0) == (m == AggregateMethod.MAX)))
						extremes[i] = v;
					break;
				default:
					break;
				}
			}
		}

		void fill(List<CellData> row) {
			for (int i = 0; i < methods.length; i++) {
				if (methods[i] != AggregateMethod.NULL)
					row.set(i, cell(i));
			}
		}

		private CellData cell(int i) {
			ReportField field = fields.get(i);
			String f = field.getDataFormat();
			CellData c = new CellData();
			switch (methods[i]) {
			case COUNT:
				c.setIntValue(counts[i]);
				// Counts are formatted without the field's data format.
				c.setDisplayValue(format.formatInteger(counts[i], null));
				return c;
			case DISTINCT_COUNT:
				int n = distinct[i] == null ? 0 : distinct[i].size();
				c.setIntValue(n);
				c.setDisplayValue(format.formatInteger(n, null));
				return c;
			case SUM:
				// With no non-null values the SUM cell is null, not 0; AVG does the same, while
				// COUNT shows 0.
				if (counts[i] == 0)
					break;
				// Integral sums are held in a double and cast back. A sum inside the int range
				// gives an INTEGER cell; 3,000,000,000 gives a LONG cell.
				if (allIntegral[i] && Math.abs(sums[i]) < Long.MAX_VALUE) {
					long l = (long) sums[i];
					if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
						c.setIntValue((int) l);
						c.setDisplayValue(format.formatInteger((int) l, f));
					} else {
						c.setLongValue(l);
						c.setDisplayValue(format.formatLong(l, f));
					}
				} else {
					c.setDoubleValue(sums[i]);
					c.setDisplayValue(format.formatDouble(sums[i], f));
				}
				return c;
			case AVG:
				if (counts[i] == 0)
					break;
				double avg = sums[i] / counts[i];
				c.setDoubleValue(avg);
				c.setDisplayValue(format.formatDouble(avg, f));
				return c;
			case MAX:
			case MIN:
				return extreme(i, field, f);
			default:
				break;
			}
			c.setNull(true);
			return c;
		}

		private CellData extreme(int i, ReportField field, String f) {
			Object v = extremes[i];
			CellData c = new CellData();
			if (v == null) {
				c.setNull(true);
			} else if (v instanceof Date) {
				// A date extreme takes the field's data type; a field with no type is shown as a
				// timestamp.
				ValueType type = field.getDataType() == null ? ValueType.DATETIME : field.getDataType();
				c.setDateValue(type, (Date) v);
				c.setDisplayValue(type == ValueType.DATE ? format.formatDate((Date) v, f)
						: type == ValueType.TIME ? format.formatTime((Date) v, f) : format.formatTimestamp((Date) v, f));
			} else if (v instanceof Integer) {
				c.setIntValue((Integer) v);
				c.setDisplayValue(format.formatInteger((Integer) v, f));
			} else if (v instanceof Long) {
				c.setLongValue((Long) v);
				c.setDisplayValue(format.formatLong((Long) v, f));
			} else if (v instanceof Number) {
				c.setDoubleValue(((Number) v).doubleValue());
				c.setDisplayValue(format.formatDouble(((Number) v).doubleValue(), f));
			} else {
				c.setStringValue(v.toString());
				c.setDisplayValue(format.formatString(v.toString(), f));
			}
			return c;
		}
	}
}
