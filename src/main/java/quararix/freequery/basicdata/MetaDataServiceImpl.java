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

public class MetaDataServiceImpl {
	private static final Logger log = Logger.getLogger(MetaDataServiceImpl.class);

	private MetaDataServiceImpl() {
		catalogTreeModule = FreeQueryModule.getInstance().getCatalogTreeModule();
	}

	private static MetaDataServiceImpl meta = new MetaDataServiceImpl();

	private ICatalogTreeModule catalogTreeModule;

	public ReIndexingCache reIndexingCache;

	public static MetaDataServiceImpl getInstance() {
		return meta;
	}

	public DataSource createDataSource(String parentId, IDataSource dataSource) {
		return createDataSource(parentId, dataSource, CatalogElementType.DATASOURCE.name());
	}
    
	//根据传入的参数创建一个数据源DataSource对象，返回该对象
	public DataSource createDataSource(String parentId, IDataSource dataSource, String type) {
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

		if (ds.getName().startsWith("QuararixUnionDB.") && ds.getPassword() == null) {
			DataSource dbDs = FreeQueryDAOFactory.getDataSourceDAO().load("DS." + dataSource.getName().split("\\.")[1]);
			ds.setPassword(dbDs.getPassword());
		}

		if (FreeQueryDAOFactory.getDataSourceDAO().getByName(ds.getName()) != null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_EXIST);
		}

		if (FreeQueryDAOFactory.getDataSourceDAO().getByNameIgnoreCase(ds.getName()) != null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_EXIST);
		}

		if (StringUtil.isNullOrEmpty(dataSource.getAlias())) {
			ds.setAlias(dataSource.getName());
		} else {
			ds.setAlias(dataSource.getAlias());
		}

		if (FreeQueryDAOFactory.getDataSourceDAO().getByAlias(ds.getAlias()) != null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_EXIST);
		}

		ds.setId("DS." + dataSource.getName());
		FreeQueryDAOFactory.getDataSourceDAO().save(ds);
		if (ds.getAlias().startsWith("QuararixUnionDB.")) {
			ds.setAlias(ds.getAlias().split("\\.")[1]);
		}
		FreeQueryCatalogTreeHelper.getInstance().createDataSource(parentId, ds, type);
		FreeQueryDAOFactory.getDataSourceDAO().flush();
		addToPresto(ds);
		return ds;
	}

	//根据传入的数据源对象的状况，在Presto中增加数据源配置
	public void addToPresto(DataSource ds) {
		if (PrestoHttpUtil.isPrestoCatalogDatasource(ds.getId())) {
			String originDsName = PrestoHttpUtil.getCatalogName(ds.getName());
			DataSource originDatasource = FreeQueryDAOFactory.getDataSourceDAO().getByName(originDsName);
			if (originDatasource == null) {
				throw new QuararixException(FreeQueryErrorCode.PRESTO_ORIGIN_DATASOURCE_NOTEXIST);
			}
			PrestoHttpUtil.deleteCatalog(PrestoHttpUtil.getCatalogName(ds.getName()));
			//对于新增数据源的驱动，调用PrestoHttpUtil进行数据源同步
			if (PrestoHttpUtil.isHadoopHive(ds.getDriverType()) && PrestoHttpUtil.hasThrift(ds)) {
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

		FreeQueryDAOFactory.getDataSourceDAO().beginTransaction();
		DataSource dbDS = FreeQueryDAOFactory.getDataSourceDAO().load(ds.getId());
		if (dbDS == null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		if (StringUtil.isNullOrEmpty(ds.getAlias())) {
			ds.setAlias(dbDS.getName());
		}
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
		if (dbDS.getAlias().startsWith("QuararixUnionDB.")) {
			dbDS.setAlias(dbDS.getAlias().split("\\.")[1]);
		}
		catalogTreeModule.updateCatalogElement(dbDS.getId(), dbDS.getAlias(), dbDS.getDesc());
		try {
			ConnectionPool.getInstance().closePool(ds);
		} catch (SQLException e) {
			throw new QuararixException(FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL);
		}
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
		if (dbDS.getId().equals("DS.QuararixCache") && dbDS.getDriverType().equals(DBType.PRESTO)) {
			DataSource prestoDS = FreeQueryDAOFactory.getDataSourceDAO().load("DS.QuararixUnionDB");
			dbDS.setUrl(prestoDS.getUrl());
			dbDS.setUser(prestoDS.getUser());
			dbDS.setPassword(prestoDS.getPassword());
		}
		addToPresto(dbDS);
		if (dbDS.getId().equals("DS.QuararixUnionDB".toString())
				&& !dbDS.getUrl().equals("jdbc:presto://<servername>:38080/<database>")) {
			PrestoHttpUtil.reloadPrestoDriverUri();
		}

		return dbDS;
	}

	
	//根据数据源id删除一个数据源
	public void deleteDataSource(String dsId) {
		getInstance().getDataSource(dsId);
		catalogTreeModule.deleteCatalogElement(dsId);
	}
    
	//测试链接的可用性
	public void testConnection(IDataSource dataSource) {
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

		if (dataSource.getPassword() == null && !StringUtil.isNullOrEmpty(dataSource.getId())) {
			DataSource dbDs = FreeQueryDAOFactory.getDataSourceDAO().load(dataSource.getId());
			ds.setPassword(dbDs.getPassword());
		}

		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection(ds);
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
			if (e instanceof QuararixException) {
				throw (QuararixException) e;
			}
			throw new QuararixException(FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL, e).setDetail(e.getMessage());
		} finally {
			try {
				if (conn != null)
					conn.close();
				if (!ds.getUrl().startsWith("JNDI:")) {
					ConnectionPool.getInstance().closePool(ds);
				}
			} catch (Throwable e) {
				Logger.getLogger(this.getClass()).debug("");
			}
		}
	}
	
	//根据数据源id得到数据源中的表
	public List<BasicTable> getTables(String dsId) {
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
		catalogTreeModule.assertAccessible(dsId, PurviewType.READ);
		List<String> result = new ArrayList<String>();
		Connection conn = null;
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if (ds == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		if (ds.getDriverType() == DBType.ACCESS || ds.getDriverType() == DBType.EXCEL)
			return result;

		try {
			conn = ConnectionPool.getInstance().getConnection(ds);
			if (ds.getDriverType() == DBType.SPARK_SQL) {
				return SparkSQLHelper.getSchemas(conn);
			} else if (ds.getDriverType() == DBType.PRESTO) {
				return PrestoHelper.getSchemas(conn);
			}

			DatabaseMetaData meta = conn.getMetaData();
			ResultSet rs = meta.getSchemas();
			while (rs.next()) {
				String s;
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

		if (result.size() == 0) {
			result.add(null);
		}

		return result;
	}

}
