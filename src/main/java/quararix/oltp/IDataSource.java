package quararix.oltp;

import quararix.util.DBType;

/**
 * A JDBC data source definition as a client sends it; the repository's DataSource implements it.
 */
public interface IDataSource {
	/**
	 * PrestoHttpUtil treats an id beginning "DS.QuararixUnionDB." as a Presto catalog. The id
	 * "DS.QuararixUnionDB" itself is the union data source.
	 */
	String getId();

	String getName();

	String getAlias();

	String getDesc();

	String getDriver();

	DBType getDriverType();

	String getUrl();

	String getUser();

	String getPassword();

	String getDbCharset();

	String getDbToCharset();

	int getMaxConnection();

	String getValidationQuery();

	String getValidationQueryMethod();

	int getTransactionIsolation();

	String getAuthenticationType();

	String getIdentifierQuoteString();

	String getExtendProp();
	String getDynamicUser();

	String getDynamicPassword();
}
