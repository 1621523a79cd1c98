package quararix.freequery.metadata;

import java.util.List;
import java.util.Map;

import quararix.freequery.expression.Expression;
import quararix.freequery.querydata.GridData;
import quararix.freequery.report.ReportField;
import quararix.freequery.repository.IField;
import quararix.freequery.repository.Parameter;
import quararix.freequery.util.AggregateMethod;

/**
 * A Java query: a plug-in class, named by the user, that delivers the data of a query. It is
 * configured by name-value pairs (kept by the repository as the text saveConfigs makes), then
 * initialised, and tells its output fields and parameters. close frees what it holds.
 */
public interface IJavaQueryData {

	/**
	 * Sets one item, which saveConfigs then includes.
	 */
	void setConfigValue(String key, String value);

	/**
	 * The configuration as text, a JSON object where it can be one.
	 */
	String saveConfigs();

	/**
	 * Takes text that saveConfigs made.
	 */
	void loadConfigs(String configs);

	/**
	 * The configuration items, with their values.
	 */
	List<JavaQueryConfig> getConfigs();

	/**
	 * Called once configuration is set, before fields, parameters or data are read.
	 */
	void init();

	List<JavaQueryOutputField> getOutputFields();

	List<Parameter> getParameters();

	void close();

	/**
	 * The value of a parameter (by its id) for the next getGridData, with the text shown for it. A
	 * plug-in that takes no parameters ignores it.
	 */
	default void setParameterValue(String id, String value, String text) {
	}

	/**
	 * Rows fromRow (0-based) on, at most maxRows of them, with the output fields as columns. A
	 * plug-in that delivers nothing gives no rows.
	 */
	default GridData getGridData(int fromRow, int maxRows) {
		// Returns an empty GridData, whatever the range asked for.
		return new GridData();
	}

	/**
	 * The rows of the whole data, or -1 when the plug-in cannot tell.
	 */
	default int getRowCount() {
		// -1 means unknown, not zero rows.
		return -1;
	}

	/**
	 * A plug-in that computes calculated fields itself: it is given their expressions.
	 */
	interface ICalculateFieldSupport {
		void addCalcField(String name, Expression expression);
	}

	/**
	 * A plug-in whose calculated fields the server evaluates on each row of its data.
	 */
	interface ISimpleCalculateFieldSupport {
	}

	/**
	 * A plug-in that filters its data by the view's condition.
	 */
	interface IWhereSupport {
		void setWhereExpression(Expression where);
	}

	/**
	 * A plug-in that sorts its data: field name to ASC or DESC, in order.
	 */
	interface IOrderSupport {
		void setOrderBy(Map<String, String> orderBy);
	}

	/**
	 * A plug-in that aggregates its data: field name to aggregate method; the other fields group.
	 */
	interface IAggregateSupport {
		/**
		 * Fields not in the map are the ones the rows are grouped by.
		 */
		void setAggregate(Map<String, AggregateMethod> aggregate);
	}

	/**
	 * A plug-in whose data is small: it is read whole once, and the server groups, filters and
	 * sorts it.
	 */
	interface ISimpleData {
	}

	/**
	 * A plug-in that tells for its configuration whether its data is small (see ISimpleData).
	 */
	interface ISimpleDataSupportable {
		/**
		 * True means this configuration is handled like an ISimpleData plug-in.
		 */
		boolean isSimpleData();
	}

	/**
	 * A plug-in that is told the id of the Java data source it belongs to.
	 */
	interface IDataSourceAware {
		void setDataSourceId(String dsId);
	}

	/**
	 * A plug-in whose output fields are arranged in folders: those under a folder (the top level
	 * for a null parent id).
	 */
	interface ICatalogFieldSupport {
		List<JavaQueryCatalogElement> getCatalogElements(String parentId);

		List<JavaQueryOutputField> getOutputFields(String parentId);

		/**
		 * The fields its data has, as selected; unless the plug-in tells otherwise, those at the
		 * top level.
		 */
		default List<? extends IField> getSelectedFields() {
			// A null parent id means the top level.
			return getOutputFields(null);
		}

		/**
		 * The report's fields, so that the data holds just these.
		 */
		default void setSelectedFields(List<ReportField> fields) {
		}
	}
}
