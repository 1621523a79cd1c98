package quararix.freequery.repository;

import java.util.List;

import quararix.freequery.metadata.JavaQueryConfig;
import quararix.repository.IResource;

/**
 * A stored Java query: a plug-in class with its configuration and output fields.
 */
public class JavaQueryDefine implements IResource {

	private String id;

	private String name;

	private String alias;

	private String desc;

	private String className;

	private String configs;

	private List<JavaQueryDefineField> fields;

	/**
	 * Held beside the stored configs string and filled in by callers. Nothing here keeps the two
	 * in step, so after setConfigs this list may no longer match.
	 */
	private List<JavaQueryConfig> javaQueryConfigs;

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

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getConfigs() {
		return configs;
	}

	public void setConfigs(String configs) {
		this.configs = configs;
	}

	/**
	 * Returns the held list, not a copy; it is null until setFields is called.
	 */
	public List<JavaQueryDefineField> getFields() {
		return fields;
	}

	public void setFields(List<JavaQueryDefineField> fields) {
		this.fields = fields;
	}

	/**
	 * The configuration items of the plug-in with their values, as the plug-in reads them from
	 * the stored configs; not stored.
	 */
	public List<JavaQueryConfig> getJavaQueryConfigs() {
		return javaQueryConfigs;
	}

	public void setJavaQueryConfigs(List<JavaQueryConfig> javaQueryConfigs) {
		this.javaQueryConfigs = javaQueryConfigs;
	}
}
