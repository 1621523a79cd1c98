package quararix.freequery.client.datasource;

import quararix.catalogtree.ICatalogElement;
import quararix.oltp.FreeQueryModule;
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
		return element != null && CatalogElementType.SCRIPTDATASOURCE.name().equals(element.getType());
	}
}
