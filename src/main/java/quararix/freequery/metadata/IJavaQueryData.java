package quararix.freequery.metadata;

import java.util.List;

import quararix.freequery.repository.Parameter;

/**
 * A Java query: a plug-in class, named by the user, that delivers the data of a query. It is
 * configured by name-value pairs (kept by the repository as the text saveConfigs makes), then
 * initialised, and tells its output fields and parameters. close frees what it holds.
 */
public interface IJavaQueryData {

	void setConfigValue(String key, String value);

	/**
	 * The configuration as text, a JSON object where it can be one.
	 */
	String saveConfigs();

	void loadConfigs(String configs);

	/**
	 * The configuration items, with their values.
	 */
	List<JavaQueryConfig> getConfigs();

	void init();

	List<JavaQueryOutputField> getOutputFields();

	List<Parameter> getParameters();

	void close();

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
	}
}
