/*
 * Holds a catalog element's four descriptive strings, fixed at construction and only read
 * afterwards.
 */
package quararix.freequery.metadata;

/**
 * A folder of the output fields of a Java query.
 */
public class JavaQueryCatalogElement {

	private String id;

	private String name;

	private String alias;

	private String desc;

	/**
	 * Stores each argument as given, without checks, so any getter may return null.
	 */
	public JavaQueryCatalogElement(String id, String name, String alias, String desc) {
		this.id = id;
		this.name = name;
		this.alias = alias;
		this.desc = desc;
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
		return desc;
	}
}
