package quararix.freequery.querydata.store;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.metadata.AbstractFieldBO;
import quararix.freequery.metadata.BusinessViewCalcFieldBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.metadata.IJavaQueryData;
import quararix.freequery.metadata.JavaQuery;
import quararix.freequery.metadata.JavaQueryFieldBO;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.handler.StringToDateHandler;
import quararix.freequery.report.OrderBy;
import quararix.freequery.report.OrderByType;
import quararix.freequery.report.ReportField;
import quararix.freequery.repository.IField;
import quararix.freequery.repository.JavaQueryDefineField;
import quararix.freequery.util.AggregateMethod;
import quararix.freequery.util.DBSQLUtil;
import quararix.log.PreparedStatementWarp;
import quararix.oltp.FreeQueryModule;
import quararix.repository.UpgradeHelper;
import quararix.util.DBType;
import quararix.util.JdbcUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class DBSQLResultStore extends SQLResultStore {

	/**
	 * Rebuilds the gridData through a temporary table "datas" on the given
	 * connection, applying the aggregates, filter and sort of the view state.
	 *
	 * @param gridData
	 * @param javaQuery
	 * @param javaQueryData
	 * @param conn
	 */
	private void recalculateGridData(GridData gridData, JavaQuery javaQuery, IJavaQueryData javaQueryData,
			Connection conn) {

		StringBuilder sql = new StringBuilder();
		StringBuilder insertSql = new StringBuilder();

		sql.append("create table datas(");
		insertSql.append("insert into datas(");

		Map<String, String> fieldToColName = new HashMap<String, String>();

		List<? extends IField> outfields = (javaQueryData instanceof IJavaQueryData.ICatalogFieldSupport) ?
				((IJavaQueryData.ICatalogFieldSupport) javaQueryData).getSelectedFields() : javaQueryData.getOutputFields();
		if (outfields == null)
			outfields = new ArrayList<IField>();
				
		// With no fields the create statement would have no columns, so the grid is left
		// untouched.
		if (outfields.size() == 0)
			return;
		
		for (int i = 0; i < outfields.size(); i++) {
			IField field = outfields.get(i);
			String colName = field.getName();

			// 避免因0-9打头的字符而导致JavaQuery-SQL出错
			colName = "J" + i + '_' + colName.replaceAll("[^a-zA-Z0-9]", "");

			// Keyed by the raw field name, so later lookups by referenced field name must use the
			// same unreduced name.
			fieldToColName.put(field.getName(), colName);

			sql.append(colName).append(' ');
			sql.append(UpgradeHelper.getColumnTypeSQL(DBType.HSQL, field.getDataType()));
			sql.append(',');

			insertSql.append(colName).append(',');
		}
		// Drops the trailing comma; safe only because the empty case has already returned.
		sql.setLength(sql.length() - 1);
		sql.append(')');

		insertSql.setLength(insertSql.length() - 1);
		insertSql.append(") values(");
		for (int i = 0; i < outfields.size(); i++)
			insertSql.append("?,");

		insertSql.setLength(insertSql.length() - 1);
		insertSql.append(')');

		String s = sql.toString();
		int columnIndex = -1;
		try {
			// 删除旧表
			PreparedStatement prep = conn.prepareStatement("DROP TABLE IF EXISTS datas");
			PreparedStatementWarp.executeUpdate(prep, DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule.getInstance().getStateModule(), "DROP TABLE IF EXISTS datas"));
			prep.close();

			// 创建临时DB表
			prep = conn.prepareStatement(s);
			PreparedStatementWarp.executeUpdate(prep, DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule.getInstance().getStateModule(), s));
			prep.close();

			// 插入数据
			prep = conn.prepareStatement(insertSql.toString());
			List<List<CellData>> datas = gridData.getData();
			// Each cell is bound by its position in the row, so row i must line up with outfields
			// i; a row shorter than outfields leaves the trailing parameters as they were for the
			// previous row.
			for (List<CellData> row : datas) {

				for (int i = 0; i < row.size(); i++) {
					CellData c = row.get(i);
					switch (c.getType()) {
					case INTEGER:
						prep.setInt(i + 1, c.getIntValue());
						break;

					case DOUBLE:
						prep.setDouble(i + 1, c.getDoubleValue());
						break;

					case STRING:
						prep.setString(i + 1, c.getStringValue());
						break;

					case DATE:
						prep.setDate(i + 1, c.getDateValue() == null ? null : new Date(c.getDateValue().getTime()));
						break;

					case TIME:
						prep.setTime(i + 1, c.getDateValue() == null ? null : new Time(c.getDateValue().getTime()));
						break;

					case DATETIME:
						prep.setTimestamp(i + 1, c.getDateValue() == null ? null : new Timestamp(c.getDateValue().getTime()));
						break;

					// Other value types bind nothing, so that parameter keeps its value from the
					// previous row, or is unset on the first row.
					default:
						break;
					}
				}
				
				PreparedStatementWarp.executeUpdate(prep, DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule.getInstance().getStateModule(), insertSql.toString()));
			}
			prep.close();

			// 构建新查询
			Map<String, AggregateMethod> aggregate = new LinkedHashMap<String, AggregateMethod>();
			// Starts with every output field and removes those shown in the view; what remains are
			// fields that are not displayed.
			Set<String> fields = new HashSet<String>();
			{
				for (IField f : outfields)
					fields.add(f.getName());
				for (ReportField field : viewState.getOutputFields()) {
					BusinessViewOutputFieldBO bvField = field.getBusinessViewField();
					if (bvField == null)
						continue;
					AbstractFieldBO refField = bvField.getReferencedField();
					fields.remove(refField.getName());

					if (field.getAggregateMethod() != AggregateMethod.NULL) {
						aggregate.put(refField.getName(), field.getAggregateMethod());
					}
				}
				// Once any field is aggregated, the non-displayed fields are given COUNT so none
				// of them lands in the group by clause below.
				if (aggregate.size() > 0) {
					// 有聚合方式时，未设置聚合方式字段需要一个聚合方式，此处默认count
					for (String f : fields)
						aggregate.put(f, AggregateMethod.COUNT);
				}
			}
			StringBuilder selectBuilder = new StringBuilder("select ");
			// aggregate is never null here; the check only guards the size test.
			boolean hasAggregate = aggregate != null && aggregate.size() != 0;
			if (hasAggregate) {
				for (ReportField field : viewState.getOutputFields()) {
					BusinessViewOutputFieldBO bvField = field.getBusinessViewField();
					if (bvField == null)
						continue;

					AbstractFieldBO refField = bvField.getReferencedField();
					if (refField instanceof BusinessViewCalcFieldBO) {
						BusinessViewCalcFieldBO calcField = (BusinessViewCalcFieldBO) refField;
						Expression exp = calcField.getExpression();
						((IJavaQueryData.ICalculateFieldSupport) javaQueryData).addCalcField(refField.getName(), exp);
					} else {
						JavaQueryDefineField f = (JavaQueryDefineField) ((JavaQueryFieldBO) refField).getField();
						AggregateMethod m = aggregate.get(f.getName());
						if (m == null) {
							selectBuilder.append(fieldToColName.get(f.getName())).append(',');
						} else if (m == AggregateMethod.DISTINCT_COUNT) {
							selectBuilder.append(AggregateMethod.COUNT.name()).append("(distinct ").append(fieldToColName.get(f.getName())).append("),");
						} else
							selectBuilder.append(m.name()).append('(').append(fieldToColName.get(f.getName())).append("),");
					}
				}
				selectBuilder.setLength(selectBuilder.length() - 1);
				selectBuilder.append(" from datas");
				// Where items are concatenated with no separator, so each SQL part must carry its
				// own spacing and operators.
				if (javaQuery.getTheWhere() != null && javaQuery.getTheWhere().getExpressionItems().size() > 0) {
					selectBuilder.append(" where ");
					selectBuilder.append('(');
					for (IExpressionItem i : javaQuery.getTheWhere().getExpressionItems()) {
						if (i instanceof JavaQueryFieldBO)
							selectBuilder.append(fieldToColName.get(((JavaQueryFieldBO) i).getName()));
						else
							selectBuilder.append(i.getSQLPart().getSqlStr());
					}
					selectBuilder.append(") ");
				}
				// Every output field without an aggregate is grouped, matching the plain columns
				// selected above.
				selectBuilder.append(" group by ");
				for (IField f : outfields) {
					if (!aggregate.containsKey(f.getName())) {
						selectBuilder.append(fieldToColName.get(f.getName())).append(',');
					}
				}
				selectBuilder.setLength(selectBuilder.length() - 1);

			} else {
				for (ReportField field : viewState.getOutputFields()) {
					BusinessViewOutputFieldBO bvField = field.getBusinessViewField();
					if (bvField == null)
						continue;

					AbstractFieldBO refField = bvField.getReferencedField();
					if (refField instanceof BusinessViewCalcFieldBO) {
						BusinessViewCalcFieldBO calcField = (BusinessViewCalcFieldBO) refField;
						Expression exp = calcField.getExpression();
						for (IExpressionItem item : exp.getExpressionItems()) {
							if (item instanceof JavaQueryFieldBO) {
								JavaQueryFieldBO fitem = (JavaQueryFieldBO) item;
								selectBuilder.append(fieldToColName.get(fitem.getName()));

							} else
								selectBuilder.append(item.getSQLPart().getSqlStr());
						}
						selectBuilder.append(',');
					} else
						selectBuilder.append(fieldToColName.get(((JavaQueryFieldBO) refField).getName())).append(',');
				}
				selectBuilder.setLength(selectBuilder.length() - 1);
				selectBuilder.append(" from datas");
				if (javaQuery.getTheWhere() != null && javaQuery.getTheWhere().getExpressionItems().size() > 0) {
					selectBuilder.append(" where ");
					selectBuilder.append('(');
					for (IExpressionItem i : javaQuery.getTheWhere().getExpressionItems()) {
						if (i instanceof JavaQueryFieldBO)
							selectBuilder.append(fieldToColName.get(((JavaQueryFieldBO) i).getName()));
						else
							selectBuilder.append(i.getSQLPart().getSqlStr());
					}
					selectBuilder.append(") ");
				}
			}

			// sort
			Map<String, String> orderBys = new LinkedHashMap<String, String>();
			for (OrderBy orderBy : viewState.getOrderBys()) {
				for (ReportField field : viewState.getOutputFields()) {
					BusinessViewOutputFieldBO bvField = field.getBusinessViewField();
					if (bvField == null)
						continue;

					if (bvField.getId().equals(orderBy.getFieldId())) {
						AbstractFieldBO refField = bvField.getReferencedField();
						orderBys.put(refField.getName(), orderBy.getOrderByType());
						break;
					}
				}
			}
			if (orderBys != null && orderBys.size() != 0) {
				selectBuilder.append(" order by ");
				for (Map.Entry<String, String> entry : orderBys.entrySet()) {
					String f = entry.getKey();
					String sqlPart = fieldToColName.get(f);
					// With grouping, a sort on an aggregated field must sort by the same aggregate
					// expression used in the select list.
					if (hasAggregate) {
						for (IField field : outfields) {
							if (field.getName().equals(f)) {
								AggregateMethod m = aggregate.get(f);
								if (m != null) {
									if (m == AggregateMethod.DISTINCT_COUNT)
										sqlPart = AggregateMethod.COUNT.name() + "(distinct " + sqlPart + ')';
									else
										sqlPart = m.name() + '(' + sqlPart + ')';
								}
							}
						}
					}

					String o = entry.getValue();
					// Anything other than ASC, including null, sorts descending.
					if (StringUtil.equals(o, OrderByType.ASC.name()))
						selectBuilder.append(sqlPart).append(',');
					else
						selectBuilder.append(sqlPart).append(" desc,");
				}
				selectBuilder.setLength(selectBuilder.length() - 1);

				// This dialect is given an explicit limit whenever there is an order by;
				// Integer.MAX_VALUE keeps all rows.
				if (viewState.getDbType() == DBType.ALIYUN_MAX_COMPUTE) {
					selectBuilder.append(" limit ").append(Integer.MAX_VALUE);
				}
			}

			s = selectBuilder.toString();

			JdbcUtil.logSqlInfo("Rebuild:" + s);

			// 执行查询
			prep = conn.prepareStatement(s);
			long t1 = System.currentTimeMillis();
			ResultSet rs = PreparedStatementWarp.executeQuery(prep, DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule.getInstance().getStateModule(), s));
			JdbcUtil.logSqlInfo("executeQuery: " + (System.currentTimeMillis() - t1) + "ms. --> " + s);

			// convert from ResultSet to List<List<CellData>>
			datas = new ArrayList<List<CellData>>();
			// Result columns are read by view position, so the select list must produce exactly
			// one column per view output field in that order.
			ValueType dataTypes[] = new ValueType[viewState.getOutputFields().size()];
			DataFormatBO format = new DataFormatBO();
			String[] formats = new String[dataTypes.length];
			List<ReportField> reportFields = viewState.getOutputFields();
			for (int i = 0; i < dataTypes.length; i++) {
				dataTypes[i] = reportFields.get(i).getDataType();
				formats[i] = reportFields.get(i).getDataFormat();
			}
			ResultSetMetaData rsMeta = rs.getMetaData();
			while (rs.next()) {
				List<CellData> row = new ArrayList<CellData>();
				datas.add(row);

				// columnIndex is kept in the outer variable so a failure can report which column
				// was being read.
				for (columnIndex = 0; columnIndex < viewState.getOutputFields().size(); columnIndex++) {
					int i = columnIndex;
					ReportField field = viewState.getOutputFields().get(i);

					CellData c = new CellData();
					switch (field.getDataType()) {
					case INTEGER:
						c.setIntValue(rs.getInt(i + 1));
						c.setDisplayValue(format.formatInteger(c.getIntValue(), formats[i]));
						break;

					case DOUBLE:
						c.setDoubleValue(rs.getDouble(i + 1));
						c.setDisplayValue(format.formatDouble(c.getDoubleValue(), formats[i]));
						break;

					case STRING:
						// A string field whose column comes back as DOUBLE, such as from COUNT, is
						// read as a number and shown via String.valueOf, e.g. 3.0.
						switch (rsMeta.getColumnType(i + 1)) {
						case Types.DOUBLE:
							double doubleValue = rs.getDouble(i + 1);
							c.setStringValue(String.valueOf(doubleValue));
							c.setDisplayValue(c.getStringValue());
							break;
						default:
							c.setStringValue(rs.getString(i + 1));
							c.setDisplayValue(c.getStringValue());
							break;
						}
						if (rs.wasNull())
							c.setNull(true);
						break;
					case DATE:
						// If the column cannot be read as a DATE, including a null value, it is
						// read as text and parsed instead.
						try {
							c.setDateValue(ValueType.DATE, new java.util.Date(rs.getDate(i + 1).getTime()));
						} catch (Exception e) {
							String value = rs.getString(i + 1);
							java.util.Date date = StringToDateHandler.parse(value);
							c.setDateValue(ValueType.DATE, date);
						}
						c.setDisplayValue(format.formatDate(c.getDateValue(), formats[i]));
						break;
					case TIME:
						// A null TIME or DATETIME value throws here, since getTime is called on
						// the returned null.
						c.setDateValue(ValueType.TIME, new java.util.Date(rs.getTime(i + 1).getTime()));
						c.setDisplayValue(format.formatTime(c.getDateValue(), formats[i]));
						break;
					case DATETIME:
						c.setDateValue(ValueType.DATETIME, new java.util.Date(rs.getTimestamp(i + 1).getTime()));
						c.setDisplayValue(format.formatTimestamp(c.getDateValue(), formats[i]));
						break;
					default:
						break;
					}
					// wasNull reflects the last getter called, so it marks the cell null for
					// whichever read above ran last.
					if (rs.wasNull()) {
						c.setNull(true);
					}
					row.add(c);
				}
			}
			rs.close();
			prep.close();

			gridData.setData(datas);
			// The row count becomes the rebuilt size, which is smaller than before when grouping
			// or filtering removed rows.
			gridData.setTotalRowsCount(datas.size());
		} catch (SQLException e) {
			// Statements and the result set are closed only on success; on a SQL error they stay
			// open and the error is wrapped with the column index when reading had started.
			throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e).setDetail(columnIndex >= 0 ? "Get Column Error at " + Integer.toString(columnIndex) : null);
		}
	}
}
