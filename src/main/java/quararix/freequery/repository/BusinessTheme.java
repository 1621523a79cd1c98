/*
 * Holds one business theme as a mutable bean: names, description, a definition kept as an XML
 * string, its data source, its table link view and a list of root objects.
 */
package quararix.freequery.repository;

import java.util.List;

import quararix.repository.IResource;

/**
 * A business theme: the root of a semantic model over a data source. Its root objects are not
 * stored with it; the business object DAO reads them (getRoot).
 */
public class BusinessTheme implements IResource {

	private String id;

	private String name;

	private String alias;

	private String desc;

	/**
	 * Kept as an unparsed string; nothing here reads or checks the XML.
	 */
	private String defineXml;

	private DataSource dataSource;

	private TableLinkView tableLinkView;

	/**
	 * Holds only what setRootObjects was given, so it is null until then; nothing here fills it
	 * from the DAO.
	 */
	private List<BusinessObject> rootObjects;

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

	public String getDefineXml() {
		return defineXml;
	}

	public void setDefineXml(String defineXml) {
		this.defineXml = defineXml;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public TableLinkView getTableLinkView() {
		return tableLinkView;
	}

	public void setTableLinkView(TableLinkView tableLinkView) {
		this.tableLinkView = tableLinkView;
	}

	public List<BusinessObject> getRootObjects() {
		return rootObjects;
	}

	/**
	 * Stores the list as given, not a copy, and sets no theme on its objects.
	 */
	public void setRootObjects(List<BusinessObject> rootObjects) {
		this.rootObjects = rootObjects;
	}
}
