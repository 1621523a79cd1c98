/*
 * A plain role bean: id, name and alias, each read and written through its own getter and setter,
 * with no checks on the values.
 */
package quararix.user;

/**
 * A role (table t_role).
 */
public class Role implements IRole {

	private String id;

	private String name;

	private String alias;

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
}
