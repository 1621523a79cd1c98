package quararix.presto.catalog;

import java.util.LinkedHashMap;
import java.util.Map;

import quararix.freequery.repository.DataSource;
import quararix.presto.PrestoHttpUtil;

/**
 * The Presto catalog of a Hive data source, reached through its metastore (the thrift:// address
 * in the data source's extended properties).
 */
public class HadoopHiveCatalog {

	/**
	 * Both are set once in the constructor; the connector name is always hive-hadoop2.
	 */
	private final String catalogName;

	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	public HadoopHiveCatalog(DataSource ds) {
		catalogName = PrestoHttpUtil.getCatalogName(ds.getName());
		String thrift = PrestoHttpUtil.getThriftUri(ds);
		// Without a metastore address the catalog gets no properties at all.
		if (thrift != null)
			properties.put("hive.metastore.uri", thrift);
	}

	public String getCatalogName() {
		return catalogName;
	}

	public String getConnectorName() {
		return "hive-hadoop2";
	}

	public Map<String, String> getProperties() {
		return properties;
	}
}
