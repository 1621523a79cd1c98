/*
 * Identifies one pooled SQL result by its business view, its view state, the generated SQL and the
 * database credentials of the view's data source. The constructor looks up the view in the runtime
 * metadata context and works out the SQL and credentials once. After that, equals and hashCode let
 * instances act as map keys in the result pool, and the two identity strings serve as flat text
 * keys for cache lookups.
 */
package quararix.pool;

import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.SQLBuilder;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.util.StringUtil;

/**
 * 要求pool key需要强制使用该类类型。
 */
public class DBSQLResultStoreKey {
	String bizViewId;
	BusinessViewState businessViewState;
	String expression;
	
	String dbUserName;
	String dbPassword;
	
	private String cacheIdentity = null;
	private String hsqlUseFileCacheIdentity = null;
	public DBSQLResultStoreKey(String businessViewId, BusinessViewState state) {
		super();
		this.bizViewId = businessViewId;
		
		//获取对应的业务视图
		BusinessViewBO businessViewBO = MetaDataRuntimeContext.getInstance().searchBusinessView(businessViewId);
		
		// A view without a data source leaves dbUserName and dbPassword null, and they take part
		// in equals and the identity strings as null.
		if (businessViewBO.getDataSource() != null){
			String authType = businessViewBO.getDataSource().getAuthenticationType();
			// Authentication type DYNAMIC takes the data source's dynamic user and password; any
			// other type takes the fixed user and password.
			if (StringUtil.equals(authType, "DYNAMIC" )){
				dbUserName = businessViewBO.getDataSource().getDynamicUser();
				dbPassword = businessViewBO.getDataSource().getDynamicPassword();
			} else {
				dbUserName = businessViewBO.getDataSource().getUser();
				dbPassword = businessViewBO.getDataSource().getPassword();
			}
		}
		// The SQL is built once from the view's table expression and the given state, so later
		// changes to the view do not alter an existing key.
		this.expression = SQLBuilder.getFullRawSQL(businessViewBO.getTableExpression(), state);	//使用原SQL

		this.businessViewState = state;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof DBSQLResultStoreKey)
		{
			DBSQLResultStoreKey key = (DBSQLResultStoreKey)obj;
			if (key == this) {
				return true;
			}else if (key.bizViewId.equals(this.bizViewId) 
					&& key.expression.equals(this.expression)
					&& key.businessViewState.equals(this.businessViewState)
					&& StringUtil.equals(key.dbUserName, this.dbUserName)
					&& StringUtil.equals(key.dbPassword, this.dbPassword))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes only bizViewId, so keys for the same view with a different state or SQL share a
		// hash and are told apart by equals; this stays consistent because equal keys always share
		// bizViewId.
		return this.bizViewId.hashCode(); 
	}
	
	public String getCacheIdentity(){
		// Built on the first call and kept; the parts are joined with no separator, and the
		// database password is part of the string.
		if (this.cacheIdentity == null)
		{
			StringBuffer buff = new StringBuffer();
			buff.append(this.bizViewId);
			buff.append(this.businessViewState.getCacheIdentity());
			buff.append(this.expression);
			buff.append(this.dbUserName);
			buff.append(this.dbPassword);
			this.cacheIdentity = buff.toString();
		}
		return this.cacheIdentity;
	}
	@Override
	public String toString() {
		return expression;
	}
	/**
	 * 使用HSQL文件缓存时，该Key不包括Param(params传递的参数值)及业务视图ID，用于标识相同的结果
	 */
	public String getHsqlUseFileCacheIdentity() {
		if(this.hsqlUseFileCacheIdentity == null)
		{
			StringBuffer buff = new StringBuffer();
			buff.append(this.businessViewState.getCacheIdentityUseParamName());
			buff.append(this.expression);
			buff.append(this.dbUserName);
			buff.append(this.dbPassword);
			this.hsqlUseFileCacheIdentity = buff.toString();
		}
		return hsqlUseFileCacheIdentity;
	}
	
}
