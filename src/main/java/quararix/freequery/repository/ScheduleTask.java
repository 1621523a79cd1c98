/*
 * A stored schedule task: a resource with an id, a name, an alias, a description, a status and a
 * definition, all held as strings. ScheduleTaskDAO stores and loads it through the shared base
 * DAO.
 */
package quararix.freequery.repository;

import quararix.repository.IResource;

/**
 * A stored schedule task definition.
 */
public class ScheduleTask implements IResource {

	private String id;

	private String name;

	private String alias;

	private String desc;

	/**
	 * Free text; nothing here checks it against a set of allowed values.
	 */
	private String status;

	/**
	 * Kept whole as a single string; no code here parses or checks it.
	 */
	private String define;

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

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDefine() {
		return define;
	}

	public void setDefine(String define) {
		this.define = define;
	}
}
