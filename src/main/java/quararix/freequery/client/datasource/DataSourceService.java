package quararix.freequery.client.datasource;

import quararix.catalogtree.ICatalogElement;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.oltp.FreeQueryModule;
import quararix.presto.PrestoHttpUtil;
import quararix.presto.catalog.QuaraRixCommonCatalog;
import quararix.util.CatalogElementType;

/**
 * The data sources as the client sees them.
 */
public class DataSourceService {

	private static final DataSourceService instance = new DataSourceService();

	public static DataSourceService getInstance() {
		return instance;
	}

	/**
	 * Whether the data source is a script data source: its catalog node is of type
	 * SCRIPTDATASOURCE.
	 */
	public boolean isScriptDataSource(String dsId) {
		ICatalogElement element = FreeQueryModule.getInstance().getCatalogTreeModule()
				.getCatalogElementByIdIgnorePurview(dsId);
		// A data source without a catalog node is not a script data source.
		return element != null && CatalogElementType.SCRIPTDATASOURCE.name().equals(element.getType());
	}

	/**
	 * The data source of the id, or null when there is none.
	 */
	public DataSource getDataSource(String dsId) {
		return FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
	}

	/**
	 * Whether the extracted table of the dataset is seen through the union database: the dataset
	 * is extracted (it has an extract mark) and the union database has the catalog of the cache
	 * database (the data source DS.QuararixUnionDB.QuararixCache).
	 */
	public boolean isMppToPresto(String datasetId) {
		// Both must hold: the union catalog of the cache database exists and the dataset has an
		// extract mark.
		return getDataSource(UNION_CACHE) != null
				&& FreeQueryDAOFactory.getDatasetExtractMarkDAO().getByDatasetId(datasetId) != null;
	}

	/**
	 * Makes a new table of the cache database visible through the union database: sends the
	 * catalog of the cache database (DS.QuararixCache) to the Presto coordinator again, so that it
	 * lists the table. Without a union catalog of the cache database nothing is done.
	 *
	 * @return whether the catalog was sent
	 */
	public boolean addQuararixMppToPresto(String tableId) {
		DataSource cache = getDataSource(CACHE);
		// Both the cache data source and its union catalog must exist. Otherwise nothing is sent
		// and false is returned.
		if (cache == null || getDataSource(UNION_CACHE) == null)
			return false;
		// The whole catalog is sent again, not only the new table.
		PrestoHttpUtil.addCatalog(PrestoHttpUtil.toJson(new QuaraRixCommonCatalog(cache)));
		return true;
	}

	private static final String CACHE = "DS.QuararixCache";

	private static final String UNION_CACHE = "DS.QuararixUnionDB.QuararixCache";
}
