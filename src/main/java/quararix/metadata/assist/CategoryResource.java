/*
 * Holds the id, name, alias, description and type of a resource, all fixed at construction;
 * MetadataModule matches its id in its reference queries and checks its type, such as MASKINGRULE,
 * to choose the search.
 */
package quararix.metadata.assist;

import quararix.repository.IResource;

/**
 * A catalog resource as the metadata search takes it: id, names and type.
 */
public class CategoryResource implements IResource {

	private final String id;

	private final String name;

	private final String alias;

	private final String desc;

	private final String type;

	public CategoryResource(String id, String name, String alias, String desc, String type) {
		this.id = id;
		this.name = name;
		this.alias = alias;
		this.desc = desc;
		this.type = type;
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

	public String getType() {
		return type;
	}
}
