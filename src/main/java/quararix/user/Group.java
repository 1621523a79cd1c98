package quararix.user;

/**
 * A group of users (table t_group), which is also a department: groups nest under a parent group.
 */
public class Group implements IGroup, IDepartment {

	private String id;

	private String name;

	private String alias;

	/**
	 * Null for a top group; getAllDepartmentsOfUser walks up parents, getDescendDepartment down.
	 */
	private Group parent;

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

	public Group getParent() {
		return parent;
	}

	public void setParent(Group parent) {
		this.parent = parent;
	}
}
