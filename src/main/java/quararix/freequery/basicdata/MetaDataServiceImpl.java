package quararix.freequery.basicdata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.apache.log4j.Logger;
import quararix.QuararixException;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.util.DBSQLUtil;
import quararix.log.PreparedStatementWarp;
import quararix.oltp.FreeQueryModule;
import quararix.oltp.IDataSource;
import quararix.presto.PrestoHttpUtil;
import quararix.presto.catalog.HadoopHiveCatalog;
import quararix.presto.catalog.QuaraRixCommonCatalog;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.JdbcUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import quararix.catalogtree.ICatalogElement;
import quararix.freequery.repository.BasicField;
import quararix.freequery.util.NameValidate;
import quararix.util.DbUtil;
import quararix.util.ValueType;
import java.sql.Driver;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Properties;
import quararix.freequery.client.datasource.DataSourceService;
import quararix.freequery.repository.BasicFieldDAO;
import quararix.freequery.repository.BasicProcedureField;
import quararix.freequery.repository.TempTable;
import net.sf.json.JSONObject;
import quararix.repository.DAOModule;
import quararix.freequery.client.businesstheme.BusinessThemeService;
import quararix.freequery.querydata.GridData;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.BusinessObject;
import quararix.freequery.repository.BusinessTheme;
import quararix.freequery.repository.CalcField;
import quararix.freequery.repository.OrderRule;
import quararix.freequery.repository.Parameter;
import quararix.freequery.repository.ScheduleTask;
import quararix.freequery.repository.ScheduleTaskDAO;
import quararix.freequery.repository.TableLinkView;
import quararix.freequery.repository.TransformRule;
import quararix.freequery.repository.TransformRuleDAO;
import org.apache.commons.lang.StringUtils;
import quararix.catalogtree.IResourcePermission;
import quararix.catalogtree.ResourceTreeNode;
import quararix.catalogtree.ResourceTreeNodeDAO;
import quararix.freequery.config.ConfigService;
import quararix.freequery.repository.Filter;
import quararix.freequery.repository.FilterDAO;
import quararix.util.JSONUtil;
import java.lang.reflect.Method;
import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.PoolingDriver;
import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.jdbc.ScriptConnection;
import org.hibernate.dialect.DB2400Dialect;
import quararix.freequery.querydata.store.SQLLimits;
import quararix.freequery.report.BasicState;
import quararix.freequery.report.BusinessViewState;
import java.sql.Statement;
import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeModule;
import quararix.freequery.repository.DataFormat;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.OperationType;
import quararix.freequery.repository.BasicProcedureParam;
import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import quararix.catalogtree.CatalogTreeErrorCode;
import quararix.freequery.metadata.IJavaQueryData;
import quararix.freequery.metadata.JavaQueryCatalogElement;
import quararix.freequery.metadata.JavaQueryConfig;
import quararix.freequery.metadata.JavaQueryDataFactory;
import quararix.freequery.metadata.JavaQueryOutputField;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.freequery.repository.JavaQueryDefineField;
import quararix.freequery.repository.JumpRule;
import quararix.freequery.repository.URLLink;
import quararix.freequery.repository.UserProperty;
import quararix.repository.IResource;
import quararix.freequery.client.parameter.ParamService;
import quararix.freequery.repository.BusinessView;
import quararix.freequery.repository.BusinessViewOutputField;
import quararix.freequery.util.ComponentType;
import quararix.freequery.util.ParamExprType;
import quararix.freequery.repository.mask.MaskingRule;
import quararix.freequery.repository.mask.MaskingRuleBO;
import quararix.freequery.repository.mask.MaskingRuleDAO;
import quararix.freequery.repository.mask.MaskingRuleField;
import quararix.freequery.repository.mask.MaskingRuleFieldDAO;
import quararix.metadata.MetadataModule;


/**
 * The instance fields catalogTreeModule, reIndexingCache and timeLevelList are shared by every
 * caller of the single instance; because the constructor is private, getInstance is the only way
 * to obtain it.
 */
public class MetaDataServiceImpl {

	private static final Logger log = Logger.getLogger(MetaDataServiceImpl.class);

	/**
	 * Runs while the class is being initialized, because the static field at 137 calls it;
	 * FreeQueryModule must therefore already provide its catalog tree module when this class is
	 * first used.
	 */
	private MetaDataServiceImpl() {
		catalogTreeModule = FreeQueryModule.getInstance().getCatalogTreeModule();
	}

	/**
	 * Created eagerly in the static initializer, so getInstance needs no locking and always
	 * returns this one object.
	 */
	private static MetaDataServiceImpl instance = new MetaDataServiceImpl();

	/**
	 * Every access check and catalog-tree change in this class goes through this module; it is
	 * read once in the constructor and never reassigned.
	 */
	private ICatalogTreeModule catalogTreeModule;

	/**
	 * When null, getTable, getField and getTableLinkView load from the DAOs. When set by
	 * cacheBasicFields, they read only from this cache's maps and do not fall back to the DAOs for
	 * ids the maps lack. It is a public mutable field on the shared instance, so the switch
	 * affects every caller until clearBasicFieldsCache resets it.
	 */
	public ReIndexingCache reIndexingCache;

	public static MetaDataServiceImpl getInstance() {
		return instance;
	}

	/**
	 * Uses the DATASOURCE catalog element type; the three-argument form lets callers choose a
	 * different node type for the same record.
	 */
	public DataSource createDataSource(String parentId, IDataSource dataSource) {
		return createDataSource(parentId, dataSource, CatalogElementType.DATASOURCE.name());
	}
    
	//根据传入的参数创建一个数据源DataSource对象，返回该对象
	public DataSource createDataSource(String parentId, IDataSource dataSource, String type) {
		// Write access is checked on the parent catalog node, since the new data source has no
		// node of its own yet.
		catalogTreeModule.assertAccessible(parentId, PurviewType.WRITE);
		DataSource ds = new DataSource();
		ds.setId(UUIDGenerator.generate());
		ds.setName(dataSource.getName());
		ds.setDriver(dataSource.getDriver());
		ds.setDesc(dataSource.getDesc());
		ds.setDbCharset(dataSource.getDbCharset());
		ds.setDbToCharset(dataSource.getDbToCharset());
		ds.setUrl(dataSource.getUrl());
		ds.setUser(dataSource.getUser());
		ds.setDriverType(dataSource.getDriverType());
		ds.setMaxConnection(dataSource.getMaxConnection());
		ds.setValidationQuery(dataSource.getValidationQuery());
		ds.setPassword(dataSource.getPassword());
		ds.setTransactionIsolation(dataSource.getTransactionIsolation());
		ds.setValidationQueryMethod(dataSource.getValidationQueryMethod());
		ds.setAuthenticationType(dataSource.getAuthenticationType());
		ds.setIdentifierQuoteString(dataSource.getIdentifierQuoteString());
		ds.setExtendProp(dataSource.getExtendProp());

		// For names of the form QuararixUnionDB.<member> with no password supplied, the password
		// is copied from the member's own record: the name QuararixUnionDB.sales loads DS.sales.
		// Only the second dot-separated part is used, so QuararixUnionDB.a.b also loads DS.a.
		if (ds.getName().startsWith("QuararixUnionDB.") && ds.getPassword() == null) {
			DataSource dbDs = FreeQueryDAOFactory.getDataSourceDAO().load("DS." + dataSource.getName().split("\\.")[1]);
			ds.setPassword(dbDs.getPassword());
		}

		// Both an exact and a case-insensitive lookup are made, so Sales is rejected when SALES
		// exists; either hit throws the same META_DATASOURCE_EXIST error.
		if (FreeQueryDAOFactory.getDataSourceDAO().getByName(ds.getName()) != null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_EXIST);
		}

