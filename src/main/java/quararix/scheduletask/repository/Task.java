package quararix.scheduletask.repository;

import quararix.repository.IResource;
import quararix.scheduletask.TaskType;

/**
 * A task that schedules run (table t_task): its kind and its definition, an XML document naming
 * the class that executes it and that class's settings.
 */
public class Task implements IResource {

	private String id;

	private String name;

	private String alias;

	private String desc;

	private TaskType type;

	/**
	 * ScheduleJob only writes this XML to the log.
	 */
	private String defineXml;

	public String getId() {
		return id;
	}

	/**
	 * Unlike Schedule's, these setters are public, so code of other packages can fill a task.
	 */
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

	/**
	 * The kind has a setter only; nothing in this class reads it back.
	 */
	public void setType(TaskType type) {
		this.type = type;
	}

	public String getDefineXml() {
		return defineXml;
	}

	public void setDefineXml(String defineXml) {
		this.defineXml = defineXml;
	}
}
