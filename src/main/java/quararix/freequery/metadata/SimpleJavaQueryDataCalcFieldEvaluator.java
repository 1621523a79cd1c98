package quararix.freequery.metadata;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.expression.NumValue;
import quararix.freequery.expression.StrValue;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.SQLExecutor;

/**
 * Calculates the calculated fields of a Java query that delivers its data without calculating
 * them: the expression, with each field of the query replaced by the row's value, is evaluated by
 * an in-memory HSQLDB.
 */
public class SimpleJavaQueryDataCalcFieldEvaluator {

	/**
	 * Adds to the row (whose cells are named by the headers; the last header names the new cell)
	 * the value of the expression.
	 */
	public static void evaluate(List<String> headers, List<CellData> row, Expression exp) {
		// Builds "values (...)", which HSQLDB answers with one row and one column, e.g. values
		// (<value of a> + 1) for the expression a + 1.
		StringBuilder sql = new StringBuilder("values (");
		for (IExpressionItem item : exp.getExpressionItems()) {
			if (item instanceof JavaQueryFieldBO) {
				int i = headers.indexOf(((JavaQueryFieldBO) item).getName());
				// A field missing from the headers, or past the row's end, renders as NULL.
				CellData cell = i < 0 || i >= row.size() ? null : row.get(i);
				// Numbers become number literals through their double value; anything else becomes
				// a string literal.
				sql.append(cell == null || cell.isNull() ? "NULL"
						: cell.getValue() instanceof Number ? new NumValue(cell.getDoubleValue()).toString()
								: new StrValue(cell.getStringValue()).toString());
			} else {
				sql.append(item.getSQLPart().getSqlStr());
			}
		}
		sql.append(')');
		// A new connection for each row to the same named in-memory database; try-with-resources
		// closes all three.
		try (Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:quararix_calc", "SA", "");
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(sql.toString())) {
			// The first cell is appended, so the row grows by one cell, which the last header
			// names.
			row.add(SQLExecutor.getResultSet(rs, 1, false, null, null).get(0, 0));
		} catch (SQLException e) {
			// The failing SQL goes into the error detail.
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e).setDetail(sql.toString());
		}
	}
}