		if (FreeQueryDAOFactory.getDataSourceDAO().getByNameIgnoreCase(ds.getName()) != null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_EXIST);
		}

		// An empty or null alias falls back to the name, and the resulting alias must also be
		// unique among data sources, which 192 checks.
		if (StringUtil.isNullOrEmpty(dataSource.getAlias())) {
			ds.setAlias(dataSource.getName());
		} else {
			ds.setAlias(dataSource.getAlias());
		}

		if (FreeQueryDAOFactory.getDataSourceDAO().getByAlias(ds.getAlias()) != null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_EXIST);
		}

		// The stored id is derived from the name, so name uniqueness also keeps ids unique;
		// syncSchema rebuilds DS.<name> from schema ids and depends on this form.
		ds.setId("DS." + dataSource.getName());
		FreeQueryDAOFactory.getDataSourceDAO().save(ds);
		// After saving, a union member alias is cut to its second segment before the catalog node
		// is created: QuararixUnionDB.sales appears as sales in the tree.
		if (ds.getAlias().startsWith("QuararixUnionDB.")) {
			ds.setAlias(ds.getAlias().split("\\.")[1]);
		}
		// The catalog node is created with the caller's element type; the flush that follows
		// writes pending repository changes before the external catalog sync in addToPresto.
		FreeQueryCatalogTreeHelper.getInstance().createDataSource(parentId, ds, type);
		FreeQueryDAOFactory.getDataSourceDAO().flush();
		// Runs last, so a failure there, such as a missing origin data source, throws after the
		// record and node have already been created in this call.
		addToPresto(ds);
		return ds;
	}

	//根据传入的数据源对象的状况，在Presto中增加数据源配置
	public void addToPresto(DataSource ds) {
		// Does nothing unless PrestoHttpUtil classifies this id as a catalog data source. The
		// catalog name is derived from the data source name, and the origin record is looked up
		// under that derived name.
		if (PrestoHttpUtil.isPrestoCatalogDatasource(ds.getId())) {
			String originDsName = PrestoHttpUtil.getCatalogName(ds.getName());
			DataSource originDatasource = FreeQueryDAOFactory.getDataSourceDAO().getByName(originDsName);
			if (originDatasource == null) {
				throw new QuararixException(FreeQueryErrorCode.PRESTO_ORIGIN_DATASOURCE_NOTEXIST);
			}
			// The old catalog is deleted before a new one is added, so repeated calls for the same
			// data source replace the catalog rather than add a second one.
			PrestoHttpUtil.deleteCatalog(PrestoHttpUtil.getCatalogName(ds.getName()));
			//对于新增数据源的驱动，调用PrestoHttpUtil进行数据源同步
			if (PrestoHttpUtil.isHadoopHive(ds.getDriverType()) && PrestoHttpUtil.hasThrift(ds)) {
				// There are three catalog kinds. If isHadoopHive accepts the driver type and
				// hasThrift holds, a HadoopHiveCatalog is built from the origin. If the catalog
				// name is QuararixCache and the driver type is PRESTO, a HadoopHiveCatalog is
				// built from this data source itself. Otherwise a QuaraRixCommonCatalog is built
				// from the origin.
				HadoopHiveCatalog hadoopHiveCatalog = new HadoopHiveCatalog(originDatasource);
				PrestoHttpUtil.addCatalog(PrestoHttpUtil.toJson(hadoopHiveCatalog));
			} else if(PrestoHttpUtil.getCatalogName(ds.getName()).equals("QuararixCache") && ds.getDriverType() == DBType.PRESTO) {
				HadoopHiveCatalog hadoopHiveCatalog = new HadoopHiveCatalog(ds);
				PrestoHttpUtil.addCatalog(PrestoHttpUtil.toJson(hadoopHiveCatalog));
			} else {
				QuaraRixCommonCatalog quaraRixCommonCatalog = new QuaraRixCommonCatalog(originDatasource);
				PrestoHttpUtil.addCatalog(PrestoHttpUtil.toJson(quaraRixCommonCatalog));
			}
		}
	}

	//根据传入的id,获取数据源对象
	public DataSource getDataSource(String id) {
		return FreeQueryDAOFactory.getDataSourceDAO().load(id);

	}

	//该方法用于更新数据源对象，传入的IDataSource先转换为DataSource，再更新到已存储的数据源上
	public DataSource updateDataSource(IDataSource dataSource) {
		// Values are first copied into a detached DataSource and then applied field by field to
		// the record loaded inside a transaction. The name is never copied to the stored record,
		// so this method cannot rename a data source.
		catalogTreeModule.assertAccessible(dataSource.getId(), PurviewType.WRITE);
		DataSource ds = new DataSource();
		ds.setId(dataSource.getId());
		ds.setName(dataSource.getName());
		ds.setAlias(dataSource.getAlias());
		ds.setDriver(dataSource.getDriver());
		ds.setDesc(dataSource.getDesc());
		ds.setDbCharset(dataSource.getDbCharset());
		ds.setDbToCharset(dataSource.getDbToCharset());
		ds.setUrl(dataSource.getUrl());
		ds.setUser(dataSource.getUser());
		// A null password means the stored one is kept: it is copied neither here nor at 282.
		if (dataSource.getPassword() != null) {
			ds.setPassword(dataSource.getPassword());
		}
		ds.setDriverType(dataSource.getDriverType());
		ds.setMaxConnection(dataSource.getMaxConnection());
		ds.setValidationQuery(dataSource.getValidationQuery());
		ds.setTransactionIsolation(dataSource.getTransactionIsolation());
		ds.setValidationQueryMethod(dataSource.getValidationQueryMethod());
		ds.setAuthenticationType(dataSource.getAuthenticationType());
		ds.setIdentifierQuoteString(dataSource.getIdentifierQuoteString());
		ds.setExtendProp(dataSource.getExtendProp());

		// The changes below are made on the record loaded after this beginTransaction; the method
		// calls update only for the mppDS record.
		FreeQueryDAOFactory.getDataSourceDAO().beginTransaction();
		DataSource dbDS = FreeQueryDAOFactory.getDataSourceDAO().load(ds.getId());
		if (dbDS == null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		// An empty alias falls back to the stored name, not the stored alias.
		if (StringUtil.isNullOrEmpty(ds.getAlias())) {
			ds.setAlias(dbDS.getName());
		}
		// Alias uniqueness is checked only when the alias changes or none was stored, so re-saving
		// a data source with its current alias does not collide with itself.
		if (((dbDS.getAlias() == null) || dbDS.getAlias().equals(ds.getAlias()) == false)
				&& FreeQueryDAOFactory.getDataSourceDAO().getByAlias(ds.getAlias()) != null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_EXIST);
		}

		dbDS.setAlias(ds.getAlias());
		dbDS.setDesc(ds.getDesc());
		dbDS.setDriverType(ds.getDriverType());
		dbDS.setDriver(ds.getDriver());
		dbDS.setUrl(ds.getUrl());
		dbDS.setUser(ds.getUser());
		dbDS.setDbCharset(ds.getDbCharset());
		dbDS.setDbToCharset(ds.getDbToCharset());
		if (ds.getPassword() != null) {
			dbDS.setPassword(ds.getPassword());
		}
		dbDS.setMaxConnection(ds.getMaxConnection());
		dbDS.setValidationQuery(ds.getValidationQuery());
		dbDS.setTransactionIsolation(ds.getTransactionIsolation());
		dbDS.setValidationQueryMethod(ds.getValidationQueryMethod());
		dbDS.setAuthenticationType(ds.getAuthenticationType());
		dbDS.setIdentifierQuoteString(ds.getIdentifierQuoteString());
		dbDS.setExtendProp(ds.getExtendProp());
		// The union member shortening mirrors createDataSource: QuararixUnionDB.sales is kept and
		// shown as sales.
		if (dbDS.getAlias().startsWith("QuararixUnionDB.")) {
			dbDS.setAlias(dbDS.getAlias().split("\\.")[1]);
		}
		// The catalog element receives only the final alias and description; the connection
		// settings live only in the repository record.
		catalogTreeModule.updateCatalogElement(dbDS.getId(), dbDS.getAlias(), dbDS.getDesc());
		try {
			// The pool is closed through the detached copy, which carries the same id. An
			// SQLException here aborts the update with CONNECTION_POOL_NOT_INITIAL after the
			// catalog element has already been renamed.
			ConnectionPool.getInstance().closePool(ds);
		} catch (SQLException e) {
			throw new QuararixException(FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL);
		}
		// Updating DS.QuararixUnionDB passes its driver, URL, user and password on to
		// DS.QuararixCache, but only while the cache record's driver type is PRESTO.
		if (dbDS.getId().equals("DS.QuararixUnionDB")) {
			DataSource mppDS = FreeQueryDAOFactory.getDataSourceDAO().load("DS.QuararixCache");
			if (mppDS.getDriverType().equals(DBType.PRESTO)) {
				mppDS.setDriver(dbDS.getDriver());
				mppDS.setUrl(dbDS.getUrl());
				mppDS.setUser(dbDS.getUser());
				mppDS.setPassword(dbDS.getPassword());
				FreeQueryDAOFactory.getDataSourceDAO().update(mppDS);
			}
		}
		// In the other direction, a PRESTO-type DS.QuararixCache always takes URL, user and
		// password from DS.QuararixUnionDB, overriding what the caller sent for those three
		// values.
		if (dbDS.getId().equals("DS.QuararixCache") && dbDS.getDriverType().equals(DBType.PRESTO)) {
			DataSource prestoDS = FreeQueryDAOFactory.getDataSourceDAO().load("DS.QuararixUnionDB");
			dbDS.setUrl(prestoDS.getUrl());
			dbDS.setUser(prestoDS.getUser());
			dbDS.setPassword(prestoDS.getPassword());
		}
		// The catalog sync uses the updated record, so a changed origin is reflected in the
		// rebuilt catalog.
		addToPresto(dbDS);
		// The driver URI is reloaded only for DS.QuararixUnionDB, and only once its URL differs
		// from the literal template string; an unchanged template URL never triggers a reload.
		if (dbDS.getId().equals("DS.QuararixUnionDB")
				&& !dbDS.getUrl().equals("jdbc:presto://<servername>:38080/<database>")) {
			PrestoHttpUtil.reloadPrestoDriverUri();
		}

		return dbDS;
	}

	
	//根据数据源id删除一个数据源
	public void deleteDataSource(String dsId) {
		// Only the catalog element is deleted here. The record is read first so that its name can
		// still give the external catalog name after the element is gone.
		DataSource ds = getInstance().getDataSource(dsId);
		catalogTreeModule.deleteCatalogElement(dsId);
		// The external catalog is removed only when a record was found and its id is classified as
		// a catalog data source.
		if (ds != null && PrestoHttpUtil.isPrestoCatalogDatasource(dsId))
			PrestoHttpUtil.deleteCatalog(PrestoHttpUtil.getCatalogName(ds.getName()));
	}
    
	//测试链接的可用性
	public void testConnection(IDataSource dataSource) {
		// The test uses a throwaway DataSource with a fresh random id. getConnection creates a
		// pool for it, and the finally block closes that pool again, so a test never touches the
		// pool of a saved data source.
		DataSource ds = new DataSource();
		ds.setId(UUIDGenerator.generate());
		ds.setName(dataSource.getName());
		ds.setAlias(dataSource.getAlias());
		ds.setDriver(dataSource.getDriver());
		ds.setDesc(dataSource.getDesc());
		ds.setDbCharset(dataSource.getDbCharset());
		ds.setUrl(dataSource.getUrl());
		ds.setUser(dataSource.getUser());
		ds.setDriverType(dataSource.getDriverType());
		ds.setMaxConnection(dataSource.getMaxConnection());
		ds.setValidationQuery(dataSource.getValidationQuery());
		ds.setPassword(dataSource.getPassword());
		ds.setTransactionIsolation(dataSource.getTransactionIsolation());
		ds.setValidationQueryMethod(dataSource.getValidationQueryMethod());
		ds.setAuthenticationType(dataSource.getAuthenticationType());
		ds.setExtendProp(dataSource.getExtendProp());

		// Edit screens may send no password. If an id is known, the stored password is used
		// instead, which requires write access on that data source. With neither a password nor an
		// id, the test runs with a null password.
		if (dataSource.getPassword() == null && !StringUtil.isNullOrEmpty(dataSource.getId())) {
			catalogTreeModule.assertAccessible(dataSource.getId(), PurviewType.WRITE);
			DataSource dbDs = FreeQueryDAOFactory.getDataSourceDAO().load(dataSource.getId());
			ds.setPassword(dbDs.getPassword());
		}

		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection(ds);
			// For PRESTO driver types the test also executes SELECT 1; any failure there that is
			// not a QuararixException becomes CONNECTION_POOL_NOT_INITIAL with a fixed detail
			// text.
			if (DBType.PRESTO == dataSource.getDriverType()) {
				String sql = "SELECT 1";
				PreparedStatement stat = JdbcUtil.prepareStatement(conn, sql);
				try {
					PreparedStatementWarp.executeQuery(stat, DBSQLUtil.createSQLLog(ds.getAlias(), "",
							FreeQueryModule.getInstance().getStateModule(), sql));
				} catch (Exception e) {
					if (e instanceof QuararixException) {
						throw (QuararixException) e;
					}
					throw new QuararixException(FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL, e).setDetail("无效的连接");
				}
			}
		} catch (Exception e) {
			// QuararixExceptions, including the one raised at 374, pass through unchanged;
			// anything else is wrapped with the original message as detail, so the caller sees the
			// driver's reason.
			if (e instanceof QuararixException) {
				throw (QuararixException) e;
			}
			throw new QuararixException(FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL, e).setDetail(e.getMessage());
		} finally {
			try {
				if (conn != null)
					conn.close();
				// JNDI pools are left open; any other pool built for the throwaway id is closed.
				if (!ds.getUrl().startsWith("JNDI:")) {
					ConnectionPool.getInstance().closePool(ds);
				}
			} catch (Throwable e) {
				// Cleanup failures are only logged at debug level with an empty message, so they
				// never replace the test's own result or exception.
				Logger.getLogger(this.getClass()).debug("");
			}
		}
	}
	
	//根据数据源id得到数据源中的表
	public List<BasicTable> getTables(String dsId) {
		// Returns the table list held by the data source record, meaning the tables added through
		// this class, not what the database currently contains.
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if (ds == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		return ds.getTables();
	}

	public List<BasicProcedure> getProcedures(String dsId) {
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if (ds == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		return ds.getProcedures();
	}

	//通过数据源id获取数据源下的schemas
	public List<String> getSchemas(String dsId) {
		// Requires read access. Returns schema names from JDBC metadata, with the driver-specific
		// exceptions below; the JDBC path never returns an empty list.
		catalogTreeModule.assertAccessible(dsId, PurviewType.READ);
		List<String> result = new ArrayList<String>();
		Connection conn = null;
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if (ds == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		// ACCESS and EXCEL return an empty list here, before the single-null fallback at 460 is
		// reached.
		if (ds.getDriverType() == DBType.ACCESS || ds.getDriverType() == DBType.EXCEL)
			return result;

		try {
			conn = ConnectionPool.getInstance().getConnection(ds);
			// SPARK_SQL and PRESTO results are returned straight from their helpers and also
			// bypass the fallback at 460; the finally block still closes the connection.
			if (ds.getDriverType() == DBType.SPARK_SQL) {
				return SparkSQLHelper.getSchemas(conn);
			} else if (ds.getDriverType() == DBType.PRESTO) {
				return PrestoHelper.getSchemas(conn);
			}

			DatabaseMetaData meta = conn.getMetaData();
			ResultSet rs = meta.getSchemas();
			while (rs.next()) {
				String s;
				// TIMESTEN schemas are read by column position 1 instead of the TABLE_SCHEM label.
				if (ds.getDriverType() == DBType.TIMESTEN)
					s = rs.getString(1);
				else
					s = rs.getString("TABLE_SCHEM");
				//Kylin的DEFAULT库按空schema处理
				if(ds.getDriverType() == DBType.KYLIN && "DEFAULT".equals(s)){
					result.add(null);
				} else {
					result.add(s);
				}
			}
			rs.close();
		} catch (QuararixException e) {
			// QuararixExceptions keep their code; SQL and other failures become
			// META_GET_SCHEMAS_ERROR.
			throw e;
		} catch (SQLException e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_SCHEMAS_ERROR, e);
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_SCHEMAS_ERROR, e);
		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {
					log.error("Close connection fail.", e);
				}
		}

		// A database that reports no schemas yields [null], so callers always get at least one
		// entry and treat null as the default schema; a KYLIN DEFAULT schema is also listed as
		// null.
		if (result.size() == 0) {
			result.add(null);
		}

		return result;
	}




	/**
	 * Returns the tables, views and, for most driver types, procedures of one schema as JDBCTable
	 * entries. A list found in the session under dsId_schemaName, for example DS.sales_dbo, is
	 * returned as is without opening a connection; this method only reads that attribute.
	 */
	public List<JDBCTable> getTables(String dsId, String schemaName) {
		if(FreeQueryModule.getInstance().getStateModule().getSessionAttribute(dsId + "_" + schemaName) != null){
			return (List<JDBCTable>) FreeQueryModule.getInstance().getStateModule().getSessionAttribute(dsId + "_" + schemaName);
		}
		catalogTreeModule.assertAccessible(dsId,PurviewType.READ);
		List<JDBCTable> result = new ArrayList<JDBCTable>();
		Connection conn = null;
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if(ds == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		boolean isOrclConn = false;
		try {
			// Pooled connections are used for the fixed system data source id and for every
			// non-ORACLE driver type. ORACLE and ORACLE_OCI get a new direct connection from
			// getOracleConnection, which the finally block closes like a pooled one.
			if (ds.getId().equals("DS.SYSTEM\u77e5\u8bc6\u5e93") || !(ds.getDriverType() == DBType.ORACLE || ds.getDriverType() == DBType.ORACLE_OCI)) {
				conn = ConnectionPool.getInstance().getConnection(ds);
			}else {
				// The string "null" counts as no schema, matching how null schemas are written
				// inside ids; an ORACLE-type source without a schema returns an empty list without
				// connecting.
				if(schemaName == null || schemaName.equals("null")) { //未指定schema时返回空列表
					return result;
				}
				conn = getOracleConnection(ds);
				// Marks the direct ORACLE-type connection so the row loop can skip BIN$ names.
				isOrclConn = true;
			}

			// These driver types are served entirely by helper classes, and their results skip the
			// type lists, comment lookups and procedure listing below.
			if (ds.getDriverType() == DBType.SPARK_SQL)
				return SparkSQLHelper.getJDBCTables(conn, schemaName);
			if (ds.getDriverType() == DBType.GBASE8T || ds.getDriverType() == DBType.GBASE8S_V84)
				return Gbase8THelper.getJDBCTables(conn, schemaName);
			if (ds.getDriverType() == DBType.DAMENG_V6)
				return DaMeng6Helper.getJDBCTables(conn, schemaName);
			if (ds.getDriverType() == DBType.ALIYUN_ANALYTIC_DB)
				return AliyunAnalyticDBHelper.getJDBCTables(conn, schemaName);

			// 获取所有相关表信息
			DatabaseMetaData meta = conn.getMetaData();

			// For Presto the schema arrives as "catalog.schema", e.g. "hive.default". The catalog
			// ("hive") is set on the connection and only "default" is used as the schema pattern.
			// The row loop below rebuilds the combined form for each row.
			if (ds.getDriverType() == DBType.PRESTO) {
				int idx = schemaName.indexOf('.');
				conn.setCatalog(schemaName.substring(0, idx));
				schemaName = schemaName.substring(idx + 1);
			}

			// Default table types passed to getTables. SYBASE narrows them to TABLE and VIEW.
			// EXCEL and CLICK_HOUSE pass null, which in JDBC means no type filter. HANA, also
			// recognised by its driver class name, adds its own view kinds.
			String[] types = new String[] { "TABLE", "BASE TABLE", "VIEW", "MATERIALIZED QUERY TABLE", "SYNONYM", "ALIAS", "EXTERNAL TABLE" };
			if (ds.getDriverType() == DBType.SYBASE)
				types = new String[] { "TABLE", "VIEW" };
			if (ds.getDriverType() == DBType.EXCEL || ds.getDriverType() == DBType.CLICK_HOUSE)
				types = null;
			// hana的获取表类型
			if (ds.getDriver().equals("com.sap.db.jdbc.Driver") || ds.getDriverType()==DBType.HANA)
				types = new String[] { "TABLE", "VIEW", "MATERIALIZED QUERY TABLE", "SYNONYM", "ALIAS",
						"EXTERNAL TABLE", "CALC VIEW", "JOIN VIEW" };
			String s = schemaName;
			// With no schema, KYLIN is queried with DEFAULT and the PhoenixDriver class with the
			// empty string, which in JDBC metadata selects objects without a schema. Other drivers
			// get the schema as given, so the text "null" is passed through unchanged.
			if ((schemaName == null || schemaName.equals("null")) && ds.getDriverType() == DBType.KYLIN) {
				s = "DEFAULT";
			}
			if ((schemaName == null || schemaName.equals("null")) && ds.getDriver().equals("org.apache.phoenix.jdbc.PhoenixDriver"))  {
				s = "";
			}
			ResultSet rs = null;

			// The XCloudDriver class gets a null table name pattern; every other driver gets %,
			// which matches all names.
			String tableNamePattern = "com.bonc.xcloud.jdbc.XCloudDriver".equals(ds.getDriver()) ? null : "%";

			// If the driver rejects the full type list, the call is repeated with TABLE and VIEW
			// only; a second failure falls through to the outer catch and becomes
			// META_GET_TABLES_ERROR.
			try {
				rs = meta.getTables(conn.getCatalog(), s, tableNamePattern, types);
			} catch (Exception e) {
				// 获取失败时只按表和视图再次获取
				types = new String[] { "TABLE", "VIEW" };
				rs = meta.getTables(conn.getCatalog(), s, tableNamePattern, types);
		    }

			ResultSetMetaData rsMeta = rs.getMetaData();
			// REMARKS is read only when the result set actually has that column; the loop compares
			// column names ignoring case.
			boolean hasRemarks = false;
			String charset = ds.getDbCharset();
			for(int i = 1; i <= rsMeta.getColumnCount(); i ++) {
				if(rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS")) {
					hasRemarks = true;
					break;
				}
			}

			Map<String, String> tableComments = new HashMap<String, String>();
			// For MYSQL, table comments from information_schema fill in descriptions that REMARKS
			// leaves empty; the query excludes views.
			if(ds.getDriverType() == DBType.MYSQL) {
				//MYSQL低版本没有information_schema, 在获取时会报错，但不影响表的正常获取
				try {
					String schema = null;
					Matcher m = Pattern.compile("(?<=/)[^/]*?(?=\\?)").matcher(ds.getUrl());
					if(m.find()) {
						schema = m.group();
					}

					if(schema != null) {
						String sql = "select TABLE_NAME, TABLE_COMMENT from information_schema.TABLES " +
								"where TABLE_SCHEMA = ? and TABLE_COMMENT <> '' and TABLE_COMMENT is not null " +
								"and TABLE_TYPE not in ('VIEW')";
						PreparedStatement stat = JdbcUtil.prepareStatement(conn, sql);
						stat.setString(1, schema);
						ResultSet crs = PreparedStatementWarp.executeQuery(
								stat,
								DBSQLUtil.createSQLLog(ds.getAlias(), "", FreeQueryModule.getInstance().getStateModule(), sql));
						while(crs.next()) {
							String name = crs.getString("TABLE_NAME");
							// Comments are trimmed and converted from the data source charset
							// before being stored under the table name.
							String comment = crs.getString("TABLE_COMMENT").trim();
							comment = StringUtil.changeCharsetFrom(comment, charset);
							tableComments.put(name, comment);
						}
					}
				}catch (SQLException e) {
					log.warn("MYSQL version is lower than 5.0, can't get table comments from information_schema");
				}
			}

			// Descriptions must be unique within the result. The first table with a given
			// description keeps it, and a later one gets its own table name instead: with two
			// tables both commented Orders, the second one's description becomes its name.
			List<String> aliasList = new ArrayList<String>();
			while (rs.next()) {
				String tableName = rs.getString("TABLE_NAME");
				// On direct ORACLE-type connections, names that start with BIN$ and end with $0
				// (compared in upper case) are left out of the result.
				if(isOrclConn){
					String tname = tableName.toUpperCase();
					if(tname.startsWith("BIN$") && tname.endsWith("$0")){
						continue;
					}
				}
				String type = rs.getString("TABLE_TYPE");
				JDBCTable.Type tableType = JDBCTable.Type.TABLE;
				// Anything reported as VIEW becomes a VIEW entry, and for HANA so does any type
				// containing VIEW, such as CALC VIEW; every other type, including SYNONYM and
				// ALIAS, is listed as TABLE.
				if (type != null && type.trim().toUpperCase().equals("VIEW"))
					tableType = JDBCTable.Type.VIEW;
				//hana中计算视图的表类型
				if ((ds.getDriverType() == DBType.HANA) && (type != null && type.trim().toUpperCase().contains("VIEW"))) {
					tableType = JDBCTable.Type.VIEW;
				}

				String desc = null;
				if(hasRemarks) {
					// If a driver lists REMARKS but fails to return it, desc stays null and the
					// listing continues.
					try {
						desc = rs.getString("REMARKS");
					} catch (Exception e) {

					}
					desc = desc == null ? null : desc.trim();
					desc = StringUtil.changeCharsetFrom(desc, charset);
				}

				if (StringUtil.isNullOrEmpty(desc)) {
					if (tableComments.containsKey(tableName))
						desc = tableComments.get(tableName);
				}

				// Special characters are replaced before the duplicate check, so two comments that
				// differ only in replaced characters count as duplicates.
				desc = NameValidate.replaceSpecialChar(desc, ds.getDriverType());

				if(!StringUtil.isNullOrEmpty(desc)) {
					if (aliasList.indexOf(desc) > -1) {
						desc = tableName;
					} else {
						aliasList.add(desc);
					}
				}

				// Each entry takes the row's own schema rather than the requested pattern.
				s = rs.getString("TABLE_SCHEM");
				// Kylin's "DEFAULT" schema is reported as null, the reverse of the default applied
				// to the schema pattern above.
				if(ds.getDriverType() == DBType.KYLIN && "DEFAULT".equals(s)) {
					s = null;
				}else if(ds.getDriverType() == DBType.PRESTO) {
					s = rs.getString("TABLE_CAT") + "." + s;
				}else if(ds.getDriverType()  == DBType.ALIYUN_MAX_COMPUTE && StringUtil.equalsIgnoreCase(s,schemaName)){
					s = schemaName;
				}
				result.add(new JDBCTable(s, tableName, tableType, desc));
			}
			rs.close();
			//系统函数、macro
			if (ds.getDriverType() == DBType.TERADATA || ds.getDriverType() == DBType.TERADATA_V12) {
				// For TERADATA types, the macros (TABLEKIND M) of the schema are appended as PROC
				// entries tagged MACRO, and the method returns here without a JDBC procedure
				// listing. The description list is cleared first, so a macro may reuse a table's
				// description.
				String sql = "SELECT TABLENAME,COMMENTSTRING FROM DBC.TABLES WHERE DATABASENAME=? AND TABLEKIND='M'";
				PreparedStatement pstmt = JdbcUtil.prepareStatement(conn, sql);
				pstmt.setString(1, schemaName);
				rs = PreparedStatementWarp.executeQuery(
						pstmt,
						DBSQLUtil.createSQLLogInSystem(FreeQueryModule.getInstance().getStateModule(), sql)
						);
				aliasList.clear();
				while(rs.next()) {
					String tableName = rs.getString("tablename").trim();
					String commentString = rs.getString("commentstring");
					// A macro without a comment uses its name as description; a repeated comment
					// also falls back to the name.
					if (StringUtil.isNullOrEmpty(commentString)) {
						commentString = tableName;
					}else {
						commentString = StringUtil.changeCharsetFrom(commentString.trim(), charset);
						if(aliasList.indexOf(commentString) > -1) {
							commentString = tableName;
						}else {
							aliasList.add(commentString);
						}
					}
					result.add(new JDBCTable(schemaName,tableName, JDBCTable.Type.PROC, JDBCTableType.MACRO, commentString));
				}

				return result;
			} else if(ds.getDriverType() == DBType.TIMESTEN){
				List<JDBCTable> procedures = TimesTenHelper.getProcedures(conn,schemaName);
				result.addAll(procedures);
				return result;
			}
			// Every other driver type except EXCEL gets its procedures appended. Failures in this
			// block are only logged, so the table entries are still returned.
			if(ds.getDriverType() != DBType.EXCEL){
				// 表，过程
				try {
					rs = meta.getProcedures(conn.getCatalog(), schemaName, "%");
					if(rs!=null){
						rsMeta = rs.getMetaData();
						hasRemarks = false;
						for(int i = 1; i <= rsMeta.getColumnCount(); i ++) {
							if(rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS")) {
								hasRemarks = true;
								break;
							}
						}
						aliasList.clear();
						while (rs.next()) {
							String desc = null;
							if(hasRemarks) {
								try {
									// If REMARKS is null, the VERTICA contains check below throws
									// inside this try; the empty catch swallows it, and the
									// procedure is kept with no description.
									desc = rs.getString("REMARKS");
									//vertica中在Library里面的存储过程不显示
									if (ds.getDriverType() == DBType.VERTICA && desc.contains(" in Library ")) {
										continue;
									}
								} catch (Exception e) {

								}
								// Procedure descriptions go through the same trim, charset and
								// special-character steps as table descriptions, with their own
								// duplicate list.
								desc = desc == null ? null : desc.trim();
								desc = StringUtil.changeCharsetFrom(desc, charset);

								desc = NameValidate.replaceSpecialChar(desc, ds.getDriverType());

								if(!StringUtil.isNullOrEmpty(desc)) {
									if (aliasList.indexOf(desc) > -1) {
										desc = rs.getString("PROCEDURE_NAME");
									} else {
										aliasList.add(desc);
									}
								}
							}

							// Procedures keep the catalog column; addProcedures builds ids and
							// names from it.
							result.add(new JDBCTable(rs.getString("PROCEDURE_CAT"),
									rs.getString("PROCEDURE_SCHEM"),
									rs.getString("PROCEDURE_NAME"),
									JDBCTable.Type.PROC,
									desc));
						}
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				} finally {
					try {
						if (rs != null)
							rs.close();
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			}
			// Tables come first in the result, then procedures.
			return result;
		} catch (SQLException e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_TABLES_ERROR,e);
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_TABLES_ERROR,e);
		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {
					log.error("Close connection fail.", e);
				}
		}
	}

	/**
	 * Searches getTables(dsId, schemaName), so the session cache and checks there apply; returns
	 * the first exact name match, or null.
	 */
	public JDBCTable getJDBCTable(String dsId, String schemaName, String tableName) {
		List<JDBCTable> tables = getTables(dsId, schemaName);
		for (JDBCTable table : tables) {
			if (table.getName().equals(tableName)) {
				return table;
			}
		}
		return null;
	}

	/**
	 * Same as getJDBCTable but compares names ignoring case; if ORDERS and orders are both
	 * present, the first one listed wins.
	 */
	public JDBCTable getJDBCTableIgnoreCase(String dsId, String schemaName, String tableName) {
		List<JDBCTable> tables = getTables(dsId, schemaName);
		for (JDBCTable table : tables) {
			if (table.getName().equalsIgnoreCase(tableName)) {
				return table;
			}
		}
		return null;
	}

	/**
	 * 添加临时数据集（非导入方式）
	 *
	 * @param dsId
	 * @param tableList
	 */
	public void addTables(String dsId, List<JDBCTable> tableList) {
		// With isImport false, new tables go under the schema node itself rather than its
		// DATAACQUISITIONSPACE child.
		addTables(dsId, tableList, false);
	}

    private Map<String, Map<String, List<BasicField>>> getAllFields(DataSource ds,
                                                                    Set<String> schemaList) {
        // The result maps schema, then table name, to that table's fields, read with one
        // getColumns call per schema instead of one call per table.
        Map<String, Map<String, List<BasicField>>> result = new HashMap<String, Map<String, List<BasicField>>>();
        Connection conn = null;
        try {
            // Same connection rule as getTables: a new direct connection for ORACLE types except
            // the fixed system id, the pool otherwise.
            if (!ds.getId().equals("DS.SYSTEM\u77e5\u8bc6\u5e93") && (ds.getDriverType() == DBType.ORACLE || ds.getDriverType() == DBType.ORACLE_OCI)) {
                conn = getOracleConnection(ds);
            }else {
                conn = ConnectionPool.getInstance().getConnection(ds);
            }
            for (String schema : schemaList) {
                Map<String, List<BasicField>> tableFields = new HashMap<String, List<BasicField>>();
                result.put(schema, tableFields);
                // The table pattern % returns the columns of every table in the schema at once; a
                // null schema in the set is passed as null, which means no schema filter.
                ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(), schema, "%", "%");

                ResultSetMetaData rsMeta = rs.getMetaData();
                boolean hasRemarks = false;
                for(int i = 1; i <= rsMeta.getColumnCount(); i ++) {
                    if(rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS")) {
                        hasRemarks = true;
                        break;
                    }
                }
                // The alias list spans the whole schema, not one table. If two columns in
                // different tables share a comment, only the first gets it as alias, and the
                // second falls back to its column name.
                List<String> aliasList = new ArrayList<String>();
                String lastTableName = null;
                List<BasicField> currentFields = null;
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME");
                    BasicField field = new BasicField();
                    // Rows are grouped by consecutive TABLE_NAME values. JDBC orders getColumns by
                    // catalog, schema, table name and ordinal position, so each table's columns
                    // arrive together and in ordinal order.
                    if (!tableName.equals(lastTableName)) {
                        currentFields = new ArrayList<BasicField>();
                        lastTableName = tableName;
                        tableFields.put(tableName, currentFields);
                    }
                    currentFields.add(field);
                    field.setName(rs.getString("COLUMN_NAME"));
                    field.setAlias(field.getName());
                    // Field ids follow FIELD.<data source name>.<schema>.<table>.<column>, for
                    // example FIELD.sales.dbo.orders.id; a null schema is written as null.
                    field.setId("FIELD." + ds.getName() + "."
                            + schema + "." + tableName + "." + field.getName());

                    int sqlType = rs.getInt("DATA_TYPE");
                    ValueType dataType = DbUtil.getValueType(sqlType, rs);
                    // BIGINT columns are typed DOUBLE, whatever DbUtil maps them to.
                    if (sqlType == Types.BIGINT)
                        dataType = ValueType.DOUBLE;
                    field.setDataType(dataType);

                    String desc = null;
                    if(hasRemarks) {
                        String charset = ds.getDbCharset();
                        try {
                            desc = rs.getString("REMARKS");
                        } catch (Exception e) {

                        }
                        desc = StringUtil.changeCharsetFrom(desc, charset);
                        if(!StringUtil.isNullOrEmpty(desc)) {
                            // For MYSQL and INFOBRIGHT, a non-empty comment is re-read from its
                            // raw bytes as UTF-8, replacing the charset conversion just done.
                            if(ds.getDriverType() == DBType.MYSQL || ds.getDriverType() == DBType.INFOBRIGHT) {
                                desc = new String(rs.getBytes("REMARKS"),"UTF-8");
                            }
                        }
                        desc = desc == null ? null : desc.trim();
                        desc = NameValidate.replaceSpecialChar(desc, ds.getDriverType());
                        // Descriptions are cut by limit255 after trimming and character
                        // replacement.
                        desc = StringUtil.limit255(desc);
                    }
                    if(isCommentAsAlias() && !StringUtil.isNullOrEmpty(desc)) {
                        String alias = desc;
                        if(aliasList.indexOf(alias) > -1) {
                            alias = rs.getString("COLUMN_NAME");
                        }else {
                            aliasList.add(alias);
                        }
                        field.setAlias(alias);
                    }
                    // Without a description, the alias (usually the column name) becomes the
                    // description.
                    field.setDesc(StringUtil.isNullOrEmpty(desc) ? field.getAlias() : desc);
                }
                rs.close();
            }
            return result;

        } catch (QuararixException e){
            throw e;
        } catch (Exception e) {
            // Any failure other than a QuararixException becomes META_GET_COLUMNS_ERROR; the
            // connection is closed in every case.
            throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR,e);
        } finally {
            try {
                if (conn != null)
                    conn.close();
            } catch (SQLException e) {
            	log.error("Close connection fail.", e);
            }
        }
    }

    /**
     * Adds one table to the temporary table space of a data source: saves a BasicTable, creates
     * its node under the temp schema node, and imports all of its columns.
     */
    public BasicTable addTableToTempTableSpace(String dsId, JDBCTable table) {
    	catalogTreeModule.assertAccessible(dsId,PurviewType.WRITE);
    	DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
    	if(dataSource == null)
    		throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
    	ICatalogElement dsCatalog = catalogTreeModule.getCatalogElementById(dsId);
    	if (dataSource != null && dsCatalog != null) {
            List<BasicTable> addedTables = new ArrayList<BasicTable>();
            boolean isExcel = dataSource.getDriverType() == DBType.EXCEL;
            BasicTable newTable = new BasicTable();
            // The id puts the table name in upper case: schema dbo and table orders give
            // TAB.TEMP.sales.dbo.ORDERS, so names that differ only in case share one id.
            newTable.setId("TAB.TEMP." + dataSource.getName() + "."
                    + table.getSchema() + "." + table.getName().toUpperCase());

            // EXCEL sheet names are stored in brackets, as in [Sheet1]; addAllFields strips the
            // brackets again before reading columns.
            if(isExcel)
            	newTable.setName('[' + table.getName() + ']');
            else
            	newTable.setName(table.getName());
            
            String alias = table.getName();
            // When comments are used as aliases, the table description becomes its alias if
            // present.
            if(isCommentAsAlias() && !StringUtil.isNullOrEmpty(table.getDesc())) {
            	alias = table.getDesc();
            }
            newTable.setAlias(alias);
            newTable.setDesc(table.getDesc());
            newTable.setSchema(table.getSchema());
            newTable.setDataSource(dataSource);
            
            JDBCTable.Type type = table.getType();
            
            FreeQueryDAOFactory.getBasicTableDAO().save(newTable);
            
            ICatalogElement schemaCatalog = FreeQueryCatalogTreeHelper.getInstance().getTempSchemaCatalogElement(newTable);
            // VIEW entries become BASEVIEW nodes; everything else, procedures included, becomes a
            // BASETABLE node.
            ICatalogElement tableNode =catalogTreeModule.createResourceNode(schemaCatalog.getId(),newTable,type == JDBCTable.Type.VIEW?CatalogElementType.BASEVIEW.name():CatalogElementType.BASETABLE.name());
            Connection conn = null;
            try {
            	
            	// Same connection rule as getTables; the connection is used only to read this
            	// table's columns.
            	if (!dataSource.getId().equals("DS.SYSTEM\u77e5\u8bc6\u5e93") && (dataSource.getDriverType() == DBType.ORACLE || dataSource.getDriverType() == DBType.ORACLE_OCI)) {
                    conn = getOracleConnection(dataSource);
                }else {
                    conn = ConnectionPool.getInstance().getConnection(dataSource);
                }
            	addAllFields(conn, tableNode,dataSource,newTable);//调用获取表字段的方法
            } catch (QuararixException e) {
				throw e;
			} catch (Exception e) {
				throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR,e);
			} finally {
				// Close failures are ignored, so they cannot hide an exception already being
				// thrown.
				try {
                    if (conn != null)
                        conn.close();
                } catch (SQLException e) {
                }

			}
            addedTables.add(newTable);
			FreeQueryDAOFactory.getBasicTableDAO().flush();
            // The new table is appended to the data source's list; the list is created when the
            // record has none.
            if (dataSource.getTables() == null)
                dataSource.setTables(addedTables);
            else
                dataSource.getTables().addAll(addedTables);

            return newTable;
    	}else
    		throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
    }


	
	
	
	/**
	 * 获取一个新的Oracle JDBC连接
	 * @param ds
	 * @return
	 * @throws Exception 
	 */
	private Connection getOracleConnection(DataSource ds) throws Exception {
		
		// JNDI模式时从连接池获取连接
		if (ds.getUrl().startsWith("JNDI:")) {
			// JNDI data sources are always served by the pool, even on the ORACLE path.
			return ConnectionPool.getInstance().getConnection(ds);
		}
		
		Connection conn = null;
		// The driver class is loaded through DAOModule.classLoader and connect is called on it
		// directly, bypassing the pool; each call opens a new physical connection that the caller
		// must close.
		Driver driver = (Driver)DAOModule.classLoader.loadClass(ds.getDriver()).newInstance();
		Properties prop = new Properties();
		// DYNAMIC authentication takes user and password from the dynamic getters; any other value
		// uses the stored user and password.
		if (StringUtil.equals(ds.getAuthenticationType(), "DYNAMIC")) {
			prop.setProperty("user", ds.getDynamicUser());
			prop.setProperty("password", ds.getDynamicPassword());
		} else {
			prop.setProperty("user", ds.getUser());
			prop.setProperty("password", ds.getPassword());
		}
		// The remarks property is set only when comments become aliases.
		if (isCommentAsAlias()) {
			prop.setProperty("remarks", "true");
		}
		conn = driver.connect(ds.getUrl(), prop);
		
		return conn;
	}
	/**
	 * Reads the system config Notes_Fname on every call. A missing value or YES enables
	 * comment-as-alias; anything else, including lower-case yes, disables it. Loops call this once
	 * per column, so a config change during an import can affect the remaining columns.
	 */
	private boolean isCommentAsAlias() {
		String setting = FreeQueryModule.getInstance().getSystemConfigService().getValue("Notes_Fname");
		return setting == null || "YES".equals(setting);
	}
	/**
	 * Reads one table's columns from JDBC metadata, builds BasicFields, saves them and creates
	 * FIELD nodes under tableNode. When metadata yields no columns, it falls back to an empty
	 * SELECT and reads the result set metadata instead.
	 */
	private void addAllFields(Connection conn, ICatalogElement tableNode, DataSource ds, BasicTable table) {
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		String tableName = table.getName();
		try {
			if (ds.getDriverType() == DBType.EXCEL) {
				// Removes the brackets added for EXCEL: [Sheet1] becomes Sheet1.
				tableName = tableName.substring(1, tableName.length() - 1);
			}
			String getColumnsTable = tableName;
			if (ds.getDriverType() == DBType.ORACLE || ds.getDriverType() == DBType.ORACLE_OCI) {
				// Mac下由于斜杠被转义成冒号，不转义不能连接
				getColumnsTable = getColumnsTable.replace("/", "//");
			}
			if (ds.getDriverType() == DBType.MSSQL) {
				// SQL SERVER 的表名含转义符
				getColumnsTable = getColumnsTable.replace("\\", "\\\\");
			}
			// PRESTO schemas have the form catalog.schema, and the part before the first dot is
			// passed as the catalog. A PRESTO schema without a dot makes substring throw, which is
			// reported as META_GET_COLUMNS_ERROR.
			if (ds.getDriverType() == DBType.PRESTO) {
				// schema 形如 catalog.schema
				int idx=table.getSchema().indexOf('.'); 
				rs = conn.getMetaData().getColumns(table.getSchema().substring(0, idx), table.getSchema().substring(idx+1), getColumnsTable, "%");
			} else {
				rs = conn.getMetaData().getColumns(conn.getCatalog(), table.getSchema(), getColumnsTable, "%");
			}
			ResultSetMetaData rsMeta = rs.getMetaData();
			boolean hasRemarks = false;
			for (int i = 1; i <= rsMeta.getColumnCount(); i ++) {
				if (rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS")) {
					hasRemarks = true;
				}
			}
			List<String> aliasList = new ArrayList<String>();
			BasicFieldDAO fieldDAO = FreeQueryDAOFactory.getBasicFieldDAO();
			List<BasicField> fields = new ArrayList<BasicField>();
			while (rs.next()) {
				BasicField field = new BasicField();
				field.setTable(table);
				fields.add(field);
				field.setName(rs.getString("COLUMN_NAME"));
				field.setAlias(field.getName() == null ? null : field.getName().replaceAll("[^\\w\\u4e00-\\u9fa5\\_\\ ]", ""));
				// Ids use table.getName(), so an EXCEL field id contains the brackets, for example
				// FIELD.xls.null.[Sheet1].A when the schema is null.
				field.setId("FIELD." + table.getDataSource().getName() + "." + table.getSchema() + "." + table.getName() + "." + field.getName());
				int sqlType = rs.getInt("DATA_TYPE");
				ValueType dataType = DbUtil.getValueType(sqlType, rs);
				if (sqlType == Types.BIGINT) {
					// BIGINT按DOUBLE处理
					dataType = ValueType.DOUBLE;
				}
				// For MSSQL, columns that DbUtil maps to STRING are retyped by TYPE_NAME: date
				// becomes DATE and time becomes TIME.
				if(ds.getDriverType()==DBType.MSSQL && dataType== ValueType.STRING
				){
					String typeName=rs.getString("TYPE_NAME");
					if ("date".equals(typeName)) {
						dataType=ValueType.DATE;
					}else if("time".equals(typeName)){
						dataType=ValueType.TIME;
					}
				}
				field.setDataType(dataType);
				String desc = null;
				if (hasRemarks) {
					String charset = ds.getDbCharset();
					try {
						desc = rs.getString("REMARKS");
					} catch (Exception e) {
					}
					desc = StringUtil.changeCharsetFrom(desc, charset);
					if (!StringUtil.isNullOrEmpty(desc)) {
						// MySQL或Infobright数据库的注释用UTF-8编码转一下，防止中文乱码
						if (ds.getDriverType() == DBType.MYSQL || ds.getDriverType() == DBType.INFOBRIGHT) {
							desc = new String(rs.getBytes("REMARKS"), "UTF-8");
						}
					}
					desc = (desc == null ? null : desc.trim());
					// 替换特殊字符，否则报名称不合规则
					desc = NameValidate.replaceSpecialChar(desc, ds.getDriverType());
					desc = StringUtil.limit255(desc);
				}
				// Aliases from comments are deduplicated per table; a second column with the same
				// comment keeps its column name as alias.
				if (isCommentAsAlias() && !StringUtil.isNullOrEmpty(desc)) {
					String alias = desc;
					if (aliasList.indexOf(alias) > -1) {
						alias = rs.getString("COLUMN_NAME");
					}else {
						aliasList.add(alias);
					}
					field.setAlias(alias);
				}
				field.setDesc(StringUtil.isNullOrEmpty(desc) ? field.getAlias() : desc);
			}
			int index = fields.size();
			// If metadata gave no columns and this is not a script data source, columns are read
			// from the metadata of an empty SELECT instead. Script data sources keep an empty
			// field list.
			if(index ==0 && !DataSourceService.getInstance().isScriptDataSource(ds.getId())) {
				rs.close();
				Map<String,String> commentsMap = new HashMap<String,String>();
				// For ORACLE, column comments are looked up through the synonym's owner and table,
				// so they are found when the table name is a synonym. A failing lookup is logged,
				// and the fallback continues without comments.
				if(ds.getDriverType() == DBType.ORACLE) {
					try {
						String sql = "SELECT A.COLUMN_NAME,A.COMMENTS FROM ALL_COL_COMMENTS A  INNER JOIN ALL_SYNONYMS B ON A.OWNER=B.TABLE_OWNER AND A.TABLE_NAME=B.TABLE_NAME  WHERE B.SYNONYM_NAME = ? and B.OWNER = ?";
						ps = conn.prepareStatement(sql);
						ps.setString(1, tableName);
						ps.setString(2, table.getSchema());
						rs = ps.executeQuery();
						while(rs.next()) {
							String columnName = rs.getString(1);
							String comments = rs.getString(2);
							commentsMap.put(columnName, comments);
						}
						rs.close();
						ps.close();
						
					}catch(Exception e) {
						log.error(e.getMessage(), e);
					}
				}
				String identifierQuoteString = ds.getIdentifierQuoteString();
				if(StringUtil.isNullOrEmpty(identifierQuoteString)) identifierQuoteString = "";
				// The table name is wrapped in the data source's identifier quote, and the schema
				// is quoted the same way below. From here on tableName holds the quoted form,
				// which also appears in the error detail.
				tableName = identifierQuoteString + tableName + identifierQuoteString;
				// WHERE 1=0 returns no rows, only column metadata. Example: schema dbo with a
				// double-quote quote string gives SELECT * FROM "dbo"."orders" WHERE 1=0.
				ps = conn.prepareStatement("SELECT * FROM " + (StringUtil.isNullOrEmpty(table.getSchema()) ? "" : identifierQuoteString + table.getSchema() + identifierQuoteString + ".") + tableName + " WHERE 1=0");
				rs = ps.executeQuery();
				rsMeta = rs.getMetaData();
				for (int i=1;i<=rsMeta.getColumnCount();i++) {
					// 添加字段
					BasicField field = new BasicField();
					field.setTable(table);
					String columnName = rsMeta.getColumnName(i);
					field.setName(columnName);
					String desc = commentsMap.get(columnName);
					if(isCommentAsAlias() && !StringUtil.isNullOrEmpty(desc)) {
						field.setAlias(StringUtil.limit255(desc));
					}else {
						field.setAlias(columnName);
					}
					field.setId("FIELD." + table.getDataSource().getName() + "." + table.getSchema() + "." + table.getName() + "." + field.getName());
					int sqlType = rsMeta.getColumnType(i);
					ValueType dataType = DbUtil.getValueType(sqlType, null);
					// DECIMAL or NUMERIC with scale 0 and precision below 10 becomes INTEGER:
					// precision 9 gives INTEGER, while precision 10 keeps DbUtil's type.
					if ((sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) && rsMeta.getScale(i) == 0 && rsMeta.getPrecision(i) < 10) {// 整型
						dataType = ValueType.INTEGER;
					}
					field.setDataType(dataType);
					fields.add(field);
				}
			}
			// Orders count down, so the first column gets n-1 and the last gets 0; three columns
			// get 2, 1 and 0.
			index = fields.size();
			for (BasicField field : fields) {
				fieldDAO.save(field);
				// 将字段放入资源目录里
				catalogTreeModule.createResourceNode(tableNode.getId(), field, CatalogElementType.FIELD.name(), --index);
			}
			// The saved list replaces the table's field list.
			table.setFields(fields);
			rs.close();
		} catch (QuararixException e) {
			throw e;
		} catch (Exception e) {
			// The detail names schema.table, or only the table when there is no schema.
			throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, e).setDetail((StringUtil.isNullOrEmpty(table.getSchema()) ? "" : table.getSchema() + ".") + tableName);
		} finally {
			// Both closes ignore any exception, including the one for a statement that was never
			// prepared, so cleanup never replaces the original error.
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				ps.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * 获取表的列信息
	 */
	public List<BasicField> getAllJDBCFields(String dsId, String schema, String tableName) {
		// Lists a table's columns without saving anything; the fields have no id and no table.
		// Unlike addAllFields, it does no charset conversion, special-character replacement, alias
		// deduplication or empty-SELECT fallback.
		Connection conn = null;
		try{
			DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
			
			conn = ConnectionPool.getInstance().getConnection(ds);
			ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(), schema, tableName, "%");
			ResultSetMetaData rsMeta = rs.getMetaData();
			boolean hasRemarks = false;
			for (int i = 1; i <= rsMeta.getColumnCount(); i ++) {
				if (rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS")) {
					hasRemarks = true;
					break;
				}
			}
			List<BasicField> fields = new ArrayList<BasicField>();
			while(rs.next()){
				BasicField field = new BasicField();
				fields.add(field);
				field.setName(rs.getString("COLUMN_NAME"));
				field.setAlias(field.getName());

				int sqlType = rs.getInt("DATA_TYPE");
				ValueType dataType = DbUtil.getValueType(sqlType, rs);
				if (sqlType == Types.BIGINT) {
					// BIGINT按DOUBLE处理
					dataType = ValueType.DOUBLE;
				}
				field.setDataType(dataType);
				String desc = null;
				if (hasRemarks) {
					try {
						desc = rs.getString("REMARKS");
					} catch (Exception e) {
					}
					if (!StringUtil.isNullOrEmpty(desc)) {
						// MySQL或Infobright数据库的注释用UTF-8编码转一下，防止中文乱码
						if (ds.getDriverType() == DBType.MYSQL || ds.getDriverType() == DBType.INFOBRIGHT) {
							desc = new String(rs.getBytes("REMARKS"), "UTF-8");
						}
					}
					desc = (desc == null ? null: desc.trim());
					desc = StringUtil.limit255(desc);
				}
				// Every column with a comment takes the comment as alias, even when another column
				// already uses the same one.
				if(isCommentAsAlias() && !StringUtil.isNullOrEmpty(desc)) {
					field.setAlias(desc);
				}
				field.setDesc(StringUtil.isNullOrEmpty(desc) ? field.getAlias() : desc);
			}
			rs.close();
			return fields;
		}catch (QuararixException e) {
			throw e;
		}catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, e);
		}finally{
			if(conn!=null)
				try {
					conn.close();
				} catch (SQLException e) {
					log.error("Close connection fail.", e);
				}
		}
	}
	
	/**
	 * 删除已添加的表
	 * @param dsId
	 * @param tableList
	 */
	public void removeTables(String dsId,List<BasicTable> tableList) {
		// Write access is checked before the null check, so even a null list requires write
		// access.
		catalogTreeModule.assertAccessible(dsId, PurviewType.WRITE);
		
		if (tableList == null) {
			return;
		}
		
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if(ds==null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		
		// Only the catalog elements are deleted here; the tables are then detached from the data
		// source's list, and removeAll matches them by BasicTable equality.
		for (BasicTable table : tableList) {
			catalogTreeModule.deleteCatalogElement(table.getId());
		}
		// 删除表
		
		ds.getTables().removeAll(tableList);
	}
	
	/**
	 * 删除已添加的过程
	 * @param dsId
	 * @param selectProc
	 */
	public void removeProcedures(String dsId,List<BasicProcedure> selectProc) {
		// Same flow as removeTables, applied to procedures.
		catalogTreeModule.assertAccessible(dsId, PurviewType.WRITE);
		
		if (selectProc == null) {
			return;
		}
		
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if(ds==null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		
		for (BasicProcedure proc : selectProc) {
			catalogTreeModule.deleteCatalogElement(proc.getId());
		}
		// 删除过程
		
		ds.getProcedures().removeAll(selectProc);
	}
	
	
	/**
	 * 添加存储过程
	 * @param dsId
	 * @param addProcList
	 */
	
	public void addProcedures(String dsId, List<JDBCTable> addProcList) {
		catalogTreeModule.assertAccessible(dsId, PurviewType.WRITE);
		
		// An empty list returns before the data source is loaded.
		if (addProcList.size() == 0) {
			return ;
		}
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if(dataSource==null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		ICatalogElement dsCatalog = catalogTreeModule.getCatalogElementById(dsId);
		if(dataSource==null || dsCatalog==null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		// 添加过程
		try {
			for (JDBCTable table : addProcList) {
				BasicProcedure newProc = new BasicProcedure();
				// The id is PROC.<data source>.<schema>.<catalog>.<name>, with null written as
				// null, for example PROC.sales.dbo.null.P1. syncSchema parses this form back, so
				// the order of the parts must stay the same.
				newProc.setId("PROC." + dataSource.getName() + "." + table.getSchema() + "." + table.getCatalog() + "." + table.getName());
				newProc.setCatalog(table.getCatalog());
				
				// Except for DAMENG_V6, the catalog is prefixed to name and alias: catalog PKG and
				// name P1 give PKG.P1. For most databases, getCallableSQL later drops everything
				// up to the first dot.
				if (!StringUtil.isNullOrEmpty(table.getCatalog()) && dataSource.getDriverType() != DBType.DAMENG_V6
						) {
					newProc.setName(table.getCatalog()+"."+table.getName());
				}else {
					newProc.setName(table.getName());
				}
				if (!StringUtil.isNullOrEmpty(table.getCatalog()) && dataSource.getDriverType() != DBType.DAMENG_V6
						) {
					newProc.setAlias(table.getCatalog()+"."+table.getAlias());
				}else {
					// Without a catalog, the alias is the description when there is one, else the
					// name.
					String alias = StringUtil.isNullOrEmpty(table.getDesc()) ? table.getName() : table.getDesc();
					newProc.setAlias(alias);
				}
				newProc.setDesc(table.getDesc());
				newProc.setSchema(table.getSchema());
				newProc.setDataSource(dataSource);
				newProc.setTableType(table.getTableType());
				FreeQueryDAOFactory.getBasicProcedureDAO().save(newProc);
				
				// The node goes under the schema node found for the procedure, with type
				// BASEPROCEDURE.
				ICatalogElement schemaCatalogElement = FreeQueryCatalogTreeHelper.getInstance().getSchemaCatalogElement(newProc);
				catalogTreeModule.createResourceNode(schemaCatalogElement.getId(), newProc, CatalogElementType.BASEPROCEDURE.name());
			}
		}catch(Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_SCHEMAS_ERROR, e);
		}
	}
	
	/**
	 * 通过tempTableID,查询结果集生成的临时表
	 */
	public TempTable getTempTable(String tempTableID) {
		return FreeQueryDAOFactory.getTempTableDAO().load(tempTableID);
	}
	
	/**
	 * 使用tableId来获取表
	 */
	public BasicTable getTable(String tableId) {
		// While the cache is set, an id missing from basicTablesCache returns null even if the
		// table exists in the repository.
		if (reIndexingCache == null) {
			return FreeQueryDAOFactory.getBasicTableDAO().load(tableId);
		}
		return reIndexingCache.basicTablesCache.get(tableId);
	}
	
	public BasicField getField(String field) {
		if (reIndexingCache == null) {
			return FreeQueryDAOFactory.getBasicFieldDAO().load(field);
		}
		return reIndexingCache.basicFieldsCache.get(field);
	}
	
	public BasicProcedure getProcedure(String procId) {
		return FreeQueryDAOFactory.getBasicProcedureDAO().load(procId);
	}
	
	public BasicProcedureField getProcedureField(String fieldId) {
		return FreeQueryDAOFactory.getBasicProcedureFieldDAO().load(fieldId);
	}
	
	/**
	 * 获取字段
	 * @param tableId
	 * @return
	 */
	public List<BasicField> getFields(String tableId) {
		// Field order comes from the table's catalog children, not the repository list;
		// getFieldsOfTable expands folder nodes of type DEFAULT_TREENODE.
		BasicTable table = getTable(tableId);
		if(table==null){
			 throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST).setDetail(tableId);
		}
		
		Map<String, Integer> orders = new HashMap<String, Integer>();
		List<BasicField> fields = getFieldsOfTable(tableId);
		for (int i=0;i<fields.size();i++) {
			orders.put(fields.get(i).getId(), i);
		}
		Iterator<BasicField> it = fields.iterator();
		while (it.hasNext()) {
			BasicField field = it.next();
			if (!orders.containsKey(field.getId())) {
				it.remove();
			}
		}
		Collections.sort(fields, new Comparator<BasicField>() {
			public int compare(BasicField a, BasicField b) {
				Integer orderA = orders.get(a.getId());
				Integer orderB = orders.get(b.getId());
				return orderA - orderB;
			}
		});
		return fields;
	}
	
	/**
	 * 修改字段
	 * @param field
	 */
	public void updateField(BasicField field,boolean checkedAlias) {
		// Write access is checked on the field's own node.
		catalogTreeModule.assertAccessible(field.getId(), PurviewType.WRITE);
		
		FreeQueryDAOFactory.getBasicFieldDAO().beginTransaction();
		BasicField dbField = FreeQueryDAOFactory.getBasicFieldDAO().load(field.getId());
		if(dbField==null){
			throw new QuararixException(FreeQueryErrorCode.META_BASE_FIELD_NOT_EXIST);
		}
		// An empty alias is reset to the column name.
		if (StringUtil.isNullOrEmpty(field.getAlias())) {
			field.setAlias(dbField.getName());
		}
		// The alias must be unique within the field's table; this is checked only when the alias
		// changes.
		if(!dbField.getAlias().equals(field.getAlias())){
			if(FreeQueryDAOFactory.getBasicFieldDAO().getByAlias(dbField.getTable().getId(), field.getAlias())!=null)
				throw new QuararixException(FreeQueryErrorCode.META_FIELD_EXIST);
		}
		dbField.setAlias(field.getAlias());
		dbField.setDesc(field.getDesc());
		dbField.setDataFormat(field.getDataFormat());
		//更新节点属性
		JSONObject obj = new JSONObject();
		// The node update carries alias and description as JSON; checkedAlias is added only when
		// requested and is never set to false here.
		obj.put("alias", dbField.getAlias());
		obj.put("desc", dbField.getDesc());
		if(checkedAlias) {
			obj.put("checkedAlias", true); 
		}
		catalogTreeModule.updateCatalogNode(field.getId(), obj.toString(), null);
	}
	
	/**
	 * 修改表的别名、描述
	 * @param table
	 */
	public void updateTable(BasicTable table) {
		// Same pattern as updateField; table aliases must be unique within their data source.
		catalogTreeModule.assertAccessible(table.getId(), PurviewType.WRITE);
		
		FreeQueryDAOFactory.getBasicTableDAO().beginTransaction();
		BasicTable dbTable = FreeQueryDAOFactory.getBasicTableDAO().load(table.getId());
		if(dbTable==null){
			throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
		}
		if (StringUtil.isNullOrEmpty(table.getAlias())) {
			table.setAlias(dbTable.getName());
		}
		if(!dbTable.getAlias().equals(table.getAlias())){
			if(FreeQueryDAOFactory.getBasicTableDAO().getByAlias(dbTable.getDataSource().getId(), table.getAlias())!=null)
				throw new QuararixException(FreeQueryErrorCode.META_TABLE_EXIST);
		}
		dbTable.setAlias(table.getAlias());
		dbTable.setDesc(table.getDesc());
		//更新节点属性
		catalogTreeModule.updateCatalogElement(table.getId(), dbTable.getAlias(), dbTable.getDesc());
	}


	
	/**
	 * Same update pattern for a link view: alias uniqueness is per data source, and the layout is
	 * copied as well.
	 */
	public void updateTableLinkView(TableLinkView tableLinkView) {
		String viewId = tableLinkView.getId();
		catalogTreeModule.assertAccessible(viewId, PurviewType.WRITE);
		
		FreeQueryDAOFactory.getTableLinkViewDAO().beginTransaction();
		
		TableLinkView dbView = FreeQueryDAOFactory.getTableLinkViewDAO().load(tableLinkView.getId());
		if(dbView==null){
			throw new QuararixException(FreeQueryErrorCode.META_LINK_VIEW_NOT_EXIST);
		}
		//数据源相同且别名不同时则检查别名是否存在
		if(StringUtil.isNullOrEmpty(tableLinkView.getAlias())){
			tableLinkView.setAlias(dbView.getName());
		}
		if(!dbView.getAlias().equals(tableLinkView.getAlias()))
		{
			if(FreeQueryDAOFactory.getTableLinkViewDAO().getByAlias(dbView.getDataSource().getId(), tableLinkView.getAlias())!=null){
				throw new QuararixException(FreeQueryErrorCode.META_TABLE_LINK_VIEW_EXIST);
			}
		}
		
		dbView.setAlias(tableLinkView.getAlias());
		dbView.setDesc(tableLinkView.getDesc());
		dbView.setLayout(tableLinkView.getLayout());
		
		// The node gets the incoming alias and description, which match the stored ones after the
		// copies above.
		catalogTreeModule.updateCatalogElement(tableLinkView.getId(), tableLinkView.getAlias(), tableLinkView.getDesc());
	}	
	
	public TableLinkView getTableLinkView(String id)
	{
		if(reIndexingCache == null)
			return FreeQueryDAOFactory.getTableLinkViewDAO().load(id);
		return reIndexingCache.tableLinkViewsCache.get(id);
	}
	
	/**
	 * Write access is checked not on the data source node but on one of its children: the
	 * DATASOURCE child for DS.QuararixUnionDB, the LINK_VIEWS child for other data sources. If
	 * that child is missing, CATALOG_ELEMENT_NOT_FOUND is thrown.
	 */
	public TableLinksViewBO createTableLinkViewBO(String dataSourceId)
	{
		ICatalogElement catalogElement = catalogTreeModule.getCatalogElementById(dataSourceId);
		if(catalogElement == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST).setDetail(dataSourceId);
		//检查当前用户对选定目录是否具有写权限
		if("DS.QuararixUnionDB".equals(dataSourceId)){ //不同数据源管理界面
			catalogElement = catalogTreeModule.getChildElementByType(dataSourceId, CatalogElementType.DATASOURCE.name());
			if(catalogElement == null)
				throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(CatalogElementType.DATASOURCE.name());
		}else{
			catalogElement = catalogTreeModule.getChildElementByType(dataSourceId, CatalogElementType.LINK_VIEWS.name());
			if(catalogElement == null)
				throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(CatalogElementType.LINK_VIEWS.name());
		}
		catalogTreeModule.assertAccessible(catalogElement.getId(), PurviewType.WRITE);
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dataSourceId);
		
		if(ds==null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		
		return new TableLinksViewBO(ds);
	}
	
	
	
	/**
	 * 检查获取表链接对象
	 */
	public TableLinksViewBO createThemeTableLinkViewBO(String dataSourceId)
	{
		// Same checks as createTableLinkViewBO, except that write access is asserted only while
		// the global table links setting is on.
		ICatalogElement catalogElement = catalogTreeModule.getCatalogElementById(dataSourceId);
		if(catalogElement == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST).setDetail(dataSourceId);
		//检查当前用户对选定目录是否具有写权限
		if("DS.QuararixUnionDB".equals(dataSourceId)){ //不同数据源管理界面
			catalogElement = catalogTreeModule.getChildElementByType(dataSourceId, CatalogElementType.DATASOURCE.name());
			if(catalogElement == null)
				throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(CatalogElementType.DATASOURCE.name());
		}else{
			catalogElement = catalogTreeModule.getChildElementByType(dataSourceId, CatalogElementType.LINK_VIEWS.name());
			if(catalogElement == null)
				throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(CatalogElementType.LINK_VIEWS.name());
		}
		
		//仅在全局表关系配置开启时检查写权限
		if(BusinessThemeService.getInstance().isGlobalTableLinks())
		{
			catalogTreeModule.assertAccessible(catalogElement.getId(), PurviewType.WRITE);
		}
		
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dataSourceId);
		if(ds==null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		
		return new TableLinksViewBO(ds);
	}
	
	public TableLinksViewBO getTableLinkViewBO(String tableLinkViewId)
	{
		return new TableLinksViewBO(tableLinkViewId);
	}
	
	public CalcField createCalcField(String dataSourceId, String parentNodeId, CalcField field)
	{
		// The data source node must be found for the caller; its node name, not the record name,
		// goes into the field id.
		ICatalogElement catalogElement = catalogTreeModule.getCatalogElementById(dataSourceId);
		if(catalogElement == null)
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(dataSourceId);
		//检查当前用户对选定目录是否具有写权限
		ICatalogElement parent = catalogTreeModule.getCatalogElementById(parentNodeId);
		if(parent == null)
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(parentNodeId);
		catalogTreeModule.assertAccessible(parentNodeId, PurviewType.WRITE);
		if(StringUtil.isNullOrEmpty(field.getAlias())){
			field.setAlias(field.getName());
		}
		// Names are unique per data source, checked before the id is built.
		if(FreeQueryDAOFactory.getCalcFieldDAO().getByName(dataSourceId, field.getName())!=null)
		{
			throw new QuararixException(FreeQueryErrorCode.META_CALC_FIELD_EXIST);
		}
		// Id example: node name sales and field profit give CALCFIELD.sales.profit.
		field.setId("CALCFIELD." + catalogElement.getName() + "." + field.getName());
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dataSourceId);
		if(ds==null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		field.setDataSource(ds);
		
		FreeQueryDAOFactory.getCalcFieldDAO().save(field);
		//添加计算字段节点
		catalogTreeModule.createResourceNode(parentNodeId, field, CatalogElementType.CALC_FIELD.name());
		return field;
	}
	
	//更新计算字段
	public void updateCalcField(CalcField field)
	{
		// Expression, type, format, condition and the grouping and SQL flags are copied; name and
		// data source stay unchanged.
		catalogTreeModule.assertAccessible(field.getId(), PurviewType.WRITE);
		FreeQueryDAOFactory.getCalcFieldDAO().beginTransaction();
		CalcField dbField = FreeQueryDAOFactory.getCalcFieldDAO().load(field.getId());			
		if(dbField==null){
			throw new QuararixException(FreeQueryErrorCode.META_CALC_FIELD_NOT_EXIST);
		}
		if(StringUtil.isNullOrEmpty(field.getAlias())){
			field.setAlias(dbField.getName());
		}
		dbField.setAlias(field.getAlias());
		dbField.setDesc(field.getDesc());
		dbField.setExpression(field.getExpression());
		dbField.setDataType(field.getDataType());
		dbField.setDataFormat(field.getDataFormat());
		dbField.setCondition(field.getCondition());//载入条件
		dbField.setIsInGroup(field.getIsInGroup());//是否分组
		dbField.setIsBuildSql(field.getIsBuildSql()); //生成sql
		
		catalogTreeModule.updateCatalogElement(field.getId(), dbField.getAlias(), dbField.getDesc());
		
	}
	
	public CalcField getCalcField(String fieldId)
	{
		return FreeQueryDAOFactory.getCalcFieldDAO().load(fieldId);
	}
	
	//获取系统中所有的数据源
	public List<DataSource> getAllDataSource(){
		return FreeQueryDAOFactory.getDataSourceDAO().findAll();
	}
	
	public Parameter createParameter(String dataSourceId, String parentNodeId, Parameter param)
	{
		// The id is PARAM.<data source name>.<param name>; an existing record with that id is
		// reported as SYSRES_DUPLICATE_NAME.
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dataSourceId);
		if(dataSource==null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		
		ICatalogElement parentCatalog = catalogTreeModule.getCatalogElementById(parentNodeId);
		catalogTreeModule.assertAccessible(parentCatalog.getId(), PurviewType.WRITE);
		param.setId("PARAM." + dataSource.getName() + "." + param.getName());
		
		Parameter p = FreeQueryDAOFactory.getParameterDAO().load(param.getId());
		
		if(p!=null)
			throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME);
		param.setDataSource(dataSource);
		FreeQueryDAOFactory.getParameterDAO().save(param);
		//添加参数项节点
		catalogTreeModule.createResourceNode(parentCatalog.getId(), param, CatalogElementType.PARAM.name());
		return param;
	}
	
	public Parameter getParameter(String paramId)
	{
		return FreeQueryDAOFactory.getParameterDAO().load(paramId);
	}
	
	public void updateParameter(Parameter param)
	{
		// Every editable property is overwritten from the argument; name, id and data source are
		// kept.
		catalogTreeModule.assertAccessible(param.getId(), PurviewType.WRITE);
		FreeQueryDAOFactory.getParameterDAO().beginTransaction();
		
		Parameter dbParam = FreeQueryDAOFactory.getParameterDAO().load(param.getId());			
		if(dbParam==null){
			throw new QuararixException(FreeQueryErrorCode.META_PARAM_NOT_EXIST);
		}
		dbParam.setAlias(param.getAlias());
		dbParam.setDesc(param.getDesc());
		dbParam.setType(param.getType());
		
		dbParam.setStandByType(param.getStandByType());
		dbParam.setStandByValue(param.getStandByValue());
		dbParam.setDefaultType(param.getDefaultType());
		dbParam.setDefaultValue(param.getDefaultValue());
		dbParam.setDisplay(param.isDisplay());
		dbParam.setManual(param.isManual());
		dbParam.setComponentType(param.getComponentType());
		dbParam.setComponentDefine(param.getComponentDefine());
		
		dbParam.setRootType(param.getRootType());
		dbParam.setRootValue(param.getRootValue());
		dbParam.setTreeExtType(param.getTreeExtType());
		dbParam.setCheckedInStandby(param.getCheckedInStandby());
		dbParam.setMultSelect(param.isMultSelect());
		dbParam.setCacheable(param.getCacheable());
		dbParam.setExtension(param.getExtension());

		catalogTreeModule.updateCatalogElement(param.getId(), dbParam.getAlias(), dbParam.getDesc());
	}
	
	
	/**
	 * Name and alias are both checked across all transform rules, not per data source, even though
	 * the id includes the data source name.
	 */
	public TransformRule createTransformRule(String dataSourceId, String parentNodeId, TransformRule rule)
	{
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dataSourceId);
		if(dataSource==null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		
		ICatalogElement parentCatalog = catalogTreeModule.getCatalogElementById(parentNodeId);
		catalogTreeModule.assertAccessible(parentCatalog.getId(), PurviewType.WRITE);
		// Id example: TRANSFORMRULE.sales.gender.
		rule.setId("TRANSFORMRULE." + dataSource.getName() + "." + rule.getName());
		TransformRuleDAO trd = FreeQueryDAOFactory.getTransformRuleDAO();
		TransformRule tr = trd.getTransformRuleByName(rule.getName());
		
		if(tr != null)
			throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME);
		tr = trd.getTransformRuleByAlias(rule.getAlias());
		if(tr != null)
			throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME);
		rule.setDataSource(dataSource);
		FreeQueryDAOFactory.getTransformRuleDAO().save(rule);
		//添加转换规则项节点
		catalogTreeModule.createResourceNode(parentCatalog.getId(), rule, CatalogElementType.TRANSFORMRULE.name());
		return rule;
	}
	
	public TransformRule getTransformRule(String ruleId)
	{
		return FreeQueryDAOFactory.getTransformRuleDAO().load(ruleId);
	}
	
	public List<TransformRule> getAllTransformRules(){
		return FreeQueryDAOFactory.getTransformRuleDAO().getAllTransformRules();
	}
	
	public List<TransformRule> getAllTransformRulesByDataSourceId(String dataSourceId){
		return FreeQueryDAOFactory.getTransformRuleDAO().getTransformRuleByDataSourceId(dataSourceId);
	}
	
	public void updateTransformRule(TransformRule rule)
	{
		String ruleId = rule.getId();
		// Write access is checked on the rule's node, and a changed alias must not belong to
		// another rule.
		catalogTreeModule.assertAccessible(ruleId, PurviewType.WRITE);
		TransformRuleDAO trd = FreeQueryDAOFactory.getTransformRuleDAO();
		trd.beginTransaction();
		TransformRule dbRule = FreeQueryDAOFactory.getTransformRuleDAO().load(ruleId);			
		if(dbRule==null){
			throw new QuararixException(FreeQueryErrorCode.RESOURCES_NOT_EXIST);
		}
		if(!dbRule.getAlias().equals(rule.getAlias())){
			if(FreeQueryDAOFactory.getTransformRuleDAO().getTransformRuleByAlias(rule.getAlias())!=null){
				throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME);
			}
		}
		dbRule.setAlias(rule.getAlias());
		dbRule.setRuleType(rule.getRuleType());
		dbRule.setRuleValue(rule.getRuleValue());
		dbRule.setRuleDefine(rule.getRuleDefine());
		dbRule.setDesc(rule.getDesc());
		catalogTreeModule.updateCatalogElement(dbRule.getId(), dbRule.getAlias(), dbRule.getDesc());
		//清除会话中该规则的缓存数据
		Map<String, GridData> sqlRuleGridDataMap = (Map<String, GridData>) FreeQueryModule.getInstance().getStateModule().getSessionAttribute("sqlRuleGridDataMap");
		if(sqlRuleGridDataMap!=null){
			if(sqlRuleGridDataMap.keySet().contains(ruleId)){
				sqlRuleGridDataMap.remove(ruleId);
			}
		}
	}
	
	public OrderRule getOrderRule(String orderRuleId)
	{
		return FreeQueryDAOFactory.getOrderRuleDAO().load(orderRuleId);
	}
	
	public ScheduleTask createScheduleTask(String parentNodeId, ScheduleTask scheduleTask)
	{
		ICatalogElement parentCatalog = catalogTreeModule.getCatalogElementById(parentNodeId);
		catalogTreeModule.assertAccessible(parentCatalog.getId(), PurviewType.WRITE);
		// Task ids use only the name, as in SCHEDULETASK.<name>, so task names are unique across
		// all tasks.
		scheduleTask.setId("SCHEDULETASK." + scheduleTask.getName());
		ScheduleTaskDAO std = FreeQueryDAOFactory.getScheduleTaskDAO();
		
		ScheduleTask s = std.load(scheduleTask.getId());
		if(s != null)
			throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME);
		std.save(scheduleTask);
		catalogTreeModule.createResourceNode(parentCatalog.getId(), scheduleTask, CatalogElementType.SCHEDULETASK.name());
		return scheduleTask;
	}
	
	public ScheduleTask getScheduleTask(String scheduleTaskId)
	{
		return FreeQueryDAOFactory.getScheduleTaskDAO().load(scheduleTaskId);
	}
	
	public List<ScheduleTask> getAllScheduleTasks(){
		return FreeQueryDAOFactory.getScheduleTaskDAO().findAll();
	}
	
	
	public void updateScheduleTask(ScheduleTask scheduleTask)
	{
		// Alias, description, status and define are copied; the node shows the alias and
		// description.
		catalogTreeModule.assertAccessible(scheduleTask.getId(), PurviewType.WRITE);
		
		ScheduleTaskDAO std = FreeQueryDAOFactory.getScheduleTaskDAO();
		std.beginTransaction();
		ScheduleTask dbScheduleTask = std.load(scheduleTask.getId());			
		if(dbScheduleTask==null){
			throw new QuararixException(FreeQueryErrorCode.RESOURCES_NOT_EXIST);
		}
		dbScheduleTask.setAlias(scheduleTask.getAlias());
		dbScheduleTask.setDesc(scheduleTask.getDesc());
		dbScheduleTask.setStatus(scheduleTask.getStatus());
		dbScheduleTask.setDefine(scheduleTask.getDefine());
		catalogTreeModule.updateCatalogElement(dbScheduleTask.getId(), dbScheduleTask.getAlias(), dbScheduleTask.getDesc());
	}
	
	public boolean isThemeNameExist(BusinessTheme theme)
	{
		// Builds the same THEME.<data source>.<theme> id that rebuildTheme builds, for example
		// THEME.sales.Orders.
		return FreeQueryDAOFactory.getBusinessThemeDAO()
				.load("THEME." + theme.getDataSource().getName() + "." + theme.getName()) != null;
	}
	
	public boolean isBusinessObjectNameExist(BusinessTheme theme, String busObjName)
	{
		// Object ids are BIZOBJ.<data source>.<theme>.<object>, so object names must be unique
		// across the whole theme, not just under one parent.
		return FreeQueryDAOFactory.getBusinessObjectDAO()
				.load("BIZOBJ." + theme.getDataSource().getName() + "." + theme.getName() + "." + busObjName) != null;
	}
	
	public boolean isBusinessAttributeNameExist(BusinessTheme theme, String businessAttrName)
	{
		// Attribute ids are also theme-wide, for example BIZATTR.sales.Orders.amount.
		return FreeQueryDAOFactory.getBusinessAttributeDAO()
				.load("BIZATTR." + theme.getDataSource().getName() + "." + theme.getName() + "." + businessAttrName) != null;
	}
	
	/**
	 * Read access is checked first; the root objects come from getRoot and replace whatever the
	 * loaded theme held.
	 */
	public BusinessTheme openBizTheme(String themeId){
		catalogTreeModule.assertAccessible(themeId, PurviewType.READ);
		BusinessTheme b = FreeQueryDAOFactory.getBusinessThemeDAO().load(themeId);
		b.setRootObjects(FreeQueryDAOFactory.getBusinessObjectDAO().getRoot(themeId));
		if(b.getRootObjects()!=null){
			for(BusinessObject bo : b.getRootObjects()){
				// Touches every object and attribute name recursively so that the whole tree is
				// loaded while the repository session is open.
				initBusinessObject(bo);
			}
		}
		// Reading the data source and link-view aliases forces them to load; any failure there is
		// reported as META_DATASOURCE_NOT_EXIST.
		try{
			b.getDataSource().getAlias();
			if(b.getTableLinkView()!=null)	
				b.getTableLinkView().getAlias();
		}catch(Exception e){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST, e);
		}
		return b;
	}
	
	//访问名称以确保业务对象及其子对象、属性的数据已加载
	private void initBusinessObject(BusinessObject bo){
		@SuppressWarnings("unused")
		String name = bo.getName();
		// Recurses depth first; only names are touched, and other properties stay as loaded.
		if(bo.getChildObjects() != null){
			for(BusinessObject childbo : bo.getChildObjects()){
				initBusinessObject(childbo);
			}
		}
		if(bo.getAttributes() !=null){
			for(BusinessAttribute  attribute : bo.getAttributes()){
				@SuppressWarnings("unused")
				String n =  attribute.getName();
			}
		}
	}
	
	/**
	 * Creates a theme from a client-side definition. rebuildTheme copies the definition, so every
	 * id is derived from names and any id sent by the caller is ignored.
	 */
	public String saveBizTheme(String parentNodeId, BusinessTheme theme, String rootFiltersId)
	{
		ICatalogElement parentCatalogElement = catalogTreeModule.getCatalogElementById(parentNodeId);
		if (parentCatalogElement == null)
		{
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		}
		// Write access is required on the parent node.
		catalogTreeModule.assertAccessible(parentCatalogElement.getId(), PurviewType.WRITE);		
		
		BusinessTheme newTheme = rebuildTheme(theme);
		
		saveBizTheme(parentCatalogElement, newTheme, rootFiltersId);
		
		// The flush comes only after the whole tree, its nodes and its filters are saved.
		FreeQueryDAOFactory.getBusinessThemeDAO().flush();
		return newTheme.getId();
	}
	


	
	private void saveBizTheme(ICatalogElement parentCatalog, BusinessTheme theme, String rootFiltersId) {
		// If a theme with the derived id already exists, the call is rejected before anything is
		// saved.
		if (FreeQueryDAOFactory.getBusinessThemeDAO().load(theme.getId()) != null)
			throw new QuararixException(FreeQueryErrorCode.META_BIZ_THEME_EXIST);
		FreeQueryDAOFactory.getBusinessThemeDAO().save(theme);
		ICatalogElement themeCatalog = this.catalogTreeModule.createResourceNode(parentCatalog.getId(), theme, CatalogElementType.BUSINESS_THEME.name());
		if (theme.getRootObjects() != null) {
			// Root objects get descending orders: three roots get 2, 1 and 0.
			int index = theme.getRootObjects().size();
			for (BusinessObject obj : theme.getRootObjects()) {
				index--;
				 // Each root gets fresh empty maps, so a newly created theme has no stored orders,
				 // permissions or extended data to restore.
				 saveBusinessObject(themeCatalog, obj, index,  new HashMap<String,Integer>(), new HashMap<String,IResourcePermission>(), new HashMap<String,String>());
			}
		}
		String pid = themeCatalog.getId();
		//创建一个过滤器目录。
		if(rootFiltersId==null)
			this.catalogTreeModule.createResourceNode(pid, new FreeQueryCatalogTreeHelper.Filters(),CatalogElementType.FILTERS.name(),700);
		else {
		//如果RootfiltersId不为null，为新建的过滤器目录修改父亲
				ResourceTreeNodeDAO treeDao = ResourceTreeNodeDAO.getInstance();
				// An existing filters node given by rootFiltersId is moved under the new theme
				// node; if that node is missing, CATALOG_ELEMENT_NOT_FOUND is thrown.
				ResourceTreeNode node = treeDao.load(rootFiltersId);
				if(node==null){
					throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(rootFiltersId);
				}
				ResourceTreeNode pnode = treeDao.load(pid);
				node.setParentNode(pnode);
				//更新filter的节点
				treeDao.update(node);
				// Both sides of the parent link are updated: the child's parent and the parent's
				// child list.
				if(pnode.getChildNodes()==null)pnode.setChildNodes(new ArrayList<ResourceTreeNode>());
				pnode.getChildNodes().add(node);
				treeDao.update(pnode);
				List<ResourceTreeNode> childNodes = node.getChildNodes();
				if(childNodes!=null){
				FilterDAO filterDAO = FreeQueryDAOFactory.getFilterDAO();
				// Each child node id is also a Filter id; each filter's themeId is rewritten to
				// the saved theme's id, replacing any session key it carried.
				for(ResourceTreeNode child:childNodes){
					Filter filter = filterDAO.load(child.getId());
					filter.setThemeId(theme.getId());
					filterDAO.update(filter);
				}
				}
		}
	}

	/**
	 * Localized names of the four time levels in the order Year, Quarter, Month, Day; the list is
	 * filled on first use and shared by all later sorts.
	 */
	List<String> timeLevelList = new ArrayList<String>();
	private void sortAttribute(List<BusinessAttribute> attrList, final Map<String,Integer> orders) {
		// The list is checked again under the class lock, so only one thread fills it.
		if (timeLevelList.size() == 0) {
			synchronized (MetaDataServiceImpl.class) {
				if (timeLevelList.size() == 0) {
		            timeLevelList.add(StringUtil.getLanguageValue("Year"));
		            timeLevelList.add(StringUtil.getLanguageValue("Quarter"));
		            timeLevelList.add(StringUtil.getLanguageValue("Month"));
		            timeLevelList.add(StringUtil.getLanguageValue("Day"));
				}
			}
		}

		// Sorts in place. When both attributes have stored orders, the higher order comes first:
		// orders 5 and 3 give 5, then 3. Otherwise, time-level aliases (names when there is no
		// alias) go after other attributes and follow Year, Quarter, Month, Day among themselves.
		// Other pairs compare equal and keep their order, since Collections.sort is stable.
		Collections.sort(attrList, new Comparator<BusinessAttribute>() {
			
			//有顺序时按顺序倒序，否则时间层次排在后面
			@Override
			public int compare(BusinessAttribute attr1, BusinessAttribute attr2) {
				Integer i1 = orders.get(attr1.getId());
				Integer i2 = orders.get(attr2.getId());
				if (i1 != null && i2 != null)
					return i2 - i1;
				String a1 = attr1.getAlias();
				if (a1 == null)
					a1 = attr1.getName();
				String a2 = attr2.getAlias();
				if (a2 == null)
					a2 = attr2.getName();

				if (timeLevelList.contains(a1) && timeLevelList.contains(a2)) {
					int idx1 = timeLevelList.indexOf(a1);
					int idx2 = timeLevelList.indexOf(a2);
					return idx1 - idx2;
				} else if (timeLevelList.contains(a1)) {
					return 1;
				} else if (timeLevelList.contains(a2)) {
					return -1;
				} else {
					return 0;
				}
			}
		});
	}
	
	/**
	 * 
	 * 若obj.id存在于idOrderMap中，就按其在idOrderMap中的值作为seq顺序，
	 * 如果idOrderMap中找不到，就直接按照传入的orderInt作为seq顺序。
	 * */
	private void saveBusinessObject(ICatalogElement parentCatalog, BusinessObject obj, int orderInt, Map<String,Integer> idOrderMap, Map<String,IResourcePermission> idPermissionMap, Map<String,String> idExtendedMap) {
		// Saves one object and its subtree and creates their catalog nodes. A stored order from
		// idOrderMap wins over orderInt, and stored permissions and extended data are reapplied to
		// the new node.
		FreeQueryDAOFactory.getBusinessObjectDAO().save(obj);
		Integer storedOrder = idOrderMap.get(obj.getId());
		ICatalogElement objCatalog = this.catalogTreeModule.createResourceNode(parentCatalog.getId(), obj, CatalogElementType.BUSINESS_OBJECT.name(), storedOrder!=null?storedOrder:orderInt);
		IResourcePermission objPermission = idPermissionMap.get(obj.getId());
		if(objPermission!=null){
		this.catalogTreeModule.setAssignedPermissions(objCatalog.getId(), objPermission.isInherited(), objPermission.getPermissionItems());
		}
		String extended = idExtendedMap.get(obj.getId());
		if(!StringUtil.isNullOrEmpty(extended)){
			this.catalogTreeModule.updateCatalogElementExtended(obj.getId(), extended);
		}
		// Children and attributes share one countdown that starts at their combined count. With 2
		// children and 3 attributes, the children get 4 and 3 and the attributes 2, 1 and 0,
		// unless idOrderMap holds orders for them.
		int childIndex = obj.getChildObjects() == null ? 0 : obj.getChildObjects().size();
		childIndex += obj.getAttributes() == null ? 0 : obj.getAttributes().size();
		if (obj.getChildObjects() != null) {
			for(BusinessObject child: obj.getChildObjects()) {
				childIndex--;
				saveBusinessObject(objCatalog, child,childIndex,idOrderMap, idPermissionMap,idExtendedMap);
			}
		}
		
		// Set by updateBizTheme. Maps an attribute id to a list whose first entry is the old
		// expression and whose second, if present, is the old default parameter as JSON.
		Map<String,List> parameterSettingMap = (Map<String,List>)FreeQueryModule.getInstance().getStateModule()
				.getRequestAttribute("parameter_setting_map");
		String dsId = obj.getDataSource().getId();
		
		if (obj.getAttributes() != null)
		{
			List<BusinessAttribute> attrList = obj.getAttributes();
			// Attributes are sorted before orders are assigned, so stored orders and time levels
			// decide the node positions.
			sortAttribute(attrList,idOrderMap);
			for (BusinessAttribute attr: attrList) {
				
				FreeQueryDAOFactory.getBusinessAttributeDAO().save(attr);
				
				Integer attrOrderInt = idOrderMap.get(attr.getId());
				int attrorder = attrOrderInt!=null?attrOrderInt:--childIndex;
				this.catalogTreeModule.createResourceNode(objCatalog.getId(), attr, CatalogElementType.BUSINESS_ATTRIBUTE.name(),attrorder);
				IResourcePermission attrpermission=idPermissionMap.get(attr.getId());
				if(attrpermission!=null){
				this.catalogTreeModule.setAssignedPermissions(attr.getId(), attrpermission.isInherited(), attrpermission.getPermissionItems());
				}
			    if(parameterSettingMap!=null){
			    	List list = parameterSettingMap.get(attr.getId());
				    // The old parameter is recreated only when a parameter was saved (size of at
				    // least 2) and the expression is unchanged. Any failure while recreating it is
				    // ignored, so the attribute is still saved.
				    if(list!=null&&list.size()>=2){
				    	String oldexpr = (String)list.get(0);
				    	String expr = attr.getExpressionText();//先判断表达式
				    if(StringUtil.equals(oldexpr, expr)){
				    	JSONObject paramJObj = (JSONObject) list.get(1);
				    	try {
							Parameter p = (Parameter) JSONUtil.jsonToObject(paramJObj, Parameter.class, Parameter.class);
							this.createFieldDefaultParameterInner(dsId, attr.getId(), attr.getName(), attr.getAlias(), attr.getDataType(), null, "", p);
						} catch (Exception e) {
							//ignore
						}
				    }
				    }
			    }
			}
			
		}
	}

	/**
	 * Searches bizObjs depth first for an object with oldObj's id. Returns true when that object
	 * sits under a different parent id (root objects count as parent ""), and false when it sits
	 * under the same parent or is not found. Example: an object that was a root and now sits under
	 * BIZOBJ.sales.Orders.Region returns true.
	 */
	private boolean isMovedBusinessObject(BusinessObject oldObj,
			List<BusinessObject> bizObjs) {
		boolean rtn = false;
		if (bizObjs != null) {
			for (BusinessObject newObj : bizObjs) {
				if (StringUtil.equals(newObj.getId(), oldObj.getId())) {
					String newParentId = newObj.getParentObject() == null ? "" : newObj.getParentObject().getId();
					String oldParentId = oldObj.getParentObject() == null ? "" : oldObj.getParentObject().getId();
					if (!StringUtil.equals(newParentId, oldParentId)) {
						return true;
					}
					return false;
				}
				boolean temp = isMovedBusinessObject(oldObj, newObj.getChildObjects());
				if (temp) {
					return true;
				}
			}
		}
		return rtn;
	}
	/**
	 * 更新主题，并相应调整目录树。
	 * */
	public synchronized String updateBizTheme(BusinessTheme theme) {
		ICatalogElement themeCatalog = this.catalogTreeModule.getCatalogElementById(theme.getId());
		if(themeCatalog==null)
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		
		catalogTreeModule.assertAccessible(themeCatalog.getId(), PurviewType.WRITE);
		
		ConfigService.getInstance().clearCache();
		FreeQueryDAOFactory.getBusinessThemeDAO().beginTransaction();
		//1.获得主题：数据库-旧主题/主题定义-新主题/重建旧主题
		BusinessTheme oldTheme = openBizTheme(theme.getId());
		oldTheme = rebuildTheme(oldTheme);
		// resetThemeByTheme loads existing entities under the derived ids and overwrites them,
		// creating new ones only for new names.
		BusinessTheme newTheme = resetThemeByTheme(theme);
		FreeQueryDAOFactory.getBusinessThemeDAO().update(newTheme);
		//2.更新被删除得维度，设置对应参数map，idOrderMap，idPermissionMap，并且删除catalogTree树相应的节点
		//相同的节点就递归进去处理子节点
		Map<String,List> parameterSettingMap = new HashMap<String,List>();
		Map<String,Integer> idOrderMap = new HashMap<String,Integer>();
		Map<String,IResourcePermission> idPermissionMap = new HashMap<String,IResourcePermission>();
		Map<String,String> idExtendedMap = new HashMap<String,String>();
		List<BusinessObject> bizObjs = newTheme.getRootObjects();
		List<BusinessObject> oldBizObjs = oldTheme.getRootObjects();
		// Old roots that are still present recurse into their children. For removed roots, the
		// parameters of their attributes and the orders, permissions and extended data of their
		// descendants are captured first, because getIDOrderMap returns nothing once the node is
		// gone.
		for(BusinessObject oldObj:oldBizObjs){
			boolean found = false;
			for(BusinessObject newObj:bizObjs){
				if(StringUtil.equals(newObj.getId(), oldObj.getId())){
					found = true;
					deleteBusinessObjectOrAttribute(newObj,oldObj,parameterSettingMap,idOrderMap,idPermissionMap,idExtendedMap,bizObjs);
					break;
				}
			}
			if(!found){
				getBusinessAttributeMap(oldObj,parameterSettingMap);
				getIDOrderMap(oldObj.getId(),idOrderMap,idPermissionMap,idExtendedMap);
				// A root that now sits under another object keeps its node;
				// updateCatalogtreeAfterDrag moves it later.
				boolean isMoved = isMovedBusinessObject(oldObj, bizObjs);
				if (!isMoved) {
					catalogTreeModule.deleteCatalogElement(oldObj.getId());
				}
			}
		}
		
		// Must be set before the save loop, which reads it from the request in
		// saveOrUpdateBusinessObject.
		FreeQueryModule.getInstance().getStateModule().setRequestAttribute("parameter_setting_map",
				parameterSettingMap);
		//生成目录树。
		//属性原有的参数设置通过parameter_setting_map在保存属性时还原
		for(BusinessObject bizObj:bizObjs){
			saveOrUpdateBusinessObject(themeCatalog, bizObj,idPermissionMap,idExtendedMap);
		}
		
		// Moves run after all nodes exist, so the new parent node of a dragged object is already
		// present.
		updateCatalogtreeAfterDrag(bizObjs,theme.getId(),oldBizObjs);
		
		// The theme node gets the caller's alias and description.
		this.catalogTreeModule.updateCatalogElement(themeCatalog.getId(), theme.getAlias(), theme.getDesc());
		return theme.getId();
	}

	private void updateCatalogtreeAfterDrag(List<BusinessObject> bizObjs,
			String themeId,List<BusinessObject> rootObjs) {
		// Walks children before their parents. An object is moved when isMovedBusinessObject finds
		// it in the old tree under a different parent; for roots the new parent is the theme node.
		if(bizObjs==null||StringUtil.isNullOrEmpty(themeId))return;
		for(BusinessObject bizObj:bizObjs){
			List<BusinessObject> childObjects = bizObj.getChildObjects();
			updateCatalogtreeAfterDrag(childObjects,themeId,rootObjs);
			boolean isMove = isMovedBusinessObject(bizObj,rootObjs);
			if(isMove){
				String id = bizObj.getId();
				String parentId = bizObj.getParentObject()==null?themeId:bizObj.getParentObject().getId();
				this.catalogTreeModule.changeParentElement(id,parentId);
			}
		}
	}

	/**由更新的主题生成主题对象*/
	private BusinessTheme resetThemeByTheme(BusinessTheme theme) {
		// Unlike rebuildTheme, records that already exist under the derived id are loaded and
		// overwritten in place; only names without a record get new objects.
		String id = "THEME."+theme.getDataSource().getName()+"."+theme.getName();
		BusinessTheme newTheme=FreeQueryDAOFactory.getBusinessThemeDAO().load(id);
		if(newTheme==null){
			newTheme = new BusinessTheme();
			newTheme.setId(id);
		}
		newTheme.setName(theme.getName());
		newTheme.setAlias(theme.getAlias());
		newTheme.setDesc(theme.getDesc());
		newTheme.setDefineXml(theme.getDefineXml());
		newTheme.setDataSource(theme.getDataSource());
		newTheme.setTableLinkView(theme.getTableLinkView());
		List<BusinessObject> rootObjs = new ArrayList<BusinessObject>();
		if (theme.getRootObjects() != null) {
			for(BusinessObject obj: theme.getRootObjects()) {
				BusinessObject newObj = resetBusinessObjectByBusinessObject(newTheme,null,obj);
				newObj.setTheme(newTheme);
				rootObjs.add(newObj);
			}
		}
		newTheme.setRootObjects(rootObjs);
		return newTheme;
	}
	/**由更新的BusinessObject生成子节点*/
	private BusinessObject resetBusinessObjectByBusinessObject(BusinessTheme theme,BusinessObject parentObj,BusinessObject obj) {
		// The id comes from the source object's theme, so every incoming object must carry its
		// theme and that theme's data source.
		String id = "BIZOBJ."+obj.getTheme().getDataSource().getName()+"."+obj.getTheme().getName()+"."+obj.getName();
		BusinessObject newObj = FreeQueryDAOFactory.getBusinessObjectDAO().load(id);
		if(newObj==null){
			newObj = new BusinessObject();
			newObj.setId(id);
		}
		newObj.setName(obj.getName());
		newObj.setAlias(obj.getAlias());
		newObj.setDesc(obj.getDesc());
		newObj.setParentObject(parentObj);
		newObj.setTheme(theme);
		newObj.setDataSource(obj.getDataSource());
		List<BusinessObject> childObjects = new ArrayList<BusinessObject>();
		if (obj.getChildObjects() != null) {
			for(BusinessObject child: obj.getChildObjects()) {
				childObjects .add(resetBusinessObjectByBusinessObject(theme,newObj,child ));
			}
		}
		newObj.setChildObjects(childObjects);
		List<BusinessAttribute> attributes = new ArrayList<BusinessAttribute>();
		if(obj.getAttributes()!=null){
			for(BusinessAttribute attr: obj.getAttributes()) {
				attributes.add(resetBusinessAttributeByBusinessAttribute(newObj,attr ));
			}
		
		newObj.setAttributes(attributes);
		}
		return newObj;
	}
	/**由更新的BusinessAttribute生成子节点*/
	//只会处理Attribute，不处理parameter，parameter由parameter_setting_map保存
	//主题更新也是在更新完属性后进行处理的parameter
	private BusinessAttribute resetBusinessAttributeByBusinessAttribute(BusinessObject parentObj, BusinessAttribute attr) {
		// The association id is derived from the associated attribute's name in the same theme. A
		// blank name clears both id and name, whereas rebuildBusinessAttribute leaves them unset.
		String id = "BIZATTR."+attr.getTheme().getDataSource().getName()+"."+attr.getTheme().getName()+"."+attr.getName();
		BusinessAttribute newAttr = FreeQueryDAOFactory.getBusinessAttributeDAO().load(id);
		if(newAttr==null){
			newAttr = new BusinessAttribute();
			newAttr.setId(id);
		}
		newAttr.setName(attr.getName());
		newAttr.setAlias(attr.getAlias());
		newAttr.setDesc(attr.getDesc());
		newAttr.setExpressionText(attr.getExpressionText());
		newAttr.setDataType(attr.getDataType());
		newAttr.setDataFormat(attr.getDataFormat());
		newAttr.setCondition(attr.getCondition());
		newAttr.setIsInGroup(attr.getIsInGroup());
		newAttr.setIsBuildSql(attr.getIsBuildSql());
		newAttr.setAsInsightCaclField(attr.getAsInsightCaclField());
		newAttr.setGeo(attr.getGeo());
		newAttr.setObject(parentObj);
		newAttr.setDataSource(attr.getDataSource());
		newAttr.setTheme(parentObj.getTheme());
		newAttr.setTransformRule(attr.getTransformRule());
		newAttr.setAggregationMode(attr.getAggregationMode());
		newAttr.setTimeLevel(attr.getTimeLevel());
		newAttr.setTimeCalcFunction(attr.getTimeCalcFunction());
		newAttr.setTimeCalcLevel(attr.getTimeCalcLevel());
		newAttr.setTimeCalcText(attr.getTimeCalcText());
		if(StringUtils.isNotBlank(attr.getAssociationPropertyName())) {
			newAttr.setAssociationPropertyId("BIZATTR."+attr.getTheme().getDataSource().getName()+"."+attr.getTheme().getName()+"."+attr.getAssociationPropertyName());
			newAttr.setAssociationPropertyName(attr.getAssociationPropertyName());
		}else {
			newAttr.setAssociationPropertyId(null);
			newAttr.setAssociationPropertyName(null);
		}
		return newAttr;
	}
	/**对比oldParent和newParent,完成delete数据库中oldParent下有但newParent中没有的*/
	private void deleteBusinessObjectOrAttribute(BusinessObject newParent,
			BusinessObject oldParent,Map<String,List> parameterSettingMap,Map<String,Integer> idOrderMap,Map<String, IResourcePermission> idPermissionMap,Map<String, String> idExtendedMap, List<BusinessObject> rootBizObjs) {
		// Compares one old object with its new counterpart. Settings of removed child objects and
		// attributes are captured into the maps and their nodes deleted. If the parent itself
		// moved, the nodes travel with it and nothing is deleted here.
		boolean isParentMoved = isMovedBusinessObject(oldParent, rootBizObjs);
		List<BusinessObject> bizObjs = newParent.getChildObjects();
		List<BusinessObject> oldBizObjs = oldParent.getChildObjects();
		if(bizObjs == null)bizObjs =  new ArrayList<BusinessObject>();
		if(oldBizObjs==null)oldBizObjs = new ArrayList<BusinessObject>();
		for(BusinessObject oldObj:oldBizObjs){
			boolean found = false;
			for(BusinessObject newObj:bizObjs){
				if(StringUtil.equals(newObj.getId(), oldObj.getId())){
					found = true;
					deleteBusinessObjectOrAttribute(newObj,oldObj,parameterSettingMap,idOrderMap,idPermissionMap,idExtendedMap, rootBizObjs);
					break;
				}
			}
			if(!found){
				getBusinessAttributeMap(oldObj,parameterSettingMap);
				getIDOrderMap(oldObj.getId(),idOrderMap,idPermissionMap,idExtendedMap);
				// Nothing is deleted under a moved parent.
				if (!isParentMoved) {
					boolean isThisMoved = isMovedBusinessObject(oldObj, rootBizObjs);	//判断oldObj是不是被移到新的维度下面了
					if (!isThisMoved) {	//此维度未在新的主题定义中存在
						catalogTreeModule.deleteCatalogElement(oldObj.getId());
					}
				}
			}
		}
		List<BusinessAttribute> newAttrs = newParent.getAttributes();
		List<BusinessAttribute> oldAttrs = oldParent.getAttributes();
		if(newAttrs == null)newAttrs = new ArrayList<BusinessAttribute>();
		if(oldAttrs==null)oldAttrs = new ArrayList<BusinessAttribute>();
		for(BusinessAttribute oldObj:oldAttrs){
			boolean found = false;
			for(BusinessAttribute newObj:newAttrs){
				if(StringUtil.equals(newObj.getId(), oldObj.getId())){
					found = true;
					break;
				}
			}
			if(!found){
				// Entry 0 holds the old expression; each PARAM child node adds its Parameter as
				// JSON, and the save methods read entry 1.
				List<Object> lists = new ArrayList<Object>();
				lists.add(oldObj.getExpressionText());
				ICatalogElement attrElem = this.catalogTreeModule.getCatalogElementById(oldObj.getId());
				if(attrElem!=null){
					List<? extends ICatalogElement> childElems = this.catalogTreeModule.getChildElements(oldObj.getId());
					for(ICatalogElement childElem:childElems){
						if("PARAM".equals(childElem.getType())){
							Parameter param = FreeQueryDAOFactory.getParameterDAO().load(childElem.getId());
							if(param!=null){
								JSONObject paramJObj = JSONObject.fromBean(param);
								// These two keys are removed before storing; jsonToObject later
								// rebuilds the Parameter from the remaining keys.
								paramJObj.remove("checkDescendents");
								paramJObj.remove("paramType");
								lists.add(paramJObj);
							}
						}
					}
				}
				// Stored under the attribute id, which stays the same if the attribute reappears
				// elsewhere in the theme.
				parameterSettingMap.put(oldObj.getId(), lists);
				getIDOrderMap(oldObj.getId(),idOrderMap,idPermissionMap,idExtendedMap);
				if (!isParentMoved) {
					catalogTreeModule.deleteCatalogElement(oldObj.getId());
				}
			}
		}
	}




    /**
     * Saves an object and updates or creates its node. A new node gets order 0 plus any remembered
     * permissions and extended data; an existing node is renamed only when its alias or
     * description differs.
     */
    private void saveOrUpdateBusinessObject(ICatalogElement parentCatalog, BusinessObject obj,
			Map<String, IResourcePermission> idPermissionMap, Map<String, String> idExtendedMap) {
        ICatalogElement objCatalog = null;
        FreeQueryDAOFactory.getBusinessObjectDAO().save(obj);
        if (catalogTreeModule.getCatalogElementById(obj.getId()) == null) {
            objCatalog = catalogTreeModule.createResourceNode(parentCatalog.getId(), obj, CatalogElementType.BUSINESS_OBJECT.name(),0);

            IResourcePermission objPermission = idPermissionMap.get(obj.getId());
            if (objPermission != null)
                catalogTreeModule.setAssignedPermissions(objCatalog.getId(), objPermission.isInherited(), objPermission.getPermissionItems());

            String extended = idExtendedMap.get(obj.getId());
            if (!StringUtil.isNullOrEmpty(extended))
                catalogTreeModule.updateCatalogElementExtended(obj.getId(), extended);
        } 
        else{
            objCatalog = catalogTreeModule.getCatalogElementById(obj.getId());
            if(!StringUtil.equals(objCatalog.getAlias(), obj.getAlias())||!StringUtil.equals(objCatalog.getDesc(), obj.getDesc()))
        	catalogTreeModule.updateCatalogElement(obj.getId(), obj.getAlias(), obj.getDesc());
            // Reloaded after the update so children are attached under the current element.
            objCatalog = catalogTreeModule.getCatalogElementById(obj.getId());
        }
        
        int childIndex = obj.getChildObjects() == null ? 0 : obj.getChildObjects().size();
        childIndex += obj.getAttributes() == null ? 0 : obj.getAttributes().size();
        if (obj.getChildObjects() != null)
        {
            for (BusinessObject child : obj.getChildObjects()){
                saveOrUpdateBusinessObject(objCatalog, child, idPermissionMap, idExtendedMap);
            }
        }
        @SuppressWarnings("unchecked")
		Map<String,List> parameterSettingMap = (Map<String,List>) FreeQueryModule.getInstance().getStateModule()
        .getRequestAttribute("parameter_setting_map");
        String dsId = obj.getDataSource().getId();
        if (obj.getAttributes() != null)
        {
            List<BusinessAttribute> attrList = obj.getAttributes();
            // The current node orders of attributes that already have nodes are collected, so
            // sortAttribute keeps them in their existing sequence.
            Map<String,Integer> idOrderMap = new HashMap<String,Integer>();
            for(BusinessAttribute attr:attrList){
            	ICatalogElement element = catalogTreeModule.getCatalogElementById(attr.getId());
            	if(element!=null){
            		idOrderMap.put(attr.getId(), element.getOrder());
            	}
            }
            sortAttribute(attrList, idOrderMap);
            // Orders count down from the attribute count: three attributes get 3, 2 and 1. A new
            // attribute gets a node at that order; an existing one is moved to it with
            // changeOrder.
            int order = attrList.size();
            for (BusinessAttribute attr : attrList)
            {
            	FreeQueryDAOFactory.getBusinessAttributeDAO().save(attr);
            	if (catalogTreeModule.getCatalogElementById(attr.getId()) == null){
                    catalogTreeModule.createResourceNode(objCatalog.getId(), attr, CatalogElementType.BUSINESS_ATTRIBUTE.name(),order--);
                    IResourcePermission attrPermission = idPermissionMap.get(attr.getId());
                    if (attrPermission != null){
                        catalogTreeModule.setAssignedPermissions(attr.getId(), 
                                            attrPermission.isInherited(), attrPermission.getPermissionItems());
                    }
                    if(parameterSettingMap!=null){
                        List list = parameterSettingMap.get(attr.getId());
                        if(list!=null){
                            // An entry without a saved parameter skips the rest of the loop body
                            // for this attribute; its node has already been created by then.
                            if(list.size()<2){
                                continue;
                            }
                            String oldexpr = (String) list.get(0);
                            String expr = attr.getExpressionText();
                            if(StringUtil.equals(oldexpr,expr)){
                                JSONObject  paramJObj = (JSONObject) list.get(1);
                                try {
                                    Parameter p = (Parameter) JSONUtil.jsonToObject(paramJObj, Parameter.class, Parameter.class);
                                    createFieldDefaultParameterInner(dsId, attr.getId(), attr.getName(),
                                            attr.getAlias(), attr.getDataType(), null,
                                            "", p);
                                } catch (Exception e) {
                                }
                                
                            }
                        }
                    }
                } 
                else
                {
                    ICatalogElement attrCatalog = catalogTreeModule.getCatalogElementById(attr.getId());
                    if(!StringUtil.equals(attrCatalog.getAlias(), attr.getAlias())||!StringUtil.equals(attrCatalog.getDesc(), attr.getDesc()))
                        catalogTreeModule.updateCatalogElement(attr.getId(), attr.getAlias(), attr.getDesc());
                    // Existing attribute nodes are reordered even when nothing else about them
                    // changed.
                    catalogTreeModule.changeOrder(attr.getId(),order--);
                }
            }
        }
    }

    /**
     * Records order, extended data and assigned permission for every descendant of id, but not for
     * id itself, and returns at once when the node no longer exists. The permission is read by
     * reflection through a getAssignedPermission declared on the child's own class; if that fails,
     * the permission is skipped.
     */
    private void getIDOrderMap(String id, Map<String, Integer> idOrderMap, 
            Map<String, IResourcePermission> idPermissionMap, Map<String, String> idExtendedMap)
    {
        if(catalogTreeModule.getCatalogElementById(id) == null){
            return;
        }
        List<? extends ICatalogElement> children = catalogTreeModule.getChildElements(id);
        // Children are visited from last to first; since the maps are keyed by id, the visiting
        // order does not change the result.
        for (int i=children.size()-1;i>=0;i--)
        {
            ICatalogElement child = children.get(i);
            try{
                Method m = child.getClass().getDeclaredMethod("getAssignedPermission");
                IResourcePermission perm = (IResourcePermission)m.invoke(child);
                idPermissionMap.put(child.getId(), perm);
            }catch(Exception e){
            }
            idOrderMap.put(child.getId(), child.getOrder());
            idExtendedMap.put(child.getId(), child.getExtended());
            getIDOrderMap(child.getId(), idOrderMap, idPermissionMap, idExtendedMap);

        }
    }

    /**
     * Builds a fresh copy of a theme with every id derived from names, for example
     * THEME.sales.Orders, BIZOBJ.sales.Orders.Customer and BIZATTR.sales.Orders.amount; nothing is
     * loaded or saved.
     */
    private BusinessTheme rebuildTheme(BusinessTheme theme)
    {
        BusinessTheme newTheme = new BusinessTheme();
        newTheme.setId("THEME." + theme.getDataSource().getName() + "." + theme.getName());
        newTheme.setName(theme.getName());
        newTheme.setAlias(theme.getAlias());
        newTheme.setDesc(theme.getDesc());
        newTheme.setDefineXml(theme.getDefineXml());
        newTheme.setDataSource(theme.getDataSource());
        newTheme.setTableLinkView(theme.getTableLinkView());

        List<BusinessObject> rootObjs = new ArrayList<BusinessObject>();
        if (theme.getRootObjects() != null)
        {
            for (BusinessObject obj : theme.getRootObjects())
            {
                BusinessObject newObj = rebuildBusinessObject(newTheme, null, obj);
                newObj.setTheme(newTheme);
                rootObjs.add(newObj);
            }
        }
        newTheme.setRootObjects(rootObjs);
        return newTheme;
    }

    private BusinessObject rebuildBusinessObject(BusinessTheme theme, BusinessObject parentObj, BusinessObject obj)
    {
        BusinessObject newObj = new BusinessObject();
        // Uses the source object's theme, so the source must carry one.
        newObj.setId("BIZOBJ." + obj.getTheme().getDataSource().getName() + "." + obj.getTheme().getName() + "." + obj.getName());
        newObj.setName(obj.getName());
        newObj.setAlias(obj.getAlias());
        newObj.setDesc(obj.getDesc());
        newObj.setParentObject(parentObj);
        newObj.setTheme(theme);
        newObj.setDataSource(obj.getDataSource());

        List<BusinessObject> childObjects = new ArrayList<BusinessObject>();
        if (obj.getChildObjects() != null)
        {
            for (BusinessObject child : obj.getChildObjects())
            {
                childObjects.add(rebuildBusinessObject(theme, newObj, child));
            }
        }
        newObj.setChildObjects(childObjects);

        List<BusinessAttribute> attributes = new ArrayList<BusinessAttribute>();
        // Attributes are set only when the source has an attribute list; otherwise the new object
        // keeps its default.
        if (obj.getAttributes() != null)
        {
            for (BusinessAttribute attr : obj.getAttributes())
            {
                attributes.add(rebuildBusinessAttribute(newObj, attr));
            }
            newObj.setAttributes(attributes);
        }

        return newObj;
    }

    private BusinessAttribute rebuildBusinessAttribute(BusinessObject parentObj, BusinessAttribute attr)
    {
        BusinessAttribute newAttr = new BusinessAttribute();
        newAttr.setId("BIZATTR." + attr.getTheme().getDataSource().getName() + "." + attr.getTheme().getName() + "." + attr.getName());
        newAttr.setName(attr.getName());
        newAttr.setAlias(attr.getAlias());
        newAttr.setDesc(attr.getDesc());
        newAttr.setExpressionText(attr.getExpressionText());
        newAttr.setDataType(attr.getDataType());
        newAttr.setDataFormat(attr.getDataFormat());
        newAttr.setCondition(attr.getCondition());
        newAttr.setIsInGroup(attr.getIsInGroup());
        newAttr.setIsBuildSql(attr.getIsBuildSql());
        newAttr.setAsInsightCaclField(attr.getAsInsightCaclField());
        newAttr.setGeo(attr.getGeo());
        newAttr.setObject(parentObj);
        newAttr.setDataSource(attr.getDataSource());
        newAttr.setTheme(parentObj.getTheme());
        newAttr.setTransformRule(attr.getTransformRule());
        newAttr.setAggregationMode(attr.getAggregationMode());
        newAttr.setTimeLevel(attr.getTimeLevel());
        newAttr.setTimeCalcFunction(attr.getTimeCalcFunction());
        newAttr.setTimeCalcLevel(attr.getTimeCalcLevel());
        newAttr.setTimeCalcText(attr.getTimeCalcText());
        if(StringUtils.isNotBlank(attr.getAssociationPropertyName())){
            newAttr.setAssociationPropertyId("BIZATTR." + attr.getTheme().getDataSource().getName() + "." + attr.getTheme().getName() + "." + attr.getAssociationPropertyName());
            newAttr.setAssociationPropertyName(attr.getAssociationPropertyName());
        }

        return newAttr;
    }
    /**
     * Counts rows with select count(*) from [schema.]name, without identifier quoting; a null
     * result gives 0.
     */
    public int getTableRowCount(String tableId){
        BasicTable table = FreeQueryDAOFactory.getBasicTableDAO().load(tableId);
        if (table==null)
            throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
        DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(table.getDataSource().getId());

        StringBuilder buff = new StringBuilder("select count(*) ");
        buff.append(" from ");
        if (!StringUtil.isNullOrEmpty(table.getSchema()))
            buff.append(table.getSchema()).append('.');
        String tabName = null;
        // A reference copy stores its name as REFn.<table>, and the part after the first dot is
        // the real table name: REF0.orders gives orders.
        if(table.getId().startsWith("TABREF"))
        	tabName = table.getName().substring(table.getName().indexOf('.')+1);
        else
        	tabName = table.getName();
        buff.append(tabName);
        
        // The executor receives the table id along with the SQL.
        GridData data = SQLExecutor.execute(ds.getId(), buff.toString(), tableId);
        if(data!=null)
        	return data.get(0, 0).getIntValue();
        return 0;
    }
    /**
     * Returns a lazy iterator over every row of a base table or view, or of a reference copy of
     * one, with display values formatted per field. Any other node type is reported as
     * META_BASE_TABLE_NOT_EXIST.
     */
    public Iterator<List<CellData>> getTableDataIterator(String tableId){
    	ICatalogElement element = catalogTreeModule.getCatalogElementById(tableId);
        if(element==null)
        	throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
        CatalogElementType type = CatalogElementType.valueOf(element.getType());
        if(type!=CatalogElementType.BASETABLE && type!=CatalogElementType.BASETABLE_REF && type!=CatalogElementType.BASEVIEW && type!=CatalogElementType.BASEVIEW_REF)
        	throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
        catalogTreeModule.assertAccessible(element.getId(), PurviewType.READ);
        
        BasicTable table = FreeQueryDAOFactory.getBasicTableDAO().load(tableId);
        if (table==null)
            throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
        String identifierQuoteString = table.getDataSource().getIdentifierQuoteString();
        if (StringUtil.isNullOrEmpty(identifierQuoteString))
            identifierQuoteString = "";

        StringBuilder buff = new StringBuilder();
        buff.append("select ");
        // Columns follow the table's catalog children, so cell i of each row belongs to fields[i].
        List<BasicField> fields = getFieldsOfTable(element.getId());
        for (BasicField field : fields)
        {
            // Field names are wrapped in the quote string; the schema below is not quoted.
            buff.append(identifierQuoteString + field.getName() + identifierQuoteString).append(',');
        }
        buff.setLength(buff.length()-1);
        
        buff.append(" from ");
        if (!StringUtil.isNullOrEmpty(table.getSchema()))
            buff.append(table.getSchema()).append('.');
        String tabName = null;
        if(table.getId().startsWith("TABREF"))
        	tabName = table.getName().substring(table.getName().indexOf('.')+1);
        else
        	tabName = table.getName();
        buff.append(identifierQuoteString + tabName + identifierQuoteString);

        String sql = buff.toString();
        
        final String dsId = table.getDataSource().getId();
        
        ICatalogElement ds = catalogTreeModule.getCatalogElementById(dsId);
        Iterator<List<CellData>> scriptIt = null;
        // Script data sources are read through the connection's TableDataProvider when the
        // innermost connection implements it; otherwise the connection is closed and the SQL path
        // is used.
        if(CatalogElementType.SCRIPTDATASOURCE.name().equals(ds.getType())){
            Connection conn = null;
            try{
                conn = ConnectionPool.getInstance().getConnection(dsId);
                // commons-dbcp's getInnermostDelegate returns null unless access to the underlying
                // connection is allowed, so this flag is set before unwrapping.
                PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
                Connection c = conn instanceof DelegatingConnection ? ((DelegatingConnection)conn).getInnermostDelegate() : conn;
                if(c!=null && c instanceof ScriptConnection.TableDataProvider){
                    ScriptConnection.TableDataProvider provider = (ScriptConnection.TableDataProvider) c;
                    // Page 0 with Integer.MAX_VALUE rows asks the provider for all rows.
                    ResultSet rs = provider.getTableData(tableId, 0, Integer.MAX_VALUE);
                    // The connection is passed to ResultSetDelegate together with the result set
                    // instead of being closed here.
                    scriptIt = SQLExecutor.getResultSetIterator(new ResultSetDelegate(conn, rs), null, table.getDataSource().getDriverType());
                }
                else {
                	conn.close();
                }
            }
            catch(Exception e){
            	if(conn!=null){
					try {
						conn.close();
					} catch (SQLException e1) {
					}
            	}
				throw new QuararixException(FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
            }
        }
        
        // Plain tables run the built SQL through the executor's iterator.
        final Iterator<List<CellData>> it = scriptIt==null?SQLExecutor.executeIterator(dsId, sql):scriptIt;
        final DataFormatBO format = new DataFormatBO();
        return new Iterator<List<CellData>>(){
    		@Override
    		public boolean hasNext() {
    			return it.hasNext();
    		}
    		@Override
			public List<CellData> next() {
                // Cells are changed in place, and null cells are skipped.
                List<CellData> row = it.next();
                for (int i=0;i<row.size();i++)
                {
                    CellData cell = row.get(i);
                    if (cell.isNull())
                        continue;
                    // Column i of each row lines up with fields[i] because the select list was built
                    // from the fields list.
                    BasicField field = fields.get(i);
                    switch (field.getDataType())
                    {
                        case ASCII:
                        case STRING:
                            switch (cell.getType())
                            {
                                case INTEGER:
                                    cell.setDisplayValue(format.formatString(Integer.toString(cell.getIntValue()), field.getDataFormat()));
                                    break;
                                case DOUBLE:
                                    cell.setDisplayValue(format.formatString(Double.toString(cell.getDoubleValue()), field.getDataFormat()));
                                    break;
                                case STRING:
                                    cell.setDisplayValue(StringUtil.isNullOrEmpty(cell.getStringValue()) ? cell.getStringValue() : 
                                        format.formatString(cell.getStringValue(), field.getDataFormat()));
                                    break;
                            }
                            break;
                        case INTEGER:
                            switch (cell.getType())
                            {
                                case INTEGER:
                                    cell.setDisplayValue(format.formatInteger(cell.getIntValue(), field.getDataFormat()));
                                    break;
                                case DOUBLE:
                                    // A DOUBLE cell in an INTEGER field is cast, which truncates
                                    // toward zero: 3.9 shows as 3.
                                    cell.setDisplayValue(format.formatInteger((int)cell.getDoubleValue(), field.getDataFormat()));
                                    break;
                                // String cells in numeric fields are parsed, so text that is not a
                                // number makes next() throw NumberFormatException; empty strings
                                // are left as they are.
                                case STRING:
                                    cell.setDisplayValue(StringUtil.isNullOrEmpty(cell.getStringValue()) ? cell.getStringValue() :
                                        format.formatInteger(Integer.parseInt(cell.getStringValue()), field.getDataFormat()));
                                    break;
                            }
                            break;
                        case DOUBLE:
                            switch (cell.getType())
                            {
                                case INTEGER:
                                    cell.setDisplayValue(format.formatDouble(cell.getIntValue(), field.getDataFormat()));
                                    break;
                                case DOUBLE:
                                    cell.setDisplayValue(format.formatDouble(cell.getDoubleValue(), field.getDataFormat()));
                                    break;
                                case STRING:
                                    cell.setDisplayValue(StringUtil.isNullOrEmpty(cell.getStringValue()) ? cell.getStringValue() : 
                                        format.formatDouble(Double.parseDouble(cell.getStringValue()), field.getDataFormat()));
                                    break;
                            }
                            break;
                        case DATE:
                            cell.setDisplayValue(format.formatDate(cell.getDateValue(), field.getDataFormat()));
                            break;
                        case DATETIME:
                            cell.setDisplayValue(format.formatTimestamp(cell.getDateValue(), field.getDataFormat()));
                            break;
                        case TIME:
                            cell.setDisplayValue(format.formatTime(cell.getDateValue(), field.getDataFormat()));
                            break;
                    }
                }
                return row;
    		}
            @Override
    		public void remove() {
                // remove is passed through to the underlying iterator.
                it.remove();
    		}
        	
        };
        
    }




    /**
     * Returns one page of a base table or view, with formatted display values and aliases as
     * column names; pageNum is zero-based.
     */
    public GridData getTableDataByPage(String tableId, int pageNum, int rowPerPage) {
        ICatalogElement element = catalogTreeModule.getCatalogElementById(tableId);
        if (element == null) {
            throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
        }
        CatalogElementType type = CatalogElementType.valueOf(element.getType());
        if (type != CatalogElementType.BASETABLE && type != CatalogElementType.BASETABLE_REF &&
                type != CatalogElementType.BASEVIEW && type != CatalogElementType.BASEVIEW_REF) {
            throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
        }
        catalogTreeModule.assertAccessible(element.getId(), PurviewType.READ);
        BasicTable table = FreeQueryDAOFactory.getBasicTableDAO().load(tableId);
        if (table == null) {
            throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
        }
        GridData data = null;
        List<BasicField> fields = this.getFieldsOfTable(element.getId());

        String dsId = "";
        // Tables of any DS.QuararixUnionDB.<member> data source are queried through
        // DS.QuararixUnionDB itself, and the quote string is read from that record too.
        if(table.getDataSource().getId().startsWith("DS.QuararixUnionDB.")){
            dsId = "DS.QuararixUnionDB";
        }else {
            dsId = table.getDataSource().getId();
        }
        ICatalogElement dsElement = catalogTreeModule.getCatalogElementById(dsId);
        if (dsElement.getType().equals(CatalogElementType.SCRIPTDATASOURCE.name())) {
            Connection conn = null;
            try {
                conn = ConnectionPool.getInstance().getConnection(dsId);
                PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
                Connection c = conn instanceof DelegatingConnection ?
                        ((DelegatingConnection) conn).getInnermostDelegate() : conn;
                // This exception is thrown inside the try, so it reaches the caller wrapped as
                // CONNECTION_POOL_NOT_INITIAL, with the original as cause.
                if (!(c instanceof ScriptConnection.TableDataProvider)) {
                    throw new QuararixException(FreeQueryErrorCode.SCRIPT_DATASOURCE_NOT_IMPLEMENT_TABLE_DATA_PROVIDER).setDetail(dsId);
                }
                ResultSet rs = ((ScriptConnection.TableDataProvider) c).getTableData(tableId, pageNum, rowPerPage);
                try {
                    data = SQLExecutor.getResultSet(rs, rowPerPage, true, null, DBType.QUARARIX_MONGO);
                    // An empty page becomes a GridData with field names as headers and no rows, so
                    // the code below always has column names to replace.
                    if (data == null || data.getData().size() == 0){
                        data = new GridData();
                        List<String> columnsName = new ArrayList<>();
                        List<List<CellData>> cellData = new ArrayList<>();
                        for (BasicField field : fields) {
                            columnsName.add(field.getName());
                        }
                        data.setStringHeaders(columnsName);
                        data.setColumnNames(columnsName);
                        data.setColumnLabels(columnsName);
                        data.setData(cellData);
                    }
                } finally {
                    rs.close();
                }
            } catch (Exception e) {
                throw new QuararixException(FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
            } finally {
                try {
                    if (conn != null){
                        conn.close();
                    }
                } catch (SQLException e) {
                }
            }
        }else {
            StringBuilder buff = new StringBuilder();
            buff.append("select ");
            String identifierQuoteString = "";
            if ("DS.QuararixUnionDB".equals(dsId)){
                identifierQuoteString = FreeQueryDAOFactory.getDataSourceDAO().load("DS.QuararixUnionDB").getIdentifierQuoteString();
            }else {
                identifierQuoteString = table.getDataSource().getIdentifierQuoteString();
            }
            if (StringUtil.isNullOrEmpty(identifierQuoteString)){
                identifierQuoteString = "";
            }
            for(BasicField field : fields) {
                buff.append(identifierQuoteString).append(field.getName()).append(identifierQuoteString).append(',');
            }
            buff.setLength(buff.length() - 1);
            buff.append(" from ");
            if(!StringUtil.isNullOrEmpty(table.getSchema())) {
                // Dotted schemas are quoted part by part: hive.default with a double-quote quote
                // string gives "hive"."default". before the table name.
                if(table.getSchema().contains(".")){
                    String[] schemas = table.getSchema().split("\\.");
                    for (int i = 0; i < schemas.length; i++){
                        buff.append(identifierQuoteString);
                        buff.append(schemas[i]);
                        buff.append(identifierQuoteString);
                        buff.append(".");
                    }
                }else{
                    buff.append(identifierQuoteString).append(table.getSchema()).append(identifierQuoteString).append('.');
                }
            }
            String tabName = null;
            if (table.getId().startsWith("TABREF")) {
                tabName = table.getName().substring(table.getName().indexOf('.') + 1);
            } else {
                tabName = table.getName();
            }
            buff.append(identifierQuoteString).append(tabName).append(identifierQuoteString);
            String sql = buff.toString();
            // The fields are passed in a BusinessViewState, so the executor receives the table's
            // field definitions.
            BusinessViewState state = new BusinessViewState();
            BasicState basicState = new BasicState();
            basicState.setFields(fields);
            state.setBasicState(basicState);
            data = this.getDataByQuerySqlWithState(dsId, sql, pageNum, rowPerPage, state);
        }
        // Column names are replaced by position with the field alias, or with the name when the
        // alias is empty.
        for (int i = 0; i < fields.size(); i++) {
            BasicField f = fields.get(i);
            String alias = f.getAlias();
            if(StringUtil.isNullOrEmpty(alias)) {
                alias = f.getName();
            }
            if (data != null && data.getColumnNames() != null){
                data.getColumnNames().set(i, alias);
            }
        }

        DataFormatBO format = new DataFormatBO();
        for (List<CellData> row : data.getData()) {
            for(int i = 0; i < row.size(); i++) {
                CellData cell = row.get(i);
                // Skipped cells keep whatever display value the executor produced.
                if (cell.getDisplayValue() == null || cell.isNull()) {
                    continue;
                }
                BasicField field = fields.get(i);
                switch(field.getDataType()) {
                    case INTEGER:
                        switch (cell.getType()) {
                            case INTEGER:
                                if (!cell.isNull()) {
                                    cell.setDisplayValue(format.formatInteger(cell.getIntValue(), field.getDataFormat()));
                                }
                                break;
                            case DOUBLE:
                                if (!cell.isNull()) {
                                    cell.setDisplayValue(format.formatInteger((int) cell.getDoubleValue(), field.getDataFormat()));
                                }
                                break;
                            case STRING:
                                cell.setDisplayValue(StringUtil.isNullOrEmpty(cell.getStringValue()) ? cell.getStringValue() :
                                        format.formatInteger(Integer.parseInt(cell.getStringValue()), field.getDataFormat()));
                                break;
                        }
                        break;
                    case DOUBLE:
                        switch (cell.getType()) {
                            case INTEGER:
                                if (!cell.isNull()) {
                                    cell.setDisplayValue(format.formatDouble(cell.getIntValue(), field.getDataFormat()));
                                }
                                break;
                            case DOUBLE:
                                if (!cell.isNull()) {
                                    cell.setDisplayValue(format.formatDouble(cell.getDoubleValue(), field.getDataFormat()));
                                }
                                break;
                            case STRING:
                                cell.setDisplayValue(StringUtil.isNullOrEmpty(cell.getStringValue()) ? cell.getStringValue() :
                                        format.formatDouble(Double.parseDouble(cell.getStringValue()), field.getDataFormat()));
                                break;
                        }
                        break;
                    case STRING:
                        switch (cell.getType()) {
                            case INTEGER:
                                if (!cell.isNull()) {
                                    cell.setDisplayValue(format.formatString(Integer.toString(cell.getIntValue()), field.getDataFormat()));
                                }
                                break;
                            case DOUBLE:
                                if (!cell.isNull()) {
                                    cell.setDisplayValue(format.formatString(Double.toString(cell.getDoubleValue()), field.getDataFormat()));
                                }
                                break;
                            case STRING:
                                cell.setDisplayValue(StringUtil.isNullOrEmpty(cell.getStringValue()) ? cell.getStringValue() :
                                        format.formatString(cell.getStringValue(), field.getDataFormat()));
                                break;
                        }
                        break;
                    case DATE:
                        cell.setDisplayValue(format.formatDate(cell.getDateValue(), field.getDataFormat()));
                        break;
                    case DATETIME:
                        cell.setDisplayValue(format.formatTimestamp(cell.getDateValue(), field.getDataFormat()));
                        break;
                    case TIME:
                        cell.setDisplayValue(format.formatTime(cell.getDateValue(), field.getDataFormat()));
                        break;
                }
            }
        }
        return data;
    }

    /**
     * Collects fields from the catalog children of a table node, in tree order, descending into
     * DEFAULT_TREENODE folders; every other child id is loaded as a BasicField.
     */
    private List<BasicField> getFieldsOfTable(String tableId) {
        List<BasicField> fields = new ArrayList<>();
        List<? extends ICatalogElement> children = catalogTreeModule.getChildElements(tableId);
        for (ICatalogElement child : children) {
            if (child.getType().equals("DEFAULT_TREENODE")) {
                fields.addAll(getFieldsOfTable(child.getId()));
            } else {
                fields.add(FreeQueryDAOFactory.getBasicFieldDAO().load(child.getId()));
            }
        }
        return fields;
    }

    public GridData getDataByQuerySql(String dsId, String sql, int pageNum, int rowPerPage) {
        return getDataByQuerySqlWithState(dsId, sql, pageNum, rowPerPage, null);
    }

    /**
     * Applies a database-specific page limit to sql. The first row of the page is rowPerPage *
     * pageNum: page 2 with 50 rows per page starts at row 100.
     */
    public GridData getDataByQuerySqlWithState(String dsId, String sql,  int pageNum, int rowPerPage, BusinessViewState state) {
        GridData data = null;
        GridData tempData = null;
        int fromRowNum = rowPerPage * pageNum;
        DataSource ds = this.getDataSource(dsId);
        switch(ds.getDriverType()) {
            case MYSQL:
            case INFOBRIGHT:
            case GBASE:
            case XINGHUAN:
            case CLICK_HOUSE:
                // LIMIT-style databases get the offset and page size written into the SQL itself.
                sql = SQLLimits.mysqlLimit(sql, fromRowNum, rowPerPage);
                data = SQLExecutor.execute(dsId, sql, state);
                break;
            case GBASE8T:
            case GBASE8S_V84:
                sql = SQLLimits.gbaseLimit(sql, fromRowNum, rowPerPage);
                data = SQLExecutor.execute(dsId, sql, state);
                break;
            case SPARK_SQL:
            case HUAWEI:
                sql = SQLLimits.sparkSQLLimit(sql, fromRowNum, rowPerPage);
                // SPARK_SQL and HUAWEI also pass the start row to the executor, with
                // Integer.MAX_VALUE as the row cap.
                data = SQLExecutor.execute(dsId, sql, Integer.MAX_VALUE, fromRowNum, state);
                break;
            case POSTGRESQL:
            case GREENPLUM:
            case VERTICA:
            case KYLIN:
            case DAMENG:
            case DAMENG_V6:
            case HANA:
                sql = SQLLimits.postgreSQLLimit(sql, fromRowNum, rowPerPage);
                data = SQLExecutor.execute(dsId, sql, state);
                break;
            case MSSQL:
                sql = SQLLimits.sqlserverLimit(sql, fromRowNum, rowPerPage);
                data = SQLExecutor.execute(dsId, sql, state);
                // For pages after the first, MSSQL results are cut with getSubGridData starting at
                // column 1; page 0 is returned as executed.
                if (fromRowNum > 0) {
                    data = data.getSubGridData(0, data.getRowsCount(), 1, data.getColumnsCount() - 1);
                }
                break;
            case PRESTO:
            case ALIYUN_MAX_COMPUTE:
                sql = SQLLimits.prestoLimit(sql, fromRowNum, rowPerPage, null);
                data = SQLExecutor.execute(dsId, sql, state);
                // PRESTO and ALIYUN_MAX_COMPUTE results are always cut with a column range from 0
                // to count-1; ORACLE does the same only after page 0.
                data = data.getSubGridData(0, data.getRowsCount(), 0, data.getColumnsCount() - 1);
                break;
            case ORACLE:
                sql = SQLLimits.oracleLimit(sql, fromRowNum, rowPerPage);
                data = SQLExecutor.execute(dsId, sql, state);
                if (fromRowNum > 0) {
                    data = data.getSubGridData(0, data.getRowsCount(), 0, data.getColumnsCount() - 1);
                }
                break;
            case TIMESTEN:
                sql = SQLLimits.timesTenLimit(sql, fromRowNum, rowPerPage);
                data = SQLExecutor.execute(dsId, sql, state);
                break;
            case TERADATA:
            case TERADATA_V12:
                // TERADATA takes one-based inclusive bounds: page 2 with 50 rows per page asks for
                // rows 101 to 150.
                sql = SQLLimits.teradataLimit(sql, fromRowNum + 1, fromRowNum + rowPerPage);
                data = SQLExecutor.execute(dsId, sql, state);
                break;
            case DB2_400:
                // DB2_400 uses the dialect's limit string. Page 0 needs only the row count; later
                // pages pass start and end rows to the prepared statement.
                if (pageNum == 0) {
                    sql = new DB2400Dialect().getLimitString(sql, false);
                    data = SQLExecutor.executePrepareStatement(dsId, sql, state, rowPerPage);
                } else {
                    sql = new DB2400Dialect().getLimitString(sql, true);
                    data = SQLExecutor.executePrepareStatement(dsId, sql, fromRowNum, state,fromRowNum + rowPerPage);
                }
                break;
            case DB2:
            case DB2_V9:
                if (pageNum == 0) {
                    sql = SQLLimits.db2Limit(sql, false);
                    data = SQLExecutor.executePrepareStatement(dsId, sql, state, rowPerPage);
                } else {
                    sql = SQLLimits.db2Limit(sql, true);
                    data = SQLExecutor.executePrepareStatement(dsId, sql, fromRowNum, state,fromRowNum + rowPerPage);
                }
                // DB2 results are cut starting at column 1 on every page.
                data = data.getSubGridData(0,data.getRowsCount(),1,data.getColumnsCount()-1);
                break;
            case KINGBASEANALYTICS:
                sql = SQLLimits.postgreSQLLimit(sql, fromRowNum, rowPerPage);
                data = SQLExecutor.execute(dsId, sql, state);
                break;
            case ALIYUN_ANALYTIC_DB:
                sql = SQLLimits.onlySupportLimit(sql,fromRowNum,rowPerPage);
                data = SQLExecutor.execute(dsId, sql, state);
                // ALIYUN_ANALYTIC_DB rows are also sliced after execution, from fromRowNum to
                // fromRowNum + rowPerPage.
                data = data.getSubGridData(fromRowNum,fromRowNum + rowPerPage);
                break;
            default:
                // Databases without their own case fetch the first fromRowNum + rowPerPage rows
                // and keep only the requested page: page 2 with 50 rows per page fetches 150 rows
                // and returns the rows from index 100 to 150.
                tempData = SQLExecutor.execute(dsId, sql, fromRowNum + rowPerPage, state);
                data = tempData.getSubGridData(fromRowNum,fromRowNum + rowPerPage);
                tempData = null;
        }
        return data;
    }

    public GridData getSampleTableData(String tableId, int maxRows) {
        return this.getTableDataByPage(tableId, 0, maxRows);
    }

	/**
	 * Reads up to maxRows values of one base field, optionally distinct, after asserting read
	 * access on the field node.
	 */
	public GridData getSampleFieldData(String fieldId, boolean distinct, int maxRows) {
        ICatalogElement element = catalogTreeModule.getCatalogElementById(fieldId);
        if (element == null) {
            throw new QuararixException(FreeQueryErrorCode.META_BASE_FIELD_NOT_EXIST);
        }
        if (!element.getType().equals(CatalogElementType.FIELD.name())) {
            throw new QuararixException(FreeQueryErrorCode.META_BASE_FIELD_NOT_EXIST);
        }
        catalogTreeModule.assertAccessible(element.getId(), PurviewType.READ);
        BasicField field = FreeQueryDAOFactory.getBasicFieldDAO().load(fieldId);
        if (field == null) {
            throw new QuararixException(FreeQueryErrorCode.META_BASE_FIELD_NOT_EXIST);
        }
        StringBuilder buff = new StringBuilder();
        buff.append("select ");
        if(distinct) {
            buff.append("distinct ");
        }
        buff.append(field.getName()).append(" from ");
        if(!StringUtil.isNullOrEmpty(field.getTable().getSchema())) {
            buff.append(field.getTable().getSchema()).append('.');
        }
        if (field.getTable().getId().startsWith("TABREF")) {
            buff.append(field.getTable().getName().substring(field.getTable().getName().indexOf('.') + 1));
        } else {
            buff.append(field.getTable().getName());
        }
        // Only MYSQL, INFOBRIGHT and GBASE get a LIMIT in the SQL; other databases are capped by
        // the maxRows passed to the executor.
        if (field.getTable().getDataSource().getDriverType() == DBType.MYSQL ||
                field.getTable().getDataSource().getDriverType() == DBType.INFOBRIGHT ||
                field.getTable().getDataSource().getDriverType() == DBType.GBASE) {
            buff.append(" limit ").append(maxRows);
        }

        GridData data = SQLExecutor.execute(field.getTable().getDataSource().getId(), buff.toString(), maxRows);

        DataFormatBO format = new DataFormatBO();
        for (List<CellData> row : data.getData()) {
            // The query has a single column, so only column 0 is formatted.
            CellData cell = row.get(0);
            if (cell.getDisplayValue() == null) {
                continue;
            }
            switch(field.getDataType()) {
                case INTEGER:
                    switch (cell.getType()) {
                        case INTEGER:
                            cell.setDisplayValue(format.formatInteger(cell.getIntValue(), field.getDataFormat()));
                            break;
                        case DOUBLE:
                            cell.setDisplayValue(format.formatInteger((int)cell.getDoubleValue(), field.getDataFormat()));
                            break;
                        case STRING:
                            cell.setDisplayValue(StringUtil.isNullOrEmpty(cell.getStringValue()) ? cell.getStringValue() :
                                    format.formatInteger(Integer.parseInt(cell.getStringValue()), field.getDataFormat()));
                            break;
                    }
                    break;
                case DOUBLE:
                    switch (cell.getType()) {
                        case INTEGER:
                            cell.setDisplayValue(format.formatDouble(cell.getIntValue(), field.getDataFormat()));
                            break;
                        case DOUBLE:
                            cell.setDisplayValue(format.formatDouble(cell.getDoubleValue(), field.getDataFormat()));
                            break;
                        case STRING:
                            cell.setDisplayValue(StringUtil.isNullOrEmpty(cell.getStringValue()) ? cell.getStringValue() :
                                    format.formatDouble(Double.parseDouble(cell.getStringValue()), field.getDataFormat()));
                            break;
                    }
                    break;
                case STRING:
                    switch (cell.getType()) {
                        case INTEGER:
                            cell.setDisplayValue(format.formatString(Integer.toString(cell.getIntValue()), field.getDataFormat()));
                            break;
                        case DOUBLE:
                            cell.setDisplayValue(format.formatString(Double.toString(cell.getDoubleValue()), field.getDataFormat()));
                            break;
                        // String cells here are formatted even when empty, unlike in the table
                        // paths.
                        case STRING:
                            cell.setDisplayValue(format.formatString(cell.getStringValue(), field.getDataFormat()));
                            break;
                    }
                    break;
                case DATE:
                    cell.setDisplayValue(format.formatDate(cell.getDateValue(), field.getDataFormat()));
                    break;
                case DATETIME:
                    cell.setDisplayValue(format.formatTimestamp(cell.getDateValue(), field.getDataFormat()));
                    break;
                case TIME:
                    cell.setDisplayValue(format.formatTime(cell.getDateValue(), field.getDataFormat()));
                    break;
            }
        }
        return data;
	}




	/**
	 * Copies a table as a reference table. This covers the table record, its fields and its
	 * catalog nodes, and the copy is registered on the same data source. Throws if the table, its
	 * node or its data source node is missing.
	 */
	public BasicTable cloneTable(String tableId)
	{
		// Looked up through getTable, so while reIndexingCache is set the source table must be in
		// that cache.
		BasicTable table = this.getTable(tableId);
		if (table==null)
		{
			throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
		}
		BasicTable newTable=table.clone();
		DataSource dataSource=table.getDataSource();

		// 校验数据源节点是否存在
		ICatalogElement dsCatalog = this.catalogTreeModule.getCatalogElementById(dataSource.getId());
		if (dsCatalog == null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		ICatalogElement tableCatalog = this.catalogTreeModule.getCatalogElementById(tableId);
		if (tableCatalog == null) {
			throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
		}

		// 取数据表所在的schema节点
		ICatalogElement schemaCatalog = FreeQueryCatalogTreeHelper.getInstance().getSchemaCatalogElement(table);
		// Tables of the QuararixCache data sources get their copy placed in the
		// DATAACQUISITIONSPACE child of the schema node.
		if (table.getId().startsWith("TAB.QuararixCache") || table.getId().startsWith("TAB.QuararixUnionDB.QuararixCache."))
		{
			schemaCatalog = this.catalogTreeModule.getChildElementByName(schemaCatalog.getId(), "DATAACQUISITIONSPACE");
		}
		String genId="";
		int genIndex=0;
		// suffix is the id without TAB.: TAB.sales.dbo.orders gives sales.dbo.orders.
		String suffix = newTable.getId().substring("TAB.".length());
		// The first copy tries TABREF.sales.dbo.orders; while that is taken, genId becomes 0, 1,
		// and so on, giving TABREF0.sales.dbo.orders, TABREF1.sales.dbo.orders, and so on.
		while (FreeQueryDAOFactory.getBasicTableDAO().load("TABREF"+genId+"."+suffix)!=null)
		{
			genId=Integer.toString(genIndex++);
		}
		newTable.setId("TABREF"+genId+"."+suffix);
		// The name gets REF<genId>. in front, as in REF0.orders; readers strip everything up to
		// the first dot to get the real table name back.
		newTable.setName("REF"+genId+"."+table.getName());
		newTable.setAlias(table.getAlias()+StringUtil.getLanguageValue("Copy2")+genId);
		// Name and alias can still clash inside the schema node even when the id is free. Bumping
		// genIndex here also changes genId; the table id and name and the field ids built below all
		// follow the final genId.
		while (this.catalogTreeModule.hasDuplicateName(schemaCatalog.getId(),newTable.getName(),newTable.getAlias())
				|| FreeQueryDAOFactory.getBasicTableDAO().load("TABREF"+genId+"."+suffix)!=null)
		{
			genId=Integer.toString(genIndex++);
			newTable.setAlias(table.getAlias()+StringUtil.getLanguageValue("Copy2")+genId);
			newTable.setName("REF"+genId+"."+table.getName());
			newTable.setId("TABREF"+genId+"."+suffix);
		}
		newTable.setDesc(table.getDesc());
		newTable.setSchema(table.getSchema());
		newTable.setDataSource(dataSource);

		List<BasicField> cloneFields = new ArrayList<BasicField>();
		newTable.setFields(cloneFields);
		List<CatalogElement> nodeLst = new ArrayList<CatalogElement>();
		if (table.getFields()!=null)
			for (BasicField field : table.getFields()) {
				// The original field's node is captured before the clone's id changes, so its
				// order can be copied later.
				BasicField cloneField = field.clone();
				nodeLst.add(CatalogTreeModule.getInstance().getCatalogElementById(cloneField.getId()));
				// With genId 0, FIELD.sales.dbo.orders.id becomes FIELDREF0.sales.dbo.orders.id.
				cloneField.setId("FIELDREF"+genId +"."+ cloneField.getId().substring("FIELD.".length()));
				cloneField.setTable(newTable);
				cloneFields.add(cloneField);
			}
		FreeQueryDAOFactory.getBasicTableDAO().save(newTable);

		// The copy is added to the data source's table list, and the data source is updated.
		dataSource.getTables().add(newTable);
		FreeQueryDAOFactory.getDataSourceDAO().update(dataSource);
		// A copy of a view becomes BASEVIEW_REF; anything else becomes BASETABLE_REF.
		ICatalogElement tableNode = catalogTreeModule.createResourceNode(schemaCatalog.getId(), newTable, (tableCatalog.getType().equals(CatalogElementType.BASEVIEW.name()))?CatalogElementType.BASEVIEW_REF.name():CatalogElementType.BASETABLE_REF.name());
		int index = 0;
		BasicFieldDAO fieldDAO = FreeQueryDAOFactory.getBasicFieldDAO();
		for (BasicField field : cloneFields) {
			fieldDAO.save(field);
			// 复制字段节点时,保持原始表字段顺序
			int order = nodeLst.get(index++).getOrder();
			catalogTreeModule.createResourceNode(tableNode.getId(), field, CatalogElementType.FIELD.name(),order);
		}
		return newTable;
	}

	/**
	 * Compares a stored table with the database and applies the differences: changed columns are
	 * updated, vanished ones deleted and new ones added. Returns false when the table has no
	 * catalog node; otherwise returns the modified flag.
	 */
	public boolean syncTable(String tableId)
	{
		BasicTable table = this.getTable(tableId);
		if (table==null)
		{
			throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
		}
		ICatalogElement tableNode = this.catalogTreeModule.getCatalogElementById(tableId);
		if (tableNode==null)
		{
			return false;
		}
		this.catalogTreeModule.assertAccessible(tableNode.getId(), PurviewType.WRITE);

		Connection conn = null;
		try
		{
			DataSource ds = table.getDataSource();
			if(!ds.getId().equals("DS.SYSTEM\u77e5\u8bc6\u5e93") && (ds.getDriverType()==DBType.ORACLE || ds.getDriverType()==DBType.ORACLE_OCI))
				conn = getOracleConnection(ds);
			else
				conn = ConnectionPool.getInstance().getConnection(ds);
			
			// For HANA views, the cached view parameters are dropped before the columns are read
			// again.
			if (ds.getDriverType()==DBType.HANA)
			{
				//如果为hana数据库,则删除这个视图的参数缓存
				if (CatalogElementType.BASEVIEW.name().equals(tableNode.getType()) || CatalogElementType.BASEVIEW_REF.name().equals(tableNode.getType()))
					HANAHelper.removeViewParameterCache(table);
			}
			
			// Reference copies are synced against the real table name that follows the REFn.
			// prefix.
			boolean isReference = table.getId().startsWith("TABREF");
			String tableName = null;
			if(isReference)
				tableName = table.getName().substring(table.getName().indexOf(".")+1);
			else
				tableName = table.getName();

			ResultSet rs = null;
			if (ds.getDriverType()==DBType.PRESTO) {
				int idx = table.getSchema().indexOf('.');
				rs = conn.getMetaData().getColumns(table.getSchema().substring(0,idx), table.getSchema().substring(idx+1), tableName, "%");
			} else
				rs = conn.getMetaData().getColumns(conn.getCatalog(),table.getSchema(),tableName,"%");
			log.info("catalog:" +conn.getCatalog()+";schema:"+table.getSchema()+";table:"+tableName);
			ResultSetMetaData rsMeta = rs.getMetaData();
			boolean hasRemarks = false;
			for (int i=1;i<=rsMeta.getColumnCount();i++)
			{
				if (rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS"))
				{
					hasRemarks = true;
					break;
				}
			}
			List<String> aliasList = new ArrayList<String>();
			BasicFieldDAO fieldDAO = FreeQueryDAOFactory.getBasicFieldDAO();
			List<BasicField> fields = table.getFields();
			if (fields==null)
			{
				fields = new ArrayList<BasicField>();
				table.setFields(fields);
			}

			//删除多余的字段
			List<BasicField> deletedFields = new ArrayList<BasicField>(fields);
			// deletedFields starts as a copy of every stored field, and each column found in the
			// database removes its field, so what is left at the end are fields whose columns are
			// gone. newFields collects columns that have no stored field.
			List<BasicField> newFields = new ArrayList<BasicField>();
			int index = 0;
			List<? extends ICatalogElement> children = this.catalogTreeModule.getChildElements(tableNode.getId());
			if (children.size()>0)
			{
				// New field nodes start one below the order of the last child node: if that node
				// has order 0, new fields get -1, -2 and so on.
				index = children.get(children.size()-1).getOrder()-1;
			}
			// Set by alias, description, type or format changes and by new columns; removed
			// columns do not set it. Once set it stays set, so every later matched field is
			// written back and its node updated, even if that field itself did not change.
			boolean modified = false;
			while (rs.next())
			{
				String desc = null;
				if(hasRemarks)
				{
					String charset=ds.getDbCharset();
					try
					{
						desc = rs.getString("REMARKS");				
					}
					catch (Exception e)
					{
					}
					desc = StringUtil.changeCharsetFrom(desc,charset);
					if(!StringUtil.isNullOrEmpty(desc) && (ds.getDriverType()==DBType.MYSQL || ds.getDriverType()==DBType.INFOBRIGHT))
						desc = new String(rs.getBytes("REMARKS"),"UTF-8");
					// INFOBRIGHT comments keep only the text before the first semicolon: Amount;x
					// gives Amount.
					if(ds.getDriverType()==DBType.INFOBRIGHT && desc != null)
					{
						String[]  descList = desc.split(";");
						desc = descList[0];
					}
					desc = desc == null ? null : desc.trim();
					desc = NameValidate.replaceSpecialChar(desc,ds.getDriverType());
					desc = StringUtil.limit255(desc);
				}
				String name = rs.getString("COLUMN_NAME");
				//检查当前表字段是否存在
				boolean exist = false;
				for (Iterator<BasicField> it = deletedFields.iterator();it.hasNext();)
				{
					BasicField f = it.next();
					if (f.getName().equals(name))
					{
						String oldAlias = f.getAlias();
						if (this.isCommentAsAlias() &&  !StringUtil.isNullOrEmpty(desc)) {
							String alias= desc;
							//检查别名是否重复
							if (aliasList.indexOf(alias) > -1) {
								alias =rs.getString("COLUMN_NAME");
							} else {
								aliasList.add(alias);
							}
							if (!modified && !alias.equals(oldAlias)) 
							{
								modified = true;
							}
							f.setAlias(alias);
						}
						String oldDesc = f.getDesc();
						f.setDesc(StringUtil.isNullOrEmpty(desc)?f.getAlias():desc);
						if (!modified && !f.getDesc().equals(oldDesc))
						{
							modified = true;
						}
						int sqlType = rs.getInt("DATA_TYPE");
						ValueType dataType = DbUtil.getValueType(sqlType,rs);
						if (sqlType==Types.BIGINT)//BIGINT按DOUBLE处理
							dataType=ValueType.DOUBLE;
						if(ds.getDriverType()==DBType.MSSQL && dataType==ValueType.STRING){//sql server的date/time类型按类型名识别
							String typeName=rs.getString("TYPE_NAME");
							if("date".equals(typeName))
								dataType=ValueType.DATE;
							else if("time".equals(typeName))
								dataType=ValueType.TIME;
						}
						ValueType oldDataType = f.getDataType();
						f.setDataType(dataType);
						if (!dataType.equals(oldDataType))
						{
							modified = true;
						}
						String oldDataFormat = f.getDataFormat();
						DataFormat dataFormat = null;
						try {
							// The default format for the data type replaces any stored format that
							// differs from it; if no default can be found, the stored format is
							// kept.
							dataFormat = new DataFormatBO().getDefaultFormat(dataType);
						} catch (QuararixException e) {
							dataFormat = null;
						}
						if (dataFormat!=null && dataFormat.getName()!=null && !dataFormat.getName().equals(oldDataFormat))
						{
							f.setDataFormat(dataFormat.getName());
							modified = true;
						}
						if (modified)
						{
							fieldDAO.update(f);
							this.catalogTreeModule.updateCatalogElement(f.getId(), f.getAlias(), f.getDesc());
						}
						exist = true;
						it.remove();
						break;
					}
				}
				// Columns without a stored field become new fields, with ids built from the
				// table's prefix.
				if (!exist)
				{
					modified = true;
					//添加到新增集合
					BasicField field = new BasicField();
					field.setTable(table);
					fields.add(field);
					field.setName(name);
					field.setAlias(field.getName());
					String prefix = null;
					if(isReference)
					{
						// For references, TABREF0.sales.dbo.orders becomes
						// FIELDREF0.sales.dbo.orders, and the prefix up to the first dot,
						// FIELDREF0, is used.
						String tempId = table.getId().replaceFirst("TAB", "FIELD");
						prefix = tempId.substring(0, tempId.indexOf("."));
					}
					else
						prefix = "FIELD";
					field.setId(prefix+"."+table.getDataSource().getName()+"."+table.getSchema()+"."+tableName+"."+field.getName());
					ValueType dataType = DbUtil.getValueType(rs.getInt("DATA_TYPE"),rs);
					field.setDataType(dataType);
					if (this.isCommentAsAlias() &&  !StringUtil.isNullOrEmpty(desc)) {
						String alias= desc;
						//检查别名是否重复
						if (aliasList.indexOf(alias) > -1) {
							alias =rs.getString("COLUMN_NAME");
						} else {
							aliasList.add(alias);
						}
						field.setAlias(alias);
					}
					field.setDesc(StringUtil.isNullOrEmpty(desc)?field.getAlias():desc);
					newFields.add(field);
				}
			}
			rs.close();
			rs = null;
			PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
			Connection c = conn instanceof DelegatingConnection ? ((DelegatingConnection)conn).getInnermostDelegate() : conn;
			// When no new columns appeared but some stored fields were not matched, columns are
			// read again from an empty SELECT, unless the innermost connection is a
			// ScriptConnection. This also covers metadata that returns no columns at all.
			if (newFields.size()==0 && deletedFields.size()>0 && !(c instanceof ScriptConnection)) {
				Map<String, String> commentsMap = new HashMap<String, String>();
				Statement ps = null;
				if(ds.getDriverType()==DBType.ORACLE){
					String sql = "SELECT A.COLUMN_NAME,A.COMMENTS FROM ALL_COL_COMMENTS A  INNER JOIN ALL_SYNONYMS B ON A.OWNER=B.TABLE_OWNER AND A.TABLE_NAME=B.TABLE_NAME  WHERE B.SYNONYM_NAME = ? and B.OWNER = ?";
					PreparedStatement pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, tableName);
					pstmt.setString(2, table.getSchema());
					ps = pstmt;
					rs = pstmt.executeQuery();
					while (rs.next()) 
					{
						String columnName = rs.getString(1);
						String comments = rs.getString(2);
						commentsMap.put(columnName, comments);
					}
					rs.close();
					ps.close();
				}
				String identifierQuoteString = ds.getIdentifierQuoteString();
				if (StringUtil.isNullOrEmpty(identifierQuoteString)) {
					identifierQuoteString = "";
				}
				String newTableName=identifierQuoteString + tableName+identifierQuoteString;
				// The table name is quoted but the schema is not; a null schema leaves only the
				// quoted name.
				String sql = "SELECT * FROM " + ((table.getSchema() == null) ? (newTableName) : (table.getSchema() + "." + newTableName)) + " WHERE 1=0";
				ps = conn.createStatement();
				rs = ps.executeQuery(sql);
				rsMeta = rs.getMetaData();
				for (int i=1;i<=rsMeta.getColumnCount();i++)
				{
					boolean exist = false;
					String name = rsMeta.getColumnName(i);
					//检查当前表字段是否存在
					for (Iterator<BasicField> it = deletedFields.iterator();it.hasNext();)
					{
						BasicField f = it.next();
						if (f.getName().equals(name))
						{
							exist = true;
							it.remove();
							break;
						}
					}
					if (!exist)
					{
						//添加到新增集合
						BasicField field = new BasicField();
						field.setTable(table);
						String columnName = rsMeta.getColumnName(i);
						field.setName(columnName);
						String desc = commentsMap.get(columnName);
						if (this.isCommentAsAlias() && !StringUtil.isNullOrEmpty(desc)) {
							field.setAlias(StringUtil.limit255(desc));
						} else {
							field.setAlias(columnName);
						}
						// Ids here take REF0 from a TABREF0 table id, giving
						// FIELDREF0.sales.dbo.orders.c; a non-reference table gives
						// FIELD.sales.dbo.orders.c.
						field.setId("FIELD"+(isReference?table.getId().substring(3,table.getId().indexOf('.')):"")+"."+table.getDataSource().getName()+"."+table.getSchema()+"."+tableName+"."+field.getName());
						int sqlType = rsMeta.getColumnType(i);
						ValueType dataType = DbUtil.getValueType(sqlType,null);
						if ((sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) && rsMeta.getScale(i) == 0 && rsMeta.getPrecision(i) < 10)
							dataType = ValueType.INTEGER;
						field.setDataType(dataType);
						if (!fields.contains(field)) {
							fields.add(field);
							newFields.add(field);
						}
					}
				}
				rs.close();
				ps.close();
			}
			//删除不存在的字段
			for (BasicField f:deletedFields)
			{
				// Vanished fields are deleted along with their nodes, the table is updated, and
				// the field changes are committed before any new field is saved.
				fieldDAO.delete(f);
				this.catalogTreeModule.deleteCatalogElement(f.getId());
			}
			table.getFields().removeAll(deletedFields);
			FreeQueryDAOFactory.getBasicTableDAO().update(table);
			fieldDAO.doCommit();

			//添加新增字段
			for (BasicField f:newFields)
			{
				// New fields get node orders that continue below the existing children.
				fieldDAO.save(f);
				this.catalogTreeModule.createResourceNode(tableNode.getId(), f,CatalogElementType.FIELD.name(), index--);
			}

			//记录操作日志
			String logDetail="{"+StringUtil.getLanguageValue("Datasourcename")+":"+ds.getAlias()+";"+StringUtil.getLanguageValue("Datasource")+"ID:"+ds.getId()+";"+StringUtil.getLanguageValue("Tablename")+":"+table.getAlias()+"}";
			// Each sync writes an operation log entry naming the data source alias and id and the
			// table alias.
			OperationLog.getInstance().addOperationLog(OperationType.DATASOURCES_TABLE_SYNCHRONIZATION, logDetail);
			return modified;
		}
		catch (QuararixException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// The error detail uses DEFAULT for a null schema, as in DEFAULT.orders.
			String schema = null;
			if (table.getSchema() == null)
			{
				schema = "DEFAULT";
			}
			else
			{
				schema = table.getSchema();
			}
			throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR,e).setDetail(schema+"."+table.getName());
		}
		finally
		{
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					log.error("Close connection fail.",e);
				}
			}
		}
		
	}


	
	

	
	
	/**
	 * 同步Schema
	 */
	public int[] syncSchema(String schemaId) {
		//取Schema的名称
		ICatalogElement schemaCatalog = catalogTreeModule.getCatalogElementById(schemaId);
		
		if (schemaCatalog == null) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_SCHEMAS_ERROR);
		}
		
		//新增表的数量
		int addCount = 0;
		//修改表的数量
		int modifyCount = 0;
		//删除表的数量
		int deleteCount = 0;
		
		String dsId;
		String schemaName;
		// Schema ids look like SCHEMA.<data source>.<schema>: SCHEMA.sales.dbo gives data source
		// sales and id DS.sales. The data source name is cut at the first dot.
		schemaId = schemaId.substring("SCHEMA.".length());
		int index = schemaId.indexOf('.');
		String dsName = schemaId.substring(0,index);
        dsId = "DS." + dsName;
        // The schema name is taken from the node, not from the id.
        schemaName = schemaCatalog.getName();
        
        // Nodes named null or DEFAULT mean no schema, so tables are listed with a null schema.
        if(schemaName.equals("null") || schemaName.equals("DEFAULT")){
        	schemaName = null;
        }
		
		//数据源中schema下面的所有表
		List<JDBCTable> tables = this.getTables(dsId,schemaName);
		//知识库中schema下面需要删除的表或视图
		List<ICatalogElement> deletedCatalog = new ArrayList<ICatalogElement>();
		//已经找到知识库里有的数据源的表
		List<String> foundNameList = new ArrayList<String>();
		
		
		// Table and view nodes, references included, are matched by name. Matched ones are synced
		// and counted as modified when syncTable reports changes; unmatched ones are queued for
		// deletion.
		for(ICatalogElement element : catalogTreeModule.getChildElements(schemaCatalog.getId())){
			CatalogElementType type = CatalogElementType.valueOf(element.getType());
			boolean deleted;
			switch(type){
			case BASETABLE:
			case BASEVIEW:
			case BASETABLE_REF:
			case BASEVIEW_REF:
				deleted = true;
				String elementName = element.getName();
				// Reference nodes are compared by the name after REFn., so REF0.orders matches
				// orders.
				if (element.getType().toString().endsWith("_REF")) {
					String tempName = element.getName();
					elementName = tempName
							.substring(tempName.indexOf(".") + 1);
				}
				for(Iterator<JDBCTable> it = tables.iterator(); it.hasNext();){
					JDBCTable table = it.next();
					if(table.getName().equals(elementName)){
						deleted = false;
						// Matched table names are only recorded here and removed after the loop,
						// so an original and its reference copies can all match the same database
						// table.
						foundNameList.add(elementName);
						break;
					}
				}
				if(deleted){
					deletedCatalog.add(element);
					deleteCount++;
				}else{
					if(syncTable(element.getId())){
						modifyCount++;
					}
				}
				break;
			case BASEPROCEDURE:
					deleted = true;
					// Procedure node ids are parsed back from the form addProcedures writes:
					// PROC.sales.dbo.null.P1 gives catalog null and name P1. A null schema name
					// gives the prefix PROC.sales.null., which matches ids written with a null
					// schema.
					String prefix = "PROC." + dsName + "." + schemaName + ".";
					int catalogIndex = element.getId().indexOf('.',prefix.length());
					String catalog = element.getId().substring(prefix.length(), catalogIndex);
					if ("null".equals(catalog)) {
						catalog = null;
					}
					String procName = element.getId().substring(catalogIndex + 1);
					for(Iterator<JDBCTable> it = tables.iterator(); it.hasNext();){
						JDBCTable table = it.next();
						if(StringUtil.equalsIgnoreNull(catalog, table.getCatalog()) && StringUtil.equalsIgnoreNull(procName, table.getName())){
							deleted = false;
							// Each matched procedure is removed right away, so it is not added
							// again below.
							it.remove();
							break;
						}
					}
					if(deleted){
						deletedCatalog.add(element);
						deleteCount++;
					}
			}
		}
		
		//从数据源的表中减去知识库已有的表
		for(String str : foundNameList){
			// One database entry is removed for each recorded name.
			for(Iterator<JDBCTable> it = tables.iterator(); it.hasNext();){
				JDBCTable table = it.next();
				if(table.getName().equals(str)){
					it.remove();
					break;
				}
			}
		}
		
		/*跳过知识库临时Schema中已有的表*/
	    String tempSchemaId = "SCHEMA.TEMP." + schemaId;
	    if(catalogTreeModule.getCatalogElementById(tempSchemaId)!=null){
	    	List<? extends ICatalogElement> catalogElements = catalogTreeModule.getChildElements(tempSchemaId);
		    for(ICatalogElement element:catalogElements){
		    	String elementName = element.getName();
		    	for(Iterator<JDBCTable> it = tables.iterator(); it.hasNext();){
		    		JDBCTable table = it.next();
		    		if(table.getName().equals(elementName)){
		    			it.remove();
		    			break;
		    		}
		    	}
		    }
	    }
	    
	    /*数据源中剩余的表添加到知识库中*/
	    //新增表的数量
		addCount = tables.size();
		
	    // addCount was taken before procedures are split off into their own list here, so it
	    // includes them.
	    List<JDBCTable> procList = new ArrayList<JDBCTable>();
	    for(Iterator<JDBCTable> it = tables.iterator(); it.hasNext();){
	    	JDBCTable table = it.next();
	    	if (table.getType() == JDBCTable.Type.PROC) {
	    		it.remove();
	    		procList.add(table);
	    	}
	    }
	    
	    // The remaining tables and procedures are imported first; only then are the unmatched
	    // nodes deleted.
	    addTables(dsId,tables);
	    addProcedures(dsId, procList);
	    
	    /*删除知识库中剩余的表*/
	    for(ICatalogElement element:deletedCatalog){
	    	catalogTreeModule.deleteCatalogElement(element.getId());
	    }
	    
	    /*新增日志*/
		String logDetail = "{"+StringUtil.getLanguageValue("Datasourcename")+":"+dsName+";"+StringUtil.getLanguageValue("Datasource")+"ID:"+dsId+";SCHEMA"+StringUtil.getLanguageValue("Name")+":"+schemaName+"}";
		OperationLog.getInstance().addOperationLog(OperationType.DATASOURCES_SCHEMA_SYNCHRONIZATION, logDetail);
		
	    // Returns the counts as [added, modified, deleted].
	    return new int[] { addCount, modifyCount, deleteCount };
	}



	/**
	 * Lists the procedures of one schema; GBASE8T, GBASE8S_V84 and TIMESTEN are served by helpers.
	 */
	public List<JDBCTable> getProcedures(String dsId, String schemaName) {
		List<JDBCTable> result = new ArrayList<JDBCTable>();
		Connection conn = null;

		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if(ds==null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}

		try {
			if(ds.getId().equals("DS.SYSTEM知识库") || (ds.getDriverType() != DBType.ORACLE 
					&& ds.getDriverType() != DBType.ORACLE_OCI))
				conn = ConnectionPool.getInstance().getConnection(ds);
			else
				conn = getOracleConnection(ds);
			if (ds.getDriverType() == DBType.GBASE8T || ds.getDriverType() == DBType.GBASE8S_V84) {
				return Gbase8THelper.getProcedures(conn, schemaName);
			}
			if (ds.getDriverType() == DBType.TIMESTEN) {
				return TimesTenHelper.getProcedures(conn, schemaName);
			}
			DatabaseMetaData meta = conn.getMetaData();
			ResultSet rs = meta.getProcedures(conn.getCatalog(),schemaName, "%");
			ResultSetMetaData rsMeta = rs.getMetaData();
			boolean hasRemarks = false;
			// Without a REMARKS column, every procedure gets a null description.
			for(int i=1 ; i<=rsMeta.getColumnCount() ; i++) {
				if(rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS"))
					hasRemarks = true;
			}
			List<String> aliasList = new ArrayList<String>();
			while (rs.next()) {
				if (hasRemarks){
					String charset=ds.getDbCharset();
					String alias = null;
					try{
						alias = rs.getString("REMARKS");
						// VERTICA procedures whose remarks contain " in Library " are left out.
						if(ds.getDriverType() == DBType.VERTICA
									&& (alias != null && alias.contains(" in Library "))) {
								continue;
						}
					}catch(Exception e){}
					alias = alias == null ? null : alias.trim();
					alias = StringUtil.changeCharsetFrom(alias, charset);
			    	alias = NameValidate.replaceSpecialChar(alias, ds.getDriverType());
			    	//验证别名冲突
			    	if(!StringUtil.isNullOrEmpty(alias)){
			    		// A repeated description falls back to the procedure name.
			    		if(aliasList.indexOf(alias)>-1)
			    			alias=rs.getString("PROCEDURE_NAME"); 
			    		else
			    			aliasList.add(alias); 
			    	}
					result.add(new JDBCTable(rs.getString("PROCEDURE_SCHEM"), rs.getString("PROCEDURE_NAME"),
							JDBCTable.Type.PROC,alias));
				}else{
					result.add(new JDBCTable(rs.getString("PROCEDURE_SCHEM"), rs.getString("PROCEDURE_NAME"),
							JDBCTable.Type.PROC,null));
				}
			}
			rs.close();
		} catch (SQLException e) {
			throw new QuararixException(
					FreeQueryErrorCode.META_GET_PROCEDURES_ERROR, e);
		} catch (Exception e) {
			throw new QuararixException(
					FreeQueryErrorCode.META_GET_PROCEDURES_ERROR, e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					log.error("Close connection fail.",e);
				}
			}
		}

		return result;
	}

	/**
	 * Reads the input parameters of a stored procedure from JDBC metadata; TERADATA macros are
	 * handled by autoDetectTeradataMacro.
	 */
	public List<BasicProcedureParam> autoDetectProcedure(String procId) {
		BasicProcedure proc = getProcedure(procId);
		if(proc==null){
			throw new QuararixException(FreeQueryErrorCode.META_PROC_NOT_EXISTS).setDetail(procId);
		}
		DataSource ds = proc.getDataSource();

		if(proc.getTableType()!=null && proc.getTableType()==JDBCTableType.MACRO)
			return autoDetectTeradataMacro(procId);

		Connection conn = null;

		ResultSet rs = null;
		try {
			if(ds.getId().equals("DS.SYSTEM知识库") || (ds.getDriverType() != DBType.ORACLE 
					&& ds.getDriverType() != DBType.ORACLE_OCI))
				conn = ConnectionPool.getInstance().getConnection(ds);
			else
				conn = getOracleConnection(ds);
			String procName = proc.getName();
			// Except for DAMENG types, the name is cut after its last dot: PKG.P1 becomes P1.
			if(ds.getDriverType()!=DBType.DAMENG && ds.getDriverType()!=DBType.DAMENG_V6){
				int index = procName.lastIndexOf('.');
				if(index>=0){
					procName = procName.substring(index+1);
				}
			}
			if (ds.getDriverType() == DBType.TIMESTEN) {
				return TimesTenHelper.getProcedureParams(conn, procName);
			}
			rs = conn.getMetaData().getProcedureColumns(proc.getCatalog(),
					proc.getSchema(), procName, "%");
			// A driver that returns no result set yields an empty list.
			if(rs==null) return new ArrayList<BasicProcedureParam>();
			ResultSetMetaData rsMeta = rs.getMetaData();
			boolean hasRemarks = false;
			for(int i=1 ; i<=rsMeta.getColumnCount() ; i++) {
				if(rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS"))
					hasRemarks = true;
			}
			List<String> aliasList=new ArrayList<String>();
			List<BasicProcedureParam> params = new ArrayList<BasicProcedureParam>();
			int index = 0;
			while(rs.next()){
				// index counts every metadata row, result and return columns included, so it is
				// the row's position: with rows return, a, b the parameters get 2 and 3.
				index++;
				String name = rs.getString("COLUMN_NAME");
				int type = rs.getInt("COLUMN_TYPE");

				ValueType dataType = DbUtil.getValueType(rs.getInt("DATA_TYPE"), rs);
				// ASCII parameters are treated as STRING.
				if(dataType == ValueType.ASCII){
					dataType = ValueType.STRING;
				}

				String remark = null;
				try{
					remark = hasRemarks?rs.getString("REMARKS"):null;
				}catch(Exception e){}
				remark = remark==null ? null : remark.trim();
				String charset=ds.getDbCharset();
				//过滤中文乱码
				remark=StringUtil.changeCharsetFrom(remark, charset);
				remark = NameValidate.replaceSpecialChar(remark, ds.getDriverType());
				//验证别名冲突
				if(!StringUtil.isNullOrEmpty(remark)){
					if(aliasList.indexOf(remark)>-1)
						remark=rs.getString("COLUMN_NAME"); 
					else
						aliasList.add(remark); 
				}
				// Result and return columns are not parameters and are skipped; IN/OUT and OUT
				// parameters are marked with the id OUT.
				switch(type){
				case DatabaseMetaData.procedureColumnResult:
				case DatabaseMetaData.procedureColumnReturn:
					break;
				default:

					BasicProcedureParam param = new BasicProcedureParam();
					param.setName(name);
					param.setAlias(name);
					param.setDesc(remark);
					param.setDataType(dataType);
					param.setIndex(index);
					if(type == DatabaseMetaData.procedureColumnInOut ||
					   type == DatabaseMetaData.procedureColumnOut){
						param.setId("OUT");
					}
					params.add(param);
				}
			}

			return params;
		} catch (Exception ex) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_PROCEDURE_COLUMN_ERROR,ex);
		} finally {
			try {if(rs!=null) rs.close();} catch (SQLException e1) {}
			try {if(conn!=null) conn.close();} catch (SQLException e1) {}
		}

	}

	/**
	 * 得到Teradata MACRO的返回结构。
	 */
	public List<BasicProcedureParam> autoDetectTeradataMacro(String procId) {
		// Reads the columns of a TERADATA macro from the DBC tables and returns every one of them
		// marked OUT.
		BasicProcedure proc = getProcedure(procId);
		if(proc==null){
			throw new QuararixException(FreeQueryErrorCode.META_PROC_NOT_EXISTS).setDetail(procId);
		}
		DataSource ds = proc.getDataSource();
		Connection conn = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getInstance().getConnection(ds);
			
			String procName = proc.getName();
			int index = procName.lastIndexOf('.');
			if(index>=0){
				procName = procName.substring(index+1);
			}
			
			String sql = "SELECT C.* " +
				 "FROM DBC.TABLES T,DBC.COLUMNS C " +
				 "WHERE T.DATABASENAME=? AND T.TABLENAME=? " +
				 " AND T.TABLEKIND='M'" +
				 "AND T.DATABASENAME=C.DATABASENAME AND T.TABLENAME=C.TABLENAME";
			PreparedStatement pstmt = JdbcUtil.prepareStatement(conn, sql);
			// Schema and macro name are trimmed, and the name is taken after its last dot.
			pstmt.setString(1, proc.getSchema().trim());
			pstmt.setString(2, procName.trim());
			rs = PreparedStatementWarp.executeQuery(pstmt, DBSQLUtil.createSQLLog(ds.getAlias(), "", FreeQueryModule.getInstance().getStateModule(), sql));
			if(rs==null) return new ArrayList<BasicProcedureParam>();
			ResultSetMetaData rsMeta = rs.getMetaData();
			boolean hasRemarks = false;
			for(int i=1 ; i<=rsMeta.getColumnCount() ; i++) {
				if(rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS"))
					hasRemarks = true;
			}
			List<String> aliasList=new ArrayList<String>();
			List<BasicProcedureParam> params = new ArrayList<BasicProcedureParam>();
			index = 0;
			while(rs.next()){
				index++;
				String name = rs.getString("ColumnName").trim();
				String type = rs.getString("ColumnType").trim();

				ValueType dataType = null;
				// ColumnType codes map to ValueType as listed; any code not listed gives UNKNOWN.
				if(type.equalsIgnoreCase("I")
						|| type.equalsIgnoreCase("I1")
						|| type.equalsIgnoreCase("I2")){
					dataType = ValueType.INTEGER;
				}else if(type.equalsIgnoreCase("F")
						|| type.equalsIgnoreCase("D")){
					dataType = ValueType.DOUBLE;
				}else if(type.equalsIgnoreCase("CV")
						|| type.equalsIgnoreCase("CF")){
					dataType = ValueType.STRING;
				}else if(type.equalsIgnoreCase("DA")){
					dataType = ValueType.DATE;
				}else if(type.equalsIgnoreCase("AT")){
					dataType = ValueType.TIME;
				}else if(type.equalsIgnoreCase("TS")){
					dataType = ValueType.DATETIME;
				}else if(type.equalsIgnoreCase("BO")){
					dataType = ValueType.BINARY;
				}else if(type.equalsIgnoreCase("CO")){
					dataType = ValueType.ASCII;
				}else{
					dataType = ValueType.UNKNOWN;
				}

				String remark = null;
				try{
					remark = hasRemarks?rs.getString("REMARKS"):null;
				}catch(Exception e){}
				remark = remark==null ? null : remark.trim();
				String charset=ds.getDbCharset();
				//过滤中文乱码
				remark=StringUtil.changeCharsetFrom(remark, charset);
				//验证别名冲突
				if(!StringUtil.isNullOrEmpty(remark)){
					if(aliasList.indexOf(remark)>-1)
						remark=rs.getString("ColumnName"); 
					else
						aliasList.add(remark); 
				}
				BasicProcedureParam param = new BasicProcedureParam();
				param.setName(name);
				param.setAlias(name);
				param.setDesc(remark);
				param.setDataType(dataType);
				param.setIndex(index);
				param.setId("OUT");
				params.add(param);
			}
			return params;
		} catch (Exception ex) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_PROCEDURE_COLUMN_ERROR,ex);
		} finally {
			try {if(rs!=null) rs.close();} catch (SQLException e1) {}
			try {if(conn!=null) conn.close();} catch (SQLException e1) {}
		}
	}

	/**
	 * 得到存储过程的调用的SQL<br/>
	 * 形式如下：<br/>
	 * &lt;CALL proc_name&gt;[(param_value,...)]
	 */
	private String getCallableSQL(BasicProcedure proc, DBType dbType) {
		// Builds a JDBC escape call with one placeholder per parameter, plus one for a result
		// index above 0. Example: schema dbo, a double-quote quote string, name PKG.P1, two
		// parameters and a result index give { call "dbo"."P1"( ?,?,?) }.
		StringBuilder buff = new StringBuilder();
		String identifierQuoteString = proc.getDataSource().getIdentifierQuoteString();
		if(StringUtil.isNullOrEmpty(identifierQuoteString)){
			identifierQuoteString="";
		}
		buff.append("{ ");
		// POSTGRESQL and GREENPLUM get a leading return placeholder, "? = ", which shifts every
		// parameter by one.
		if(dbType == DBType.POSTGRESQL || dbType == DBType.GREENPLUM){
			buff.append("? = ");
		}
		buff.append("call ");
		if(!StringUtil.isNullOrEmpty(proc.getSchema())){
			buff.append(identifierQuoteString).append(proc.getSchema()).append(identifierQuoteString).append('.');
			}
		buff.append(identifierQuoteString);
		// ORACLE and DAMENG types keep the full name, including a package prefix; the others drop
		// everything up to the first dot.
		if(dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI ||
				dbType == DBType.DAMENG || dbType == DBType.DAMENG_V6){
			buff.append(proc.getName());
		}else{
			int index = proc.getName().indexOf('.');
			if(index<0){
				buff.append(proc.getName());
			}else{
				buff.append(proc.getName().substring(index+1));
			}
		}
		buff.append(identifierQuoteString);
		buff.append("( ");
		for(int i=0 ; i<proc.getParams().size() ; i++){
			buff.append("?,");
		}
		if(proc.getResultIndex()>0){
			buff.append("?,");
		}
		// The trailing comma becomes the closing parenthesis. With no placeholders, the space
		// after the opening parenthesis is replaced instead, giving ().
		buff.setCharAt(buff.length()-1, ')');
		buff.append(" }");
		return buff.toString();
	}
	
	/**
	 * 得到存储过程的调用的SQL<br/>
	 * 形式如下：<br/>
	 * &lt;EXEC proc_name&gt;[(param_value,...)]
	 */
	private String getExecableSQL(BasicProcedure proc, DBType dbType) {
		// Builds an EXEC call for macros. Without parameters, TERADATA types get no parentheses,
		// and the result index is counted only when there are parameters.
		StringBuilder buff = new StringBuilder();
		buff.append("{ EXEC ");
		String identifierQuoteString = proc.getDataSource().getIdentifierQuoteString();
		if(StringUtil.isNullOrEmpty(identifierQuoteString)){
			identifierQuoteString="";
		}
		if(!StringUtil.isNullOrEmpty(proc.getSchema())){
			buff.append(identifierQuoteString).append(proc.getSchema()).append(identifierQuoteString).append('.');
			}
		buff.append(identifierQuoteString);
		if(dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI
				 || dbType == DBType.DAMENG || dbType == DBType.DAMENG_V6){
			buff.append(proc.getName());
		}else{
			int index = proc.getName().indexOf('.');
			if(index<0){
				buff.append(proc.getName());
			}else{
				buff.append(proc.getName().substring(index+1));
			}
		}
		buff.append(identifierQuoteString);
		if(proc.getParams().size()>0){
			buff.append("( ");
			for(int i=0 ; i<proc.getParams().size() ; i++){
				buff.append("?,");
			}
			if(proc.getResultIndex()>0){
				buff.append("?,");
			}
			buff.setCharAt(buff.length()-1, ')');
		}else if(dbType!=DBType.TERADATA 
				&& dbType!=DBType.TERADATA_V12){//Teradata无参数时不加括号
			buff.append("()");
		}
		buff.append(" }");
		// TERADATA_V12 drops the outer braces: { EXEC M } becomes " EXEC M " with its spaces kept.
		if(dbType==DBType.TERADATA_V12){
			return buff.substring(1,buff.length()-1);
		}else
			return buff.toString();
	}
	
	/**
	 * 返回查询结果集的类型
	 */
	private int getResultSetType(DBType dbType){
		// Oracle (thin and OCI) and TimesTen return results through a cursor type code. Every other
		// database uses Types.OTHER.
		switch(dbType){
		case ORACLE:
		case ORACLE_OCI:
		case TIMESTEN:
			//游标类型
			return OracleTypes.CURSOR;
		default:
			return Types.OTHER;
		}
	}
	




	/**
	 * Runs a procedure with sample parameter values to learn the column layout of each result set
	 * it returns. Name, alias, data source and schema come from the stored record; parameters and
	 * result index come from the argument.
	 */
	public List<List<BasicProcedureField>> autoDetectProcedureResultSet(BasicProcedure proc, List<String> paramsValue) {
		BasicProcedure dbProc = FreeQueryDAOFactory.getBasicProcedureDAO().load(proc.getId());
		if (dbProc == null)
			throw new QuararixException(FreeQueryErrorCode.META_PROC_NOT_EXISTS).setDetail(proc.getId());
		proc.setAlias(dbProc.getAlias());
		proc.setName(dbProc.getName());
		proc.setDataSource(dbProc.getDataSource());
		proc.setSchema(dbProc.getSchema());

		DataSource ds = dbProc.getDataSource();
		Connection conn = null;
		ResultSet rs = null;
		CallableStatement call = null;
		PreparedStatement prep = null;
		List<List<BasicProcedureField>> result = new ArrayList<List<BasicProcedureField>>();

		try {
			conn = ConnectionPool.getInstance().getConnection(ds);
			// Auto-commit is turned off when the data source uses transactions; the finally block
			// commits and turns it back on.
			if (ds.getTransactionIsolation() != Connection.TRANSACTION_NONE 
				&& DbUtil.supportsTransactions(conn))
			    conn.setAutoCommit(false);
			
			String procName = proc.getName();
			int index = procName.lastIndexOf('.');
			if (index >= 0)
				procName = procName.substring(index + 1);

			DBType dbType = ds.getDriverType();
			boolean isPgSQL = (dbType == DBType.POSTGRESQL || dbType == DBType.GREENPLUM);
			
			String sql = "";
			if (dbProc.getTableType() != null && dbProc.getTableType() == JDBCTableType.MACRO) {
				sql = getExecableSQL(proc, ds.getDriverType());
			} else {
				sql = getCallableSQL(proc, ds.getDriverType());
			}

			// Parameter values are parsed with these patterns: date yyyy-MM-dd, time HH:mm,
			// date-time yyyy-MM-dd HH:mm.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
			SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// TERADATA_V12 runs the EXEC text as a plain prepared statement and collects every
			// result set until execute reports neither a result set nor an update count.
			if (ds.getDriverType() == DBType.TERADATA_V12) {
				prep = conn.prepareStatement(sql);
				for (int i = 0; i < paramsValue.size(); i++) {
					String value = paramsValue.get(i);
					// Value i is bound to parameter i of the argument's list, at that parameter's
					// own index; a parse error is reported as SQL_TYPE_ERROR with i as detail.
					BasicProcedureParam param = proc.getParams().get(i);

					try {
						switch (param.getDataType()) {
							case INTEGER :
								prep.setInt(param.getIndex(), Integer.parseInt(value));
								break;
							case DOUBLE :
								prep.setDouble(param.getIndex(), Double.parseDouble(value));
								break;
							case STRING :
								prep.setString(param.getIndex(), value);
								break;
							case DATE :
								prep.setDate(param.getIndex(), new java.sql.Date(dateFormat.parse(value).getTime()));
								break;
							case DATETIME :
								prep.setTimestamp(param.getIndex(), new java.sql.Timestamp(datetimeFormat.parse(value).getTime()));
								break;
							case TIME :
								prep.setTime(param.getIndex(), new java.sql.Time(timeFormat.parse(value).getTime()));
								break;
						}
					} catch (ParseException e) {
				   	   throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR, e).setDetail(Integer.toString(i));
					} catch (NumberFormatException e) {
						throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR, e).setDetail(Integer.toString(i));
					}
				}
				boolean hasResultSet = prep.execute();
				while (hasResultSet || prep.getUpdateCount() != -1) {
					if (hasResultSet) {
						rs = prep.getResultSet();
						result.add(getProcedureFieldsFromResultSet(rs));
					}
					hasResultSet = prep.getMoreResults();
				}
			} else {
				int resultIndex = proc.getResultIndex();
				int paramIndexOffset = 0;
				// With a leading "? =" the result sits at index 1 and each parameter moves up by
				// one, so parameter index 1 is bound at 2.
				if (isPgSQL) {
					paramIndexOffset = 1;
					resultIndex = 1;
				}
				// An ORACLE procedure whose description is function is called as { ? = call ... },
				// with the same shift by one.
				if (ds.getDriverType() == DBType.ORACLE && "function".equals(dbProc.getDesc())) {
					sql = "{ ? = " + sql.substring(1);
					paramIndexOffset = 1;
					resultIndex = 1;
				}
				call = conn.prepareCall(sql);
				for (int i = 0; i < paramsValue.size(); i++) {
					String value = paramsValue.get(i);
					BasicProcedureParam param = proc.getParams().get(i);
					int paramIndex = param.getIndex() + paramIndexOffset;
					
					try {
						switch (param.getDataType()) {
							case INTEGER :
								call.setInt(paramIndex, Integer.parseInt(value));
								break;
							case DOUBLE :
								call.setDouble(paramIndex, Double.parseDouble(value));
								break;
							case STRING :
								call.setString(paramIndex, value);
								break;
							case DATE :
								call.setDate(paramIndex, new java.sql.Date(dateFormat.parse(value).getTime()));
								break;
							case DATETIME :
								call.setTimestamp(paramIndex, new java.sql.Timestamp(datetimeFormat.parse(value).getTime()));
								break;
							case TIME :
								call.setTime(paramIndex, new java.sql.Time(timeFormat.parse(value).getTime()));
								break;
							// ARRAY values are comma-separated. ORACLE builds an oracle.sql.ARRAY
							// of type ARRAY_NUM on the innermost connection; other databases use
							// createArrayOf with VARCHAR.
							case ARRAY:
								 String[] strs = value.split(",");
								 
								 java.sql.Array strArray = null;
							     if(ds.getDriverType() == DBType.ORACLE){
							    	 Connection c = conn;
									 if(c instanceof DelegatingConnection) {
										PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
										c = ((DelegatingConnection)c).getInnermostDelegate();
									 }
									 ARRAY array = null;
							    	 ArrayDescriptor arrayDescriptor = ArrayDescriptor.createDescriptor ("ARRAY_NUM", c);
									 array = new ARRAY(arrayDescriptor, c, strs); 
									 strArray = array;
							    }else{
							    	strArray = conn.createArrayOf("VARCHAR", strs);
							     }
								 call.setArray(paramIndex, strArray);
								 break;
						}
					} catch (ParseException e) {
				   	   throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR, e).setDetail(Integer.toString(i));
					} catch (NumberFormatException e) {
						throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR, e).setDetail(Integer.toString(i));
					}
				}
				// The result slot is registered as a cursor for ORACLE types and TIMESTEN, and as
				// Types.OTHER elsewhere.
				if (resultIndex > 0) {
					int resultSetType = getResultSetType(ds.getDriverType());
					call.registerOutParameter(resultIndex, resultSetType);
				}
	
				// Macros return their results directly, and each further result set is collected
				// too.
				if (dbProc.getTableType() != null && dbProc.getTableType() == JDBCTableType.MACRO) {
					rs = call.executeQuery();
					result.add(getProcedureFieldsFromResultSet(rs));
					while (call.getMoreResults()) {
						rs = call.getResultSet();
						result.add(getProcedureFieldsFromResultSet(rs));
					}
				} else {
					// Without a result slot, every result set is collected until there are no more
					// results and no update count.
					if (resultIndex <= 0) {
						boolean hasResultSet = call.execute();
						while (true) {
							if (hasResultSet) {
								rs = call.getResultSet();
								result.add(getProcedureFieldsFromResultSet(rs));
							} else {
								if (call.getUpdateCount() < 0)
									break;
							}
							hasResultSet = call.getMoreResults();
						}
					} else {
						// With a result slot, the cursor is read from that out parameter.
						call.execute();
						rs = (ResultSet) call.getObject(resultIndex);
						result.add(getProcedureFieldsFromResultSet(rs));
					}
				}
			}
			return result;
		} catch (Exception ex) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_PROCEDURE_COLUMN_ERROR, ex);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
			}
			try {
				if (call != null)
					call.close();
			} catch (SQLException e) {
			}
			try {
				if (prep != null)
					prep.close();
			} catch (SQLException e) {
			}
			try {
				if (conn != null) {
					// The commit runs in finally, so it happens after a failure as well as after
					// success.
					if (DbUtil.supportsTransactions(conn) && ds.getTransactionIsolation() != Connection.TRANSACTION_NONE) {
						conn.commit();
						conn.setAutoCommit(true);
					}
					conn.close();
				}
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Builds one BasicProcedureField per result column. Parentheses in the name become underscores
	 * while the alias keeps the original: SUM(x) gives name SUM_x_ and alias SUM(x).
	 */
	private List<BasicProcedureField> getProcedureFieldsFromResultSet(ResultSet rs) throws SQLException {
		List<BasicProcedureField> fields = new ArrayList<BasicProcedureField>();
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			BasicProcedureField field = new BasicProcedureField();
			// 字段名
			String colName = meta.getColumnName(i);
			String colAlias = colName;
			colName = colName.replace("(", "_");
			colName = colName.replace(")", "_");
			field.setName(colName);
			field.setAlias(colAlias);
			// 字段序号
			field.setIndex(i);
			// 字段类型
			int sqlType = meta.getColumnType(i);
			ValueType dataType = DbUtil.getValueType(sqlType, null);
			// Same DECIMAL and NUMERIC rule as for table columns: scale 0 and precision under 10
			// give INTEGER.
			if ((sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) && meta.getScale(i) == 0 && meta.getPrecision(i) < 10) {
				dataType = ValueType.INTEGER;
			}
			field.setDataType(dataType);
			fields.add(field);
		}
		return fields;
	}

	/**
	 * Merges the edited parameters and result fields into the stored procedure by name: matched
	 * entries are updated, missing ones deleted, and new ones saved with derived ids.
	 */
	public void updateProcedure(BasicProcedure proc) {
		catalogTreeModule.assertAccessible(proc.getId(), PurviewType.WRITE);

		BasicProcedure dbProc = this.getProcedure(proc.getId());
		if (dbProc == null)
			throw new QuararixException(FreeQueryErrorCode.META_PROC_NOT_EXISTS);
		// Field node orders count down from the incoming field count, first for matched fields in
		// stored order, then for new ones: with three fields of which two match, the matched ones
		// get 3 and 2 and the new one gets 1.
		int order = proc.getFields().size();
		dbProc.setAlias(proc.getAlias());
		dbProc.setResultIndex(proc.getResultIndex());

		for (Iterator<BasicProcedureParam> dbIt = dbProc.getParams().iterator(); dbIt.hasNext();) {
			BasicProcedureParam dbParam = dbIt.next();
			boolean found = false;
			// Matched entries are removed from the argument's lists, so what is left afterwards
			// are the new ones.
			for (Iterator<BasicProcedureParam> it = proc.getParams().iterator(); it.hasNext();) {
				BasicProcedureParam param = it.next();
				if (dbParam.getName().equals(param.getName())) {
					found = true;
					dbParam.setAlias(param.getAlias());
					dbParam.setDataType(param.getDataType());
					dbParam.setIndex(param.getIndex());
					it.remove();
					FreeQueryDAOFactory.getBasicProcedureParamDAO().update(dbParam);
					break;
				}
			}
			if (!found) {
				dbIt.remove();
				dbProc.getParams().remove(dbParam);
				FreeQueryDAOFactory.getBasicProcedureParamDAO().delete(dbParam);
			}
		}
		for (BasicProcedureParam param : proc.getParams()) {
			// New parameter ids take the procedure id after its first dot: PROC.sales.dbo.null.P1
			// and parameter p give PROCPARAM.sales.dbo.null.P1.p.
			String prefix = dbProc.getId().substring(dbProc.getId().indexOf('.') + 1);
			param.setId("PROCPARAM." + prefix + "." + param.getName());
			param.setProcedure(dbProc);
			dbProc.getParams().add(param);

			FreeQueryDAOFactory.getBasicProcedureParamDAO().save(param);
		}

		Set<String> aliasSet = new HashSet<String>();
		// Duplicate field aliases are rejected, but only after the parameter changes above have
		// been made.
		for (Iterator<BasicProcedureField> it = proc.getFields().iterator(); it.hasNext();) {
			String alias = it.next().getAlias();
			if (!aliasSet.contains(alias)) {
				aliasSet.add(alias);
			} else {
				throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER).setDetail(": " + alias);
			}
		}

		for (Iterator<BasicProcedureField> dbIt = dbProc.getFields().iterator(); dbIt.hasNext();) {
			BasicProcedureField dbField = dbIt.next();
			boolean found = false;
			for (Iterator<BasicProcedureField> it = proc.getFields().iterator(); it.hasNext();) {
				BasicProcedureField field = it.next();
				if (dbField.getName().equals(field.getName())) {
					found = true;
					dbField.setAlias(field.getAlias());
					dbField.setDataType(field.getDataType());
					dbField.setIndex(field.getIndex());
					dbField.setDataFormat(field.getDataFormat());
					it.remove();
					FreeQueryDAOFactory.getBasicProcedureFieldDAO().update(dbField);
					
					JSONObject obj = new JSONObject();
					obj.put("alias", dbField.getAlias());
					obj.put("desc", dbField.getDesc());
					obj.put("checkedAlias",true);
					// Matched field nodes get their new alias, description and order.
					catalogTreeModule.updateCatalogNode(dbField.getId(), obj.toString(), null);
					catalogTreeModule.changeOrder(dbField.getId(), order --);
					
					break;
				}
			}
			if (!found) {
				dbIt.remove();
				dbProc.getFields().remove(dbField);
				catalogTreeModule.deleteCatalogElement(dbField.getId());
				FreeQueryDAOFactory.getBasicProcedureFieldDAO().delete(dbField);
			}
		}
		ICatalogElement procElement = catalogTreeModule.getCatalogElementById(dbProc.getId());

		for (BasicProcedureField field : proc.getFields()) {
			String prefix = dbProc.getId().substring(dbProc.getId().indexOf('.') + 1);
			// New fields get ids PROCFIELD.<procedure id without PROC.>.<name> and nodes of type
			// PROC_FIELD.
			field.setId("PROCFIELD." + prefix + "." + field.getName());
			field.setProcedure(dbProc);
			dbProc.getFields().add(field);

			FreeQueryDAOFactory.getBasicProcedureFieldDAO().save(field);
			catalogTreeModule.createResourceNode(procElement.getId(), field, CatalogElementType.PROC_FIELD.name(), order --);
		}
		FreeQueryDAOFactory.getBasicProcedureDAO().update(dbProc);
		catalogTreeModule.updateCatalogElement(dbProc.getId(), dbProc.getAlias(), dbProc.getDesc());

		// The log entry uses the table labels for the procedure's alias and id.
		String logDetail = "{" + StringUtil.getLanguageValue("Tablename") + ":" + dbProc.getAlias() + ";" + StringUtil.getLanguageValue("Table") + "ID:" + dbProc.getId() + "}";
		OperationLog.getInstance().addOperationLog(OperationType.DATASOURCES_TABLE_UPDATE, logDetail);
	}

	public void deleteDataFormat(String name) {
		// Every data format change requires write access on the DATAFORMATS node.
		catalogTreeModule.assertAccessible("DATAFORMATS", PurviewType.WRITE);
		if (name == null || name.equals("")) {
			throw new QuararixException(FreeQueryErrorCode.DATAFORMAT_NOT_EXIST_NAME);
		}
		DataFormat dataFormat = FreeQueryDAOFactory.getDataFormatDAO().load(name);
		if (dataFormat == null) {
			throw new QuararixException(FreeQueryErrorCode.DATAFORMAT_NOT_EXIST_NAME);
		}
		// The log is written before the delete.
		String logDetail = "{" + StringUtil.getLanguageValue("Dataformattype") + ":" + dataFormat.getType() + ";" + StringUtil.getLanguageValue("Name") + ":" + dataFormat.getName() + "}";
		OperationLog.getInstance().addOperationLog(OperationType.ADVANCED_SECURITY_DATAFORMATS_DELETE, logDetail);
		FreeQueryDAOFactory.getDataFormatDAO().delete(dataFormat);
	}
	
	/**
	 * Replaces every occurrence of the character formed by these two bytes, decoded as UTF-8, with
	 * the text &nbsp;.
	 */
	public String replaceSpace(String str){
		byte[] bytes = {(byte) 0xc2,(byte)0xa0};
		String UTFSpace = null;
		try{
			 UTFSpace = new String(bytes,"utf-8");
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		str = str.replaceAll(UTFSpace, "&nbsp;");
		return str;
	}
	public DataFormat updateDataFormat(DataFormat dataFormat) {
		catalogTreeModule.assertAccessible("DATAFORMATS", PurviewType.WRITE);
		if (dataFormat.getName() == null || dataFormat.getName().equals("")) {
			throw new QuararixException(FreeQueryErrorCode.DATAFORMAT_NAME_IS_NULL);
		}
		DataFormat dbDF = FreeQueryDAOFactory.getDataFormatDAO().load(dataFormat.getName());

		if (dbDF == null) {
			throw new QuararixException(FreeQueryErrorCode.DATAFORMAT_NOT_EXIST_NAME);
		}
		dbDF.setName(dataFormat.getName());
		dbDF.setType(dataFormat.getType());
		//去掉前缀和后缀中的a0空格
		String prefix = replaceSpace(dataFormat.getPrefix());
		prefix = fixMessycode(prefix);
		dbDF.setPrefix(prefix);
		
		String suffix = replaceSpace(dataFormat.getSuffix());
		suffix = fixMessycode(suffix);
		dbDF.setSuffix(suffix);
		dbDF.setViewType(dataFormat.getViewType());
		dbDF.setScale(dataFormat.getScale());
		dbDF.setDecimal(dataFormat.getDecimal());
		dbDF.setDate(dataFormat.getDate());
		dbDF.setTime(dataFormat.getTime());
		
		FreeQueryDAOFactory.getDataFormatDAO().update(dbDF);
		String logDetail = "{" + StringUtil.getLanguageValue("Dataformattype") + ":" + dbDF.getType() + ";" + StringUtil.getLanguageValue("Name") + ":" + dbDF.getName() + "}";
		OperationLog.getInstance().addOperationLog(OperationType.ADVANCED_SECURITY_DATAFORMATS_UPDATE, logDetail);
		return dbDF;
	}
	
	/**
	 * 将字节序列 0xC2 0xA0 （不间断空格）替换为普通空格
	 */
	private String fixMessycode(String str) {
		// Scans the default-charset bytes for the two-byte pair and writes a single byte in place
		// of each pair, so the array shrinks by one per pair: a string whose bytes are a, the
		// pair, b (four bytes) comes back with three bytes.
		List<Integer> position = new ArrayList<Integer>();
		byte[] strBytes = str.getBytes();
		for(int i = 0;i < strBytes.length - 1;i ++) {
			if(strBytes[i] == -62 && strBytes[i + 1] == -96) {
				position.add(i);
			}
		}
		byte[] newStrBytes = new byte[strBytes.length - position.size()];
		int j = 0;
		for(int i = 0;i < strBytes.length;i ++) {
			if(position.contains(i)) {
				newStrBytes[j] = 32;
				i ++;
			}else {
				newStrBytes[j] = strBytes[i];
			}
			j ++;
		}
		return new String(newStrBytes);
	}
	
	/**
	 * Names are the key, so an existing format with the same name is rejected.
	 */
	public DataFormat createDataFormat(DataFormat dataFormat) {
		catalogTreeModule.assertAccessible("DATAFORMATS", PurviewType.WRITE);
		if (dataFormat.getName() == null || dataFormat.getName().equals("")) {
			throw new QuararixException(FreeQueryErrorCode.DATAFORMAT_NAME_IS_NULL);
		}
		DataFormat dbDF = FreeQueryDAOFactory.getDataFormatDAO().load(dataFormat.getName());

		if (dbDF != null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATAFORMAT_EXIST);
		}
		FreeQueryDAOFactory.getDataFormatDAO().save(dataFormat);

		String logDetail = "{" + StringUtil.getLanguageValue("Dataformattype") + ":" + dataFormat.getType() + ";" + StringUtil.getLanguageValue("Name") + ":" + dataFormat.getName() + "}";
		OperationLog.getInstance().addOperationLog(OperationType.ADVANCED_SECURITY_DATAFORMATS_CREATE, logDetail);
		return dataFormat;
	}

	public List<DataFormat> getDataFormatByType(ValueType type) {
		return FreeQueryDAOFactory.getDataFormatDAO().getByType(type);
	}

	public DataFormat getDataFormatByName(String name) {
		return FreeQueryDAOFactory.getDataFormatDAO().getByName(name);
	}
	
	/**
	 * Throws META_DATAFORMAT_EXIST when the name is taken and returns normally otherwise.
	 */
	public void existDataFormat(String name) {
		DataFormat dbDF = FreeQueryDAOFactory.getDataFormatDAO().load(name);
		if (dbDF != null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATAFORMAT_EXIST);
		}
	}

	public BusinessTheme getBusinessTheme(String id) {
		return FreeQueryDAOFactory.getBusinessThemeDAO().load(id);
	}



    public BusinessObject getBusinessObject(String id) {
        return FreeQueryDAOFactory.getBusinessObjectDAO().load(id);
    }

    public BusinessAttribute getBusinessAttribute(String id) {
        return FreeQueryDAOFactory.getBusinessAttributeDAO().load(id);
    }

    public List<BusinessAttribute> getBusinessAttributeByThemeId(String themeId) {
        return FreeQueryDAOFactory.getBusinessAttributeDAO().findObjectsByThemeID(themeId);
    }

    public UserProperty getUserProperty(String id) {
        return FreeQueryDAOFactory.getUserPropertyDAO().load(id);
    }

    public JumpRule getJumpRule(String id) {
        return FreeQueryDAOFactory.getJumpRuleDAO().load(id);
    }

    public URLLink getURLLink(String id) {
        return FreeQueryDAOFactory.getUrlLinkDAO().load(id);
    }

    /**
     * Java data sources exist only as catalog elements with id JAVADS.<name>. The duplicate check
     * ignores access rights, so a name hidden from the caller is still detected.
     */
    public String createJavaDataSource(String parentId, String name, String alias, String desc) {
        String id = "JAVADS." + name;
        ICatalogElement elem = catalogTreeModule.getCatalogElementByIdIgnorePurview(id);
        if (elem != null) {
            throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_EXIST);
        }
        return catalogTreeModule
                .createCatalogElement(parentId, "JAVADS." + name, name, alias, desc, 0, "JAVA_DATASOURCE")
                .getId();
    }

    /**
     * Every child node of the data source is loaded as a JavaQueryDefine, in tree order.
     */
    public List<JavaQueryDefine> getJavaQueryDefines(String dsId) {
        List<? extends ICatalogElement> child = catalogTreeModule.getChildElements(dsId);
        List<JavaQueryDefine> defines = new ArrayList<JavaQueryDefine>();
        for (ICatalogElement c : child) {
            defines.add(FreeQueryDAOFactory.getJavaQueryDefineDAO().load(c.getId()));
        }
        return defines;
    }

    /**
     * Creates a Java query define. It configures an instance of the class, stores the instance's
     * configs, creates the node, initializes the instance, and creates catalog folders and fields
     * from its output.
     */
    public String createJavaQueryDefine(String dsId, String name, String alias, String desc, String className, Map<String, String> configs) {
        ICatalogElement catalogElement = catalogTreeModule.getCatalogElementById(dsId);

        JavaQueryDefine javaQueryDefine = new JavaQueryDefine();
        // Id example: data source node sales and name q1 give JAVAQUERYDEFINE.sales.q1.
        javaQueryDefine.setId("JAVAQUERYDEFINE." + catalogElement.getName() + "." + name);
        javaQueryDefine.setName(name);
        javaQueryDefine.setAlias(alias);
        javaQueryDefine.setDesc(desc);

        javaQueryDefine.setClassName(className);
        try {
            IJavaQueryData javaQueryData = JavaQueryDataFactory.newJavaQueryData(className);
            for (Map.Entry<String, String> entry : configs.entrySet()) {
                javaQueryData.setConfigValue(entry.getKey(), entry.getValue());
            }
            String config = javaQueryData.saveConfigs();

            // JSON configs are extended with the data source id and the define id; other config
            // text is stored as returned.
            if (JSONUtil.isJsonString(config)) {
                JSONObject configObj = JSONObject.fromString(config);
                configObj.put("dsId", dsId);
                configObj.put("id", javaQueryDefine.getId());
                javaQueryDefine.setConfigs(configObj.toString());
            } else {
                javaQueryDefine.setConfigs(config);
            }

            FreeQueryDAOFactory.getJavaQueryDefineDAO().save(javaQueryDefine);
            catalogTreeModule.createResourceNode(dsId, javaQueryDefine, CatalogElementType.JAVA_QUERY_DEFINE.name());

            if (javaQueryData instanceof IJavaQueryData.IDataSourceAware) {
                ((IJavaQueryData.IDataSourceAware) javaQueryData).setDataSourceId(dsId);
            }
            // init runs after the define and its node are saved and after data-source-aware
            // classes have received the data source id.
            javaQueryData.init();

            String pid = javaQueryDefine.getId();
            // the data source name lies between the first and the second dot of the id
            int index = pid.indexOf('.');
            int index2 = pid.indexOf('.', index + 1);
            // For JAVAQUERYDEFINE.sales.q1 this gives sales.
            String dsName = pid.substring(index + 1, index2);

            //先删除老的catalog元素
            List<? extends ICatalogElement> children = catalogTreeModule.getChildElements(pid);
            for (ICatalogElement child : children) {
                catalogTreeModule.deleteCatalogElement(child.getId());
            }
            //创建新的
            List<JavaQueryDefineField> defineFields = new ArrayList<JavaQueryDefineField>();
            // Classes that support catalogs get a folder tree with fields; the others get a flat
            // field list under the define.
            if (javaQueryData instanceof IJavaQueryData.ICatalogFieldSupport) {
                createJavaQueryCatalogAndFields(javaQueryData, null, dsName, defineFields, javaQueryDefine);
            } else {
                List<JavaQueryOutputField> fields = javaQueryData.getOutputFields();
                createJavaQueryFields(fields, pid, dsName, defineFields, javaQueryDefine);
            }
            javaQueryDefine.setFields(defineFields);
            FreeQueryDAOFactory.getJavaQueryDefineDAO().update(javaQueryDefine);

            javaQueryData.close();
            return javaQueryDefine.getId();
        } catch (Exception e) {
            throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
        }
    }


    public void createJavaQueryCatalogAndFields(IJavaQueryData javaQueryData, String parentId, String dsName,
                                                List<JavaQueryDefineField> defineFields, JavaQueryDefine queryDefine) {
        List<JavaQueryCatalogElement> elems = ((IJavaQueryData.ICatalogFieldSupport) javaQueryData).getCatalogElements(parentId);
        if (elems != null && elems.size() > 0) {
            // Folders get orders counting down from their count + 10000, above the field orders
            // that start at the field count: two folders get 10002 and 10001.
            int order = elems.size() + 10000;
            for (final JavaQueryCatalogElement elem : elems) {
                String pid = StringUtil.isNullOrEmpty(parentId) ? queryDefine.getId() : parentId;

                // Adapts the catalog element to IResource so it can become a
                // JAVA_QUERY_DEFINE_FIELDS node.
                IResource res = new IResource() {
                    public String getName() {
                        return elem.getName();
                    }

                    @Override
                    public String getId() {
                        return elem.getId();
                    }

                    @Override
                    public String getDesc() {
                        return elem.getDesc();
                    }

                    @Override
                    public String getAlias() {
                        return elem.getAlias();
                    }
                };

                catalogTreeModule.createResourceNode(pid, res, CatalogElementType.JAVA_QUERY_DEFINE_FIELDS.name(), order--);

                //先创建 parent目录
                //得到catalog的id 再递归调用字段创建字段。然后再递归调用创建{@code getCatalogElements} 子catalog下面的字段
                createJavaQueryCatalogAndFields(javaQueryData, res.getId(), dsName, defineFields, queryDefine);
            }
        }

        // After the folders, the fields of this level go under the parent, or under the define
        // itself at the top level.
        List<JavaQueryOutputField> fields = ((IJavaQueryData.ICatalogFieldSupport) javaQueryData).getOutputFields(parentId);
        if (fields != null) {
            String pid = StringUtil.isNullOrEmpty(parentId) ? queryDefine.getId() : parentId;
            createJavaQueryFields(fields, pid, dsName, defineFields, queryDefine);
        }
    }


    public void createJavaQueryFields(List<JavaQueryOutputField> fields, String pid, String dsName, List<JavaQueryDefineField> defineFields, JavaQueryDefine queryDefine) {
        // Field names must be unique across the whole define. The names already collected in
        // defineFields are checked, so a field repeated in another folder is rejected with
        // META_FIELD_EXIST.
        if (fields == null) return;
        Set<String> nameSet = new HashSet<String>();
        for (JavaQueryDefineField df : defineFields) {
            nameSet.add(df.getName());
        }
        int order = fields.size();
        for (JavaQueryOutputField field : fields) {
            JavaQueryDefineField f = new JavaQueryDefineField();
            String fname = field.getName();
            if (nameSet.contains(fname)) {
                throw new QuararixException(FreeQueryErrorCode.META_FIELD_EXIST).setDetail(fname);
            }
            nameSet.add(fname);

            // Id example: JAVAFIELD.sales.q1.amount; the description is set to the alias.
            f.setId("JAVAFIELD." + dsName + "." + queryDefine.getName() + "." + fname);
            f.setName(fname);
            f.setAlias(field.getAlias());
            f.setDesc(field.getAlias());
            f.setQueryDefine(queryDefine);
            f.setDataFormat(field.getDataFormat());
            f.setDataType(field.getDataType());

            FreeQueryDAOFactory.getJavaQueryDefineFieldDAO().save(f);
            catalogTreeModule.createResourceNode(pid, f, CatalogElementType.JAVA_QUERY_DEFINE_FIELD.name(), order--);
            defineFields.add(f);
        }
    }

    public JavaQueryDefine getJavaQueryDefine(String id) {
        // Read access on the define is required; its configs are loaded into a fresh instance to
        // fill the config list.
        catalogTreeModule.assertAccessible(id, PurviewType.READ);
        JavaQueryDefine define = FreeQueryDAOFactory.getJavaQueryDefineDAO().load(id);
        if (define != null && !StringUtil.isNullOrEmpty(define.getClassName())) {
            IJavaQueryData javaQueryData = null;
            try {
                try {
                    javaQueryData = JavaQueryDataFactory.newJavaQueryData(define.getClassName());
                    javaQueryData.loadConfigs(define.getConfigs());
                    define.setJavaQueryConfigs(javaQueryData.getConfigs());
                } catch (Exception e) {
                    throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
                }
            } catch (Throwable e) {
                // a failure to load the configs still returns the define
                if (javaQueryData != null) {
                    javaQueryData.close();
                }
                // Any failure while loading the configs, even an Error, still returns the define,
                // just without config values.
                return define;
            }
            if (javaQueryData != null) {
                javaQueryData.close();
            }
            return define;
        }
        return define;
    }

    /**
     * Returns the config descriptions of a class; the instance is closed afterwards.
     */
    public List<JavaQueryConfig> getJavaQueryDataConfigs(String className) {
        if (StringUtil.isNullOrEmpty(className)) {
            throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_IS_NULL);
        }
        IJavaQueryData javaQueryData = null;
        try {
            javaQueryData = JavaQueryDataFactory.newJavaQueryData(className);
            return javaQueryData.getConfigs();
        } catch (Exception e) {
            throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
        } finally {
            if (javaQueryData != null) {
                javaQueryData.close();
            }
        }
    }

    public void updateJavaQueryDefine(String id, String alias, String desc, String className,
                                      Map<String, String> configs) {
        if (StringUtil.isNullOrEmpty(className)) {
            throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_IS_NULL).setDetail(id);
        }

        // The catalog element is renamed first, before the class is instantiated.
        catalogTreeModule.updateCatalogElement(id, alias, desc);
        try {
            IJavaQueryData javaQueryData = JavaQueryDataFactory.newJavaQueryData(className);
            try {
                JavaQueryDefine define = FreeQueryDAOFactory.getJavaQueryDefineDAO().load(id);
                for (Map.Entry<String, String> entry : configs.entrySet()) {
                    javaQueryData.setConfigValue(entry.getKey(), entry.getValue());
                }

                String config = javaQueryData.saveConfigs();
                define.setAlias(alias);
                define.setDesc(desc);
                define.setClassName(className);
                if (JSONUtil.isJsonString(config)) {
                    JSONObject configObj = JSONObject.fromString(config);
                    ICatalogElement catalogElement = catalogTreeModule.getParentCatalogElement(id);
                    // The data source id is taken from the define's parent node.
                    configObj.put("dsId", catalogElement.getId());
                    configObj.put("id", define.getId());
                    define.setConfigs(configObj.toString());
                } else {
                    define.setConfigs(config);
                }

                FreeQueryDAOFactory.getJavaQueryDefineDAO().update(define);
                if (javaQueryData instanceof IJavaQueryData.IDataSourceAware) {
                    ICatalogElement catalogElement = catalogTreeModule.getParentCatalogElement(id);
                    ((IJavaQueryData.IDataSourceAware) javaQueryData).setDataSourceId(catalogElement.getId());
                }
                javaQueryData.init();

                //先删除老的catalog元素
                List<? extends ICatalogElement> children = catalogTreeModule.getChildElements(id);
                // All old child nodes are deleted and rebuilt from the current output.
                for (ICatalogElement child : children) {
                    catalogTreeModule.deleteCatalogElement(child.getId());
                }
                // the data source name lies between the first and the second dot of the id
                int index = id.indexOf('.');
                int index2 = id.indexOf('.', index + 1);
                String dsName = id.substring(index + 1, index2);
                //创建新的
                List<JavaQueryDefineField> defineFields = new ArrayList<JavaQueryDefineField>();
                if (javaQueryData instanceof IJavaQueryData.ICatalogFieldSupport) {
                    createJavaQueryCatalogAndFields(javaQueryData, null, dsName, defineFields, define);
                } else {
                    List<JavaQueryOutputField> fields = javaQueryData.getOutputFields();
                    createJavaQueryFields(fields, id, dsName, defineFields, define);
                }
                define.setFields(defineFields);
                FreeQueryDAOFactory.getJavaQueryDefineDAO().update(define);
            } finally {
                // The instance is closed whether or not the update succeeds.
                javaQueryData.close();
            }
        } catch (Exception e) {
            throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
        }

    }


    /**
     * For plain classes, returns [parameters, fields]. For catalog-supporting classes, returns
     * [parameters, clientId, top folders, top fields] and keeps the open instance in the session
     * under the new clientId; getJavaQueryDataCatalogsAndFields reads it from there, and
     * closeJavaQueryData must close it.
     */
    public List getJavaQueryDataParamsAndFields(String className, Map<String, String> configs, String dsId) {
        List result = new ArrayList();
        IJavaQueryData javaQueryData = null;
        boolean needClose = true;
        try {
            javaQueryData = JavaQueryDataFactory.newJavaQueryData(className);
            for (Map.Entry<String, String> entry : configs.entrySet()) {
                javaQueryData.setConfigValue(entry.getKey(), entry.getValue());
            }
            if (javaQueryData instanceof IJavaQueryData.IDataSourceAware) {
                ((IJavaQueryData.IDataSourceAware) javaQueryData).setDataSourceId(dsId);
            }
            javaQueryData.init();

            result.add(javaQueryData.getParameters());

            if (javaQueryData instanceof IJavaQueryData.ICatalogFieldSupport) {
                needClose = false;
                String clientId = UUIDGenerator.generate();
                FreeQueryModule.getInstance().getStateModule().setSessionAttribute(clientId, javaQueryData);
                result.add(clientId);
                result.add(((IJavaQueryData.ICatalogFieldSupport) javaQueryData).getCatalogElements(null));
                result.add(((IJavaQueryData.ICatalogFieldSupport) javaQueryData).getOutputFields(null));
            } else {
                result.add(javaQueryData.getOutputFields());
            }
        } catch (Exception e) {
            throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
        } finally {
            if (javaQueryData != null && needClose) {
                javaQueryData.close();
            }
        }
        return result;
    }

    /**
     * Returns [folders, fields] under parentId, or an empty list when clientId holds no
     * catalog-supporting instance.
     */
    public List getJavaQueryDataCatalogsAndFields(String clientId, String parentId) {
        Object obj = FreeQueryModule.getInstance().getStateModule().getSessionAttribute(clientId);
        List result = new ArrayList();
        if (obj != null && obj instanceof IJavaQueryData && obj instanceof IJavaQueryData.ICatalogFieldSupport) {
            IJavaQueryData javaQueryData = (IJavaQueryData) obj;
            result.add(((IJavaQueryData.ICatalogFieldSupport) javaQueryData).getCatalogElements(parentId));
            result.add(((IJavaQueryData.ICatalogFieldSupport) javaQueryData).getOutputFields(parentId));
        }
        return result;
    }

    /**
     * Closes the instance if present and always removes the session entry; an empty clientId does
     * nothing.
     */
    public void closeJavaQueryData(String clientId) {
        if (StringUtil.isNullOrEmpty(clientId)) return;

        Object obj = FreeQueryModule.getInstance().getStateModule().getSessionAttribute(clientId);
        if (obj != null && obj instanceof IJavaQueryData) {
            ((IJavaQueryData) obj).close();
        }
        FreeQueryModule.getInstance().getStateModule().removeSessionAttribute(clientId);
    }

    /**
     * @param parentId 父节点
     * @param dsId     数据源ID
     * @param themeId  业务主题ID或客户端ID  可为空
     */
    public Filter createFilter(String parentId, String dsId, String themeId, Filter filter) {
        // Both nodes must exist, and write access is required on the parent.
        ICatalogElement dsCatalog = catalogTreeModule.getCatalogElementById(dsId);
        if (dsCatalog == null) {
            throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(dsId);
        }
        ICatalogElement parentCatalog = catalogTreeModule.getCatalogElementById(parentId);
        if (parentCatalog == null) {
            throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(parentId);
        }
        catalogTreeModule.assertAccessible(parentId, PurviewType.WRITE);

        if (StringUtil.isNullOrEmpty(filter.getAlias())) {
            filter.setAlias(filter.getName());
        }
        DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
        if (ds == null) {
            throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
        }
        filter.setDataSourceId(dsId);

        // Without a theme, the id uses null as its theme part: FILTER.sales.null.f1.
        String themeName = "null";
        boolean fromTheme = !StringUtil.isNullOrEmpty(themeId);
        boolean isClientThemeId = fromTheme && !themeId.startsWith("THEME.");
        BusinessTheme biztheme = null;
        if (fromTheme) {
            // A themeId that does not start with THEME. is a session key for an unsaved theme. The
            // session theme's id is set to THEME.<data source>.<theme name> and its name is used
            // in the filter id, while the filter keeps the session key as themeId until
            // saveBizTheme rewrites it.
            if (isClientThemeId) {
                //新增业务主题的，先通过客户端id获取业务主题。
                biztheme = (BusinessTheme) FreeQueryModule.getInstance().getStateModule().getSessionAttribute(themeId);
                if (biztheme == null) {
                    throw new QuararixException(FreeQueryErrorCode.META_BIZ_THEME_NOT_EXIST).setDetail("ClientId:" + themeId);
                }
                themeName = biztheme.getName();
                biztheme.setId("THEME." + ds.getName() + "." + themeName);
            } else {
                biztheme = FreeQueryDAOFactory.getBusinessThemeDAO().load(themeId);
                if (biztheme == null) {
                    throw new QuararixException(FreeQueryErrorCode.META_BIZ_THEME_NOT_EXIST);
                }
                ICatalogElement btCatalog = catalogTreeModule.getCatalogElementById(themeId);
                if (btCatalog == null) {
                    throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(themeId);
                }
                // For a saved theme, the name comes from its catalog node.
                themeName = btCatalog.getName();
            }
            filter.setThemeId(themeId);
        }

        // Filter ids are unique per data source node, theme and name; an existing one is rejected.
        filter.setId("FILTER." + dsCatalog.getName() + "." + themeName + "." + filter.getName());
        Filter dbFilter = getFilterById(filter.getId());
        if (dbFilter != null) {
            throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME).setDetail(filter.getName());
        }

        FreeQueryDAOFactory.getFilterDAO().save(filter);
        catalogTreeModule.createResourceNode(parentId, filter, CatalogElementType.FILTER.name());

        return filter;
    }

    public Filter getFilterById(String filterId) {
        return FreeQueryDAOFactory.getFilterDAO().load(filterId);
    }

    public synchronized void updateFilter(Filter filter) {
        // The filter is loaded before write access is checked, so a missing filter reports
        // META_FILTER_NOT_EXIST.
        Filter dbFilter = FreeQueryDAOFactory.getFilterDAO().load(filter.getId());
        if (dbFilter == null) {
            throw new QuararixException(FreeQueryErrorCode.META_FILTER_NOT_EXIST);
        }
        catalogTreeModule.assertAccessible(filter.getId(), PurviewType.WRITE);

        FreeQueryDAOFactory.getFilterDAO().beginTransaction();

        if (StringUtil.isNullOrEmpty(filter.getAlias())) {
            filter.setAlias(dbFilter.getName());
        }
        dbFilter.setAlias(filter.getAlias());
        dbFilter.setDesc(filter.getDesc());
        dbFilter.setExpression(filter.getExpression());
        dbFilter.setApplyType(filter.getApplyType());

        catalogTreeModule.updateCatalogElement(filter.getId(),
                dbFilter.getAlias(), dbFilter.getDesc());
    }



    /**
     * Returns JSON with id and name, plus dateType (the SQL type name), columnSize and
     * decimalDigits when the column is found.
     */
    public String getFieldAttribute(String fieldId) {
        Connection conn = null;
        BasicField field = getField(fieldId);
        try {
            BasicTable table = field.getTable();
            DataSource ds = table.getDataSource();
            if (ds.getId().equals("DS.SYSTEM\u77e5\u8bc6\u5e93") || (!(ds.getDriverType() == DBType.ORACLE || ds.getDriverType() == DBType.ORACLE_OCI))) {
                conn = ConnectionPool.getInstance().getConnection(ds);
            } else {
                conn = getOracleConnection(ds);
            }
            String tableName = table.getName();
            if (ds.getDriverType() == DBType.EXCEL) {// 如果是Excel
                tableName = tableName.substring(1, tableName.length() - 1);
            }
            // The column name is passed as a JDBC pattern, so a name containing % or _ can match
            // other columns too; only the first row is used.
            ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(), table.getSchema(), tableName, field.getName());
            JSONObject jObj = new JSONObject();
            jObj.put("id", fieldId);
            jObj.put("name", field.getName());
            if (rs.next()) {
                jObj.put("dateType", DbUtil.getSqlTypeName(rs.getInt("DATA_TYPE")));
                jObj.put("columnSize", rs.getInt("COLUMN_SIZE"));
                jObj.put("decimalDigits", rs.getInt("DECIMAL_DIGITS"));
            }
            rs.close();
            return jObj.toString();
        } catch (QuararixException e) {
            throw e;
        } catch (Exception e) {
            throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    log.error("Close connection fail.", e);
                }
            }
        }
    }



    /**
     * 缓存所有业务主题字段
     */
    public void cacheBasicFields() {
        // While this cache is set, getTable, getField and getTableLinkView read from it instead of
        // the DAOs.
        reIndexingCache = new ReIndexingCache();
    }

    /**
     * 清空缓存的所有业务主题字段
     */
    public void clearBasicFieldsCache() {
        // Lookups go back to the DAOs.
        reIndexingCache = null;
    }


    /**
     * 创建字段默认参数
     *
     * @param dsId         数据源Id
     * @param parentNodeID 父节点ID
     * @param paramName    参数名
     * @param paramAlias   别名
     * @param type         参数类型
     * @param standBySql   备选值SQL
     * @throws QuararixException
     */
    public Parameter createFieldDefaultParameter(String dsId, String parentNodeID, String paramName, String paramAlias, ValueType type, ParamExprType paramExprType, String standBySql) {
        // Delegates with no initial parameter, so the defaults below are built.
        return createFieldDefaultParameterInner(dsId, parentNodeID, paramName, paramAlias, type, paramExprType, standBySql, null);
    }

    /**
     * 创建字段默认参数内部
     *
     * @param dsId         数据源Id
     * @param parentNodeID 父节点ID
     * @param paramName    参数名
     * @param paramAlias   别名
     * @param type         参数类型
     * @param standBySql   备选值SQL
     * @param initialParam 初始参数
     * @return
     * @throws QuararixException
     */
    public Parameter createFieldDefaultParameterInner(String dsId, String parentNodeID, String paramName, String paramAlias, ValueType type, ParamExprType paramExprType, String standBySql, Parameter initialParam) {
        // Creates the default parameter of a field-like object as a PARAM node under parentNodeID;
        // write access is required on that node.
        DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
        if (dataSource == null) {
            throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
        }

        ICatalogElement parentCatalog = catalogTreeModule.getCatalogElementById(parentNodeID);
        catalogTreeModule.assertAccessible(parentCatalog.getId(), PurviewType.WRITE);
        Parameter param;
        // A given initialParam is saved as is, without the duplicate-id check or any defaults; only
        // its data source is overwritten.
        if (initialParam == null) {
            // 参数基本信息
            param = new Parameter();
            param.setName(paramName);
            param.setAlias(paramAlias);
            param.setDesc("");
            param.setType(type);

            if (paramExprType == null) {
                param.setStandByType(ParamExprType.SQL);
            } else {
                param.setStandByType(paramExprType);
            }
            param.setStandByValue(standBySql);
            param.setDefaultType(ParamExprType.SQL);
            param.setDisplay(true);
            param.setManual(false);
            // 根据参数类型设置默认值
            param.setComponentType(ComponentType.LISTDIALOG);
            // Numeric types get a text input and date or time types a date-time picker, both
            // allowing manual input. Every other type keeps the list dialog, the only component
            // set to multi-select at 5059.
            if (type == ValueType.DOUBLE || type == ValueType.INTEGER || type == ValueType.LONG) {
                param.setComponentType(ComponentType.TEXTINPUT);
                param.setManual(true);
            } else if (type == ValueType.DATE || type == ValueType.TIME || type == ValueType.DATETIME) {
                param.setComponentType(ComponentType.DATETIMEPICK);
                param.setManual(true);
            }
            // 根据备选值SQL计算出备选别名和备选值
            String standbyAlias = "";
            String standbyValue = "";
            JSONObject componentDefine = new JSONObject();
            // Only the SQL and OBJECT expression types fill in standby alias and value: both start
            // as the parameter name and take the first output column of the standby SQL when it
            // can be read. A null paramExprType sets the standby type to SQL above but leaves both
            // values empty here.
            if (ParamExprType.SQL == paramExprType || ParamExprType.OBJECT == paramExprType) {
                standbyAlias = paramName;
                standbyValue = paramName;
                try {
                    List<String[]> columns = ParamService.getInstance().getOutputColumns(standBySql);
                    if (columns.size() > 0) {
                        standbyAlias = columns.get(0)[0];
                        standbyValue = columns.get(0)[0];
                    }
                } catch (Exception e) {
                    // 忽略异常
                }
            }
            componentDefine.put("standby_alias", standbyAlias);
            componentDefine.put("standby_value", standbyValue);
            componentDefine.put("default_alias", "");
            componentDefine.put("default_value", "");
            componentDefine.put("titleWidth", "");
            componentDefine.put("width", "");
            componentDefine.put("noNull", false);
            componentDefine.put("noTitle", false);
            componentDefine.put("combinPara", true);
            componentDefine.put("mdxUseQuotationMark", true);
            param.setComponentDefine(componentDefine.toString());
            param.setRootType(ParamExprType.SQL);
            param.setMultSelect(ComponentType.LISTDIALOG == param.getComponentType());
            param.setCacheable("system");
            param.setExtension("");
            // The id is the parent id plus .defaultparameter, for example
            // FIELD.sales.dbo.orders.id.defaultparameter; an existing one is rejected.
            param.setId(parentNodeID + ".defaultparameter");
            if (FreeQueryDAOFactory.getParameterDAO().load(param.getId()) != null) {
                throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME);
            }
        } else {
            param = initialParam;
        }
        // The data source is always replaced, including for a given initial parameter.
        param.setDataSource(dataSource);
        FreeQueryDAOFactory.getParameterDAO().save(param);
        catalogTreeModule.createResourceNode(parentCatalog.getId(), param,CatalogElementType.PARAM.name());
        return param;
    }

    /**
     * For every attribute under bizObj and its descendants, captures the expression and any PARAM
     * child as JSON, in the layout the save methods read.
     */
    private void getBusinessAttributeMap(BusinessObject bizObj, Map<String, List> parameterSettingMap) {
        List<BusinessAttribute> attrs = bizObj.getAttributes();
        if (null == attrs) {
            return;
        }

        for (BusinessAttribute attr : attrs) {
            List<Object> lists = new ArrayList();

            lists.add(attr.getExpressionText());
            ICatalogElement attrElem = catalogTreeModule.getCatalogElementById(attr.getId());
            if (attrElem != null) {
                List<? extends ICatalogElement> childElems = catalogTreeModule.getChildElements(attr.getId());
                for (ICatalogElement childElem : childElems) {
                    if ("PARAM".equals(childElem.getType())) {
                        Parameter param = FreeQueryDAOFactory.getParameterDAO().load(childElem.getId());
                        if (param != null) {
                            JSONObject paramJObj = JSONObject.fromBean(param);
                            paramJObj.remove("checkDescendents");
                            paramJObj.remove("paramType");
                            lists.add(paramJObj);
                        }
                    }
                }

            }
            parameterSettingMap.put(attr.getId(), lists);
        }
        List<BusinessObject> childObjs = bizObj.getChildObjects();
        if (childObjs != null) {
            for (BusinessObject childObj : childObjs) {
                getBusinessAttributeMap(childObj, parameterSettingMap);
            }
        }
    }

    public void createBasicFieldParameter(BasicTable table, BasicField field, String dsId) {
        String paramName = field.getName();
        String paramAlias = field.getAlias();
        // The standby SQL selects distinct values of the field from its table, naming both through
        // ^C_ and ^T_ placeholders built from their ids. No parameter is created when a node
        // <field id>.defaultparameter already exists.
        String standBySql = "select distinct ^C_" + field.getId() + "^ from ^T_" + table.getId() + "^";
        String paramId = field.getId() + ".defaultparameter";
        ICatalogElement elem = CatalogTreeModule.getInstance().getCatalogElementById(paramId);
        if (elem == null) {
            createFieldDefaultParameter(dsId, field.getId(), paramName, paramAlias, field.getDataType(), ParamExprType.SQL, standBySql);
        }
    }


    public void createCalcFieldParameter(CalcField field, String dsId) {
        String paramId = field.getId() + ".defaultparameter";
        ICatalogElement elem = CatalogTreeModule.getInstance().getCatalogElementById(paramId);
        if (elem == null) {
            String paramName = field.getName();
            String paramAlias = field.getAlias();
            // Calc fields use the OBJECT expression type with only the field placeholder.
            String standBySql = " ^C_" + field.getId() + "^ ";
            createFieldDefaultParameter(dsId, field.getId(), paramName, paramAlias, field.getDataType(), ParamExprType.OBJECT, standBySql);
        }
    }


    public void createBusinessViewOutputFieldParameter(BusinessView view, BusinessViewOutputField field, Map<String, ValueType> valueTypeMap) {
        String paramName = field.getName();
        String paramAlias = field.getAlias();
        String standBySql = " ^C_" + field.getId() + "^ ";
        String paramId = field.getId() + ".defaultparameter";
        ICatalogElement elem = CatalogTreeModule.getInstance().getCatalogElementById(paramId);
        if (elem == null) {
            // The value type comes from valueTypeMap and is null when the field id is missing from
            // the map.
            MetaDataServiceImpl.getInstance().createFieldDefaultParameter(view.getDataSource().getId(), field.getId(), paramName, paramAlias, valueTypeMap.get(field.getId()), ParamExprType.OBJECT, standBySql);
        }
    }

    public void createBusinessAttributeParameter(BusinessAttribute attr, String dsId) {
        String paramName = attr.getName();
        String paramAlias = attr.getAlias();
        String standBySql = " ^C_" + attr.getId() + "^ ";
        String paramId = attr.getId() + ".defaultparameter";
        ICatalogElement elem = CatalogTreeModule.getInstance().getCatalogElementById(paramId);
        if (elem == null) {
            MetaDataServiceImpl.getInstance().createFieldDefaultParameter(dsId, attr.getId(), paramName, paramAlias, attr.getDataType(), ParamExprType.OBJECT, standBySql);
        }
    }

    /**
     * Variant of addAllFields that addTables uses for union member data sources. Unlike
     * addAllFields, it strips a dotted schema to its last part for getColumns, does not retype
     * MSSQL date and time columns, and does not replace special characters. Its fallback SELECT
     * uses the second dot-separated part as schema, while field ids keep the full schema.
     */
    private void addPrestoAllFields(Connection conn, ICatalogElement tableNode, DataSource ds, BasicTable table) {
        PreparedStatement ps = null;

        ResultSet rs = null;
        String tableName = table.getName();
        try {
            if (ds.getDriverType() == DBType.EXCEL) {// 如果是Excel
                tableName = tableName.substring(1, tableName.length() - 1);
            }
            String getColumnsTable = tableName;
            if (ds.getDriverType() == DBType.ORACLE || ds.getDriverType() == DBType.ORACLE_OCI) {
                getColumnsTable = getColumnsTable.replace("/", "//");
            }
            if (ds.getDriverType() == DBType.PRESTO) {
                int idx = table.getSchema().indexOf('.');
                rs = conn.getMetaData().getColumns(table.getSchema().substring(0, idx), table.getSchema().substring(idx + 1), getColumnsTable, "%");
            } else {

                //Catlog (catalog - 表示编目名称;"" retrieves those without a catalog; null 表示该名称不应该用于缩小搜索范围)
                conn.getCatalog();
                // The schema sales.dbo is queried as dbo, and a schema without dots is used as is;
                // a null schema makes lastIndexOf throw, which is reported as
                // META_GET_COLUMNS_ERROR.
                if (table.getSchema().lastIndexOf(".") == -1) {
                    rs = conn.getMetaData().getColumns(conn.getCatalog(), table.getSchema(), getColumnsTable, "%");
                } else {
                    rs = conn.getMetaData().getColumns(conn.getCatalog(), table.getSchema().substring(table.getSchema().lastIndexOf(".") + 1), getColumnsTable, "%");

                }
            }

            ResultSetMetaData rsMeta = rs.getMetaData();
            boolean hasRemarks = false;
            for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
                if (rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS")) {
                    hasRemarks = true;
                }
            }
            List<String> aliasList = new ArrayList<String>();
            BasicFieldDAO fieldDAO = FreeQueryDAOFactory.getBasicFieldDAO();
            List<BasicField> fields = new ArrayList<BasicField>();
            while (rs.next()) {
                BasicField field = new BasicField();
                field.setTable(table);
                fields.add(field);
                field.setName(rs.getString("COLUMN_NAME"));
                field.setAlias(field.getName() == null ? null : field.getName().replaceAll("[^\\w\\u4e00-\\u9fa5\\_\\ ]", ""));
                field.setId("FIELD." + table.getDataSource().getName() + "." + table.getSchema() + "."
                        + table.getName() + "." + field.getName());
                // 获取列的类型
                int sqlType = rs.getInt("DATA_TYPE");
                ValueType dataType = DbUtil.getValueType(sqlType, rs);
                if (sqlType == Types.BIGINT) {// BIGINT 按 double 处理
                    dataType = ValueType.DOUBLE;
                }
                field.setDataType(dataType);

                // 获取列的中文描述
                String desc = null;
                if (hasRemarks) {
                    String charset = ds.getDbCharset();

                    try {

                        desc = rs.getString("REMARKS");
                    } catch (Exception e) {

                    }

                    desc = StringUtil.changeCharsetFrom(desc, charset);

                    if (!StringUtil.isNullOrEmpty(desc) && (ds.getDriverType() == DBType.MYSQL || ds.getDriverType() == DBType.INFOBRIGHT)) {
                        // MySQL（UTF-8）直接读取
                        desc = new String(rs.getBytes("REMARKS"), "UTF-8");
                    }

                    desc = desc == null ? null : desc.trim();

                    desc = StringUtil.limit255(desc);
                }
                // ALIAS（别名）默认明细字段中文描述
                if (isCommentAsAlias() && !StringUtil.isNullOrEmpty(desc)) {
                    String alias = desc;
                    if (aliasList.indexOf(alias) > -1) {
                        alias = rs.getString("COLUMN_NAME");
                    } else {
                        aliasList.add(alias);
                    }
                    field.setAlias(alias);
                }
                field.setDesc(StringUtil.isNullOrEmpty(desc) ? field.getAlias() : desc);
            }
            int index = fields.size();

            // 元数据取不到列时，通过查询语句获取列信息
            if (index == 0 && !DataSourceService.getInstance().isScriptDataSource(ds.getId())) {
                rs.close();
                Map<String, String> commentsMap = new HashMap<String, String>();
                if (ds.getDriverType() == DBType.ORACLE) {
                    String sql = "SELECT A.COLUMN_NAME,A.COMMENTS " +
                            "FROM ALL_COL_COMMENTS A " +
                            " INNER JOIN ALL_SYNONYMS B ON A.OWNER=B.TABLE_OWNER AND A.TABLE_NAME=B.TABLE_NAME " +
                            " WHERE B.SYNONYM_NAME = ? and B.OWNER = ?";

                    ps = conn.prepareStatement(sql);
                    ps.setString(1, tableName);
                    ps.setString(2, table.getSchema());
                    rs = ps.executeQuery();
                    while (rs.next()) {
                        String columnName = rs.getString(1);
                        String comments = rs.getString(2);
                        commentsMap.put(columnName, comments);
                    }
                    rs.close();
                    ps.close();
                }
                String identifierQuoteString = ds.getIdentifierQuoteString();
                if (StringUtil.isNullOrEmpty(identifierQuoteString)) {
                    identifierQuoteString = "";
                }
                tableName = identifierQuoteString + tableName + identifierQuoteString;
                String psSchema = "";
                // The fallback SELECT uses the second dot-separated part as schema, so sales.dbo
                // gives "dbo".; a schema without a dot is left out of the SQL entirely.
                if (!StringUtil.isNullOrEmpty(table.getSchema()) && ((table.getSchema().indexOf(".") > -1))){
                    psSchema = identifierQuoteString + table.getSchema().split("\\.")[1] + identifierQuoteString + ".";
                }
                ps = conn.prepareStatement("SELECT * FROM " + psSchema + tableName + " WHERE 1=0");
                rs = ps.executeQuery();
                rsMeta = rs.getMetaData();

                for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
                    BasicField field = new BasicField();
                    field.setTable(table);
                    String columnName = rsMeta.getColumnName(i);
                    field.setName(columnName);
                    String desc = commentsMap.get(columnName);
                    if (isCommentAsAlias() && !StringUtil.isNullOrEmpty(desc)) {
                        field.setAlias(StringUtil.limit255(desc));
                    } else {
                        field.setAlias(columnName);
                    }
                    field.setId("FIELD." + table.getDataSource().getName() + "." + table.getSchema() + "."
                            + table.getName() + "." + field.getName());
                    // 获取列的类型
                    int sqlType = rsMeta.getColumnType(i);
                    ValueType dataType = DbUtil.getValueType(sqlType, null);
                    if ((sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) && rsMeta.getScale(i) == 0 && rsMeta.getPrecision(i) < 10) {
                        // 小数位为0且精度小于10时，按照int型处理
                        dataType = ValueType.INTEGER;
                    }
                    field.setDataType(dataType);
                    fields.add(field);
                }
            }
            index = fields.size();
            for (BasicField field : fields) {
                fieldDAO.save(field);
                // Same countdown as addAllFields: n-1 down to 0.
                catalogTreeModule.createResourceNode(tableNode.getId(), field,CatalogElementType.FIELD.name(), --index);
            }
            table.setFields(fields);
            rs.close();
        } catch (QuararixException e) {
            throw e;
        } catch (Exception e) {
            throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, e).setDetail((StringUtil.isNullOrEmpty(table.getSchema()) ? "" : table.getSchema() + ".") + tableName);
        } finally {
            try {
                rs.close();
            } catch (Exception e) {
            }
            try {
                ps.close();

            } catch (Exception e) {
            }
        }

    }

    /**
     * presto同步表数据到数据源下
     *
     * @param prestoDs
     * @param tableList
     * @param dsId
     */
    public void syncTablesPrestoToDatasource(DataSource prestoDs, List<BasicTable> tableList, String dsId) {
        // Copies the imported tables and fields of a data source into prestoDs under the schema
        // <data source name>.<schema>, creating catalog nodes that reuse each original field's
        // node order.
        List<BasicTable> saveTables = new ArrayList<BasicTable>();
        if (tableList != null && tableList.size() > 0) {
            for (BasicTable basicTable : tableList) {
                List<BasicField> fields = basicTable.getFields();
                List<BasicField> saveFields = new ArrayList<BasicField>();
                List<BasicField> newFields = new ArrayList<BasicField>();
                BasicTable saveTable = basicTable.clone();
                String schema = basicTable.getSchema();
                if (schema == null) {
                    schema = "DEFAULT";
                }
                // For DS.sales with a null schema, this gives schema sales.DEFAULT and table id
                // TAB.<presto name>.sales.DEFAULT.<table>.
                saveTable.setSchema(dsId.replace("DS.", "") + "." + schema);
                saveTable.setDataSource(prestoDs);
                saveTable.setId("TAB." + prestoDs.getName() + "." + saveTable.getSchema() + "." + saveTable.getName());
                FreeQueryDAOFactory.getBasicTableDAO().save(saveTable);
                ICatalogElement schemaCatalog = FreeQueryCatalogTreeHelper.getInstance().getSchemaCatalogElement(saveTable);
                ICatalogElement tableNode = catalogTreeModule.createResourceNode(schemaCatalog.getId(), saveTable, CatalogElementType.BASETABLE.name());
                saveTables.add(saveTable);
                for (BasicField basicField : fields) {
                    BasicField field = basicField.clone();
                    field.setTable(saveTable);
                    field.setId("FIELD." + saveTable.getDataSource().getName() + "." + saveTable.getSchema() + "." + saveTable.getName() + "." + field.getName());
                    FreeQueryDAOFactory.getBasicFieldDAO().save(field);
                    // The order comes from the original field's node. When that node is missing,
                    // it comes from a node id built from the part at index 3 of the new field id
                    // (split on dots) with a null schema.
                    ResourceTreeNode res = ResourceTreeNodeDAO.getInstance().load(basicField.getId());
                    if (res == null) {
                        res = ResourceTreeNodeDAO.getInstance().load("FIELD." + field.getId().split("\\.")[3] + "." + "null" + "." + field.getTable().getName() + "." + field.getName());
                    }
                    catalogTreeModule.createResourceNode(tableNode.getId(), field, CatalogElementType.FIELD.name(), res.getOrder());
                    newFields.add(field);
                }
                saveTable.setFields(newFields);
            }
            // Flushes once after all tables are saved, then appends them to prestoDs and updates
            // it.
            FreeQueryDAOFactory.getBasicTableDAO().flush();
            if (prestoDs.getTables() == null) {
                prestoDs.setTables(saveTables);
            } else {
                prestoDs.getTables().addAll(saveTables);
            }
            FreeQueryDAOFactory.getDataSourceDAO().update(prestoDs);
            FreeQueryDAOFactory.getDataSourceDAO().flush();
        }
    }




	/**
	 * Imports tables into a data source: saves a BasicTable per entry and creates its node and
	 * field nodes. For more than 100 tables, the columns of all involved schemas are prefetched
	 * with one getColumns call per schema.
	 */
	public void addTables(String dsId, List<JDBCTable> tableList, boolean isImport) {

		// 校验写权限
		catalogTreeModule.assertAccessible(dsId, PurviewType.WRITE);

		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		// The distinct schemas of the list, used for prefetching; a null schema counts as one
		// entry.
		Set<String> schemaList = new HashSet<String>();
		for (JDBCTable t : tableList) {
			schemaList.add(t.getSchema());
		}

		// 检查数据源是否存在
		if (dataSource == null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}

		// 获取所有字段信息
		Map<String, Map<String, List<BasicField>>> basicFieldsMap = null;
		if (tableList.size() > 100) {
			// 只有当表的数量大于100时才预先批量获取字段
			basicFieldsMap = this.getAllFields(dataSource, schemaList);
		}
		
		ICatalogElement dsCatalog = catalogTreeModule.getCatalogElementById(dsId);
		if (dataSource == null || dsCatalog == null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		// 保存表信息
		List<BasicTable> addedTables = new ArrayList<BasicTable>();
		boolean isExcel = dataSource.getDriverType() == DBType.EXCEL;
		BasicFieldDAO fieldDAO = FreeQueryDAOFactory.getBasicFieldDAO();
		Connection conn = null;
		try {
			// Connection rule: a direct connection for ORACLE types, the pool by id for the fixed
			// system data source, and the pool by record otherwise. One connection serves all
			// tables.
			if (!dataSource.getId().equals("DS.SYSTEM知识库") && (dataSource.getDriverType() == DBType.ORACLE || dataSource.getDriverType() == DBType.ORACLE_OCI)) {
				conn = this.getOracleConnection(dataSource);
			} else {
				if (dataSource.getId().equals("DS.SYSTEM知识库")){
					conn = ConnectionPool.getInstance().getConnection(dataSource.getId());
				} else {
					conn = ConnectionPool.getInstance().getConnection(dataSource);
				}
			}
			for (JDBCTable table : tableList) {
				BasicTable newTable = new BasicTable();
				
				String schemaName = table.getSchema();
				DataSource ds = this.getDataSource(dsId);
				// Table ids are TAB.<data source>.<schema>.<table>, for example
				// TAB.sales.dbo.orders, or TAB.sales.null.orders without a schema.
				newTable.setId("TAB." + ds.getName() + "." + schemaName + "." + table.getName());
				if (isExcel) {
					newTable.setName("[" + table.getName() + "]");
				} else {
					newTable.setName(table.getName());
				}
				String alias = table.getName();
				if(isCommentAsAlias() && !StringUtil.isNullOrEmpty(table.getDesc())){
					alias = table.getDesc();
				}
				newTable.setAlias(alias.replaceAll("[^\\w\\u4e00-\\u9fa5\\_\\ ]", ""));
				newTable.setDesc(table.getDesc());
				newTable.setSchema(table.getSchema());
				newTable.setDataSource(dataSource);
				JDBCTable.Type type = table.getType();

				FreeQueryDAOFactory.getBasicTableDAO().save(newTable);

				// 新建表节点
				ICatalogElement schemaCatalog = FreeQueryCatalogTreeHelper.getInstance().getSchemaCatalogElement(newTable);
				// Imported tables go under the DATAACQUISITIONSPACE child of the schema node.
				if (isImport) {
					String dataSpaceNodeName = "DATAACQUISITIONSPACE";
					schemaCatalog = CatalogTreeModule.getInstance().getChildElementByName(schemaCatalog.getId(), dataSpaceNodeName);
				}

				ICatalogElement tableNode = catalogTreeModule.createResourceNode(schemaCatalog.getId(), newTable,
						type == JDBCTable.Type.VIEW ? CatalogElementType.BASEVIEW.name() : CatalogElementType.BASETABLE.name());

				// 新建字段节点
				if (basicFieldsMap == null) {
					// Union member data sources of the listed driver types read their columns
					// through addPrestoAllFields; all others use addAllFields.
					if (dsId.startsWith("DS.QuararixUnionDB.") &&
							(dataSource.getDriverType() == DBType.ORACLE || dataSource.getDriverType() == DBType.ORACLE_OCI || dataSource.getDriverType() == DBType.MSSQL
							|| dataSource.getDriverType() == DBType.POSTGRESQL || dataSource.getDriverType() == DBType.CLICK_HOUSE || dataSource.getDriverType() == DBType.HADOOP_HIVE
							|| dataSource.getDriverType() == DBType.IMPALA || dataSource.getDriverType() == DBType.GREENPLUM || dataSource.getDriverType() == DBType.XINGHUAN
							|| dataSource.getDriverType() == DBType.DB2_V9 || dataSource.getDriverType() == DBType.INFORMIX || dataSource.getDriverType() == DBType.TERADATA_V12
							|| dataSource.getDriverType() == DBType.TERADATA || dataSource.getDriverType() == DBType.SPARK_SQL || dataSource.getDriverType() == DBType.QUARARIX_EXCEL
							|| dataSource.getDriverType() == DBType.VERTICA)) {
						this.addPrestoAllFields(conn, tableNode, dataSource, newTable);
					} else {
						// 如果没有获取到字段信息，则为之添加所有的字段
						this.addAllFields(conn, tableNode, dataSource, newTable);
					}
				} else {
					// Prefetched fields are looked up by schema, then by table name; a table
					// without prefetched fields falls back to addAllFields.
					List<BasicField> fields = basicFieldsMap.get(table.getSchema()).get(table.getName());
					if (fields == null) {
						// 如果没有获取到字段信息，则为之添加所有的字段
						this.addAllFields(conn, tableNode, dataSource, newTable);
					} else {
						for (BasicField field : fields) {
							field.setTable(newTable);
						}
						newTable.setFields(fields);
						// Prefetched fields get the same countdown, n-1 down to 0.
						int index = fields.size();
						for (BasicField field : fields) {
							
							// 保存字段信息
							fieldDAO.save(field);
							// 创建字段节点
							catalogTreeModule.createResourceNode(tableNode.getId(), field, CatalogElementType.FIELD.name(), --index);
						}
					}
				}

				addedTables.add(newTable);
			}
		} catch (QuararixException e) {
			throw e;
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
			}
		}

		// 强制flush一次
		FreeQueryDAOFactory.getBasicTableDAO().flush();

		// The new tables are appended to the data source's list only after the flush.
		if (dataSource.getTables() == null) {
			dataSource.setTables(addedTables);
		} else {
			dataSource.getTables().addAll(addedTables);
		}

	}
	
	private void handlerHiveCSVDataType(JSONObject jsonObjConfig, BasicFieldDAO fieldDAO, BasicTable newTable) {
		List<ValueType> fieldTypeList = new ArrayList<ValueType>();
		String fieldTypes = jsonObjConfig.optString("fieldTypeList", null);
		if (!StringUtil.isNullOrEmpty(fieldTypes)) {
			String[] valueTypes = fieldTypes.split(",");
			for (String value : valueTypes) {
				fieldTypeList.add(ValueType.valueOf(value));
			}
		}
			
		List<BasicField> fields = newTable.getFields();
		for (int i = 0; i < fields.size(); i++) {
			try {
				BasicField basicField = fields.get(i);
				ValueType valueType = fieldTypeList.get(i);
				if (basicField != null && valueType != null) {
					basicField.setDataType(valueType);
					fieldDAO.update(basicField);
				}
			} catch (Exception e) {
				continue;
			}
		}
	}

	public MaskingRule getMaskingRule(String id) {
		return FreeQueryDAOFactory.getMaskingRuleDAO().load(id);
	}

	public MaskingRuleField getMaskingRuleField(String id) {
		return FreeQueryDAOFactory.getMaskingRuleFieldDAO().load(id);
	}

	public List<MaskingRuleField> getMaskingRuleFieldByFieldId(String fieldId) {
		return FreeQueryDAOFactory.getMaskingRuleFieldDAO().getMaskingRuleFieldByFieldId(fieldId);
	}

	public MaskingRuleBO createMaskingRule(String parentNodeId, MaskingRule rule) {
		// Order -1 is passed to createResourceNode when the caller gives none.
		return createMaskingRule(parentNodeId, rule, -1);
	}

	/**
	 * Creates a masking rule's node and record, then its field configs; rule names are unique
	 * across all rules.
	 */
	public MaskingRuleBO createMaskingRule(String parentNodeId, MaskingRule rule, int order) {
		// 获取父节点
		ICatalogElement parentCatalog = catalogTreeModule.getCatalogElementById(parentNodeId);

		catalogTreeModule.assertAccessible(parentCatalog.getId(), PurviewType.WRITE); // 验证授权

		// 设置ID
		if (StringUtil.isNullOrEmpty(rule.getId())) {
			// Without an id, the rule id becomes the parent id plus the name.
			rule.setId(parentCatalog.getId() + "." + rule.getName());
		}
		rule.setAlias(StringUtil.isNullOrEmpty(rule.getAlias()) ? rule.getName() : rule.getAlias());

		MaskingRuleDAO dao = FreeQueryDAOFactory.getMaskingRuleDAO();
		MaskingRule mr = dao.getByName(rule.getName());
		if (mr != null) {
			throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME);
		}

		// The node is created before the rule is saved.
		catalogTreeModule.createResourceNode(parentCatalog.getId(), rule, CatalogElementType.MASKINGRULE.name(), order);
		
		dao.save(rule);
		this.createMaskingRuleFields(rule);

		return new MaskingRuleBO(rule);
	}

	/**
	 * 创建掩码规则字段配置
	 * 
	 */
	private List<MaskingRuleField> createMaskingRuleFields(MaskingRule rule) {
		// Each field config gets the id <rule id>.<field id> and is saved; the metadata documents
		// of all listed field ids are then deleted and added again.
		if(rule.getMaskingRuleField() != null){
			Set<String> set = new HashSet<String>();
			for (MaskingRuleField maskingRuleField : rule.getMaskingRuleField()) {
				String id = rule.getId() + "." + maskingRuleField.getFieldId();
				maskingRuleField.setMaskingRule(rule);
				maskingRuleField.setId(id);
				maskingRuleField.setFieldAlias(maskingRuleField.getFieldAlias());	
				// 保存字段配置
				FreeQueryDAOFactory.getMaskingRuleFieldDAO().save(maskingRuleField);
				set.add(maskingRuleField.getFieldId());
			}
			if(!set.isEmpty()){
				MetadataModule.getInstance().deleteDocuments(set);
				MetadataModule.getInstance().addDocuments(set);
			}
		}
		return rule.getMaskingRuleField();
	}
	
	/**
	 * 更新掩码规则字段配置
	 * 
	 */
	private List<MaskingRuleField> updateMaskingRuleFields(MaskingRule rule, List<MaskingRuleField> oldFields) {
		// Merges field configs. An incoming config whose id already exists is kept and not saved
		// again, a new one is saved, and old configs missing from the incoming list are deleted.
		// Example: old a and b with new b and c keeps b, saves c, deletes a, and re-indexes a, b
		// and c.
		MaskingRuleFieldDAO maskingRuleFieldDAO = FreeQueryDAOFactory.getMaskingRuleFieldDAO();
		Set<String> set = new HashSet<String>();
		if(rule.getMaskingRuleField() != null){
			Iterator<MaskingRuleField> iterator = null;
			out: for (MaskingRuleField maskingRuleField : rule.getMaskingRuleField()) {
				iterator = oldFields.iterator();
				set.add(maskingRuleField.getFieldId());
				while (iterator.hasNext()) {						
					MaskingRuleField next = iterator.next();
					if (next.getId().equals(rule.getId() + "." + maskingRuleField.getFieldId())) {
						// 已存在的字段配置保留，不在删除之列
						iterator.remove();
						// continue out moves on to the next incoming config once a match is found,
						// so the save below runs only for new configs.
						continue out;	
					}
				}
				maskingRuleField.setId(rule.getId() + "." + maskingRuleField.getFieldId());
				maskingRuleField.setMaskingRule(rule);
				maskingRuleField.setFieldAlias(maskingRuleField.getFieldAlias());
				maskingRuleFieldDAO.save(maskingRuleField);
			}
		}
		if (oldFields != null) {
			for (MaskingRuleField maskingRuleField : oldFields) {
				set.add(maskingRuleField.getFieldId());
				maskingRuleFieldDAO.delete(maskingRuleField);
			}
		}
		if(!set.isEmpty()){
			MetadataModule.getInstance().deleteDocuments(set);
			MetadataModule.getInstance().addDocuments(set);
		}
		return rule.getMaskingRuleField();
	}	
	
	/**
	 * Updates the alias, content, scope and flags of a masking rule, stamps its node with the
	 * current time as lastModifiedDate, and merges its field configs.
	 */
	public MaskingRuleBO updateMaskingRule(MaskingRule rule) {
		catalogTreeModule.assertAccessible(rule.getId(), PurviewType.WRITE); // 验证授权

		MaskingRuleDAO dao = FreeQueryDAOFactory.getMaskingRuleDAO();
		
		// 修改规则
		MaskingRule newRule = dao.load(rule.getId());
		// The old field list must be captured before setMaskingRuleField below replaces it with the
		// incoming one.
		List<MaskingRuleField> oldFields = newRule.getMaskingRuleField();
		
		JSONObject obj = new JSONObject();
		obj.put("alias", rule.getAlias());
		obj.put("desc", rule.getDesc());
		obj.put("lastModifiedDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
		catalogTreeModule.updateCatalogNode(rule.getId(), obj.toString(), null);
		
		// An empty alias falls back to the stored name.
		newRule.setAlias(StringUtil.isNullOrEmpty(rule.getAlias()) ? newRule.getName() : rule.getAlias());
		newRule.setApply(rule.getApply());
		newRule.setContent(rule.getContent());
		newRule.setDesc(rule.getDesc());
		newRule.setExtended(rule.getExtended());    
		newRule.setMaskingRuleField(rule.getMaskingRuleField());
		newRule.setScope(rule.getScope());
		newRule.setDisabled(rule.getDisabled());
		dao.update(newRule);
		this.updateMaskingRuleFields(newRule, oldFields);
		return new MaskingRuleBO(newRule);
		
	}

}
