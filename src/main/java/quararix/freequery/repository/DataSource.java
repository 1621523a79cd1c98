/*
 * Holds a JDBC data source definition as a bean: connection settings such as driver, URL,
 * credentials, charsets, pool size, validation query and isolation level, plus the tables and
 * procedures registered from it. Besides the stored properties, two transient getters resolve
 * credentials at call time from the session state that FreeQueryModule exposes, reading the
 * current user's name and the password attribute saved at login. CalcField, Parameter and
 * BusinessView each hold a direct reference to it, and DataSourceDAO looks it up by name or alias.
 */
package quararix.freequery.repository;

import java.beans.Transient;
import java.util.List;

import quararix.oltp.FreeQueryModule;
import quararix.oltp.IDataSource;
import quararix.user.IUser;
import quararix.usermanager.UserManagerModule;
import quararix.repository.IResource;
import quararix.util.DBType;

/**
 * A stored JDBC data source definition, with the tables and procedures registered from it.
 */
public class DataSource implements IDataSource, IResource {

	private String id;

	private String name;

	private String alias;

	private String desc;

	private String driver;

	private DBType driverType;

	private String url;

	private String user;

	private String password;

	private String dbCharset;

	private String dbToCharset;

	/**
	 * Both maxConnection and transactionIsolation are primitive ints, so an unset value reads as
	 * 0, not null.
	 */
	private int maxConnection;

	private String validationQuery;

	private String validationQueryMethod;

	private int transactionIsolation;

	private String authenticationType;

	private String identifierQuoteString;

	private String extendProp;

	/**
	 * Both lists stay null until set; nothing here creates an empty list, so callers must handle
	 * null.
	 */
	private List<BasicTable> tables;

	private List<BasicProcedure> procedures;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public DBType getDriverType() {
		return driverType;
	}

	public void setDriverType(DBType driverType) {
		this.driverType = driverType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDbCharset() {
		return dbCharset;
	}

	public void setDbCharset(String dbCharset) {
		this.dbCharset = dbCharset;
	}

	public String getDbToCharset() {
		return dbToCharset;
	}

	public void setDbToCharset(String dbToCharset) {
		this.dbToCharset = dbToCharset;
	}

	public int getMaxConnection() {
		return maxConnection;
	}

	public void setMaxConnection(int maxConnection) {
		this.maxConnection = maxConnection;
	}

	public String getValidationQuery() {
		return validationQuery;
	}

	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}

	public String getValidationQueryMethod() {
		return validationQueryMethod;
	}

	public void setValidationQueryMethod(String validationQueryMethod) {
		this.validationQueryMethod = validationQueryMethod;
	}

	public int getTransactionIsolation() {
		return transactionIsolation;
	}

	public void setTransactionIsolation(int transactionIsolation) {
		this.transactionIsolation = transactionIsolation;
	}

	public String getAuthenticationType() {
		return authenticationType;
	}

	public void setAuthenticationType(String authenticationType) {
		this.authenticationType = authenticationType;
	}

	public String getIdentifierQuoteString() {
		return identifierQuoteString;
	}

	public void setIdentifierQuoteString(String identifierQuoteString) {
		this.identifierQuoteString = identifierQuoteString;
	}

	public String getExtendProp() {
		return extendProp;
	}

	public void setExtendProp(String extendProp) {
		this.extendProp = extendProp;
	}

	public List<BasicTable> getTables() {
		return tables;
	}

	public void setTables(List<BasicTable> tables) {
		this.tables = tables;
	}

	public List<BasicProcedure> getProcedures() {
		return procedures;
	}

	public void setProcedures(List<BasicProcedure> procedures) {
		this.procedures = procedures;
	}
	/**
	 * Where the data source signs on as the session's user (authentication type DYNAMIC): the
	 * user's name.
	 */
	@Transient
	public String getDynamicUser() {
		// Marked java.beans.Transient, so bean introspection treats it as a transient property. It
		// goes through the module singleton to the state module on each call, so the result
		// follows whichever user is current at that moment; with no current user it returns null
		// instead of failing.
		IUser user = FreeQueryModule.getInstance().getStateModule().getCurrentUser();
		return user == null ? null : user.getName();
	}

	/**
	 * The password the session's user logged in with.
	 */
	@Transient
	public String getDynamicPassword() {
		// Reads the session attribute stored under UserManagerModule.LOGIN_PASSWORD and casts it
		// to String; if the attribute comes back null the cast passes null through, while a value
		// of another type throws ClassCastException.
		return (String) FreeQueryModule.getInstance().getStateModule().getSessionAttribute(UserManagerModule.LOGIN_PASSWORD);
	}
}
