package quararix.freequery.catalogtree;

import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.DataSource;
import quararix.oltp.FreeQueryModule;
import quararix.repository.IResource;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

/**
 * Builds the folders of the data sources in the catalog tree: the data source node with its
 * folder of table link views, and a schema node for each schema that has tables or procedures
 * registered ("SCHEMA.&lt;data source name&gt;.&lt;schema&gt;", named DEFAULT where the database
 * has no schema), besides one for the tables added to the schema's temporary space
 * ("SCHEMA.TEMP.&lt;data source name&gt;.&lt;schema&gt;").
 */
public class FreeQueryCatalogTreeHelper {

	private static final FreeQueryCatalogTreeHelper instance = new FreeQueryCatalogTreeHelper();

	public static FreeQueryCatalogTreeHelper getInstance() {
		return instance;
	}

	/**
	 * Looked up on every call rather than kept.
	 */
	private ICatalogTreeModule tree() {
		return FreeQueryModule.getInstance().getCatalogTreeModule();
	}

	/**
	 * The node of the data source (of the type, DATASOURCE or SCRIPTDATASOURCE) under the parent,
	 * and its folder of table link views.
	 */
	public void createDataSource(String parentId, DataSource ds, String type) {
		// Creates the data source node first, because the link-view folder is made under it. The
		// folder's id is built from the name: data source "Sales" gives "LINKVIEWS.Sales".
		tree().createResourceNode(parentId, ds, type);
		tree().createCatalogElement(ds.getId(), "LINKVIEWS." + ds.getName(), CatalogElementType.LINK_VIEWS.name(),
				StringUtil.getLanguageValue("TableLinkViews"), null, -1, CatalogElementType.LINK_VIEWS.name());
	}

	/**
	 * The node of the table's schema, made when it is missing.
	 */
	public ICatalogElement getSchemaCatalogElement(BasicTable table) {
		return schema(table.getDataSource(), table.getSchema(), false);
	}

	/**
	 * The node of the procedure's schema, made when it is missing.
	 */
	public ICatalogElement getSchemaCatalogElement(BasicProcedure proc) {
		return schema(proc.getDataSource(), proc.getSchema(), false);
	}

	/**
	 * The node of the temporary space of the table's schema, made when it is missing.
	 */
	public ICatalogElement getTempSchemaCatalogElement(BasicTable table) {
		return schema(table.getDataSource(), table.getSchema(), true);
	}

	private ICatalogElement schema(DataSource ds, String schema, boolean temp) {
		// Data source "Sales" with schema "dbo" gives "SCHEMA.Sales.dbo", or
		// "SCHEMA.TEMP.Sales.dbo" for the temporary space. A null schema gives "SCHEMA.Sales.null"
		// for a node named DEFAULT.
		String id = "SCHEMA." + (temp ? "TEMP." : "") + ds.getName() + "." + schema;
		// Looked up regardless of purview, so an existing node is reused even when the current
		// user cannot see it, and no second node with this id is made.
		ICatalogElement element = tree().getCatalogElementByIdIgnorePurview(id);
		if (element != null)
			return element;
		Schema res = new Schema(id, schema == null ? "DEFAULT" : schema);
		if (temp)
			res.alias = res.getName() + " (" + StringUtil.getLanguageValue("Temporary") + ")";
		// Schema nodes always hang directly under the data source node.
		return tree().createResourceNode(ds.getId(), res, CatalogElementType.SCHEMA.name());
	}

	/**
	 * A schema of a data source, as a catalog resource.
	 */
	public static class Schema implements IResource {

		private final String id;

		private final String name;

		private String alias;

		public Schema(String id, String name) {
			this.id = id;
			this.name = name;
			// The alias starts out as the name; only a temporary space changes it.
			this.alias = name;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getAlias() {
			return alias;
		}

		public String getDesc() {
			return null;
		}
	}

	/**
	 * The folder of the filters of a business theme, as a catalog resource with an id of its own.
	 */
	public static class Filters implements IResource {

		/**
		 * A new id for each instance, so no two filter folders share one.
		 */
		private final String id = "FILTERS." + UUIDGenerator.generate();

		public String getId() {
			return id;
		}

		public String getName() {
			return CatalogElementType.FILTERS.name();
		}

		public String getAlias() {
			return StringUtil.getLanguageValue("Filters");
		}

		public String getDesc() {
			return null;
		}
	}
}
