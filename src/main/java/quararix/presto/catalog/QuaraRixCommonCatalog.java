/*
 * Builds the Presto catalog settings for a data source reached over JDBC. The constructor derives
 * the catalog name from the data source name, picks a connector from the driver type, and fills an
 * ordered property map that the getters then hand out.
 */
package quararix.presto.catalog;

import java.util.LinkedHashMap;
import java.util.Map;

import quararix.freequery.repository.DataSource;
import quararix.presto.PrestoHttpUtil;

/**
 * The Presto catalog of a data source reached over JDBC: the connector of its database type with
 * its URL, user and password.
 */
public class QuaraRixCommonCatalog {

	private final String catalogName;

	private final String connectorName;

	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	public QuaraRixCommonCatalog(DataSource ds) {
		catalogName = PrestoHttpUtil.getCatalogName(ds.getName());
		// Related driver types share one connector name. Any type not listed here uses its enum
		// constant name in lower case, so a constant named XYZ would give "xyz".
		switch (ds.getDriverType()) {
		case MYSQL:
		case INFOBRIGHT:
			connectorName = "mysql";
			break;
		case POSTGRESQL:
		case GREENPLUM:
			connectorName = "postgresql";
			break;
		case MSSQL:
			connectorName = "sqlserver";
			break;
		case ORACLE:
		case ORACLE_OCI:
			connectorName = "oracle";
			break;
		default:
			connectorName = ds.getDriverType().name().toLowerCase();
		}
		properties.put("connection-url", ds.getUrl());
		// The user and password are put only when they are not null, so a data source without them
		// yields a map holding only connection-url.
		if (ds.getUser() != null)
			properties.put("connection-user", ds.getUser());
		if (ds.getPassword() != null)
			properties.put("connection-password", ds.getPassword());
	}

	public String getCatalogName() {
		return catalogName;
	}

	public String getConnectorName() {
		return connectorName;
	}

	public Map<String, String> getProperties() {
		return properties;
	}
}
